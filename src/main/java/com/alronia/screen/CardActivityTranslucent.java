package com.alronia.screen;

import com.belriza.simplesearchlauncher.activity.CardActivity;

/**
 * The card screen over a translucent window, used when the home-screen widget is enabled (its
 * theme is set in the manifest).
 */
public class CardActivityTranslucent extends CardActivity {
}
