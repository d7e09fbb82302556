/*
 * Shows a popup of up to four app-shortcut rows next to a launcher icon, animates it in and out
 * with springs, and lets the user drag a shortcut out onto the workspace. The two-argument
 * constructor stores the icon and its item and injects the shortcut manager. onViewCreated binds
 * the views and calls populateAndShow. That method inflates empty rows and positions them with
 * orientAboutIcon, which sets the flags that the spring setup, the animations and the row ordering
 * read. It then queries shortcut details on the model's worker looper and posts each result back
 * to the main thread to fill a row. Touch and long-click handlers start a drag. A drag start runs
 * the exit animation, and drag end restores the original icon.
 */
package com.belriza.simplesearchlauncher.shortcuts;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringChain;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.belriza.simplesearchlauncher.fragment.LauncherStackableFragment;
import com.belriza.simplesearchlauncher.utils.AlphaUtil;
import com.miletix.smartlauncher.DropTarget;
import com.miletix.smartlauncher.IconCache;
import com.miletix.smartlauncher.ItemInfo;
import com.miletix.smartlauncher.Launcher;
import com.miletix.smartlauncher.LauncherApplication;
import com.miletix.smartlauncher.LauncherModel;
import com.miletix.smartlauncher.ShortcutInfo;
import com.miletix.smartlauncher.Utilities;
import com.miletix.smartlauncher.compat.UserHandleCompat;
import com.miletix.smartlauncher.dragndrop.DragController;
import com.miletix.smartlauncher.dragndrop.DragLayer;
import com.miletix.smartlauncher.dragndrop.DragOptions;
import com.miletix.smartlauncher.dragndrop.DragSource;
import com.miletix.smartlauncher.dragndrop.DragView;
import com.miletix.smartlauncher.shortcuts.DeepShortcutInfoCompat;
import com.miletix.smartlauncher.shortcuts.DeepShortcutManager;
import com.miletix.smartlauncher.shortcuts.ShortcutDragPreviewProvider;
import com.miletix.smartlauncher.shortcuts.ShortcutFilter;
import com.miletix.smartlauncher.util.ComponentKey;
import com.miletix.smartlauncher.util.RevealOutlineAnimation;
import com.zenui.theme.launcher.asus.R;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class DeepShortcutsFragment extends LauncherStackableFragment implements View.OnLongClickListener, View.OnTouchListener, DragController.DragListener, DragSource {

    private static String PREFIX = DeepShortcutsFragment.class.getCanonicalName();

    /**
     * Tension 500 and friction 50; used by the background wash spring and as the control-spring
     * parameters of the row chain.
     */
    protected static final SpringConfig RUBBERBANDING_CONFIG = new SpringConfig(500, 50);
    protected static final SpringConfig FASTER_RUBBERBANDING_CONFIG = new SpringConfig(500, 40);
    /**
     * Last touch point inside a shortcut row, in that row's own coordinates; onTouch writes it and
     * onLongClick reads it.
     */
    private Point mIconLastTouchPos = new Point();
    /**
     * Offset from the dragged icon's centre to the touch point, computed in onLongClick and handed
     * to the drag preview.
     */
    private final Point mIconShift = new Point();
    /**
     * Reused buffer for the icon's bounds relative to the drag layer, filled in orientAboutIcon.
     */
    private final Rect mTempRect = new Rect();
    /**
     * Both are set only by the two-argument constructor, and onViewCreated reads them, so that
     * constructor must be the one used.
     */
    private View mIcon;
    private ItemInfo mItemInfo;

    @BindView(R.id.background_wash) View mBackgroundWash;
    @BindView(R.id.deep_shortcuts_container) LinearLayout mShortcutContainer;

    @Inject DeepShortcutManager mDeepShortcutManager;

    /**
     * Set by orientAboutIcon; setupSpringChain, both animations and the worker's row ordering read
     * them, so orientAboutIcon must run first.
     */
    private boolean mIsAboveIcon;
    private boolean mIsLeftAligned;
    private boolean mIsRtl;

    private Spring mBackgroundWashSpring;
    private SpringChain mSpringChain;
    private SpringSystem mSpringSystem;

    /**
     * Pixel distance a deferred drag must travel before it really starts; compared in
     * createDeferDragCondition.
     */
    private int mStartDragThreshold;
    private DragController mDragController;
    /**
     * Original launcher icon, hidden while a deferred drag is under way and made visible again in
     * onDragEnd.
     */
    private View mDeferredDragIcon;

    public DeepShortcutsFragment() {}

    @SuppressLint("ValidFragment")
    public DeepShortcutsFragment(View icon, ItemInfo iteminfo) {
        // Injection happens here so that mDeepShortcutManager is ready before onViewCreated and
        // canProperlyShow use it.
        LauncherApplication.getInjector(icon.getContext()).getLauncherAppComponent().inject(this);
        mIcon = icon;
        mItemInfo = iteminfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpringSystem = SpringSystem.create();
        mStartDragThreshold = getResources().getDimensionPixelSize(R.dimen.deep_shortcuts_start_drag_threshold);
        // Read once; orientAboutIcon uses it to prefer right alignment and shift x.
        mIsRtl = Utilities.isRtl(getResources());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.deep_shortcuts_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);

        // Tapping outside the rows closes the popup through the exit animation.
        mBackgroundWash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runExitAnimation();
            }
        });

        mBackgroundWashSpring = mSpringSystem.createSpring();
        mBackgroundWashSpring.setSpringConfig(RUBBERBANDING_CONFIG);
        // Clamping keeps the spring from overshooting past its end value, so the wash alpha does
        // not bounce beyond its target.
        mBackgroundWashSpring.setOvershootClampingEnabled(true);
        mBackgroundWashSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                // The cast requires the background_wash view in the layout to have a plain colour
                // background.
                ColorDrawable colorBackground = (ColorDrawable) mBackgroundWash.getBackground();
                colorBackground.setAlpha(AlphaUtil.floatToIntAlpha(AlphaUtil.limitAlpha((float) spring.getCurrentValue())));
            }
        });

        // The shortcut ids come from the item's target component together with its user.
        populateAndShow(mIcon, mDeepShortcutManager.getShortcutIdsForComponentKey(new ComponentKey(mItemInfo.getTargetComponent(), mItemInfo.user)));
    }

    public void populateAndShow(View originalIcon, List<String> ids) {
        // Removes the rows of any earlier call so that a repeated call does not stack them.
        mShortcutContainer.removeAllViews();

        int spacing = getResources().getDimensionPixelSize(R.dimen.deep_shortcuts_spacing);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With six ids this gives four rows; with two ids it gives two rows.
        int numShortcuts = Math.min(ids.size(), 4); // At most four shortcuts are shown.
        for (int i = 0; i < numShortcuts; ++i) {
            DeepShortcutView shortcut = (DeepShortcutView) inflater.inflate(R.layout.deep_shortcut,
                    mShortcutContainer, false);
            // Spacing goes only between rows; with three rows, rows 0 and 1 get the bottom margin
            // and the last row gets none.
            if (i < numShortcuts - 1) {
                ((ViewGroup.MarginLayoutParams) shortcut.getLayoutParams()).bottomMargin = spacing;
            }
            // Row clicks go to the host activity, so it must be a Launcher.
            shortcut.setOnClickListener((Launcher) getActivity());
            shortcut.setOnLongClickListener(this);
            shortcut.setOnTouchListener(this);
            mShortcutContainer.addView(shortcut);
        }
        if (originalIcon.getContentDescription() != null) {
            mShortcutContainer.setContentDescription(getContext().getString(R.string.shortcuts_menu_description, numShortcuts, originalIcon.getContentDescription().toString()));
        }
        // Zero specs mean UNSPECIFIED, so the container reports its natural size before layout;
        // orientAboutIcon and setupSpringChain need that measured width and height.
        mShortcutContainer.measure(0, 0);
        orientAboutIcon(originalIcon);
        setupSpringChain();
        runEnterAnimation();

        // Registers this fragment as a drag listener, so a drag that carries on from the original
        // long-press closes the popup and later restores the icon.
        deferDrag(originalIcon);

        final Looper workerLooper = LauncherModel.getWorkerLooper();
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        final ItemInfo originalInfo = (ItemInfo) originalIcon.getTag();
        final UserHandleCompat user = originalInfo.user;
        final ComponentName activity = originalInfo.getIntent().getComponent();
        final List<String> deepIds = ids;
        final Context currentContext = getContext();
        // The worker task reads only the final locals captured above; postAtFrontOfQueue puts it
        // ahead of work already queued on that looper.
        Handler handler = new Handler(workerLooper);
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                List<DeepShortcutInfoCompat> shortcutInfos = ShortcutFilter.sortAndFilterShortcuts(mDeepShortcutManager.queryForShortcutsContainer(activity, deepIds, user));
                // Index 0 fills the top row. Reversing when the popup sits above the icon makes
                // the list run upward from the icon instead of downward.
                if (mIsAboveIcon) {
                    Collections.reverse(shortcutInfos);
                }

                for (int i = 0; i < shortcutInfos.size(); ++i) {
                    DeepShortcutInfoCompat shortcutInfoCompat = shortcutInfos.get(i);
                    // Uses a ShortcutInfo that doesn't badge icons.
                    uiHandler.post(new UpdateShortcutChild(i, new UnbadgedShortcutInfo(shortcutInfoCompat, mDeepShortcutManager, currentContext)));
                }
            }
        });

    }

    /**
     * True only when the manager supports the item and the item has at least one shortcut id; it
     * needs the injected manager, so it must be called on an instance built with the two-argument
     * constructor.
     */
    public boolean canProperlyShow() {
        return DeepShortcutManager.supportsShortcuts(mItemInfo)
                && !mDeepShortcutManager.getShortcutIdsForComponentKey(new ComponentKey(mItemInfo.getTargetComponent(), mItemInfo.user))
                    .isEmpty();
    }

    private void setupSpringChain() {
        // Create a spring chain that slides and reveals each shortcut row in turn.

        final int animSign = mIsAboveIcon ? 1 : -1;
        // This is a signed offset of one row: a 300px container with 3 rows gives +100 above the
        // icon and -100 below it, so rows start shifted toward the icon.
        final int rowHeight = animSign * mShortcutContainer.getMeasuredHeight() / mShortcutContainer.getChildCount();
        // Following the rebound API, 500/50 drive the control spring and 1100/40 drive the springs
        // that follow their neighbours.
        mSpringChain = SpringChain.create(
                (int) RUBBERBANDING_CONFIG.tension,
                (int) RUBBERBANDING_CONFIG.friction,
                1100,
                40);

        int rowCount = mShortcutContainer.getChildCount();
        for (int i = 0; i < mShortcutContainer.getChildCount(); i++) {
            final DeepShortcutView view = getShortcutAt(i);
            final RevealOutlineAnimation outlineProvider = view.createOutlineProvider(mIsAboveIcon, mIsLeftAligned);
            final int dX = mIsAboveIcon ? i : rowCount - i - 1;

            mSpringChain.addSpring(new SimpleSpringListener() {
                @Override
                public void onSpringUpdate(Spring spring) {
                    float value = (float) spring.getCurrentValue();
                    // At value 0 the row sits one full rowHeight away from its resting place; at 1
                    // it is in place.
                    view.setTranslationY((float) (rowHeight * (1.0 - spring.getCurrentValue())));
                    view.setAlpha(AlphaUtil.limitAlpha(value));

                    // The reveal finishes before the spring does: value 0.4 gives progress 0.5,
                    // and any value from 0.8 up gives 1.
                    outlineProvider.setProgress((float) Math.min(1.0, spring.getCurrentValue() * 1.25));
                    view.invalidateOutline();
                    view.invalidate();
                }

                @Override
                public void onSpringActivate(Spring spring) {
                    // Clipping to the animated outline applies only while the spring moves; at
                    // rest the row goes back to its background outline with no clipping.
                    view.setOutlineProvider(outlineProvider);
                    view.setClipToOutline(true);
                }

                @Override
                public void onSpringAtRest(Spring spring) {
                    view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                    view.setClipToOutline(false);
                }
            });
        }

        // All springs start at 0 so every row begins hidden and offset until runEnterAnimation
        // drives them.
        for (Spring spring : mSpringChain.getAllSprings()) {
            spring.setCurrentValue(0);
        }
    }

    private void runEnterAnimation() {
        mBackgroundWashSpring.setEndValue(1);
        // Above the icon the top row leads the chain; below it the bottom row leads, and the other
        // rows follow in turn.
        int index = mIsAboveIcon ? 0 : mShortcutContainer.getChildCount() - 1;
        mSpringChain.setControlSpringIndex(index);
        mSpringChain.getControlSpring().setEndValue(1);
    }

    @Override
    public void runExitAnimation() {
        // Listeners are told before the animation that a close is coming; the real close request
        // follows when it ends.
        notifyFragmentWillRequestClose();

        int index = 0;
        if (mIsAboveIcon) {
            index = mShortcutContainer.getChildCount() - 1;
        }

        // The spring at the opposite end of the chain finishes last.
        final int endIndex = mIsAboveIcon ? 0 : mShortcutContainer.getChildCount() - 1;

        mSpringChain.setControlSpringIndex(index);
        // Ending at -0.25 pushes the springs below zero, so the listener's "at or below 0" test is
        // sure to be crossed.
        mSpringChain.getControlSpring().setEndValue(-0.25);

        // This spring follows last, so its value tracks the end of the exit.
        final Spring endSpring = mSpringChain.getAllSprings().get(endIndex);

        endSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                // The wash fades with the last row, so the background and rows disappear together.
                mBackgroundWashSpring.setCurrentValue(spring.getCurrentValue());

                if (spring.getCurrentValue() <= 0) {
                    // Removing the listener first makes sure the close request is sent once, even
                    // if the spring keeps updating below zero.
                    endSpring.removeListener(this);
                    notifyFragmentRequestClose();
                }

            }
        });

    }

    @Override
    public void focusFragment(boolean shouldAnim) {

    }

    @Override
    public void unfocusFragment(boolean shouldAnim) {

    }

    @Override
    public void onPushLauncherStackedAppearance(OnFragmentInteractionListener listener) {

    }

    @Override
    public void onPopLauncherStackedAppearance(FragmentActivity activity, boolean isCreate) {

    }

    private DeepShortcutView getShortcutAt(int i) {
        // The cast holds because populateAndShow adds only DeepShortcutView rows.
        return (DeepShortcutView) mShortcutContainer.getChildAt(i);
    }

    private void orientAboutIcon(View icon) {
        int width = mShortcutContainer.getMeasuredWidth();
        int height = mShortcutContainer.getMeasuredHeight();

        DragLayer dl = ((Launcher) getActivity()).getDragLayer();
        // The icon's bounds are measured in drag-layer coordinates, the same space as the insets
        // and the layer edges.
        dl.getDescendantRectRelativeToSelf(icon, mTempRect);
        final Rect pad = dl.getInsets();

        int iconWidth = icon.getWidth();
        // Applies the icon's scale so a scaled icon is centred by its visible width.
        iconWidth *= icon.getScaleX();


        Resources resources = getResources();
        int iconSize = resources.getDimensionPixelSize(R.dimen.deep_shortcut_icon_size);
        int iconPaddingStart = resources.getDimensionPixelSize(R.dimen.deep_shortcut_padding_start);


        // Shift the view to the left so the text aligns with the icon.
        int offsetX = (iconWidth / 2) - (iconSize / 2) - iconPaddingStart;
        // Example: iconWidth 120, iconSize 48 and padding 16 give offsetX 60 - 24 - 16 = 20, so
        // the popup starts 20px right of the icon's left edge.
        int leftAlignedX =  mTempRect.left + offsetX;
        int rightAlignedX = mTempRect.right - width - offsetX;

        // Prefer left alignment; fall back to right alignment if it doesn't fit or in RTL.
        float x = leftAlignedX;
        final boolean canBeDisplayedLeft = leftAlignedX + width < (dl.getRight() - pad.right);
        final boolean canBeDisplayedRight = rightAlignedX > (dl.getLeft() + pad.left);
        // Right alignment is chosen when only it fits, or in RTL when it fits or left does not;
        // otherwise x stays left-aligned.
        if ((canBeDisplayedRight && !canBeDisplayedLeft) ||
                (mIsRtl && (canBeDisplayedRight || !canBeDisplayedLeft))) {
            x = rightAlignedX;
        }
        // This is recorded for the reveal outline, which grows from the aligned side.
        mIsLeftAligned = x == leftAlignedX;


        if (mIsRtl) {
            // In RTL, shift by the difference between the drag layer's width and the popup's width.
            x -= (dl.getWidth() - width);
        }

        // Top align the bottom edge of the popup with the top edge of the icon.
        float y = (mTempRect.top + icon.getPaddingTop()) - height;
        // Example: icon top 400, top padding 8 and popup height 300 give y 108; the popup goes
        // above when 108 is below the top inset edge.
        mIsAboveIcon = y > (dl.getTop() + pad.top);

        if (!mIsAboveIcon) {
            // Bottom align the top edge of the popup with the bottom edge of the icon.
            int icon_height = icon.getHeight();
            // For a TextView icon with a top drawable, only the drawable's height counts, so the
            // popup starts under the image rather than under the label.
            if (icon instanceof TextView) {
                Drawable[] drawables = ((TextView) icon).getCompoundDrawables();

                Drawable topIcon = drawables[1];
                if (topIcon != null) {
                    icon_height = topIcon.getBounds().height();
                }
            }


            y = mTempRect.top + icon.getPaddingTop() + icon_height;
        }
        // The top inset is taken off before y is applied, so y is measured from below the inset.
        y -= pad.top;

        mShortcutContainer.setX(x);
        mShortcutContainer.setY(y);
    }

    private void deferDrag(View originalIcon) {
        mDeferredDragIcon = originalIcon;
        // The host must be a Launcher; its drag controller delivers onDragStart and onDragEnd
        // here.
        mDragController = ((Launcher) getActivity()).getDragController();
        mDragController.addDragListener(this);
    }

    public DragOptions.DeferDragCondition createDeferDragCondition(final Runnable dragStart) {
        return new DragOptions.DeferDragCondition() {
            @Override
            public boolean shouldStartDeferredDrag(double distanceDragged) {
                // A drag moves past deferral only once it has gone further than
                // mStartDragThreshold pixels.
                return distanceDragged > mStartDragThreshold;
            }
            @Override
            public void onDeferredDragStart() {
                // The original icon hides once the deferred drag really starts; onDragEnd shows it
                // again.
                mDeferredDragIcon.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onDropBeforeDeferredDrag() {}
            @Override
            public void onDragStart() {
                // The callback is optional; with null, drag start does nothing extra.
                if (dragStart != null) {
                    dragStart.run();
                }
            }
        };
    }

    @Override
    public boolean supportsFlingToDelete() {
        // As a drag source the popup allows no fling-to-delete, saves no instance state and scales
        // icons by 1.
        return false;
    }

    @Override
    public boolean canSaveInstanceState() {
        return false;
    }

    @Override
    public float getIntrinsicIconScaleFactor() {
        return 1;
    }

    @Override
    public void onFlingToDeleteCompleted() {

    }

    @Override
    public void onDropCompleted(View target, DropTarget.DragObject d, boolean isFlingToDelete, boolean success) {
        // A successful drop does nothing more here; a failed drop removes the drag view and
        // returns the launcher to its workspace.
        if (success) {

        } else {
            d.dragView.remove();

            (((Launcher) getActivity())).showWorkspace(true);
        }
    }

    // Drag handling;
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // DOWN and MOVE positions are stored for onLongClick; returning false lets the row's click
        // and long-click handling go on.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mIconLastTouchPos.set((int) ev.getX(), (int) ev.getY());
                break;
        }
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        // Return early if this is not initiated from a touch;
        if (!v.isInTouchMode()) {
            return false;
        }

        // Return early if this view isn't a deep shortcut view.
        if (!(v instanceof DeepShortcutView)) {
            return false;
        }

        // Return early if dragging is disabled.
        if (!((Launcher) getActivity()).isDraggingEnabled()) {
            return false;
        }

        // Registering again makes sure onDragStart runs the exit animation for a drag started from
        // a row.
        mDragController.addDragListener(this);

        DeepShortcutView sv = (DeepShortcutView) v;

        // The row's own icon hides while its preview is dragged.
        sv.getIconView().setVisibility(View.INVISIBLE);

        // Offset the drag view so it starts under the touch point.
        mIconShift.x = mIconLastTouchPos.x - sv.getIconView().getWidth() / 2;
        mIconShift.y = mIconLastTouchPos.y - sv.getIconView().getHeight() / 2;

        DragView dv = ((Launcher) getActivity()).getWorkspace().beginDragShared(sv.getIconView(), this, sv.getFinalInfo(),
                new ShortcutDragPreviewProvider(sv.getIconView(), mIconShift), new DragOptions());
        // The drag view animates in from the negative shift, so it moves from the icon's place to
        // under the finger.
        dv.animateShiftFrom(-mIconShift.x, -mIconShift.y);

        return false;
    }


    @Override
    public void onDragStart(DropTarget.DragObject dragObject, DragOptions options) {
        // Any drag start, deferred or from a row, closes the popup.
        runExitAnimation();
    }
    @Override
    public void onDragEnd() {
        // The null check and reset make sure the original icon is restored only once per deferred
        // drag.
        if (mDeferredDragIcon != null) {
            mDeferredDragIcon.setVisibility(View.VISIBLE);
            mDeferredDragIcon = null;
        }
        mDragController.removeDragListener(this);
    }

    // ShortcutInfo that keeps the icon unbadged.
    static class UnbadgedShortcutInfo extends ShortcutInfo {
        /**
         * The deep-shortcut data this item was built from, kept for rows that need it.
         */
        public final DeepShortcutInfoCompat mDetail;
        public UnbadgedShortcutInfo(DeepShortcutInfoCompat info, DeepShortcutManager manager, Context context) {
            super(info, manager, context);
            mDetail = info;
        }

        @Override
        protected Bitmap getBadgedIcon(Bitmap unbadgedBitmap, DeepShortcutInfoCompat deepShortcutInfo, IconCache iconCache, Context context) {
            return unbadgedBitmap;
        }
    }

    /**
     * Runs on the main thread; fills the row at the given index with the loaded shortcut data.
     */
    private class UpdateShortcutChild implements Runnable {
        private int mShortcutChildIndex;
        private UnbadgedShortcutInfo mShortcutChildInfo;

        public UpdateShortcutChild(int shortcutChildIndex, UnbadgedShortcutInfo info) {
            mShortcutChildIndex = shortcutChildIndex;
            mShortcutChildInfo = info;
        }

        @Override
        public void run() {
            getShortcutAt(mShortcutChildIndex).applyShortcutInfo(mShortcutChildInfo);
        }
    }

}
