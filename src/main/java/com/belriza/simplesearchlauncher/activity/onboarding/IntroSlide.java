/*
 * Plays a bundled intro video while a background task collects home-screen layouts from other
 * installed launchers and builds a default row of phone, messaging, camera and browser shortcuts.
 * When the video ends, the slide continues at once if the task has finished; otherwise it fades in
 * a spinner and polls every 500 ms until the data arrives or about 8 seconds pass. It then inserts
 * the next slides into the shared SlideLayout: a permissions slide when needed, and import slides
 * when at least one other launcher gave usable data. If neither applies, it finishes the activity.
 * The task's results and the mImporterDataReady flag are written in onPostExecute and read by
 * callbacks posted to the main-thread handler, so both sides run on the UI thread.
 */
package com.belriza.simplesearchlauncher.activity.onboarding;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belriza.simplesearchlauncher.activity.OnboardingActivity;
import com.belriza.simplesearchlauncher.importer.ImportData;
import com.belriza.simplesearchlauncher.importer.ImporterInfo;
import com.belriza.simplesearchlauncher.importer.LauncherImportHelper;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;
import com.belriza.simplesearchlauncher.view.Slide;
import com.belriza.simplesearchlauncher.view.SlideLayout;
import com.belriza.simplesearchlauncher.view.TextureVideoView;
import com.miletix.smartlauncher.DeviceProfile;
import com.miletix.smartlauncher.DynamicGrid;
import com.miletix.smartlauncher.ItemInfo;
import com.miletix.smartlauncher.LauncherSettings;
import com.miletix.smartlauncher.ShortcutInfo;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The slide's view is inflated from onboarding_intro_slide, and the constructor starts the loading
 * task, so scanning other launchers overlaps with the video.
 */
public class IntroSlide extends Slide {
    private TextureVideoView mVideoView;
    /**
     * One decelerating interpolator is shared by the spinner fade-in and fade-out.
     */
    private TimeInterpolator mInterpolator = new DecelerateInterpolator();
    private View mSpinner;
    private Handler mHandler;
    private SlideLayout mSlideLayout;
    private FragmentActivity mActivity;
    /**
     * Stays null until onPostExecute runs; continueToOnboarding treats null like an empty list.
     */
    private List<ImporterInfo> mImporterInfos;
    private ImportData mDefaultItemData;
    /**
     * Set true only as the last step of onPostExecute, after every other result field is assigned,
     * so a reader that sees true also sees complete data.
     */
    private boolean mImporterDataReady = false;
    /**
     * Holds the elapsedRealtime value taken when the spinner starts fading in; the 8000 ms timeout
     * in waitForImporters is measured from it.
     */
    private long mWaitStartTime;
    private LayoutSettingsManager mLayoutSettingsManager;

    public IntroSlide(FragmentActivity activity, SlideLayout slideLayout,
                      LayoutSettingsManager layoutSettingsManager) {
        super(LayoutInflater.from(activity)
                .inflate(R.layout.onboarding_intro_slide, null));
        mActivity = activity;
        mLayoutSettingsManager = layoutSettingsManager;
        // Bound to the main looper, so the polling runnable and the video-end callback both run on
        // the UI thread alongside onPostExecute.
        mHandler = new Handler(Looper.getMainLooper());
        mSlideLayout = slideLayout;
        mVideoView = (TextureVideoView) mView.findViewById(R.id.video_view);
        mSpinner = mView.findViewById(R.id.onboarding_spinner);
        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
        // AsyncTasks on the serial executor; the activity is passed in as the Context.
        mLoadImportersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity);
    }

    /**
     * Cancels any running spinner fade so two fades don't fight, then fades alpha to 1 over 500
     * ms. The listener is cleared so the caller can attach its own.
     */
    private ViewPropertyAnimator showSpinner() {
        mSpinner.animate().cancel();
        mSpinner.setVisibility(View.VISIBLE);
        if (mSpinner instanceof CircularProgressView) {
            ((CircularProgressView) mSpinner).startAnimation();
        }
        return mSpinner.animate().alpha(1.0f).setDuration(500).withLayer()
                .setInterpolator(mInterpolator).setListener(null);
    }

    /**
     * Unlike showSpinner, this leaves the listener for the caller to set; callers mark the spinner
     * INVISIBLE only once the fade ends.
     */
    private ViewPropertyAnimator hideSpinner() {
        mSpinner.animate().cancel();
        return mSpinner.animate().alpha(0).setDuration(500).withLayer()
                .setInterpolator(mInterpolator);
    }

    private AsyncTask<Context, Void, Result> mLoadImportersTask = new AsyncTask<Context, Void, Result>() {
        @Override
        protected Result doInBackground(Context... params) {
            Context context = params[0];
            Result result = new Result();
            List<ImporterInfo> availableImporters = LauncherImportHelper.getAvailableImporters(context);
            List<ImporterInfo> usableImporterInfos = new ArrayList<>(availableImporters.size());
            for (ImporterInfo importerInfo : availableImporters) {
                ImportData importData = LauncherImportHelper.getMainScreenItems(importerInfo.importerInterface, context);
                // An importer is kept only if both its items and its screens are non-empty; a
                // fresh ImporterInfo carries the label, icon and interface together with the
                // fetched data.
                if (!importData.itemInfos.isEmpty() && !importData.screens.isEmpty()) {
                    ImporterInfo usableImporterInfo = new ImporterInfo();
                    usableImporterInfo.label = importerInfo.label;
                    usableImporterInfo.icon = importerInfo.icon;
                    usableImporterInfo.importerInterface = importerInfo.importerInterface;
                    usableImporterInfo.importData = importData;
                    usableImporterInfos.add(usableImporterInfo);
                }
            }
            result.importerInfos = usableImporterInfos;
            // Defaults are computed whether or not any importer is usable; onPostExecute decides
            // how they are used.
            result.defaultItemInfos = findDefaultItemInfos(context);
            return result;
        }

        // Each of the four roles is resolved on its own, and any that fails is skipped. Columns
        // are fixed per role, so gaps stay: with no camera app, phone is at column 0, messaging at
        // 1 and browser at 3.
        private List<ItemInfo> findDefaultItemInfos(Context context) {
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
            phoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
            ResolveInfo phoneInfo = getDefaultAppInfoForAction(context, phoneIntent);

            // The messaging intent comes from LocalAppsManager and is resolved the same way as the
            // others.
            ResolveInfo messageInfo = getDefaultAppInfoForAction(context, LocalAppsManager.getLaunchTextIntent("123456789"));

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.addCategory(Intent.CATEGORY_DEFAULT);
            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ResolveInfo cameraInfo = getDefaultAppInfoForAction(context, cameraIntent);

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            // A VIEW intent on an http URI resolves to the app that handles web links.
            browserIntent.setData(Uri.parse("http://www.google.com"));
            ResolveInfo browserInfo = getDefaultAppInfoForAction(context, browserIntent);

            Point smallestSize = new Point();
            Point largestSize = new Point();
            Point realSize = new Point();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getCurrentSizeRange(smallestSize, largestSize);
            display.getRealSize(realSize);
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            // Builds a DynamicGrid from the display's size range, real size and metrics with an
            // empty override map, then takes the workspace row count, rounds it and subtracts 1 to
            // get the last row index. For example, 5 rows gives hotseatCellY = 4.
            int hotseatCellY = Math.round(new DynamicGrid(context, context.getResources(),
                    Math.min(smallestSize.x, smallestSize.y), Math.min(largestSize.x, largestSize.y),
                    realSize.x, realSize.y, dm.widthPixels, dm.heightPixels, new HashMap<DeviceProfile.ParamType, com.miletix.smartlauncher.CellParams>())
                    .getDeviceProfile().getCellParamsForType(DeviceProfile.ParamType.WORKSPACE).numRows) - 1;

            // Each found app is placed on the last row at its role's column.
            List<ItemInfo> itemInfos = new ArrayList<>();
            if (phoneInfo != null) {
                ShortcutInfo phoneShortcut = makeShortcutInfoForResolveInfo(context, phoneInfo);
                phoneShortcut.cellX = 0;
                phoneShortcut.cellY = hotseatCellY;
                itemInfos.add(phoneShortcut);
            }

            if (messageInfo != null) {
                ShortcutInfo phoneShortcut = makeShortcutInfoForResolveInfo(context, messageInfo);
                phoneShortcut.cellX = 1;
                phoneShortcut.cellY = hotseatCellY;
                itemInfos.add(phoneShortcut);
            }

            if (cameraInfo != null) {
                ShortcutInfo phoneShortcut = makeShortcutInfoForResolveInfo(context, cameraInfo);
                phoneShortcut.cellX = 2;
                phoneShortcut.cellY = hotseatCellY;
                itemInfos.add(phoneShortcut);
            }

            if (browserInfo != null) {
                ShortcutInfo phoneShortcut = makeShortcutInfoForResolveInfo(context, browserInfo);
                phoneShortcut.cellX = 3;
                phoneShortcut.cellY = hotseatCellY;
                itemInfos.add(phoneShortcut);
            }
            return itemInfos;
        }

        // Asks the package manager for the default handler. If the answer is the system chooser
        // (no default set), or if the default's package has no launcher activity, it falls back to
        // the first matching activity whose package does have one. If resolveActivity returns
        // null, it returns null without querying the list.
        private ResolveInfo getDefaultAppInfoForAction(Context context, Intent intent) {
            ResolveInfo retResolution = null;
            ResolveInfo defaultResolution = context.getPackageManager()
                    .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (defaultResolution != null) {
                ActivityInfo activity = defaultResolution.activityInfo;
                if (activity.name.equals("com.android.internal.app.ResolverActivity")) {
                    // no default chosen, only the chooser resolves; don't consider it
                } else {
                    retResolution = getLaunchableAppInfoForResolveInfo(context, defaultResolution);
                }
                // Also reached when the default handler was found but
                // getLaunchableAppInfoForResolveInfo returned null for its package.
                if (retResolution == null) {
                    List<ResolveInfo> resolveInfoList = context.getPackageManager()
                            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
                        for (ResolveInfo resolveInfo : resolveInfoList) {
                            retResolution = getLaunchableAppInfoForResolveInfo(context, resolveInfo);
                            if (retResolution != null) {
                                break;
                            }
                        }
                    }
                }
            }

            return retResolution;
        }

        // Maps a handler to the first MAIN/LAUNCHER activity in the same package, so the shortcut
        // opens the app's launcher entry rather than the activity that matched the intent. Returns
        // null when there is no package name or no launcher activity.
        private ResolveInfo getLaunchableAppInfoForResolveInfo(Context context, ResolveInfo resolveInfo) {
            ResolveInfo info = null;
            if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mainIntent.setPackage(resolveInfo.activityInfo.packageName);
                List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(mainIntent, 0);

                if (infos != null && infos.size() > 0)
                    info = infos.get(0);
            }

            return info;
        }

        // Builds an application item on the desktop container. screenId 1 matches the single
        // screen entry (1, 0) that onPostExecute puts in the default ImportData.
        private ShortcutInfo makeShortcutInfoForResolveInfo(Context context, ResolveInfo resolveInfo) {
            ShortcutInfo shortcutInfo = new ShortcutInfo();
            shortcutInfo.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
            shortcutInfo.intent = new Intent(Intent.ACTION_MAIN);
            shortcutInfo.intent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutInfo.intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName,
                    resolveInfo.activityInfo.name));
            shortcutInfo.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            shortcutInfo.container = LauncherSettings.Favorites.CONTAINER_DESKTOP;
            shortcutInfo.screenId = 1;
            shortcutInfo.title = resolveInfo.loadLabel(context.getPackageManager());
            return shortcutInfo;
        }

        // Runs on the main thread, so the fields set here are safe to read from the handler
        // callbacks without locking.
        @Override
        protected void onPostExecute(Result result) {
            mImporterInfos = result.importerInfos;
            mDefaultItemData = new ImportData();
            mDefaultItemData.screens = new HashSet<Pair<Integer, Integer>>();
            mDefaultItemData.screens.add(new Pair<Integer, Integer>(1, 0));
            mDefaultItemData.itemInfos = result.defaultItemInfos;
            // Defaults are written to the layout right away only when no other launcher gave
            // usable data and at least one default app was found. Otherwise mDefaultItemData is
            // handed to ImportIntroSlide later.
            if (mImporterInfos.isEmpty() && (result.defaultItemInfos != null
                    && !result.defaultItemInfos.isEmpty())) {
                LauncherImportHelper.importItems(mActivity, mDefaultItemData, mLayoutSettingsManager);
            }
            mImporterDataReady = true;
        }
    };

    /**
     * Carries both lists from doInBackground to onPostExecute.
     */
    private class Result {
        public List<ItemInfo> defaultItemInfos;
        public List<ImporterInfo> importerInfos;
    }

    /**
     * Runs a runnable that first fires 500 ms after the spinner has faded in and then re-posts
     * itself every 500 ms. Each run either proceeds because the data is ready, proceeds because
     * the timeout has passed, or waits again.
     */
    private void waitForImporters() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mImporterDataReady) {
                    ViewPropertyAnimator animator = hideSpinner();
                    animator.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (mSpinner instanceof CircularProgressView) {
                                ((CircularProgressView) mSpinner).stopAnimation();
                            }
                            mSpinner.setVisibility(View.INVISIBLE);
                            continueToOnboarding();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    // Clears every pending post on this handler, which stops the polling loop.
                    mHandler.removeCallbacksAndMessages(null);
                } else if (SystemClock.elapsedRealtime() - mWaitStartTime > 8000) {
                    ViewPropertyAnimator animator = hideSpinner();
                    animator.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (mSpinner instanceof CircularProgressView) {
                                ((CircularProgressView) mSpinner).stopAnimation();
                            }
                            mSpinner.setVisibility(View.INVISIBLE);
                            continueToOnboarding();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    mHandler.removeCallbacksAndMessages(null);
                } else {
                    // Re-posts the same runnable, keeping one poll in flight at a time.
                    mHandler.postDelayed(this, 500);
                }
            }
        };
        mHandler.postDelayed(runnable, 500);
    }

    /**
     * Called from asynchronous callbacks, so it does nothing once the activity is finishing or
     * destroyed. At least one usable importer selects the import path.
     */
    private void continueToOnboarding() {
        if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
            if (mImporterInfos != null && !mImporterInfos.isEmpty()) {
                setupSlideLayoutForImportPopup();
            } else {
                setupSlideLayoutForNoImport();
            }
        }
    }

    /**
     * Inserts a PermissionsSlide directly after this slide, at index 1, when permissions are
     * missing. Returns how many slides were added (0 or 1), which the callers use to shift later
     * indices.
     */
    private int setupSlideLayoutForTutorial() {
        int count = 0;
        if (PermissionsSlide.needsPermissions(mActivity)) {
            mSlideLayout.addSlide(new PermissionsSlide((OnboardingActivity) mActivity, mSlideLayout), 1);
            count++;
        }
        return count;
    }

    /**
     * With a permissions slide, ImportIntroSlide goes to index 2 and ImportSlide to 3; without
     * one, they go to 1 and 2. The count + 2 passed to ImportIntroSlide equals ImportSlide's
     * index. singleImportData is set only when exactly one importer exists.
     */
    private void setupSlideLayoutForImportPopup() {
        int tutorialSlideCount = setupSlideLayoutForTutorial();
        ImporterInfo singleImportData = null;
        if (mImporterInfos.size() == 1) {
            singleImportData = mImporterInfos.get(0);
        }
        mSlideLayout.addSlide(new ImportIntroSlide(
                mActivity, mSlideLayout, mDefaultItemData,
                singleImportData, tutorialSlideCount + 0 + 2, mLayoutSettingsManager), tutorialSlideCount + 0 + 1);
        mSlideLayout.addSlide(new ImportSlide(mActivity, mSlideLayout,
                mImporterInfos, mLayoutSettingsManager), tutorialSlideCount + 0 + 2);
        // Index 1 is the first inserted slide: the permissions slide if one was added, otherwise
        // ImportIntroSlide.
        mSlideLayout.setDisplayedChild(1);
    }

    /**
     * Shows the permissions slide if one was added; otherwise no slides follow, so the activity
     * finishes and onboarding ends.
     */
    private void setupSlideLayoutForNoImport() {
        int tutorialSlideCount = setupSlideLayoutForTutorial();
        if (tutorialSlideCount > 0) {
            mSlideLayout.setDisplayedChild(1);
        } else {
            mActivity.finish();
        }
    }

    @Override
    public void onEnteringSlide() {

    }

    @Override
    public AnimatorSet getSlideEnteringAnimation(SlideLayout slideLayout) {
        AnimatorSet firstAnimatorSet = new AnimatorSet();
        firstAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The android.resource URI is built from the package name and the raw resource id,
                // and the video is cropped to fill the view.
                String path = "android.resource://" + mActivity.getPackageName() + "/" + R.raw.onboarding_intro;
                mVideoView.setDataSource(mActivity, Uri.parse(path));
                mVideoView.setScaleType(TextureVideoView.ScaleType.CENTER_CROP);
                mVideoView.play();
                mVideoView.setListener(new TextureVideoView.MediaPlayerListener() {

                    @Override
                    public void onVideoPrepared() {
                    }

                    @Override
                    public void onVideoEnd() {
                        // Posted to the main handler so the ready check and the view changes run
                        // on the UI thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // If the data is already loaded when the video ends, the spinner
                                // is never shown.
                                if (mImporterDataReady) {
                                    if (mSpinner instanceof CircularProgressView) {
                                        ((CircularProgressView) mSpinner).stopAnimation();
                                    }
                                    mSpinner.setVisibility(View.INVISIBLE);
                                    continueToOnboarding();
                                } else {
                                    // The timeout clock starts before the 500 ms fade-in, and
                                    // polling begins only after the fade ends, so the first check
                                    // comes about 1 s after this point.
                                    mWaitStartTime = SystemClock.elapsedRealtime();
                                    ViewPropertyAnimator animator = showSpinner();
                                    animator.setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            waitForImporters();
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return firstAnimatorSet;
    }

    /**
     * Fades the whole slide view from opaque to transparent over 750 ms.
     */
    @Override
    public AnimatorSet getSlideExitingAnimation(SlideLayout slideLayout) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator = ObjectAnimator.ofFloat(mView, View.ALPHA, 1.0f, 0.0f);
        animator.setDuration(750);
        animatorSet.play(animator);
        return animatorSet;
    }

    @Override
    public void onExitingSlide() {
        // Frees the video player when the slide is left.
        mVideoView.release();
    }


}
