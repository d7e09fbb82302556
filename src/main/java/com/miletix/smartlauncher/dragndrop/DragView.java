package com.miletix.smartlauncher.dragndrop;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * The picture of the dragged item that follows the finger in the drag layer. Its registration
 * point (the touch point within the picture) stays under the finger.
 */
public class DragView extends View {

    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int mRegistrationX;
    private final int mRegistrationY;
    private final DragLayer mDragLayer;
    private float mShiftX;
    private float mShiftY;
    private int mLastX;
    private int mLastY;

    public DragView(Context context, DragLayer dragLayer, Bitmap bitmap, int registrationX, int registrationY) {
        super(context);
        mDragLayer = dragLayer;
        mBitmap = bitmap;
        mRegistrationX = registrationX;
        mRegistrationY = registrationY;
        setLayoutParams(new ViewGroup.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
    }

    /** Adds the view to the drag layer with its registration point at the touch point. */
    public void show(int touchX, int touchY) {
        mDragLayer.addView(this);
        move(touchX, touchY);
    }

    /** Keeps the registration point (plus any shift still being animated) under the touch. */
    public void move(int touchX, int touchY) {
        mLastX = touchX;
        mLastY = touchY;
        setTranslationX(touchX - mRegistrationX + mShiftX);
        setTranslationY(touchY - mRegistrationY + mShiftY);
    }

    /** Starts the view shifted by (x, y) from the touch point and slides it back under it. */
    public void animateShiftFrom(int shiftX, int shiftY) {
        ValueAnimator anim = ValueAnimator.ofFloat(1f, 0f);
        final int startX = shiftX;
        final int startY = shiftY;
        anim.setDuration(150);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                mShiftX = startX * f;
                mShiftY = startY * f;
                move(mLastX, mLastY);
            }
        });
        mShiftX = startX;
        mShiftY = startY;
        move(mLastX, mLastY);
        anim.start();
    }

    /** Takes the view out of the drag layer. */
    public void remove() {
        if (getParent() != null) {
            mDragLayer.removeView(this);
        }
    }
}
