package com.miletix.smartlauncher.dragndrop;

import android.view.View;

import com.miletix.smartlauncher.DropTarget;

/**
 * Interface defining an object that can originate a drag.
 */
public interface DragSource {

    /**
     * Factor to scale the preview during the drag.
     */
    float getIntrinsicIconScaleFactor();

    /**
     * Called when a drop of an item dragged from this source has finished.
     */
    void onDropCompleted(View target, DropTarget.DragObject d, boolean isFlingToDelete, boolean success);

    /**
     * When false, the delete-by-fling path is not offered for items from this source.
     */
    boolean supportsFlingToDelete();

    /**
     * Called once a fling-to-delete finishes, in addition to onDropCompleted.
     */
    void onFlingToDeleteCompleted();
}
