/*
 * Shows a popup card with a header image, a message and two rounded buttons, where subclasses
 * supply each text, the image and the click listeners. Confirm, cancel and close each run the
 * matching listener when it is not null, then start the exit animation, so the popup always closes
 * after a choice. Cancel and close share one listener, so dismissing runs the negative action too.
 * Both buttons get pill-shaped backgrounds whose corner radius follows their height.
 */
package com.belriza.simplesearchlauncher.fragment;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenui.theme.launcher.asus.R;

public abstract class PopupOptionFragment extends SpringCardFragment {
    protected abstract CharSequence getMainText();
    protected abstract CharSequence getPositiveText();
    protected abstract CharSequence getNegativeText();
    protected abstract View.OnClickListener getPositiveClickListener();
    protected abstract View.OnClickListener getNegativeClickListener();
    protected abstract Drawable getHeaderImageDrawable();

    private View mContentView;

    @Override
    public View onCreateChildContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();

        mContentView = inflater.inflate(R.layout.fragment_popup_option, container, false);

        // Shared by the cancel and close buttons, so both run the negative listener before the
        // exit animation.
        final View.OnClickListener closeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View.OnClickListener clickListener = getNegativeClickListener();
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
                runExitAnimation();
            }
        };

        ImageView imageView = (ImageView)mContentView.findViewById(com.alronia.jigsaw.R.id.image);
        imageView.setImageDrawable(getHeaderImageDrawable());

        TextView textView = (TextView)mContentView.findViewById(R.id.content_text);
        textView.setText(getMainText());

        // OK Button
        Button okButton = (Button)mContentView.findViewById(R.id.ok_button);
        final GradientDrawable okBackground = (GradientDrawable) res.getDrawable(R.drawable.popup_option_positive_rounded_bg);
        // Before layout the view height is usually 0, so this first radius is 0; the layout
        // listener below sets the real one.
        okBackground.setCornerRadius(okButton.getHeight() / 2);
        okButton.setBackground(okBackground);
        okButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change in bounds updates the radius, set to half the height: a
                // 48-pixel-tall button gets a radius of 24, which gives rounded ends.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    okBackground.setCornerRadius(view.getHeight() / 2.0f);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View.OnClickListener clickListener = getPositiveClickListener();
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
                // The exit animation runs even when no positive listener is given.
                runExitAnimation();
            }
        });
        okButton.setText(getPositiveText());

        // Cancel Button
        Button cancelButton = (Button)mContentView.findViewById(R.id.cancel_button);
        final GradientDrawable cancelBackground = (GradientDrawable) res.getDrawable(R.drawable.popup_option_negative_rounded_bg);
        // As with the OK button, the radius starts at the pre-layout height and is corrected by
        // the listener below.
        cancelBackground.setCornerRadius(cancelButton.getHeight() / 2);
        cancelButton.setBackground(cancelBackground);
        cancelButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    cancelBackground.setCornerRadius(view.getHeight() / 2.0f);
                }
            }
        });

        cancelButton.setOnClickListener(closeClickListener);
        cancelButton.setText(getNegativeText());

        ImageButton closeButton = (ImageButton)mContentView.findViewById(R.id.close_button);
        // Closing is handled the same way as cancelling.
        closeButton.setOnClickListener(closeClickListener);

        return mContentView;
    }
}
