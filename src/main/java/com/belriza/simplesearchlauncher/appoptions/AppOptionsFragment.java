/*
 * Shows an options card for one launcher item as a stacked fragment: a fixed four-row list whose
 * first row is an empty spacer that pushes three action rows (app info, change icon, uninstall) to
 * the bottom, with the item's icon drawn over the top of the card. The host activity must
 * implement OnFragmentInteractionListener, which onAttach checks. That activity blurs the launcher
 * when this card is pushed, unblurs it once when popped, and carries out uninstalls. A tap on the
 * root view runs the exit animation, and a RESULT_OK from a child fragment closes this card.
 */
package com.belriza.simplesearchlauncher.appoptions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belriza.recyclerview.widget.RecyclerView;
import com.belriza.simplesearchlauncher.fragment.LauncherStackableFragment;
import com.belriza.simplesearchlauncher.fragment.RecyclerViewCardFragment;
import com.belriza.simplesearchlauncher.view.OldEmptyViewHolder;
import com.miletix.smartlauncher.AppInfo;
import com.miletix.smartlauncher.ItemInfo;
import com.miletix.smartlauncher.PendingAddItemInfo;
import com.miletix.smartlauncher.ShortcutInfo;
import com.miletix.smartlauncher.compat.LauncherAppsCompat;
import com.miletix.smartlauncher.compat.UserHandleCompat;
import com.miletix.smartlauncher.compat.UserManagerCompat;
import com.zenui.theme.launcher.asus.R;

public class AppOptionsFragment extends RecyclerViewCardFragment {

    private final static String TAG = AppOptionsFragment.class.getSimpleName();

    /**
     * Callbacks the host activity supplies. The boolean returned by
     * startApplicationUninstallActivity is ignored in this class.
     */
    public interface OnFragmentInteractionListener {
        void showBlurImage();
        void hideBlurImage();
        boolean startApplicationUninstallActivity(ComponentName componentName, int flags, UserHandleCompat user);
    }

    /**
     * Set in onAttach and used by the uninstall row.
     */
    private OnFragmentInteractionListener mFragmentInteractionListener;
    /**
     * Held only in this field, not in fragment arguments, so only instances built by newInstance
     * carry an item.
     */
    private ItemInfo mItemInfo;
    private AppOptionsAdapter mAdapter;

    private ImageView mIconImageView;
    /**
     * Makes hideBlurImage run at most once across repeated pop calls. It is set only when the
     * launcher implements the listener.
     */
    boolean hasPopped = false;

    public static AppOptionsFragment newInstance(ItemInfo itemInfo) {
        AppOptionsFragment fragment = new AppOptionsFragment();
        fragment.mItemInfo = itemInfo;
        return fragment;
    }
    public AppOptionsFragment() {
        // Required empty public constructor
    }

    @Override
    protected Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails for any activity without the interface, and the rethrown exception names
        // the required interface.
        try {
            mFragmentInteractionListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + OnFragmentInteractionListener.class.getCanonicalName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter reads resources in its constructor, so it is built here, after attachment.
        // getAdapter returns null before this runs.
        mAdapter = new AppOptionsAdapter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the listener first stops a second tap from starting the exit animation
                // again.
                v.setOnClickListener(null);
                runExitAnimation();
            }
        });
        final ImageView iconImageView = new ImageView(getContext());

        // The icon is a square of app_options_icon_size, centred horizontally, with a top margin
        // of one icon size.
        int size = getResources().getDimensionPixelSize(R.dimen.app_options_icon_size);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = size;
        iconImageView.setLayoutParams(lp);
        // Item types other than AppInfo and ShortcutInfo get no bitmap, so the image stays empty.
        if (mItemInfo instanceof AppInfo) {
            iconImageView.setImageBitmap(((AppInfo)mItemInfo).iconBitmap);
        } else if (mItemInfo instanceof ShortcutInfo) {
            iconImageView.setImageBitmap(((ShortcutInfo)mItemInfo).mIcon);
        }
        ((FrameLayout)view).addView(iconImageView);
        // Fades the icon in from fully transparent using the default animation duration.
        iconImageView.setAlpha(0);
        iconImageView.animate()
            .alpha(1);

        // Kept so onFragmentWillClose can fade the icon out.
        mIconImageView = iconImageView;

        // Hides the base class background view, which together with the zero wash values below
        // leaves no backdrop behind the rows.
        mBackground.setVisibility(View.GONE);

    }

    @Override
    protected float getMaxBackgroundWashAlpha() {
        return 0;
    }

    @Override
    protected float getBackgroundWashAlphaFactor() {
        return 0;
    }

    @Override
    public void onStackableFragmentResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK closes the card, signalling will-close before close. Other result codes
        // leave it open.
        if (resultCode == Activity.RESULT_OK) {
            notifyFragmentWillRequestClose();
            notifyFragmentRequestClose();
        }
    }

    @Override
    public boolean canSaveInstanceState() {
        return false;
    }

    @Override
    protected void onFragmentWillClose() {
        super.onFragmentWillClose();
        if (getView() != null) {
            getView().animate().cancel();
        }
        mIconImageView.animate()
                .alpha(0)
                .setDuration(100);
    }

    @Override
    public void focusFragment(boolean shouldAnimate) {
        // Fades the whole card back in on a hardware layer.
        if (getView() != null) {
            getView().animate().alpha(1).withLayer();
        }
    }

    @Override
    public void unfocusFragment(boolean shouldAnimate) {
        if (getView() != null) {
            getView().animate().alpha(0).withLayer();
        }
    }

    @Override
    public void onPushLauncherStackedAppearance(LauncherStackableFragment.OnFragmentInteractionListener launcher) {
        // A launcher without this interface gets no blur.
        if (launcher instanceof OnFragmentInteractionListener) {
            ((OnFragmentInteractionListener)launcher).showBlurImage();
        }
    }

    @Override
    public void onPopLauncherStackedAppearance(FragmentActivity launcher, boolean shouldAnimate) {
        if (!hasPopped) {
            if (launcher instanceof OnFragmentInteractionListener) {
                ((OnFragmentInteractionListener) launcher).hideBlurImage();
                hasPopped = true;
            }

        }
    }

    /**
     * Type equals position: 0 is the spacer, 1 app info, 2 change icon, 3 uninstall.
     */
    private class AppOptionsAdapter extends Adapter {
        private final int mItemHeight;

        public AppOptionsAdapter() {
            super();
            // Height of each action row, read once.
            mItemHeight = getResources().getDimensionPixelSize(R.dimen.search_list_item_height);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            if (viewType == 0) {
                View v = new View(parent.getContext());
                RecyclerView.LayoutParams lp = mLayoutManager.generateDefaultLayoutParams();
                lp.width = RecyclerView.LayoutParams.MATCH_PARENT;
                // The spacer height is computed from the RecyclerView height at the moment the
                // holder is created.
                lp.height = getItemViewHeightForViewType(viewType);
                v.setLayoutParams(lp);
                holder = new OldEmptyViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_options_item, parent, false);
                holder = new AppOptionsViewHolder(v);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int viewType = getItemViewType(position);

            if (viewType == 0) {
                // single value at top of list for padding
            } else {
                final AppOptionsViewHolder vh = (AppOptionsViewHolder)holder;

                // With four items, the divider shows under rows 1 and 2 and is hidden under row 3,
                // the last row.
                if (position < getItemCount()-1) {
                    vh.mDivider.setVisibility(View.VISIBLE);
                } else {
                    vh.mDivider.setVisibility(View.INVISIBLE);
                }

                if (viewType == 1) {
                    vh.mLabel.setText(R.string.app_options_app_info);
                    vh.mIcon.setImageResource(R.drawable.options_info_icon);
                    vh.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Takes the component from whichever of the three item types mItemInfo
                            // is.
                            ComponentName componentName = null;
                            if (mItemInfo instanceof AppInfo) {
                                componentName = ((AppInfo)mItemInfo).componentName;
                            } else if (mItemInfo instanceof ShortcutInfo) {
                                componentName = ((ShortcutInfo)mItemInfo).intent.getComponent();
                            } else if (mItemInfo instanceof PendingAddItemInfo) {
                                componentName = ((PendingAddItemInfo)mItemInfo).componentName;
                            }

                            UserHandleCompat user;
                            // This check is false only when mItemInfo is null, and then the
                            // current user's handle is used.
                            if (mItemInfo instanceof ItemInfo) {
                                user = mItemInfo.user;
                            } else {
                                user = UserHandleCompat.myUserHandle();
                            }
                            componentName.getPackageName();
                            try {
                                final LauncherAppsCompat launcherApps = LauncherAppsCompat.getInstance(getActivity());
                                UserManagerCompat.getInstance(getActivity());
                                // If the app details screen cannot be opened for lack of
                                // permission or because no activity handles it, both failures show
                                // the same short toast and log an error.
                                launcherApps.showAppDetailsForProfile(componentName, user);
                            } catch (SecurityException e) {
                                Toast.makeText(getActivity(), R.string.app_options_app_info_unavailable, Toast.LENGTH_SHORT).show();
                                Log.e(TAG, "Launcher does not have permission to launch settings");
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getActivity(), R.string.app_options_app_info_unavailable, Toast.LENGTH_SHORT).show();
                                Log.e(TAG, "Unable to launch settings");
                            }
                        }
                    });
                } else if (viewType == 2) {
                    vh.mLabel.setText(R.string.app_options_change_icon);
                    vh.mIcon.setImageResource(R.drawable.options_swap_icon);
                    vh.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChangeIconFragment fragment = ChangeIconFragment.newInstance(mItemInfo);
                            // Pushes the icon picker on the stack. A RESULT_OK delivered to
                            // onStackableFragmentResult then closes this card too.
                            pushStackFragment(fragment);
                        }
                    });
                } else if (viewType == 3) {
                    vh.mLabel.setText(R.string.app_options_uninstall);
                    vh.mIcon.setImageResource(R.drawable.options_trash_icon);
                    vh.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int flags;
                            UserHandleCompat user;
                            ComponentName componentName;
                            // Only ShortcutInfo and AppInfo are handled. Any other item type fails
                            // the AppInfo cast below.
                            if (mItemInfo instanceof ShortcutInfo) {
                                ShortcutInfo shortcutInfo = ((ShortcutInfo)mItemInfo);
                                flags = shortcutInfo.flags;
                                user = shortcutInfo.user;
                                componentName = shortcutInfo.getTargetComponent();
                            } else {
                                AppInfo appInfo = ((AppInfo)mItemInfo);
                                flags = appInfo.flags;
                                user = appInfo.user;
                                componentName = appInfo.componentName;
                            }
                            mFragmentInteractionListener.startApplicationUninstallActivity(componentName, flags, user);
                        }
                    });
                } else {
                    // Cannot arise while getItemCount is 4 and the type equals the position.
                    throw new IllegalArgumentException("Illegal view type! position = "+position+" viewtype = "+viewType);
                }

            }
        }

        @Override
        public boolean isItemInBackground(int position) {
            // The spacer stays outside the background, and the three action rows are in it.
            return getItemViewType(position) != 0;
        }

        @Override
        public int getItemCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemViewHeightForPosition(int position) {
            return getItemViewHeightForViewType(getItemViewType(position));
        }

        @Override
        public boolean hasUniformViewHeight() {
            // Heights differ because the spacer is sized to fill the leftover space.
            return false;
        }


        /**
         * Spacer height is the RecyclerView height minus the action rows, floored at 0. For
         * example, at 1000 px with 150 px rows, h reaches 450 and the spacer is 550. At 300 px the
         * loop stops at h=300 and the spacer is 0. At 0 px before layout it stops at i=1 and also
         * returns 0.
         */
        public int getItemViewHeightForViewType(int viewType) {

            if (viewType == 0) {
                int h = 0;
                int rH = mRecyclerView.getHeight();

                // Stopping once h reaches the view height saves summing rows that would push the
                // result below zero anyway.
                for (int i=1; i<getItemCount(); i++) {
                    h += getItemViewHeightForViewType(getItemViewType(i));
                    if (h >= rH) {
                        break;
                    }
                }
                return Math.max(0, rH - h);
            } else {
                return mItemHeight;
            }

        }

    }

    /**
     * Caches the subviews of one app_options_item row. The icon id comes from
     * com.alronia.jigsaw.R, and the label and divider ids come from this app's R.
     */
    private class AppOptionsViewHolder extends RecyclerView.ViewHolder {

        View mView;
        ImageView mIcon;
        TextView mLabel;
        View mDivider;

        public AppOptionsViewHolder(View view) {
            super(view);
            mView = view;
            mIcon = (ImageView)view.findViewById(com.alronia.jigsaw.R.id.icon);
            mLabel = (TextView)view.findViewById(R.id.label);
            mDivider = view.findViewById(R.id.list_divider);
        }
    }
}
