/*
 * Shows a launcher folder in a fragment over a dimming black backdrop, and animates it opening out
 * of its folder icon and closing back into it. The host sets the folder and icon first.
 * onCreateView then adds the folder view and a pool of stand-alone BubbleTextView proxies, and on
 * the first layout computes start and end drawing params for each proxy and starts the enter
 * animation. runExitAnimation recomputes those params and plays the same animators from 1 back to
 * 0. The shared progress fields and mCurrentInterpolator are read on every frame, so swapping the
 * interpolator changes all running item and main animators at once.
 */
package com.belriza.simplesearchlauncher.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.rebound.SpringConfig;
import com.squareup.leakcanary.RefWatcher;
import com.belriza.simplesearchlauncher.utils.AlphaUtil;
import com.belriza.simplesearchlauncher.view.InterceptableFrameLayout;
import com.miletix.smartlauncher.BubbleTextView;
import com.miletix.smartlauncher.CellLayout;
import com.miletix.smartlauncher.CellParams;
import com.miletix.smartlauncher.DeviceProfile;
import com.miletix.smartlauncher.Folder;
import com.miletix.smartlauncher.FolderIcon;
import com.miletix.smartlauncher.FolderInfo;
import com.miletix.smartlauncher.LauncherAnimUtils;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherApplication;
import com.miletix.smartlauncher.PreloadIconDrawable;
import com.miletix.smartlauncher.ShortcutInfo;
import com.miletix.smartlauncher.Utilities;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that shows a folder
 */
public class FolderFragment extends Fragment implements FolderInfo.FolderListener {

    private static final SpringConfig RUBBERBANDING_CONFIG = new SpringConfig(350, 50);

    /**
     * Base length of every enter and exit animator, 450 ms.
     */
    private static final int MIN_DURATION_MS = Math.round(450f);
    private static final LinearInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    /**
     * Cubic curve used while opening; the update listeners apply it to the linear 0..1 progress
     * values.
     */
    private static final TimeInterpolator INTERPOLATOR = PathInterpolatorCompat.create(.35f,.77f,.19f,1);
    /**
     * Curve swapped in by runExitAnimation while closing.
     */
    private static final TimeInterpolator REVERSE_INTERPOLATOR = PathInterpolatorCompat.create(.81f,0,.65f,.23f);


    /**
     * Read on every frame by both the main and per-item update listeners, so it must be set before
     * the matching animators start.
     */
    private TimeInterpolator mCurrentInterpolator = INTERPOLATOR;


    /**
     * Screen position of the folder icon's preview area, relative to the icon's fourth ancestor;
     * added to each preview slot position to get a proxy's start point.
     */
    private int mFromXOffset;
    private int mFromYOffset;
    private Folder mFolder;

    /**
     * Latest linear progress of the main animator, in 0..1; 0 means the folder has not visibly
     * opened, which lets runExitAnimation skip the close animation.
     */
    private float mMainFactor = 0;
    /**
     * Caps the eased main factor; set to the current progress when closing so the folder and
     * backdrop fade from where they stand rather than jumping to full.
     */
    private float mMainMaxFactor = 1;

    /**
     * Position of the folder's first item in reading order, relative to mContentView; the base for
     * every proxy's end position.
     */
    private int toXOffset;
    private int toYOffset;
    private FolderIcon mFolderIcon;

    private Drawable mBackgroundWashDrawable;
    private View mCoverClick;

    /**
     * Pool of proxy views, kept as large as the number of items animated. The two lists below
     * split it by index: the first entries are preview items, the rest are the current page's
     * items.
     */
    private List<TransitionItem> mAllTransitionItems = new ArrayList<>();
    private List<TransitionItem> mPreviewTransitionItems = new ArrayList<>();
    private List<TransitionItem> mOtherTransitionItems = new ArrayList<>();

    private AnimatorSet mCurrentAnimators;

    private boolean mIsExiting = false;

    /**
     * Brackets each animation: the real folder content and the icon's preview are hidden and the
     * proxies shown, then at the end the content is shown and the proxies hidden again.
     */
    private Animator.AnimatorListener mCurrentAnimatorsListener = new Animator.AnimatorListener(){

        @Override
        public void onAnimationStart(Animator animation) {
            if(mFolder!= null)
                mFolder.getContent().setVisibility(View.INVISIBLE);

            if(mFolderIcon != null)
                mFolderIcon.setIconsVisible(false);

            for(TransitionItem item : mAllTransitionItems){
                item.mBubbleTextView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Clearing the reference lets the cover view stop swallowing touches and tells
            // runExitAnimation nothing is running.
            mCurrentAnimators = null;

            if(mFolder!= null)
                mFolder.getContent().setVisibility(View.VISIBLE);

            for(TransitionItem item : mAllTransitionItems){
                item.mBubbleTextView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Drives the folder alpha and backdrop from the main animator: eased progress times
     * mMainMaxFactor. The backdrop gets 0.4 of that, so a fully open folder has a 40% black wash
     * behind it.
     */
    private ValueAnimator.AnimatorUpdateListener mMainFactorUpdateListener = new ValueAnimator.AnimatorUpdateListener(){

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

            mMainFactor = (float)animation.getAnimatedValue();
            float transformedFactor = mCurrentInterpolator.getInterpolation(mMainFactor);
            transformedFactor *= mMainMaxFactor;

            if(mBackgroundWashDrawable !=null){
                mBackgroundWashDrawable.setAlpha(AlphaUtil.floatToIntAlpha(0.4f*transformedFactor));
            }

            if(mFolder != null){
                mFolder.setAlpha(transformedFactor);
            }
        }

    };

    private OnFolderFragmentInteractionListener fragmentInteractionListener;
    private InterceptableFrameLayout mContentView;
    private FolderFragmentListener mListener;


    /**
     * One end of a proxy's animation. Positions and scale are interpolated linearly; the base
     * colors keep only their RGB while their alpha is scaled by content alpha and progress.
     */
    private static class TransitionItemDrawingParams{
        float transX;
        float transY;
        float scale;
        float alpha;

        int paddingLeft;
        int paddingTop;
        int paddingBottom;
        int paddingRight;

        int baseTextColor;
        int baseTextAlpha;

        int baseShadowColor;
        int baseShadowAlpha;

        int baseShadowSmallColor;
        int baseShadowSmallAlpha;
    }

    /**
     * A proxy icon that flies between a folder icon preview slot and a grid cell, with its own
     * progress animated separately from the main factor.
     */
    private class TransitionItem{
        TransitionItemDrawingParams mFromParams;
        TransitionItemDrawingParams mToParams;
        float mFactor;
        /**
         * Multiplies this item's progress in applyFactorToTransitionItem; left at 1 here, so the
         * full range is used.
         */
        float mMaxFactor = 1;
        BubbleTextView mBubbleTextView;

        private ValueAnimator.AnimatorUpdateListener mFactorUpdateListener;

        TransitionItem(LayoutInflater inflater, ViewGroup container){
            // Proxies take the first page's cell size and the folder's cell params so they match
            // the real grid icons at scale 1.
            BubbleTextView bubbleTextView = (BubbleTextView)inflater.inflate(R.layout.folder_application, container, false);
            bubbleTextView.setCellParams(mFolder.getContent().getCellParams());
            // Fully transparent text keeps the label hidden until the first factor is applied.
            bubbleTextView.setTextColor(Color.argb(0, 0, 0, 0));
            bubbleTextView.setIgnorePressedStateChange(true);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)bubbleTextView.getLayoutParams();

            CellLayout cellLayout = mFolder.getContent().getPageAt(0);

            lp.width = cellLayout.getCellWidth();
            lp.height = cellLayout.getCellHeight();
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            bubbleTextView.setLayoutParams(lp);

            // Pivot at the top-left corner so scaling does not move the view; translations
            // computed in updateTransitionItem then give the top-left position directly.
            bubbleTextView.setPivotX(0);
            bubbleTextView.setPivotY(0);

            bubbleTextView.setVisibility(View.INVISIBLE);

            // Hardware layer keeps per-frame translation, scale and alpha changes cheap; it is
            // dropped when the proxy is removed from the pool.
            bubbleTextView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            mBubbleTextView = bubbleTextView;

            // Each frame stores the linear progress and applies its eased value through the
            // current interpolator.
            mFactorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    TransitionItem.this.mFactor = (float)animation.getAnimatedValue();

                    applyFactorToTransitionItem(TransitionItem.this, mCurrentInterpolator.getInterpolation(mFactor));
                }
            };
        }
    }

    public Folder getFolder() {
        return mFolder;
    }

    /**
     * Records where the icon's preview is drawn so the proxies can start from it; call it before
     * the enter animation is laid out. A null icon resets the offset to 0,0.
     */
    public void setFolderIcon(FolderIcon icon){
        mFolderIcon = icon;
        if(mFolderIcon != null) {
            int[] iconPositionOnScreen = new int[]{0, 0};
            // Coordinates are taken relative to the fourth ancestor of the icon, then moved to the
            // preview's own origin inside the icon.
            Utilities.getDescendantCoordRelativeToParent(mFolderIcon, (View) mFolderIcon.getParent().getParent().getParent().getParent(), iconPositionOnScreen, false);

            mFromXOffset = iconPositionOnScreen[0] + mFolderIcon.getPreviewOffsetX();
            mFromYOffset = iconPositionOnScreen[1] + mFolderIcon.getPreviewOffsetY();
        }else{
            mFromXOffset = 0;
            mFromYOffset = 0;
        }
    }

    /**
     * Swaps the displayed folder: the old folder loses this listener and, if attached here, its
     * view; the new one is added only if it has no parent and the content view already exists,
     * then its info reports item changes back to onItemsChanged.
     */
    public void setFolder(Folder folder){
        if(mFolder != null) {
            mFolder.getInfo().removeListener(this);
        }

        if(mFolder != null && mContentView != null && mFolder.getParent() == mContentView) {
            mContentView.removeView(mFolder);
        }

        this.mFolder = folder;

        if(mFolder != null && mFolder.getParent() == null && mContentView != null) {
            mContentView.addView(mFolder);
        }

        if(mFolder != null) {
            this.mFolder.getInfo().addListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mContentView = (InterceptableFrameLayout)inflater.inflate(R.layout.fragment_folder, container, false);

        //On intercept ontuch listener if the folder is in edit mode. The first tap will only close the edit mode.
        View.OnTouchListener dismissEditorInterceptListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a down event can be intercepted, and only while the folder title is being
                // edited and the folder is shown here; a down inside the edit region, measured
                // relative to mContentView, is let through.
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
                    if(mFolder!=null && mFolder.isEditingName() && mFolder.getParent() == mContentView){
                        final int[] childPos = new int[]{0,0};

                        View editTextRegion = mFolder.getEditTextRegion();

                        Utilities.getDescendantCoordRelativeToParent(editTextRegion, mContentView, childPos, false);
                        Rect frame = new Rect(childPos[0], childPos[1], childPos[0]+editTextRegion.getMeasuredWidth(), childPos[1]+editTextRegion.getMeasuredHeight());
                        if (!frame.contains((int)event.getX(), (int)event.getY())) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };

        // A tap on the backdrop first ends title editing; only a later tap asks the host to close.
        View.OnClickListener closeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mFolder != null && mFolder.isEditingName()){
                    mFolder.dismissEditingName();
                }else if(fragmentInteractionListener != null){
                    // Removing the listener before requesting close stops a second tap from
                    // sending another close request.
                    mContentView.setOnClickListener(null);
                    fragmentInteractionListener.onFolderFragmentRequestClose(FolderFragment.this);
                }
            }
        };

        mContentView.setOnInterceptTouchListener(dismissEditorInterceptListener);
        mContentView.setOnClickListener(closeClickListener);

        mCoverClick = mContentView.findViewById(R.id.cover_click);
        // Swallows a whole gesture that starts while an animation is running, from the down event
        // until up or cancel, so no touch reaches the folder mid-transition.
        mCoverClick.setOnTouchListener(new View.OnTouchListener() {
            boolean mHandleTouch;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
                    if(mCurrentAnimators != null && mCurrentAnimators.isRunning()){
                        mHandleTouch = true;
                    }
                }else if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL){
                    mHandleTouch = false;
                }

                return mHandleTouch;
            }
        });

        // Black wash that starts invisible; the main factor listener raises its alpha as the
        // folder opens.
        mBackgroundWashDrawable = new ColorDrawable(Color.argb(255,0,0,0));
        mBackgroundWashDrawable.setAlpha(0);
        mContentView.setBackground(mBackgroundWashDrawable);

        if(mFolder != null && mFolder.getParent() == null && mFolder.getInfo().opened){

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;

            // A folder shorter than the minimum height is raised by a third of the gap; for
            // example a minimum of 300 px and content of 210 px gives a 30 px bottom margin.
            int minContentHeight = getResources().getDimensionPixelSize(R.dimen.folder_minheight);
            int contentHeight = mFolder.getContentAreaHeight();

            if(contentHeight < minContentHeight){
                lp.bottomMargin = (minContentHeight - contentHeight) / 3;
            }

            mFolder.setLayoutParams(lp);

            // Opening always starts on the first page, which makes createNeededTransitionParams
            // treat every item as a current-page item.
            if(mFolder.getContent().getPageCount() >= 1){
                mFolder.getContent().setCurrentPage(0);
            }

            mContentView.addView(mFolder);

            // Proxies are created now so they are part of the first layout; their positions need
            // measured views and are filled in by the layout listener.
            createNeededTransitionParams();

            mContentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the enter animation is set up once, even though global
                    // layouts keep firing.
                    mContentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The fragment may have been detached or the folder swapped before this layout
                    // ran; then no animation is started.
                    if(getActivity() != null && mFolder!= null && mFolder.getParent() != null && mFolder.getParent() == mContentView) {
                        updateTransitionParams();

                        // Placing every proxy at its start point before the set starts avoids a
                        // frame where they sit in their default spot.
                        for(TransitionItem item : mAllTransitionItems) {
                            applyFactorToTransitionItem(item, 0);
                        }

                        mCurrentAnimators = LauncherAnimUtils.createAnimatorSet();
                        mCurrentAnimators.addListener(mCurrentAnimatorsListener);

                        ValueAnimator mainAnimator = ValueAnimator.ofFloat(0,1);
                        mainAnimator.setInterpolator(LINEAR_INTERPOLATOR);
                        mainAnimator.addUpdateListener(mMainFactorUpdateListener);
                        mainAnimator.setDuration(MIN_DURATION_MS);
                        mCurrentAnimators.play(mainAnimator);

                        runAnimatorsOnTransitionItems(mPreviewTransitionItems, 0, 1, MIN_DURATION_MS, mCurrentAnimators);
                        runAnimatorsOnTransitionItems(mOtherTransitionItems, 0, 1, MIN_DURATION_MS, mCurrentAnimators);

                        // Main and item animators share one duration and start together because
                        // the per-item delay is zero.
                        mCurrentAnimators.start();

                        if(mListener != null)
                            mListener.onAnimationStarted();
                    }
                }
            });

            mCoverClick.bringToFront();
            return mContentView;
        }else{
            // A folder that is not marked opened, or already has a parent, is not shown; the host
            // is told the fragment is done.
            notifyFragmentExit();
            return mContentView;
        }
    }

    /**
     * Adds one linear animator per item to the given set. The order comes from the corner sorter
     * closest to the screen center, measured from the first item's start point; it only matters
     * through start delays, and with a zero gap each delay is i*0, so all items start together.
     */
    private void runAnimatorsOnTransitionItems(List<TransitionItem> transitionItems, float fromFactor, float toFactor, long duration, AnimatorSet animatorSet){
        // Empty lists return early, which also keeps the get(0) below from failing.
        if(transitionItems.size() == 0)
            return;

        TransitionItem firstItem = transitionItems.get(0);

        CellLayout cellLayout = mFolder.getContent().getPageAt(0);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        float centerScreenX = displayMetrics.widthPixels / 2.0f;
        float centerScreenY = displayMetrics.heightPixels / 2.0f;

        RowItemSorter rowItemSorter = RowItemSorter.findBestRowItemSorter(centerScreenX, centerScreenY,
                firstItem.mFromParams.transX,
                firstItem.mFromParams.transY,
                cellLayout.getCountY(),
                cellLayout.getCountX(),
                cellLayout.getCellWidth()*firstItem.mFromParams.scale,
                cellLayout.getCellHeight()*firstItem.mFromParams.scale);

        List<TransitionItem> sortedList = rowItemSorter.sort(transitionItems, cellLayout.getCountY(), cellLayout.getCountX());

        long daleyBetweenRowItems = 0;

        for(int i=0; i<sortedList.size(); i++){
            TransitionItem item = sortedList.get(i);

            ValueAnimator mainAnimator = ValueAnimator.ofFloat(fromFactor,toFactor);
            mainAnimator.setInterpolator(LINEAR_INTERPOLATOR);
            mainAnimator.addUpdateListener(item.mFactorUpdateListener);
            mainAnimator.setDuration(duration);
            mainAnimator.setStartDelay(i*daleyBetweenRowItems);
            animatorSet.play(mainAnimator);
        }
    }

    private Drawable getTopDrawable(TextView textView){
        // The top compound drawable is the icon; a preloading icon is unwrapped to its inner icon.
        Drawable drawable = textView.getCompoundDrawables()[1];
        return drawable instanceof PreloadIconDrawable ? ((PreloadIconDrawable) drawable).mIcon : drawable;
    }

    /**
     * Sets a proxy to the linear blend of its from and to params at the given eased progress.
     * Alpha ends may lie outside 0..1 and are passed through AlphaUtil.limitAlpha; for a preview
     * item going from 1.5 to -0.5, factor 0.25 gives 1.0 and 0.75 gives 0.0.
     */
    private void applyFactorToTransitionItem(TransitionItem item, float factor){
        factor *= item.mMaxFactor;

        BubbleTextView bubbleTextView = item.mBubbleTextView;

        TransitionItemDrawingParams fromParams = item.mFromParams;
        TransitionItemDrawingParams toParams = item.mToParams;

        float transXDiff = (toParams.transX - fromParams.transX);
        float transYDiff = (toParams.transY - fromParams.transY);
        float scaleDiff = (toParams.scale - fromParams.scale);
        float alphaDiff = (toParams.alpha - fromParams.alpha);

        int leftPaddingDiff = (toParams.paddingLeft - fromParams.paddingLeft);
        int topPaddingDiff = (toParams.paddingTop - fromParams.paddingTop);
        int rightPaddingDiff = (toParams.paddingRight - fromParams.paddingRight);
        int bottomPaddingDiff = (toParams.paddingBottom - fromParams.paddingBottom);

        float translationX = fromParams.transX + transXDiff * factor;
        float translationY = fromParams.transY + transYDiff * factor;
        float scale = fromParams.scale + scaleDiff * factor;

        float contentAlpha = AlphaUtil.limitAlpha(fromParams.alpha + alphaDiff*factor);

        int paddingLeft = Math.round(fromParams.paddingLeft + leftPaddingDiff * factor);
        int paddingTop = Math.round(fromParams.paddingTop + topPaddingDiff * factor);
        int paddingRight = Math.round(fromParams.paddingRight + rightPaddingDiff * factor);
        int paddingBottom = Math.round(fromParams.paddingBottom + bottomPaddingDiff * factor);

        // Text and shadow alpha scale with both content alpha and progress, so labels are
        // invisible at factor 0 and reach their base alpha only at 1.
        int textColor = Color.argb(Math.round(((float)toParams.baseTextAlpha) * contentAlpha * factor), Color.red(toParams.baseTextColor), Color.green(toParams.baseTextColor), Color.blue(toParams.baseTextColor));
        int shadowColor = Color.argb(Math.round(((float)toParams.baseShadowAlpha) * contentAlpha * factor), Color.red(toParams.baseShadowColor), Color.green(toParams.baseShadowColor), Color.blue(toParams.baseShadowColor));
        int shadowSmallColor = 0;

        // The small shadow color is computed only for views drawing custom shadows; other views
        // use the framework shadow layer with the large shadow color.
        if(bubbleTextView.isCustomShadowsEnabled()){
            shadowSmallColor = Color.argb(Math.round(((float)toParams.baseShadowSmallAlpha) * contentAlpha * factor), Color.red(toParams.baseShadowSmallColor), Color.green(toParams.baseShadowSmallColor), Color.blue(toParams.baseShadowSmallColor));
        }

        bubbleTextView.setTranslationX(translationX);
        bubbleTextView.setTranslationY(translationY);
        bubbleTextView.setScaleX(scale);
        bubbleTextView.setScaleY(scale);
        bubbleTextView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        bubbleTextView.setTextColor(textColor);
        bubbleTextView.setDrawableAlpha(contentAlpha);

        if(bubbleTextView.isCustomShadowsEnabled()){
            bubbleTextView.setCustomShadowLargeColor(shadowColor);
            bubbleTextView.setCustomShadowSmallColor(shadowSmallColor);
        }else {
            bubbleTextView.setShadowLayer(bubbleTextView.getShadowRadius(), bubbleTextView.getShadowDx(), bubbleTextView.getShadowDy(), shadowColor);
        }
    }

    /**
     * Resizes the proxy pool to the number of items to animate and splits it into preview and
     * current-page lists by index. Growing needs an attached activity for its inflater; new
     * proxies start at the current main factor.
     */
    private void createNeededTransitionParams(){
        int previewItems = 0;
        // First-page items are counted as preview items only when the folder is on a later page,
        // so they can also fly into the icon; on page 0 the count is 0.
        if(mFolder.getContent().getNextPage() != 0){
            previewItems = mFolder.getContent().getPageAt(0).getShortcutsAndWidgets().getChildCount();
        }

        int newItemCount = previewItems + mFolder.getContent().getItemsForPage(mFolder.getContent().getCurrentPage()).size();
        int changeNeeded = newItemCount - mAllTransitionItems.size();

        if(changeNeeded > 0){
            for(int i=0; i<changeNeeded; i++){
                TransitionItem item = new TransitionItem(getActivity().getLayoutInflater(), mContentView);
                item.mFactor = mMainFactor;

                mContentView.addView(item.mBubbleTextView);

                mAllTransitionItems.add(item);
            }
        }else if(changeNeeded < 0){
            // Surplus proxies are taken from the end of the pool, so the preview entries at the
            // front stay in place.
            changeNeeded = Math.abs(changeNeeded);
            for(int i=0; i<changeNeeded; i++){
                TransitionItem removedItem = mAllTransitionItems.remove(mAllTransitionItems.size()-1);
                removedItem.mBubbleTextView.setLayerType(View.LAYER_TYPE_NONE, null);
                mContentView.removeView(removedItem.mBubbleTextView);
            }
        }

        mPreviewTransitionItems.clear();
        mOtherTransitionItems.clear();

        for(int i=0; i<previewItems; i++){
            mPreviewTransitionItems.add(mAllTransitionItems.get(i));
        }

        for(int i=previewItems; i<mAllTransitionItems.size(); i++){
            mOtherTransitionItems.add(mAllTransitionItems.get(i));
        }
    }

    /**
     * Recomputes the start and end params of every proxy from the current layout; it does nothing
     * until both folder and icon are set, and is run again when the folder's items change or
     * before closing.
     */
    private void updateTransitionParams(){

        if(mFolder == null || mFolderIcon== null)
            return;

        int[] toXY = new int[]{0,0};
        List<View> folderApps = mFolder.getItemsInReadingOrder();

        List<View> folderCurrentPageApps = mFolder.getContent().getItemsForPage(mFolder.getContent().getCurrentPage());

        // Positions are measured from the first item in reading order; with no items the previous
        // offsets are kept.
        if(folderApps.size() > 0) {
            Utilities.getDescendantCoordRelativeToParent(folderApps.get(0), mContentView, toXY, false);

            toXOffset = toXY[0];
            toYOffset = toXY[1];
        }

        createNeededTransitionParams();

        if(mAllTransitionItems.size() > 0) {
            // The icon's preview layout is recomputed at folder icon size before any preview slot
            // positions are read.
            int intrinsicIconSize = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile().getCellParamsForType(DeviceProfile.ParamType.FOLDER).getIconSizePx();
            mFolderIcon.computePreviewDrawingParams(intrinsicIconSize, mFolderIcon.getMeasuredWidth());
        }

        int sourceRank = 0;

        // Rank of the first item on the current page; for example page 2 with 9 items per page
        // gives 18.
        int currentPageStartingIndex = mFolder.getContent().getNextPage() * mFolder.getContent().itemsPerPage();

        // Preview proxies take the first items in reading order and keep their rank as both source
        // slot and target cell.
        for(int i=0; i<mPreviewTransitionItems.size(); i++) {
            View folderApp = folderApps.get(i);

            BubbleTextView child = (BubbleTextView) folderApp;

            TransitionItem item = mAllTransitionItems.get(i);
            updateTransitionItem(item, child, i, i, true);
        }

        for(int i=0; i<mOtherTransitionItems.size(); i++){
            TransitionItem item = mOtherTransitionItems.get(i);

            BubbleTextView child = (BubbleTextView) folderCurrentPageApps.get(i);

            // Current-page items keep their absolute rank as source, so only the first four items
            // on page 0 map to their own preview slots.
            sourceRank = i + currentPageStartingIndex;

            updateTransitionItem(item, child, sourceRank, i, false);
        }
    }

    /**
     * Builds the from params at the icon preview slot and the to params at the grid cell for one
     * real item, copies its shortcut into the proxy and places the proxy at the start point.
     */
    private void updateTransitionItem(TransitionItem item, BubbleTextView child, int sourceRank, int targetRank, boolean isPreview){

        CellLayout cellLayout = mFolder.getContent().getCurrentCellLayout();

        getTopDrawable(child);

        LauncherAppState app = LauncherAppState.getInstance();
        DeviceProfile grid = app.getDynamicGrid().getDeviceProfile();
        final CellParams iconCellParams = grid.getCellParamsForType(DeviceProfile.ParamType.WORKSPACE);
        final CellParams folderCellParams = grid.getCellParamsForType(DeviceProfile.ParamType.FOLDER);


        // Preview slot params are scaled by the ratio of workspace to folder icon size before use
        // as the proxy scale.
        float scaleRelativeToWorkspace = ((float) iconCellParams.getIconSizePx()) / ((float)folderCellParams.getIconSizePx());

        // Only ranks 0 to 3 have their own preview slot; any higher rank starts from slot 0.
        boolean hidden = sourceRank >= 4;
        int realIndex = hidden ? 0 : sourceRank;

        FolderIcon.PreviewItemDrawingParams folderIconDrawingParams = mFolderIcon.computePreviewItemDrawingParams(realIndex, null);
        folderIconDrawingParams.transX += mFromXOffset;
        folderIconDrawingParams.transY +=mFromYOffset;
        folderIconDrawingParams.scale *= scaleRelativeToWorkspace;
        // Shifts left by half the scaled gap between cell width and icon width, so the proxy's
        // icon, not its cell edge, lines up with the preview slot.
        folderIconDrawingParams.transX -= (cellLayout.getCellWidth() - folderCellParams.getIconSizePx()) * folderIconDrawingParams.scale/2;

        TransitionItemDrawingParams fromParams = new TransitionItemDrawingParams();

        fromParams.transX = folderIconDrawingParams.transX;
        fromParams.transY = folderIconDrawingParams.transY;
        fromParams.scale = folderIconDrawingParams.scale;
        // Preview items start above full alpha and hidden items below zero, so each stays fully
        // shown or fully hidden for part of the run; a hidden item at factor 0.5 computes -0.5 +
        // 1.5*0.5 = 0.25.
        fromParams.alpha = isPreview ? 1.5f :  hidden ? -0.5f : 1f;

        // At the icon the proxy has no padding; it grows to the real item's padding as it reaches
        // the grid.
        fromParams.paddingLeft = 0;
        fromParams.paddingTop = 0;
        fromParams.paddingBottom = 0;
        fromParams.paddingRight = 0;

        fromParams.baseTextColor = child.getCurrentTextColor();
        fromParams.baseTextAlpha = Color.alpha(fromParams.baseTextColor);

        fromParams.baseShadowColor = child.isCustomShadowsEnabled() ? child.getCustomShadowLargeColor() : child.getShadowColor();
        fromParams.baseShadowAlpha = Color.alpha(fromParams.baseShadowColor);

        fromParams.baseShadowSmallColor = child.isCustomShadowsEnabled() ? child.getCustomShadowSmallColor() : 0;
        fromParams.baseShadowSmallAlpha = Color.alpha(fromParams.baseShadowSmallColor);


        TransitionItemDrawingParams toParams = new TransitionItemDrawingParams();

        // Target rank maps row-major onto the grid; with 3 columns rank 7 is row 2, column 1.
        int targetRow = targetRank / cellLayout.getCountX();
        int targetCol = targetRank % cellLayout.getCountX();

        // Adding the pager's horizontal scroll lines the target up with the page currently shown.
        toParams.transX = cellLayout.getCellWidth()*targetCol + toXOffset + mFolder.getContent().getScrollX();
        toParams.transY = cellLayout.getCellHeight()*targetRow + toYOffset;
        toParams.scale = 1;
        // Preview items fade out on reaching the grid, while other items end fully visible.
        toParams.alpha = isPreview ? -0.5f : 1f;

        toParams.paddingLeft = child.getPaddingLeft();
        toParams.paddingTop = child.getPaddingTop();
        toParams.paddingBottom = child.getPaddingBottom();
        toParams.paddingRight = child.getPaddingRight();

        toParams.baseTextColor = child.getCurrentTextColor();
        toParams.baseTextAlpha = Color.alpha(fromParams.baseTextColor);

        toParams.baseShadowColor = child.isCustomShadowsEnabled() ? child.getCustomShadowLargeColor() : child.getShadowColor();
        toParams.baseShadowAlpha = Color.alpha(fromParams.baseShadowColor);

        toParams.baseShadowSmallColor = child.isCustomShadowsEnabled() ? child.getCustomShadowSmallColor() : 0;
        toParams.baseShadowSmallAlpha = Color.alpha(fromParams.baseShadowSmallColor);

        item.mBubbleTextView.applyFromShortcutInfo((ShortcutInfo) child.getTag(),
                LauncherAppState.getInstance().getIconCache(), false, false);


        item.mBubbleTextView.setTranslationX(folderIconDrawingParams.transX);
        item.mBubbleTextView.setTranslationY(folderIconDrawingParams.transY);
        item.mBubbleTextView.setScaleX(folderIconDrawingParams.scale);
        item.mBubbleTextView.setScaleY(folderIconDrawingParams.scale);

        item.mFromParams = fromParams;
        item.mToParams = toParams;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Request that the fragment's view be removed
     */
    public void runExitAnimation(){

        synchronized (FolderFragment.this) {
            if (mIsExiting)
                return;
            else
                mIsExiting = true;
        }

        notifyFragmentWillExit();
        updateTransitionParams();

        mCoverClick.bringToFront();

        // Cancelling runs the shared listener's end callback, which clears mCurrentAnimators
        // before the close set replaces it.
        if(mCurrentAnimators != null && mCurrentAnimators.isRunning()){
            mCurrentAnimators.cancel();
        }

        // Both the main and item listeners now ease with the reverse curve.
        mCurrentInterpolator = REVERSE_INTERPOLATOR;

        if(mMainFactor == 0){
            notifyFragmentExit();
        }else {

            mCurrentAnimators = LauncherAnimUtils.createAnimatorSet();
            mCurrentAnimators.addListener(mCurrentAnimatorsListener);
            // The close animation's end is what tells the folder and host that the fragment has
            // exited.
            mCurrentAnimators.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    notifyFragmentExit();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // Closing from a partly opened state: the main animator still runs 1 to 0, but the
            // eased value is capped at the progress reached.
            mMainMaxFactor = mMainFactor;

            ValueAnimator mainAnimator = ValueAnimator.ofFloat(1,0);
            mainAnimator.setInterpolator(LINEAR_INTERPOLATOR);
            mainAnimator.addUpdateListener(mMainFactorUpdateListener);
            // mMainFactor stays within 0..1, so the product is at most 450 and the duration is
            // always 450 ms; at 0.5 the max picks 450 over 225.
            mainAnimator.setDuration(Math.max(MIN_DURATION_MS, Math.round(MIN_DURATION_MS * mMainFactor)));
            mCurrentAnimators.play(mainAnimator);


            if(mAllTransitionItems.size() > 0) {
                runAnimatorsOnTransitionItems(mPreviewTransitionItems, 1, 0, mainAnimator.getDuration(), mCurrentAnimators);
                runAnimatorsOnTransitionItems(mOtherTransitionItems, 1, 0, mainAnimator.getDuration(), mCurrentAnimators);
            }
            mCurrentAnimators.start();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            fragmentInteractionListener = (OnFolderFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement "+ OnFolderFragmentInteractionListener.class.getCanonicalName());
        }
    }

    protected final void notifyFragmentWillExit(){
        if(fragmentInteractionListener != null){
            fragmentInteractionListener.onFolderFragmentWillExit(FolderFragment.this);
        }
    }

    /**
     * The folder is told its close is complete before the host is told the fragment has exited.
     */
    protected final void notifyFragmentExit(){

        if(mFolder != null){
            mFolder.onCloseComplete();
        }

        if(fragmentInteractionListener != null){
            fragmentInteractionListener.onFolderFragmentExit(FolderFragment.this);
        }
    }

    public interface OnFolderFragmentInteractionListener {
        /**
         * The folder fragment has exited.
         */
        public void onFolderFragmentExit(FolderFragment folderFragment);

        /**
         * The folder fragment will start exiting.
         */
        public void onFolderFragmentWillExit(FolderFragment folderFragment);

        public void onFolderFragmentRequestClose(FolderFragment folderFragment);
    }

    public FolderIcon getFolderIcon() {
        return mFolderIcon;
    }

    @Override
    public void onAdd(ShortcutInfo item) {}

    @Override
    public void onRemove(ShortcutInfo item) {
    }

    @Override
    public void onTitleChanged(CharSequence title) {
    }

    @Override
    public void onItemsChanged() {
        updateTransitionParams();
    }

    /**
     * Orders proxies according to the grid corner it represents; the corner nearest the screen
     * center is chosen for an animation.
     */
    private static abstract class RowItemSorter{

        static final RowItemSorter[] SORTERS = new RowItemSorter[]{
            new TopLeftRowItemSorter(),
            new TopRightRowItemSorter(),
            new BottomLeftRowItemSorter(),
            new BottomRightRowItemSorter()
        };

        /**
         * Picks the sorter whose corner point is closest to the destination; ties keep the earlier
         * entry in SORTERS, so top-left wins on equal distances.
         */
        static RowItemSorter findBestRowItemSorter(float destinationX, float destinationY, float originX, float originY, int rows, int columns, float cellWidth, float cellHeight){
            ArrayList<Pair<RowItemSorter, Float>> distances = new ArrayList(SORTERS.length);

            for(RowItemSorter rowItemSorter : SORTERS) {
                distances.add(new Pair(rowItemSorter, rowItemSorter.distanceSquaredToTarget(destinationX, destinationY, originX, originY, rows, columns, cellWidth, cellHeight)));
            }

            Pair<RowItemSorter, Float> lowest = null;
            for(Pair<RowItemSorter, Float> item : distances){
                if(lowest == null){
                    lowest = item;
                    continue;
                }
                if(item.second < lowest.second){
                    lowest = item;
                }
            }
            // SORTERS is never empty, so lowest is always set here.
            return lowest.first;
        }

        static float distanceSquared(float x1, float y1, float x2, float y2){
            float asquared = (x1-x2)*(x1-x2);
            float bsquared = (y1-y2)*(y1-y2);

            return asquared+bsquared;
        }

        abstract List<TransitionItem> sort(List<TransitionItem> list, int rows, int columns);

        abstract float distanceSquaredToTarget(float x, float y, float originX, float originY, int rows, int columns, float cellWidth, float cellHeight);
    }

    private static class TopLeftRowItemSorter extends RowItemSorter {
        @Override
        List<TransitionItem> sort(List<TransitionItem> list, int rows, int columns) {
            return new ArrayList<>(list);
        }

        @Override
        float distanceSquaredToTarget(float x, float y, float originX, float originY, int rows, int columns, float cellWidth, float cellHeight) {
            return distanceSquared(x,y, originX, originY);
        }
    }

    private static class TopRightRowItemSorter extends RowItemSorter {
        @Override
        List<TransitionItem> sort(List<TransitionItem> list, int rows, int columns) {
            // Rows top to bottom, columns right to left; with 3 columns and 5 items the order is
            // 2,1,0,4,3. Only indexes below rows times columns are included.
            List<TransitionItem> sortedList = new ArrayList<>(list.size());

            for(int r = 0; r<rows; r++){
                for(int c = columns-1; c>=0; c--){
                    int index = r*columns+c;
                    if(index < list.size()){
                        TransitionItem item = list.get(index);
                        sortedList.add(item);
                    }
                }
            }
            return sortedList;
        }
        @Override
        float distanceSquaredToTarget(float x, float y, float originX, float originY, int rows, int columns, float cellWidth, float cellHeight) {
            // Corner point is the origin shifted right by rows times cell width.
            return distanceSquared(x,y, originX + rows*cellWidth, originY);
        }
    }

    private static class BottomLeftRowItemSorter extends RowItemSorter {
        @Override
        List<TransitionItem> sort(List<TransitionItem> list, int rows, int columns) {
            // Rows bottom to top, columns right to left; with 2 rows, 3 columns and 5 items index
            // 5 is skipped, giving 4,3,2,1,0.
            List<TransitionItem> sortedList = new ArrayList<>(list.size());

            for(int r = rows-1; r>=0; r--){
                for(int c = columns-1; c>=0; c--){
                    int index = r*columns+c;
                    if(index < list.size()){
                        TransitionItem item = list.get(index);
                        sortedList.add(item);
                    }
                }
            }
            return sortedList;
        }

        @Override
        float distanceSquaredToTarget(float x, float y, float originX, float originY, int rows, int columns, float cellWidth, float cellHeight) {
            // Corner point is the origin shifted down by columns times cell height.
            return distanceSquared(x,y, originX, originY + columns*cellHeight);
        }
    }

    private static class BottomRightRowItemSorter extends RowItemSorter {
        @Override
        List<TransitionItem> sort(List<TransitionItem> list, int rows, int columns) {
            List<TransitionItem> sortedList = new ArrayList<>(list.size());

            // Plain reverse of the list, with no limit from the grid size.
            for(int i = list.size()-1; i>=0; i--){
                    TransitionItem item = list.get(i);
                    sortedList.add(item);
            }
            return sortedList;
        }

        @Override
        float distanceSquaredToTarget(float x, float y, float originX, float originY, int rows, int columns, float cellWidth, float cellHeight) {
            // Corner point shifts right by rows times cell width and down by columns times cell
            // height.
            return distanceSquared(x,y, originX + rows*cellWidth, originY + columns*cellHeight);
        }
    }

    /**
     * Receives a callback when the enter animation starts.
     */
    public void setListener(FolderFragmentListener listener) {
        mListener = listener;
    }

    public interface FolderFragmentListener{
        public void onAnimationStarted();
    }

    @Override
    public void onDestroy() {
        // The fragment, each proxy and its view, and the content view are handed to the ref
        // watcher so any that stay reachable after destruction are reported.
        RefWatcher refWatcher = LauncherApplication.getRefWatcher();
        refWatcher.watch(this);

        for(TransitionItem item : mAllTransitionItems){
            refWatcher.watch(item);
            refWatcher.watch(item.mBubbleTextView);
        }

        refWatcher.watch(mContentView);

        super.onDestroy();
    }
}
