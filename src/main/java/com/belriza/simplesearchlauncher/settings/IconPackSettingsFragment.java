/*
 * Lets the user pick an icon pack and previews it on a scaled-down mock home screen built from
 * copies of the launcher's screen-0 workspace items and hotseat items. onCreate copies those items
 * and resolves the current pack. onViewCreated builds a private device profile, inflates the mock
 * into the host's root view, and adds one radio row per pack plus a market-search row. A row click
 * saves the pack through the manager and rebuilds the mock; if any app has a custom icon, it shows
 * a dialog whose replace button clears them and calls back onActivityResult with request code 1 to
 * rebuild again. The host activity must implement MockLauncherHolder, because the mock lives in
 * its root view.
 */
package com.belriza.simplesearchlauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.belriza.simplesearchlauncher.dagger.Injector;
import com.belriza.simplesearchlauncher.iconpack.IconPack;
import com.belriza.simplesearchlauncher.iconpack.IconPackManager;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.utils.LaunchUtil;
import com.belriza.simplesearchlauncher.view.MockLauncherController;
import com.miletix.smartlauncher.DeviceProfile;
import com.miletix.smartlauncher.FolderInfo;
import com.miletix.smartlauncher.ItemInfo;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherModel;
import com.miletix.smartlauncher.ShortcutInfo;
import com.miletix.smartlauncher.Utilities;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class IconPackSettingsFragment extends Fragment {

    @Inject
    IconPackManager mIconPackManager;

    private List<ItemInfo> mWorkspaceItems;

    private List<ItemInfo> mHotseatItems;

    private MockLauncherController mMockLauncherController;

    private MockLauncherController.MockLauncherHolder mFragmentInteractionListener;

    private DeviceProfile mDeviceProfile;

    private View mMockLauncher;

    /**
     * Vertical offset that lines the mock's top up with the target area. It is set once in the
     * global layout callback, and the scroll listener subtracts half the scroll distance from it.
     */
    private int mMockLauncherStartTranslationY;

    private NestedScrollView mScrollView;

    LinearLayout mContainer;

    List<IconPack> mIconPacks;

    /**
     * Pack whose row is checked. The click listener compares it by reference, so it must be one of
     * the instances in mIconPacks.
     */
    IconPack mChosenPack;

    @Inject
    LocalAppsManager mLocalAppsManager;

    /**
     * Maps each pack to its row so a click can check the matching radio button; the market-search
     * row is not in it.
     */
    Map<IconPack, IconPackViewHolder> mViewHolderMap = new HashMap();

    View.OnClickListener mItemClickListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casting here fails fast: a host that is not a MockLauncherHolder gets a
            // ClassCastException naming the required interface, instead of failing later when the
            // mock is added to its root view.
            mFragmentInteractionListener = (MockLauncherController.MockLauncherHolder) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + MockLauncherController.MockLauncherHolder.class.getCanonicalName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only screen position 0 is previewed, and the items are copied before injection, which
        // they do not depend on.
        mWorkspaceItems = cloneItems(LauncherModel.getItemsForScreenPosition(0));
        mHotseatItems = cloneItems(LauncherModel.getHotseatItems());

        ((Injector) getContext().getApplicationContext()).getLauncherAppComponent().inject(this);
        // Relies on the inject call just above; mIconPackManager is null until then.
        mIconPacks = mIconPackManager.getAllIconPacks();

        String currentPackageName = mIconPackManager.getCurrentIconPackPackageName();

        for (IconPack iconPack : mIconPacks) {
            // A pack matching the stored package name always wins, even if it comes later in the
            // list, while a pack with a null package name is taken only while nothing is chosen
            // yet. Example: list [null-package pack, pack "x"] with current "x": the first pass
            // picks the null-package pack and the second replaces it with "x".
            if (TextUtils.equals(currentPackageName, iconPack.getPackageName()) ||
                    (mChosenPack == null && TextUtils.equals(null, iconPack.getPackageName()))) {
                mChosenPack = iconPack;
            }
        }
    }

    // Clone into new objects, because we're going to layout the launcher over
    // and over again, and we don't want that to hurt the real launcher
    private List<ItemInfo> cloneItems(List<ItemInfo> itemInfos) {
        List<ItemInfo> retList = new ArrayList(itemInfos.size());

        for (ItemInfo itemInfo : itemInfos) {
            // Type 2 items are cast to FolderInfo and rebuilt with a copy of each contained
            // shortcut; types 0 and 1 are cast to ShortcutInfo and copied; any other type is left
            // out of the returned list.
            switch (itemInfo.itemType) {
                case 2:
                    FolderInfo folderInfo = (FolderInfo) itemInfo;
                    FolderInfo cloneInfo = new FolderInfo();
                    cloneInfo.copyFrom(itemInfo);
                    for (ShortcutInfo folderItem : folderInfo.contents) {
                        cloneInfo.add(new ShortcutInfo(folderItem));
                    }
                    retList.add(cloneInfo);
                    break;
                case 0:
                    // fall through
                case 1:
                    retList.add(new ShortcutInfo((ShortcutInfo) itemInfo));
            }
        }

        return retList;

    }

    /**
     * Sets mIcon to null on every shortcut of the given copies, including those inside type-2
     * folders; refreshMockLauncher calls it before laying the mock out again for a new pack.
     */
    private void wipeIcons(List<ItemInfo> itemInfos) {
        for (ItemInfo itemInfo : itemInfos) {
            switch (itemInfo.itemType) {
                case 2:
                    FolderInfo folderInfo = (FolderInfo) itemInfo;
                    for (ShortcutInfo folderItem : folderInfo.contents) {
                        folderItem.mIcon = null;
                    }
                    break;
                case 0:
                    // fall through
                case 1:
                    ((ShortcutInfo) itemInfo).mIcon = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_activity_icon_pack_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final DeviceProfile currentProfile = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile();
        ArrayList<DeviceProfile> profiles = new ArrayList<>();
        profiles.add(currentProfile);
        // Make a new device profile based on current dimens that is not static state, so it can be manipulated
        mDeviceProfile = new DeviceProfile(getActivity(),
                profiles,
                currentProfile.minWidthDps,
                currentProfile.minHeightDps,
                currentProfile.widthPx,
                currentProfile.heightPx,
                currentProfile.availableWidthPx,
                currentProfile.availableHeightPx,
                currentProfile.getCellParamsMap(),
                getActivity().getResources());

        // Order matters: the mock needs mDeviceProfile built above, and the rows need mChosenPack
        // from onCreate.
        setupMockLauncher((ViewGroup) view);

        setupIconPackRows(view);

        mScrollView = ButterKnife.findById(view, R.id.scroll_view);
        // Moves the mock up by half the scroll distance using integer division: with a start
        // offset of 300 and scrollY 101 the translation becomes 300 - 50 = 250.
        mScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Make a fake parallax scroll
                mMockLauncher.setTranslationY(mMockLauncherStartTranslationY - scrollY / 2);
            }
        });
    }

    private void setupMockLauncher(ViewGroup contentView) {
        // The content view is passed only for layout params; attachToRoot is false and the view is
        // added to the host's root view below instead.
        mMockLauncher = LayoutInflater.from(contentView.getContext()).inflate(R.layout.settings_mock_launcher, contentView, false);
        mMockLauncherController = new MockLauncherController(mMockLauncher, mDeviceProfile);

        // Layout runs before items are added, and refreshMockLauncher repeats the same
        // layout-then-add order.
        mMockLauncherController.layout();

        // TODO:  May need more item info if we allow modifying the items
        mMockLauncherController.addItemsToCellLayout(mMockLauncherController.getWorkspaceCellLayout(), getActivity(), mWorkspaceItems);
        mMockLauncherController.addItemsToCellLayout(mMockLauncherController.getHotseatCellLayout(), getActivity(), mHotseatItems);

        // Index 0 makes the mock the first child of the root view, so it is drawn beneath the
        // fragment's content.
        mFragmentInteractionListener.getRootView().addView(mMockLauncher, 0);

        // Placeholder in the fragment layout whose height and position decide where the scaled
        // mock sits.
        final View mockTarget = contentView.findViewById(R.id.mock_launcher_target);


        // Need to compute the size and position when the view tree is laid out
        mockTarget.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removed at once so the scale and offset are computed only from the first
                // completed layout.
                mockTarget.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int spacer = getResources().getDimensionPixelSize(R.dimen.spacer);

                // Fits the mock into the target height minus one spacer at top and one at bottom.
                // Example: target 600px, spacer 16px, mock 1136px gives (600 - 32) / 1136 = 0.5.
                float targetScale = (float) (mockTarget.getHeight() - (spacer * 2)) / mMockLauncher.getHeight();

                // A pivot at the top edge keeps the top fixed while scaling, so the translation
                // below places the top directly.
                mMockLauncher.setPivotY(0.0f);
                mMockLauncher.setScaleX(targetScale);
                mMockLauncher.setScaleY(targetScale);

                // Starts at the spacer's offset inside the target's parent, and the call rewrites
                // it in place into root-view coordinates.
                int[] xy = new int[]{0, spacer};

                Utilities.getDescendantCoordRelativeToParent(
                        (View) mockTarget.getParent(),
                        mFragmentInteractionListener.getRootView(),
                        xy,
                        false);

                // Distance between where the mock's top should be and where layout put it.
                mMockLauncherStartTranslationY = xy[1] - mMockLauncher.getTop();
                mMockLauncher.setTranslationY(mMockLauncherStartTranslationY);
            }
        });

    }

    private void setupIconPackRows(View contentView) {
        mContainer = ButterKnife.findById(contentView, R.id.container);

        mItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the row and its radio button carry the pack as a tag, so either click
                // arrives here.
                IconPack iconPack = (IconPack) v.getTag();

                // Reference comparison: re-selecting the current pack does nothing, so there is no
                // save, rebuild or dialog.
                if (iconPack == mChosenPack) {
                    return;
                }

                // The radio buttons sit in separate rows rather than one group, so exclusivity is
                // kept by hand: uncheck all, then check the clicked one.
                clearRadioButtons();
                IconPackViewHolder vh = mViewHolderMap.get(iconPack);
                vh.mRadioButton.setChecked(true);

                mChosenPack = iconPack;
                mIconPackManager.setCurrentIconPack(mChosenPack);

                // Redraw mock launcher
                refreshMockLauncher();

                //  see if we have any user defined icons
                List<LocalAppData> localAppDatas = mLocalAppsManager.getAllLocalLaunchApps();
                // Stops at the first app with a custom icon; the dialog is shown only if at least
                // one exists.
                boolean customIconsExist = false;
                for (LocalAppData appData : localAppDatas) {
                    if (appData.getCustomIcon() != null) {
                        customIconsExist = true;
                        break;
                    }
                }

                if (customIconsExist) {
                    ConfirmIconPackDialog fragment = ConfirmIconPackDialog.newInstance(iconPack, mLocalAppsManager);
                    // No target fragment is set, only request code 1. The dialog reports back
                    // through getParentFragment, and onActivityResult accepts only this code.
                    fragment.setTargetFragment(null, 1);
                    fragment.show(getChildFragmentManager(), null);
                }

            }
        };

        for (IconPack iconPack : mIconPacks) {
            View rowItem = LayoutInflater.from(contentView.getContext()).inflate(R.layout.settings_activity_icon_pack_item, mContainer, false);
            IconPackViewHolder holder = new IconPackViewHolder(rowItem);
            holder.itemView.setTag(iconPack);
            holder.itemView.setOnClickListener(mItemClickListener);
            holder.mRadioButton.setTag(iconPack);
            holder.mRadioButton.setOnClickListener(mItemClickListener);
            holder.mLabel.setText(iconPack.getLabel());
            holder.mIcon.setImageDrawable(iconPack.getIcon());
            // Compares package names rather than instances, in the same way onCreate picked
            // mChosenPack.
            holder.mRadioButton.setChecked(TextUtils.equals(mChosenPack.getPackageName(), iconPack.getPackageName()));
            mContainer.addView(rowItem);

            mViewHolderMap.put(iconPack, holder);
        }

        // Spoof up a play store search
        View storeItem = LayoutInflater.from(contentView.getContext()).inflate(R.layout.settings_activity_icon_pack_item, mContainer, false);
        // Extra row with no radio button and no tag, kept out of mViewHolderMap, whose own
        // listener opens the manager's market search intent.
        IconPackViewHolder holder = new IconPackViewHolder(storeItem);
        holder.mLabel.setText(R.string.icon_pack_market_search);
        holder.mIcon.setImageResource(R.drawable.rollup_play_store);
        holder.mRadioButton.setVisibility(View.GONE);
        mContainer.addView(storeItem);

        storeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LaunchUtil.startActivitySafely(getActivity(), mIconPackManager.getMarketSearchIntent());
            }
        });

    }

    private void clearRadioButtons() {
        for (IconPackViewHolder vh : mViewHolderMap.values()) {
            vh.mRadioButton.setChecked(false);
        }
    }

    /**
     * Clears the icons on the copies and rebuilds the whole mock. Called after a pack change and
     * again after custom icons are cleared.
     */
    private void refreshMockLauncher() {
        wipeIcons(mWorkspaceItems);
        wipeIcons(mHotseatItems);

        // TODO:  Make it work so we don't need to re-layout the whole mock launcher period
        mMockLauncherController.layout();

        // TODO:  May need more item info if we allow modifying the items
        mMockLauncherController.addItemsToCellLayout(mMockLauncherController.getWorkspaceCellLayout(), getActivity(), mWorkspaceItems);
        mMockLauncherController.addItemsToCellLayout(mMockLauncherController.getHotseatCellLayout(), getActivity(), mHotseatItems);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK triggers a rebuild; the dialog's notifySuccess calls
        // this method directly.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            refreshMockLauncher();
        }
    }

    public static class ConfirmIconPackDialog extends DialogFragment {

        /**
         * Argument keys are prefixed with the class's canonical name to keep them distinct in the
         * bundle.
         */
        private static final String PREFIX = ConfirmIconPackDialog.class.getCanonicalName();
        private static final String ICON_PACK_LABEL_KEY = PREFIX + ".label";
        private static final String ICON_PACK_PACKAGE_NAME_KEY = PREFIX + ".package_name";
        private static final String ICON_PACK_VERSION_CODE_KEY = PREFIX + ".version_code";

        LocalAppsManager mLocalAppsManager;

        /**
         * The label, package name and version code go into the arguments, which survive
         * recreation; the manager is a plain field, which does not.
         */
        public static ConfirmIconPackDialog newInstance(IconPack iconPack, LocalAppsManager localAppsManager) {

            Bundle args = new Bundle();
            args.putString(ICON_PACK_LABEL_KEY, iconPack.getLabel());
            args.putString(ICON_PACK_PACKAGE_NAME_KEY, iconPack.getPackageName());
            args.putInt(ICON_PACK_VERSION_CODE_KEY, iconPack.getVersionCode());

            ConfirmIconPackDialog fragment = new ConfirmIconPackDialog();
            fragment.setArguments(args);
            fragment.mLocalAppsManager = localAppsManager;
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

            builder.setMessage(getResources().getString(R.string.app_settings_item_change_icon_pack_dialog_custom_icon_overwrite, getArguments().getString(ICON_PACK_LABEL_KEY)));

            // The positive button keeps the custom icons and only dismisses; the negative one
            // replaces them.
            builder.setPositiveButton(R.string.app_settings_item_change_icon_pack_dialog_custom_icon_overwrite_keep, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(R.string.app_settings_item_change_icon_pack_dialog_custom_icon_overwrite_replace, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After recreation the field set by newInstance is null, so the parent
                    // fragment's injected manager is used instead.
                    LocalAppsManager localAppsManager = mLocalAppsManager != null ? mLocalAppsManager
                            : ((IconPackSettingsFragment) getParentFragment()).mLocalAppsManager;
                    // Clears the custom icons, then the image pipeline caches and the icon cache,
                    // and forces a model reload before telling the parent to redraw its mock.
                    localAppsManager.clearAllCustomIcons();
                    Fresco.getImagePipeline().clearCaches();
                    LauncherAppState.getInstance().getIconCache().flush();
                    LauncherAppState.getInstance().getModel().forceReload();
                    dialog.dismiss();
                    notifySuccess();
                }
            });

            builder.setCancelable(true);
            Dialog dialog = builder.create();
            return dialog;

        }

        private void notifySuccess() {
            // Calls the parent's onActivityResult directly with the request code set in the click
            // listener (1).
            getParentFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }


    }

    /**
     * Holds one row's icon, label and radio button. Rows are added straight to a LinearLayout
     * rather than a RecyclerView, and only itemView is used from the base class.
     */
    private class IconPackViewHolder extends RecyclerView.ViewHolder {
        private ImageView mIcon;
        private TextView mLabel;
        private RadioButton mRadioButton;

        public IconPackViewHolder(View itemView) {
            super(itemView);

            mIcon = ButterKnife.findById(itemView, R.id.list_item_icon);
            mLabel = ButterKnife.findById(itemView, R.id.list_item_label);
            mRadioButton = ButterKnife.findById(itemView, R.id.radio_btn);
        }
    }
}
