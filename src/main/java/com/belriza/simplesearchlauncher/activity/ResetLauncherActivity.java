/*
 * Resets the user's default home choice and can show an instruction banner while the chooser is
 * up. resetHome briefly enables this stub, clears the stored choice by reflection, then either
 * opens the home settings if a default still resolves or starts the home intent so the chooser
 * appears. When instructions are wanted and overlays are allowed, it registers a
 * ResetActivityLifecycleCallbacks. That object shows the banner when the calling activity pauses,
 * slides it away on resume and removes it at once on stop. It unregisters itself after either
 * removal.
 */
package com.belriza.simplesearchlauncher.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.belriza.simplesearchlauncher.utils.LaunchUtil;
import com.miletix.smartlauncher.Launcher;
import com.zenui.theme.launcher.asus.R;

import java.lang.reflect.Method;

/*
 * Stub home activity used to reset the default home app. resetHome enables this component,
 * resolves the home intent, disables the component again and clears the last chosen home
 * activity, so that the home chooser is shown when the home intent is started.
 */
public class ResetLauncherActivity extends Activity {

    /**
     * Extras put on the home intent in resetHome: the reset flag is always true, and the verify
     * flag carries verifyDefault.
     */
    public static final String RESET_EXTRA_KEY = ResetLauncherActivity.class.getCanonicalName() +
            ".reset_extra";
    public static final String VERIFY_EXTRA_KEY = ResetLauncherActivity.class.getCanonicalName() +
            ".verify_extra";

    /**
     * Names this class within the package given here; resetHome enables and disables exactly this
     * component.
     */
    private static final ComponentName sResetComponentName = new ComponentName("com.zenui.theme.launcher.asus",
            ResetLauncherActivity.class.getName());

    /**
     * An activity from the android package stands for the chooser. A resolved third-party launcher
     * gives true, and the chooser or a null result gives false.
     */
    public static boolean isDefaultHomeSet(Activity activity) {
        final PackageManager pm = activity.getPackageManager();
        final Intent verifyIntent = new Intent(Intent.ACTION_MAIN);
        verifyIntent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo info = pm.resolveActivity(verifyIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // Resolving to the "android" package means the chooser, i.e. no default is set.
        return info != null && !info.activityInfo.packageName.equals("android");
    }

    public static void resetHome(Activity activity, boolean verifyDefault, final boolean showInstructions) {
        // Below Android M no overlay check is made, so the caller's request is used as given.
        boolean actuallyShowInstructions = showInstructions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            actuallyShowInstructions = showInstructions && Settings.canDrawOverlays(activity);
        }

        final PackageManager packageManager = activity.getPackageManager();
        // Enabled only around the resolveActivity call below and disabled right after;
        // DONT_KILL_APP keeps this app running through both changes.
        packageManager.setComponentEnabledSetting(sResetComponentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.putExtra(RESET_EXTRA_KEY, true);
        intent.putExtra(VERIFY_EXTRA_KEY, verifyDefault);
        // The resolve result is discarded; the call is made only while the stub is enabled.
        packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        packageManager.setComponentEnabledSetting(sResetComponentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        clearHome(activity);
        // Checked after clearHome: if a default still resolves, the user is sent to settings
        // instead of the chooser.
        if (isDefaultHomeSet(activity)) {
            // A default home is still set, so send the user to the home settings instead.
            // Huawei devices get the application settings.
            String settingActivity = "android.settings.HOME_SETTINGS";
            if (Build.MANUFACTURER.toLowerCase().equals("huawei")) {
                settingActivity = Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS;
            }
            Intent reset = new Intent(settingActivity);
            // NEW_TASK is required because the application context, not an activity, starts this
            // intent; CLEAR_TASK starts the settings task fresh.
            reset.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            LaunchUtil.startActivitySafely(activity.getApplicationContext(), reset);
        } else {
            // Registered before startActivity so the pause caused by the chooser triggers
            // showInstructions.
            if (actuallyShowInstructions) {
                ResetActivityLifecycleCallbacks callbacks = new ResetActivityLifecycleCallbacks(activity);
                activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
            }
            // The intent still carries both extras; with no default set, starting it brings up the
            // chooser.
            activity.startActivity(intent);
        }
    }

    // Clears the last chosen home activity through the hidden IPackageManager API
    public static void clearHome(Context context){
        // Every failure in lookup or invocation is swallowed, for example a hidden class or method
        // that is absent, so callers learn the outcome only through isDefaultHomeSet.
        try {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MAIN);
            intentFilter.addCategory(Intent.CATEGORY_HOME);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // With a null component, the last argument passed to setLastChosenActivity below is
            // null as well.
            intent.setComponent(null);

            final Class<?> appGlobalsClass = Class.forName("android.app.AppGlobals");
            final Class<?> iPackageManagerClass = Class.forName("android.content.pm.IPackageManager");
            // The six parameter types must match the hidden method's signature exactly, or
            // getMethod throws and the catch ignores it.
            final Method coreSettingThingy =  iPackageManagerClass.getMethod("setLastChosenActivity", Intent.class, String.class, int.class, IntentFilter.class, int.class, ComponentName.class);

            // getPackageManager is static, so the receiver argument passed to invoke is ignored.
            final Object packageManager = appGlobalsClass.getMethod("getPackageManager").invoke(appGlobalsClass);

            coreSettingThingy.invoke(
                    packageManager,
                    intent,
                    intent.resolveTypeIfNeeded(context.getContentResolver()),
                    PackageManager.MATCH_DEFAULT_ONLY,
                    intentFilter,
                    0x00108000,
                    intent.getComponent());
        } catch (Exception e) {
            //ignore because we're very pessimistic
        }
    }

    // Whether this launcher is the current default home activity
    public static boolean isLauncherDefault(Context context) {
        // Compares only the resolved activity's class name with Launcher, not its package. A null
        // resolution, such as when no home activity exists, gives false.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        ResolveInfo defaultResolution = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (defaultResolution != null) {
            ActivityInfo activityInfo = defaultResolution.activityInfo;
            if (activityInfo.name.equals(Launcher.class.getCanonicalName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * One instance per resetHome call. It reacts only to the calling activity and moves through
     * State as BEFORE, SHOWING, ANIMATING_OUT, AFTER; a stop can jump straight to AFTER from any
     * state that still has a view.
     */
    private static class ResetActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        Activity mActivity;
        PopupWindow mPopup;
        View mView;
        State mCurrentState;

        enum State {
            BEFORE,
            SHOWING,
            ANIMATING_OUT,
            AFTER
        }

        ResetActivityLifecycleCallbacks(Activity activity) {
            mActivity = activity;
            mCurrentState = State.BEFORE;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Resuming while SHOWING means the calling activity is back in front, so the banner
            // slides up and away.
            if ((activity == mActivity) && mCurrentState.equals(State.SHOWING)) {
                hideInstructionsAnimated();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // The first pause shows the banner; later pauses do nothing because showInstructions
            // requires BEFORE.
            if (activity == mActivity) {
                showInstructions();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // A stop removes the banner at once, even in the middle of the slide-out.
            if (activity == mActivity) {
                hideInstructionsImmediate();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        public void showInstructions() {
            // Only the first call, while there is no view and the state is BEFORE, shows anything.
            if ((mView == null) && mCurrentState.equals(State.BEFORE)) {
                View anchor = null;
                if (mActivity instanceof ActivityContentViewCarrier) {
                    anchor = ( (ActivityContentViewCarrier) mActivity ).getContentView();
                }
                // An activity that doesn't implement ActivityContentViewCarrier, or returns a null
                // view, makes this throw from inside the lifecycle callback.
                if (anchor == null) {
                    throw new IllegalStateException("Given activity must provide a content view to anchor to!");
                }

                mCurrentState = State.SHOWING;
                mView = mActivity.getLayoutInflater().inflate(R.layout.default_home_instructions, null);
                // Full width and the height of its content. Neither focusable nor touchable, so
                // input keeps going to the window below.
                mPopup = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mPopup.setFocusable(false);
                mPopup.setTouchable(false);

                // Set window type to TYPE_SYSTEM_ALERT so the popup stays above the chooser
                try {
                    Class clazz = mPopup.getClass();
                    Method setWindowLayoutType = clazz.getMethod("setWindowLayoutType", int.class);
                    setWindowLayoutType.invoke(mPopup, 2003);
                } catch (Exception e) {
                }

                mPopup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, 0, 0);

                // measure(0, 0) uses UNSPECIFIED specs to get the natural height before layout.
                // The view starts that many pixels above the top, for example 200 px up, and
                // slides to 0 after 300 ms.
                mView.measure(0, 0);
                mView.setTranslationY(-mView.getMeasuredHeight());

                mView.animate()
                        .translationY(0)
                        .setStartDelay(300)
                        .start();

                // This also means at this time we have to hide the drop target bar
                if (mActivity instanceof Launcher) {
                    Launcher launcher = (Launcher) mActivity;
                    launcher.hideSearchDropTargetBar(true);
                }
            }
        }

        public void hideInstructionsAnimated() {
            // Runs at most once per show, because ANIMATING_OUT blocks a second call. The popup is
            // dismissed and the callbacks unregistered only when the slide-up ends.
            if ((mView != null) && mCurrentState.equals(State.SHOWING)) {
                mCurrentState = State.ANIMATING_OUT;
                // Cancels the slide-in first so the slide-up starts from the view's current
                // position.
                mView.animate().cancel();
                mView
                        .animate()
                        .translationY(-mView.getHeight())
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Dismiss errors are swallowed so the state still reaches AFTER
                                // and the callbacks are still removed.
                                try {
                                    mPopup.dismiss();
                                } catch (Exception e) {
                                    // Ignore failures dismissing the popup
                                }
                                mPopup = null;
                                mView = null;
                                mCurrentState = State.AFTER;
                                mActivity.getApplication().unregisterActivityLifecycleCallbacks(ResetActivityLifecycleCallbacks.this);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {
                            }
                        })
                        .setStartDelay(0)
                        .start();

                // When this goes away, bring back the search bar
                if (mActivity instanceof Launcher) {
                    final Launcher launcher = (Launcher) mActivity;
                    launcher.showSearchDropTargetBar(true);
                }
            }
        }

        public void hideInstructionsImmediate() {
            if (mView != null) {
                // AFTER is set before anything else, so a later resume can no longer start the
                // slide-up; the popup is removed here without animation.
                mCurrentState = State.AFTER;
                mView.animate().setListener(null).cancel();
                mView.setVisibility(View.INVISIBLE);
                try {
                    mPopup.dismiss();
                } catch (Exception e) {
                    // Ignore failures dismissing the popup
                }
                mPopup = null;
                mView = null;
                // Unregisters here as well, so after either hide path no further lifecycle events
                // reach this object.
                mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
                if (mActivity instanceof Launcher) {
                    ( (Launcher) mActivity ).showSearchDropTargetBar(false);
                }
            }
        }
    }
}
