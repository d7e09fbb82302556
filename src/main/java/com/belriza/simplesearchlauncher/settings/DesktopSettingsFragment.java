/*
 * Builds the desktop grid settings screen: seek bars for columns, rows and icon size, and switches
 * for labels and scrolling wallpaper, shown beside a scaled preview of the home screen. The
 * fragment works on its own DeviceProfile instance, built in onViewCreated. Every control edits
 * that profile's workspace CellParams, and the preview's MockLauncherController lays out from it.
 * Grid and icon changes re-lay out and refill the preview at once, but the layout is written
 * through LayoutSettingsManager only in onStop. The wallpaper switch writes to SettingsStorage as
 * soon as it flips, and the host activity must implement MockLauncherHolder, whose root view hosts
 * the preview.
 */
package com.belriza.simplesearchlauncher.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.belriza.simplesearchlauncher.model.managers.SettingsStorage;
import com.belriza.simplesearchlauncher.view.GridLineController;
import com.belriza.simplesearchlauncher.view.MockLauncherController;
import com.miletix.smartlauncher.CellParams;
import com.miletix.smartlauncher.DeviceProfile;
import com.miletix.smartlauncher.ItemInfo;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherApplication;
import com.miletix.smartlauncher.LauncherModel;
import com.miletix.smartlauncher.Utilities;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Allows users to choose the grid layout for the desktop.
 */
public class DesktopSettingsFragment extends Fragment {
    /**
     * Preview view. It is added to the host's root view rather than to this fragment's layout, so
     * it is placed with translation and scale.
     */
    private View mMockLauncher;
    /**
     * Translation that lines the preview up with its target. It stays 0 until the first global
     * layout pass computes it, and the scroll parallax is measured from it.
     */
    private float mMockLauncherStartTranslationY;

    /**
     * Workspace CellParams taken from mDeviceProfile. Every control writes into this object, and
     * saveOptions hands it to the settings manager.
     */
    private CellParams mWorkspaceParams;

    private DeviceProfile mDeviceProfile;

    private MockLauncherController mMockLauncherController;
    /**
     * Items shown on the preview workspace; empty until onCreate loads them.
     */
    private List<ItemInfo> mCurrentItems = Collections.emptyList();

    private Map<ItemInfo, Drawable> mWidgetImageMap = new HashMap<>();

    private SettingsSeekBarViewHolder mColumnsViewHolder;
    private SettingsSeekBarViewHolder mRowsViewHolder;
    private SettingsSeekBarViewHolder mIconSizeViewHolder;
    private SettingsSwitchViewHolder mShowLabelsViewHolder;
    private SettingsSwitchViewHolder mScrollingWallpaperViewHolder;

    /**
     * The host activity, cast in onAttach; its root view holds mMockLauncher.
     */
    private MockLauncherController.MockLauncherHolder mFragmentInteractionListener;
    private NestedScrollView mScrollView;

    @Inject
    LayoutSettingsManager mLayoutSettingsManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement the interface, the cast fails and is rethrown with a
            // message naming the required interface.
            mFragmentInteractionListener = (MockLauncherController.MockLauncherHolder) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + MockLauncherController
                    .MockLauncherHolder.class.getCanonicalName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After super, the application's component fills mLayoutSettingsManager, which saveOptions
        // needs. Items for screen position 0 are loaded once here and reused by every preview
        // redraw.
        super.onCreate(savedInstanceState);

        ((LauncherApplication) getContext().getApplicationContext()).getLauncherAppComponent().inject(this);

        mCurrentItems = LauncherModel.getItemsForScreenPosition(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.settings_activity_desktop_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The current profile is wrapped in a one-element list and its dimensions and cell-params
        // map are passed in to build the separate profile below.
        DeviceProfile currentDeviceProfile = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile();
        ArrayList<DeviceProfile> deviceProfiles = new ArrayList<>();
        deviceProfiles.add(currentDeviceProfile);

        // TODO: This seems like a hack, but store the current device profile in memory
        // and work off of a clone. We'll write the options when the fragment is stopped.
        mDeviceProfile = new DeviceProfile(getActivity(), deviceProfiles,
                currentDeviceProfile.minWidthDps,
                currentDeviceProfile.minHeightDps,
                currentDeviceProfile.widthPx,
                currentDeviceProfile.heightPx,
                currentDeviceProfile.availableWidthPx,
                currentDeviceProfile.availableHeightPx,
                currentDeviceProfile.getCellParamsMap(),
                getActivity().getResources());

        // Fetched once after the profile is built; all controls and listeners mutate this same
        // object.
        mWorkspaceParams = mDeviceProfile.getCellParamsForType(DeviceProfile.ParamType.WORKSPACE);

        // setupControls reads mDeviceProfile and mWorkspaceParams, so both must be set first.
        // setupMockLauncher creates mMockLauncher before the scroll listener that moves it.
        setupControls(view);
        setupMockLauncher((FrameLayout)view);

        mScrollView = (NestedScrollView) ButterKnife.findById(view, R.id.scroll_view);

        mScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            // Parallax moves the preview half as far as the content, using integer division:
            // scrollY 201 gives a translation of start minus 100.
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX,
                                       int oldScrollY) {
                // Provide parallax on the mock launcher
                mMockLauncher.setTranslationY(mMockLauncherStartTranslationY - (scrollY / 2));
            }
        });
    }

    private void setupControls(View view) {
        mColumnsViewHolder = new SettingsSeekBarViewHolder(ButterKnife.findById(view, R.id.columns_seek));
        mRowsViewHolder = new SettingsSeekBarViewHolder(ButterKnife.findById(view, R.id.rows_seek));
        mIconSizeViewHolder = new SettingsSeekBarViewHolder(ButterKnife.findById(view, R.id.icon_size_seek));
        mShowLabelsViewHolder = new SettingsSwitchViewHolder(ButterKnife.findById(view, R.id.icon_label_switch));
        mScrollingWallpaperViewHolder = new SettingsSwitchViewHolder(ButterKnife.findById(view, R.id.scrolling_wallpaper_switch));

        mColumnsViewHolder.mLabel.setText(R.string.app_settings_home_screen_layout_columns);
        // The minimum is the base column count capped at 3: a base of 5 gives 3, a base of 2 gives
        // 2. The maximum is fixed at 12, and the stored float count is rounded for the progress.
        mColumnsViewHolder.mDiscreteSeekBar.setMin(Math.round(Math.min(mDeviceProfile.numBaseColumns, 3)));
        mColumnsViewHolder.mDiscreteSeekBar.setMax(12);
        mColumnsViewHolder.mDiscreteSeekBar.setProgress(Math.round(mWorkspaceParams.numColumns));
        mRowsViewHolder.mLabel.setText(R.string.app_settings_home_screen_layout_rows);
        // Same scheme as columns, with the base row count capped at 4.
        mRowsViewHolder.mDiscreteSeekBar.setMin(Math.round(Math.min(mDeviceProfile.numBaseRows, 4)));
        mRowsViewHolder.mDiscreteSeekBar.setMax(12);
        mRowsViewHolder.mDiscreteSeekBar.setProgress(Math.round(mWorkspaceParams.numRows));

        float iconScale = mWorkspaceParams.iconScale;
        float maxIconScale = mDeviceProfile.getMaxWorkspaceIconScale(getContext());
        // Icon size is shown as a percent of the maximum scale, clamped to 20–100. A scale of 0.6
        // with a maximum of 1.2 gives 50, while 0.1 gives 8.3, which is clamped to 20.
        int iconScalePercent = Math.round(Math.min(100, Math.max(20, iconScale / maxIconScale * 100)));

        mIconSizeViewHolder.mLabel.setText(R.string.app_settings_home_screen_layout_icon_size);
        mIconSizeViewHolder.mDiscreteSeekBar.setMin(20);
        mIconSizeViewHolder.mDiscreteSeekBar.setMax(100);
        mIconSizeViewHolder.mDiscreteSeekBar.setProgress(iconScalePercent);

        mShowLabelsViewHolder.mLabel.setText(R.string.settings_show_icon_labels);
        mShowLabelsViewHolder.mSwitch.setChecked(mWorkspaceParams.showLabels);

        mScrollingWallpaperViewHolder.mLabel.setText(R.string.app_settings_item_desktop_scrolling_wallpaper_title);
        mScrollingWallpaperViewHolder.mSubLabel.setText(R.string.app_settings_item_desktop_scrolling_wallpaper_subtitle);
        mScrollingWallpaperViewHolder.mSubLabel.setVisibility(View.VISIBLE);
        // The wallpaper setting comes from SettingsStorage, not from CellParams.
        mScrollingWallpaperViewHolder.mSwitch.setChecked(SettingsStorage.getInstance().getScrollingWallpaperType());

        // One listener serves all three seek bars and tells them apart by object identity.
        DiscreteSeekBar.OnProgressChangeListener onProgressChangeListener = new DiscreteSeekBar.OnProgressChangeListener() {

            // fromUser is ignored, so any progress change reaches updateIconSize or updateGrid.
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // If the user is changing the icon size
                if (seekBar == mIconSizeViewHolder.mDiscreteSeekBar) {
                    updateIconSize();
                } else {
                    updateGrid();
                }
            }

            // Grid lines are drawn for the current counts when a drag starts and hidden when it
            // ends.
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                GridLineController gridLineController = mMockLauncherController.getWorkspaceGridLineController();
                gridLineController.updateGridLines(Math.round(mWorkspaceParams.numRows), Math.round
                        (mWorkspaceParams.numColumns));
                gridLineController.showGridLines();
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                mMockLauncherController.getWorkspaceGridLineController().hideGridLines();
            }
        };

        // The initial setProgress calls above run before these listeners exist. This matters
        // because the listeners use mMockLauncherController, which setupMockLauncher creates only
        // after setupControls returns.
        mRowsViewHolder.mDiscreteSeekBar.setOnProgressChangeListener(onProgressChangeListener);
        mColumnsViewHolder.mDiscreteSeekBar.setOnProgressChangeListener(onProgressChangeListener);
        mIconSizeViewHolder.mDiscreteSeekBar.setOnProgressChangeListener(onProgressChangeListener);

        mShowLabelsViewHolder.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Label visibility changes cell dimensions, so the profile recomputes them before
                // the workspace items are re-added.
                mWorkspaceParams.showLabels = isChecked;
                mDeviceProfile.updateAvailableDimensions(getContext());
                mMockLauncherController.addItemsToCellLayout(mMockLauncherController.getWorkspaceCellLayout(),
                        getActivity(), mCurrentItems);
            }
        });

        mScrollingWallpaperViewHolder.mSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        // Saved immediately, unlike the grid options, which are saved in onStop.
                        SettingsStorage.getInstance().setScrollingWallpaperType(isChecked);
                    }
                });
    }

    private void setupMockLauncher(FrameLayout container) {
        // Inflated without attaching; it is added to the host's root view further down.
        mMockLauncher = LayoutInflater.from(container.getContext()).inflate(R.layout.settings_mock_launcher, container, false);

        // View the mock launcher is fitted to
        final View mockTarget = container.findViewById(R.id.mock_launcher_target);

        // Create controller
        mMockLauncherController = new MockLauncherController(mMockLauncher, mDeviceProfile);

        // The preview is laid out from the profile before any items are placed in its cell
        // layouts.
        mMockLauncherController.layout();

        // Add items to launcher
        mMockLauncherController.addItemsToCellLayout(mMockLauncherController.getWorkspaceCellLayout(),
                getActivity(), mCurrentItems);

        // The hotseat is filled only once, because the controls change only the workspace.
        mMockLauncherController.addItemsToCellLayout(mMockLauncherController.getHotseatCellLayout(),
                getActivity(), LauncherModel.getHotseatItems());

        // Index 0 puts the preview first among the root's children, so later children draw over
        // it.
        mFragmentInteractionListener.getRootView().addView(mMockLauncher, 0);

        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed immediately so the fitting runs only on the first layout pass; later
                // passes keep the stored translation.
                mockTarget.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int adjust = getResources().getDimensionPixelSize(R.dimen.spacer);
                // The preview is scaled to fit the target height minus a spacer at top and bottom.
                // A target of 1000 px, a spacer of 16 and a preview of 1920 give (1000 - 32) /
                // 1920 ≈ 0.504.
                float scale = (float) (mockTarget.getHeight() - 2 * adjust) /
                        mMockLauncher.getHeight();

                // Pivot Y 0 keeps the top edge fixed while scaling; pivot X stays at the default
                // horizontal center.
                mMockLauncher.setPivotY(0);
                mMockLauncher.setScaleX(scale);
                mMockLauncher.setScaleY(scale);

                int[] topLeft = {0, adjust};
                // The point (0, adjust) in the target's parent is converted in place to root-view
                // coordinates.
                Utilities.getDescendantCoordRelativeToParent((View) mockTarget.getParent(), mFragmentInteractionListener.getRootView(), topLeft, false);

                // Subtracting the preview's own top gives the translation that puts its top edge
                // adjust pixels below the top of the target's parent.
                mMockLauncherStartTranslationY = topLeft[1] - mMockLauncher.getTop();
                mMockLauncher.setTranslationY(mMockLauncherStartTranslationY);
            }
        };

        mockTarget.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    private void updateGrid() {
        // Y is rows and X is columns; note the swapped order in the calls below.
        int countY = mRowsViewHolder.mDiscreteSeekBar.getProgress();
        int countX = mColumnsViewHolder.mDiscreteSeekBar.getProgress();

        mWorkspaceParams.numRows = countY;
        mWorkspaceParams.numColumns = countX;
        // The profile recomputes from the new counts before the preview re-lays out.
        // updateIconSize then re-adds the items at the new cell size.
        mDeviceProfile.updateCellParams(getContext(), DeviceProfile.ParamType.WORKSPACE, mWorkspaceParams);
        mMockLauncherController.layout();
        mMockLauncherController.getWorkspaceCellLayout().setGridSize(countX, countY);
        updateIconSize();
        // updateGridLines takes rows first, then columns.
        mMockLauncherController.getWorkspaceGridLineController().updateGridLines(countY, countX);
    }

    private void updateIconSize() {
        int iconScalePercent = mIconSizeViewHolder.mDiscreteSeekBar.getProgress();
        float maxIconScale = mDeviceProfile.getMaxWorkspaceIconScale(getContext());
        // Inverse of the mapping in setupControls: 50 percent with a maximum of 1.2 gives 0.6.
        float iconScale = iconScalePercent * maxIconScale / 100;
        mWorkspaceParams.iconScale = iconScale;
        mDeviceProfile.updateCellParams(getContext(), DeviceProfile.ParamType.WORKSPACE, mWorkspaceParams);
        mMockLauncherController.addItemsToCellLayout(mMockLauncherController.getWorkspaceCellLayout(),
                getActivity(), mCurrentItems);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs on every stop, so leaving the screen or backgrounding the app writes the current
        // layout.
        saveOptions();
    }

    @Override
    public void onDestroyView() {
        // The mock launcher was added to the activity root, so it is removed with this view.
        mFragmentInteractionListener.getRootView().removeView(mMockLauncher);
        super.onDestroyView();
    }

    private void saveOptions() {
        // Values are re-read from the controls, so the saved layout matches what they show.
        mWorkspaceParams.numRows = mRowsViewHolder.mDiscreteSeekBar.getProgress();
        mWorkspaceParams.numColumns = mColumnsViewHolder.mDiscreteSeekBar.getProgress();

        // Same mapping as updateIconSize: progress 75 becomes 0.75 times the maximum scale.
        float iconScalePercent = mIconSizeViewHolder.mDiscreteSeekBar.getProgress() / 100f;
        float maxIconScale = mDeviceProfile.getMaxWorkspaceIconScale(getContext());
        mWorkspaceParams.iconScale = maxIconScale * iconScalePercent;

        mWorkspaceParams.showLabels = mShowLabelsViewHolder.mSwitch.isChecked();

        // Only the workspace CellParams are saved here; the wallpaper choice was already stored
        // when its switch changed.
        mLayoutSettingsManager.setLayout(getContext(), DeviceProfile.ParamType.WORKSPACE,
                mWorkspaceParams);
    }
}
