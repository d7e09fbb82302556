/*
 * A page-change listener that can also be bound to a ViewPager.
 */
package com.belriza.simplesearchlauncher.view;

import android.support.v4.view.ViewPager;

public interface EvieTwoIntroPageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);
}
