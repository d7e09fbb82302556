package com.belriza.simplesearchlauncher.importer;

import android.util.Pair;

import com.miletix.smartlauncher.ItemInfo;

import java.util.List;
import java.util.Set;

/**
 * A home screen ready to import: its items, its screens as (id, rank) pairs, the main screen and
 * the workspace grid and icon scale that fit it.
 */
public class ImportData {
    public int mainScreenId;
    public int rows;
    public int cols;
    public float iconScale;
    public List<ItemInfo> itemInfos;
    public Set<Pair<Integer, Integer>> screens;
}
