package com.miletix.smartlauncher;

import android.graphics.Rect;

import com.miletix.smartlauncher.dragndrop.DragSource;
import com.miletix.smartlauncher.dragndrop.DragView;

/**
 * A view that accepts items dropped on it.
 */
public interface DropTarget {

    /** The state of one drag, handed to the targets it passes over. */
    class DragObject {
        /** The touch point, in the drag layer's coordinates. */
        public int x = -1;
        public int y = -1;

        /** Where the touch is in the dragged view. */
        public int xOffset = -1;
        public int yOffset = -1;

        /** The floating view under the finger. */
        public DragView dragView = null;

        /** The item being dragged. */
        public ItemInfo dragInfo = null;

        /** Where the drag began. */
        public DragSource dragSource = null;

        /** Set once the drag has ended, dropped or cancelled. */
        public boolean dragComplete = false;

        /**
         * When true, the target that took the drop removes the drag view itself once its own
         * animation is done; else the controller removes it at the drop.
         */
        public boolean deferDragViewCleanupPostAnimation = false;

        /** Whether the drop was accepted; the controller sets it before telling the source. */
        public boolean accepted = false;
    }

    /** False while the target does not take drops, for example while it is hidden. */
    boolean isDropEnabled();

    /** Whether the dragged item can be dropped where the drag object now is. */
    boolean acceptDrop(DragObject dragObject);

    /** Takes the item: called only after {@link #acceptDrop} said yes. */
    void onDrop(DragObject dragObject);

    void onDragEnter(DragObject dragObject);

    void onDragOver(DragObject dragObject);

    void onDragExit(DragObject dragObject);

    /** The target's bounds in the drag layer. */
    void getHitRectRelativeToDragLayer(Rect outRect);
}
