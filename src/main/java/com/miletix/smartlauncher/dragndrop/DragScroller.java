package com.miletix.smartlauncher.dragndrop;

/**
 * Interface defining an object that can scroll while an item is being dragged.  The object
 * must first provide functionality to "scroll" -- this can be as simple as by implementing
 * the {@link DragScroller#scrollLeft()} and {@link DragScroller#scrollRight()} methods.
 */
public interface DragScroller {
    void scrollLeft();
    void scrollRight();

    /**
     * Enter and exit are called as a pair, when a drag reaches and then leaves a scroll area.
     */
    boolean onEnterScrollArea(int x, int y, int direction);
    boolean onExitScrollArea();
}
