/*
 * A DragDriver that only passes its DragController to the parent constructor.
 */
package com.miletix.smartlauncher.dragndrop;

class InternalDragDriver extends DragDriver {

    public InternalDragDriver(DragController dragController) {
        super(dragController);
    }
}
