package com.miletix.smartlauncher.shortcuts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.miletix.smartlauncher.dragndrop.DragLayer;

/**
 * The picture a drag shows for a view (an icon), and where it starts in the drag layer: on the
 * view, moved by the given shift (the touch point's distance from the view's centre).
 */
public class ShortcutDragPreviewProvider {

    protected final View mView;
    private final Point mPositionShift;

    public ShortcutDragPreviewProvider(View view, Point shift) {
        mView = view;
        mPositionShift = shift;
    }

    /** The view drawn into a bitmap of its size (at least 1 x 1). */
    public Bitmap createDragBitmap() {
        int w = Math.max(1, mView.getWidth());
        int h = Math.max(1, mView.getHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.translate(-mView.getScrollX(), -mView.getScrollY());
        mView.draw(c);
        return b;
    }

    /** Puts the preview's top-left in the drag layer into outPos and returns its scale. */
    public float getScaleAndPosition(Bitmap preview, int[] outPos, DragLayer dragLayer) {
        Rect r = new Rect();
        float scale = dragLayer.getDescendantRectRelativeToSelf(mView, r);
        outPos[0] = r.left + mPositionShift.x;
        outPos[1] = r.top + mPositionShift.y;
        return scale;
    }
}
