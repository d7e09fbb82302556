package com.belriza.simplesearchlauncher.importer;

import android.graphics.drawable.Drawable;

/**
 * An installed home-screen app that can be imported from, with its label and icon and, once
 * read, its data.
 */
public class ImporterInfo {
    public String label;
    public Drawable icon;
    public ImporterInterface importerInterface;
    public ImportData importData;
}
