package com.miletix.smartlauncher;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belriza.simplesearchlauncher.fragment.EntityCardFragmentFactory;
import com.belriza.simplesearchlauncher.fragment.LauncherStackableFragment;
import com.belriza.simplesearchlauncher.fragment.browse.AppsBrowseFragment;
import com.belriza.simplesearchlauncher.fragment.browse.ArtistBrowseFragment;
import com.belriza.simplesearchlauncher.fragment.browse.BrowseFragment;
import com.belriza.simplesearchlauncher.fragment.browse.PlacesBrowseFragment;
import com.belriza.simplesearchlauncher.fragment.browse.TvBrowseFragment;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SuggestionEntityData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The stack of card fragments an activity shows over its own views: pushing one sends the one
 * below to the back, closing one brings the one below to the front and hands it the closed one's
 * result. The stack outlives the activity's re-creation (each fragment keeps its index).
 */
public class FragmentHelper {

    /** Told when the stack grows or shrinks. */
    public interface OnStackChangedListener {
        void onStackChanged(int count);
    }

    private static final String TAG_PREFIX = "stack_fragment_";

    private final FragmentActivity mActivity;
    private final OnStackChangedListener mListener;
    private final ArrayList<LauncherStackableFragment> mStack = new ArrayList<>();
    private boolean mSynced;

    public FragmentHelper(FragmentActivity activity, OnStackChangedListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /** Takes back the fragments the fragment manager restored, in their stack order. */
    private void sync() {
        if (mSynced) {
            return;
        }
        mSynced = true;
        for (Fragment f : mActivity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LauncherStackableFragment && f.getTag() != null && f.getTag().startsWith(TAG_PREFIX)
                    && !mStack.contains(f)) {
                mStack.add((LauncherStackableFragment) f);
            }
        }
        Collections.sort(mStack, new Comparator<LauncherStackableFragment>() {
            @Override
            public int compare(LauncherStackableFragment a, LauncherStackableFragment b) {
                return Integer.compare(a.getBackStackIndex(), b.getBackStackIndex());
            }
        });
    }

    public void onStart() {
        sync();
    }

    /** Only the top fragment is in front; those below are sent back. */
    public void onResume() {
        sync();
        for (int i = 0; i < mStack.size(); i++) {
            if (i == mStack.size() - 1) {
                mStack.get(i).focusFragment(false);
            } else {
                mStack.get(i).unfocusFragment(false);
            }
        }
    }

    /** Drops the fragments that can't be saved, so they are not restored. */
    public void onSaveInstanceState(Bundle outState) {
        sync();
        FragmentTransaction ft = null;
        for (LauncherStackableFragment f : new ArrayList<>(mStack)) {
            if (!f.canSaveInstanceState()) {
                if (ft == null) {
                    ft = mActivity.getSupportFragmentManager().beginTransaction();
                }
                ft.remove(f);
                mStack.remove(f);
            }
        }
        if (ft != null) {
            ft.commitNowAllowingStateLoss();
            notifyChanged();
        }
    }

    public int getStackFragmentCount() {
        sync();
        return mStack.size();
    }

    public LauncherStackableFragment getStackFragmentAt(int index) {
        sync();
        return index >= 0 && index < mStack.size() ? mStack.get(index) : null;
    }

    public LauncherStackableFragment getCurrentStackFragment() {
        return getStackFragmentAt(getStackFragmentCount() - 1);
    }

    /** Shows the fragment over the stack, in the container. */
    public void pushStackFragment(int containerId, LauncherStackableFragment fragment) {
        sync();
        LauncherStackableFragment top = getCurrentStackFragment();
        if (top != null) {
            top.unfocusFragment(true);
        }
        fragment.setBackStackIndex(mStack.size());
        mStack.add(fragment);
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, TAG_PREFIX + fragment.getBackStackIndex())
                .commitAllowingStateLoss();
        if (mActivity instanceof LauncherStackableFragment.OnFragmentInteractionListener) {
            fragment.onPushLauncherStackedAppearance((LauncherStackableFragment.OnFragmentInteractionListener) mActivity);
        }
        notifyChanged();
    }

    /**
     * Shows the entity's card (a suggestion's browse list) over the stack, unless the top already
     * shows it.
     */
    public void showEntityData(int containerId, BaseEntityData entityData) {
        LauncherStackableFragment top = getCurrentStackFragment();
        if (top != null && top.isDataEquals(entityData)) {
            return;
        }
        LauncherStackableFragment fragment = EntityCardFragmentFactory.getInstance(
                entityData.getItemType().toString(), entityData);
        if (fragment == null && entityData instanceof SuggestionEntityData) {
            fragment = createBrowseFragment((SuggestionEntityData) entityData);
        }
        if (fragment != null) {
            pushStackFragment(containerId, fragment);
        }
    }

    private static BrowseFragment createBrowseFragment(SuggestionEntityData data) {
        BrowseFragment fragment;
        switch (data.getSubEntityType()) {
            case PLACE:
                fragment = new PlacesBrowseFragment();
                break;
            case MOVIE:
            case TV_SHOW:
                fragment = new TvBrowseFragment();
                break;
            case APP:
                fragment = new AppsBrowseFragment();
                break;
            default:
                fragment = new ArtistBrowseFragment();
                break;
        }
        Bundle args = new Bundle();
        args.putString(BrowseFragment.DESCRIPTION_KEY, data.getLabel());
        args.putSerializable(BrowseFragment.DATA_KEY, data);
        fragment.setArguments(args);
        return fragment;
    }

    /** The top fragment starts closing: the one below comes to the front. */
    public void onStackableFragmentWillRequestClose(LauncherStackableFragment fragment) {
        sync();
        int index = mStack.indexOf(fragment);
        if (index > 0 && index == mStack.size() - 1) {
            mStack.get(index - 1).focusFragment(true);
        }
        fragment.onPopLauncherStackedAppearance(mActivity, true);
    }

    /** The fragment has closed: it leaves the stack and its parent gets its result. */
    public void onStackableFragmentRequestClose(LauncherStackableFragment fragment) {
        sync();
        int index = mStack.indexOf(fragment);
        if (index < 0) {
            return;
        }
        mStack.remove(index);
        FragmentManager fm = mActivity.getSupportFragmentManager();
        fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        if (index > 0) {
            mStack.get(index - 1).onStackableFragmentResult(fragment.getRequestCode(),
                    fragment.getResultCode(), fragment.getResultIntent());
        }
        notifyChanged();
    }

    /** Closes every fragment of the stack at once. */
    public void clearStack() {
        sync();
        if (mStack.isEmpty()) {
            return;
        }
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        for (LauncherStackableFragment f : mStack) {
            ft.remove(f);
        }
        ft.commitAllowingStateLoss();
        mStack.clear();
        notifyChanged();
    }

    private void notifyChanged() {
        if (mListener != null) {
            mListener.onStackChanged(mStack.size());
        }
    }
}
