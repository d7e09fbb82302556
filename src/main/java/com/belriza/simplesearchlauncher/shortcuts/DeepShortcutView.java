package com.belriza.simplesearchlauncher.shortcuts;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miletix.smartlauncher.LauncherApplication;
import com.miletix.smartlauncher.ShortcutInfo;
import com.miletix.smartlauncher.Utilities;
import com.miletix.smartlauncher.shortcuts.DeepShortcutManager;
import com.miletix.smartlauncher.util.RevealOutlineAnimation;
import com.zenui.theme.launcher.asus.R;

import javax.inject.Inject;

/**
 * One row of the app-shortcuts popup: the shortcut's icon and label. A tap opens the shortcut; a
 * drag of the icon puts the shortcut (badged with its app) on the home screen.
 */
public class DeepShortcutView extends FrameLayout {

    @Inject
    DeepShortcutManager mDeepShortcutManager;

    private View mIconView;
    private TextView mTextView;
    private DeepShortcutsFragment.UnbadgedShortcutInfo mInfo;

    public DeepShortcutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LauncherApplication.getInjector(context).getLauncherAppComponent().inject(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mIconView = findViewById(R.id.deep_shortcut_icon);
        mTextView = (TextView) findViewById(R.id.deep_shortcut_text);
    }

    public View getIconView() {
        return mIconView;
    }

    /** Shows the shortcut; the view is tagged with it, for the tap. */
    public void applyShortcutInfo(DeepShortcutsFragment.UnbadgedShortcutInfo info) {
        mInfo = info;
        mIconView.setBackground(Utilities.createIconDrawable(info.mIcon));
        CharSequence longLabel = info.mDetail.getLongLabel();
        mTextView.setText(longLabel != null && longLabel.length() > 0 ? longLabel : info.mDetail.getShortLabel());
        setContentDescription(info.contentDescription);
        setTag(info);
    }

    /** The shortcut as it goes on the home screen: its icon badged with its app's icon. */
    public ShortcutInfo getFinalInfo() {
        return new ShortcutInfo(mInfo.mDetail, mDeepShortcutManager, getContext());
    }

    /**
     * The outline that reveals the row from the end nearest the icon (the side the popup is aligned
     * to): a circle the row's height grows to the whole row. A row is one line high, so the start
     * is the same above or below the icon.
     */
    public RevealOutlineAnimation createOutlineProvider(boolean isAboveIcon, boolean isLeftAligned) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int radius = height / 2;
        int left = isLeftAligned ? 0 : width - height;
        Rect start = new Rect(left, 0, left + height, height);
        Rect end = new Rect(0, 0, width, height);
        return new RevealOutlineAnimation(start, end, radius, radius);
    }
}
