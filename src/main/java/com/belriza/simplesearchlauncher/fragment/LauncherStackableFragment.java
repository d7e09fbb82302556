/*
 * Base class for fragments the launcher stacks on one another. It keeps the back-stack index,
 * request code, result code and result intent in the fragment's argument bundle rather than in
 * fields, so those values travel with the arguments. On attach it requires the activity to
 * implement OnFragmentInteractionListener, and it routes close notices, search scaling, pushing
 * new fragments and parent lookup through that listener. Closing takes two calls,
 * notifyFragmentWillRequestClose and then notifyFragmentRequestClose; each calls the listener
 * first and then a hook that subclasses can override. On destroy the fragment is handed to the
 * leak watcher.
 */
package com.belriza.simplesearchlauncher.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.squareup.leakcanary.RefWatcher;
import com.miletix.smartlauncher.LauncherApplication;

public abstract class LauncherStackableFragment extends Fragment {
    /**
     * Prefixing keys with the canonical class name keeps them apart from keys that subclasses put
     * in the same arguments bundle.
     */
    public static final String PREFIX = LauncherStackableFragment.class.getCanonicalName() + ".";
    public static final String BACKSTACK_INDEX_KEY = PREFIX + "backstack_index";
    public static final String REQUEST_CODE_KEY = PREFIX + "request_code";
    public static final String REQUEST_INTENT_KEY = PREFIX + "request_intent";
    public static final String RESULT_CODE_KEY = PREFIX + "result_code";
    public static final String RESULT_INTENT_KEY = PREFIX + "result_intent";

    /**
     * Set in onAttach and null before it, so every helper below checks it and does nothing when
     * unattached.
     */
    private OnFragmentInteractionListener fragmentInteractionListener;

    public abstract void onPushLauncherStackedAppearance(OnFragmentInteractionListener launcher);

    public abstract void onPopLauncherStackedAppearance(FragmentActivity launcher, boolean isForwardPop);

    public abstract void focusFragment(boolean allowAnimation);

    public abstract void unfocusFragment(boolean allowAnimation);

    public abstract void runExitAnimation();

    /**
     * Set the position of this fragment in the frame layout stack.  A value
     * of -1 indicates that this fragment has not yet been committed to the back stack.
     *
     * @param index The stack index.
     */
    public final void setBackStackIndex(int index) {
        // All four setters create and install an empty bundle when the fragment has no arguments
        // yet.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putInt(BACKSTACK_INDEX_KEY, index);
    }

    public final int getBackStackIndex() {
        Bundle args = getArguments();
        if (args != null) {
            // Returns -1 when no index was stored, matching the not-yet-committed meaning in the
            // javadoc.
            return args.getInt(BACKSTACK_INDEX_KEY, -1);
        } else {
            return -1;
        }
    }

    public final void setRequestCode(int requestCode) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putInt(REQUEST_CODE_KEY, requestCode);
    }

    public final int getRequestCode() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getInt(REQUEST_CODE_KEY, -1);
        } else {
            return -1;
        }
    }

    public final void setResultCode(int resultCode) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putInt(RESULT_CODE_KEY, resultCode);
    }

    public final int getResultCode() {
        Bundle args = getArguments();
        if (args != null) {
            // A fragment that never sets a result reports RESULT_CANCELED.
            return args.getInt(RESULT_CODE_KEY, Activity.RESULT_CANCELED);
        } else {
            return Activity.RESULT_CANCELED;
        }
    }

    public final void setResultIntent(Intent result) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putParcelable(RESULT_INTENT_KEY, result);
    }

    public final Intent getResultIntent() {
        Bundle args = getArguments();
        // Returns null both when there are no arguments and when no intent was stored.
        if (args == null) {
            return null;
        } else {
            return args.getParcelable(RESULT_INTENT_KEY);
        }
    }

    /**
     * Subclasses return false to opt out of instance state saving.
     */
    public boolean canSaveInstanceState() {
        return true;
    }

    /**
     * Reports no match for any data here; subclasses override it to compare their own data.
     */
    public boolean isDataEquals(Object data) {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            fragmentInteractionListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with a message naming the activity and the interface it must implement,
            // instead of the bare cast error.
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnFragmentInteractionListener.class.getCanonicalName());
        }
    }

    protected final void notifyFragmentWillRequestClose() {
        // If the fragment is not attached, both the listener call and the onFragmentWillClose hook
        // are skipped.
        if (fragmentInteractionListener != null) {
            fragmentInteractionListener.onStackableFragmentWillRequestClose(this);
            onFragmentWillClose();
        }
    }

    protected void onFragmentWillClose() {

    }

    protected final void notifyFragmentRequestClose() {
        if (fragmentInteractionListener != null) {
            fragmentInteractionListener.onStackableFragmentRequestClose(this);
            onFragmentDidClose();
        }
    }

    protected void onFragmentDidClose() {

    }

    protected final void scaleBackSearch(boolean allowAnimation) {
        if (fragmentInteractionListener != null) {
            fragmentInteractionListener.scaleBackSearch(allowAnimation);
        }
    }

    protected final void scaleFrontSearch(boolean allowAnimation) {
        if (fragmentInteractionListener != null) {
            fragmentInteractionListener.scaleFrontSearch(allowAnimation);
        }
    }

    protected final void pushStackFragment(LauncherStackableFragment fragment) {
        if (fragmentInteractionListener != null) {
            fragmentInteractionListener.pushStackFragment(fragment);
        }
    }

    public void onStackableFragmentResult(int requestCode, int resultCode, Intent data) {

    }

    protected final LauncherStackableFragment getStackParentFragment() {
        // The parent is the fragment one position lower; for example, index 3 asks for 2. An unset
        // index of -1 asks for position -2, which is left to the listener to handle.
        return fragmentInteractionListener != null ? fragmentInteractionListener.getStackFragmentAt(getBackStackIndex() - 1) : null;
    }

    public interface OnFragmentInteractionListener {
        public boolean providesTransitionAnimation();

        public void showRecyclerView(boolean allowAnimation);

        public void hideRecyclerView(boolean allowAnimation);

        public void onStackableFragmentWillRequestClose(LauncherStackableFragment fragment);

        public void onStackableFragmentRequestClose(LauncherStackableFragment fragment);

        public void scaleBackSearch(boolean allowAnimation);

        public void scaleFrontSearch(boolean allowAnimation);

        public void pushStackFragment(LauncherStackableFragment fragment);

        public LauncherStackableFragment getStackFragmentAt(int pos);
    }
    @Override
    public void onDestroy() {
        // Hands this fragment to LeakCanary's RefWatcher so it is reported if it is still
        // reachable after destruction.
        RefWatcher refWatcher = LauncherApplication.getRefWatcher();
        refWatcher.watch(this);
        super.onDestroy();
    }
}
