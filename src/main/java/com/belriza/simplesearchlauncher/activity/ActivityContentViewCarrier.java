package com.belriza.simplesearchlauncher.activity;

import android.view.View;

/**
 * An activity that hands out its content view, e.g. as the anchor of an overlay popup.
 */
public interface ActivityContentViewCarrier {

    View getContentView();
}
