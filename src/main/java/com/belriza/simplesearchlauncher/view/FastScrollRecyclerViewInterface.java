/*
 * Maps each section label to the adapter position where that section starts.
 */
package com.belriza.simplesearchlauncher.view;

import java.util.HashMap;

public interface FastScrollRecyclerViewInterface {
    HashMap<String, Integer> getMapIndex();
}
