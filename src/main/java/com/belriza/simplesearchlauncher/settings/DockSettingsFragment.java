/*
 * Shows the dock settings screen: a toolbar switch plus seek bars and a labels switch that edit
 * the hotseat's CellParams, with a scaled mock launcher preview behind the content that redraws as
 * values change. onViewCreated builds a DeviceProfile from the current one and sets the controls
 * from its hotseat params. Only after that does it attach listeners and the preview. Each listener
 * writes one field of mHotseatParams and lays the preview out again through
 * MockLauncherController. onResume puts the switch in the host toolbar, onStop saves the params
 * through LayoutSettingsManager, and onDestroyView takes the switch and the preview back out of
 * the host.
 */
package com.belriza.simplesearchlauncher.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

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
 * Launcher settings fragment for the dock (hotseat) options
 */

public class DockSettingsFragment extends Fragment {

    /**
     * Filled by the inject call in onCreate and used by saveOptions to persist the hotseat params.
     */
    @Inject LayoutSettingsManager mLayoutSettingsManager;

    /**
     * Host activity, cast in onAttach; it supplies the root view that the mock preview is added to
     * and removed from.
     */
    private MockLauncherController.MockLauncherHolder mFragmentInteractionListener;

    /**
     * Start as empty lists and are replaced in onCreate; these are the items drawn in the
     * preview's workspace and hotseat cell layouts.
     */
    private List<ItemInfo> mWorkspaceItems = Collections.emptyList();
    private List<ItemInfo> mHotseatItems = Collections.emptyList();
    private Map<ItemInfo, Drawable> mWidgetImageMap = new HashMap<>();
    /**
     * Vertical offset that lines the preview up with the mock target; zero until the first global
     * layout sets it, then the base of the scroll parallax.
     */
    private float mMockLauncherStartTranslationY;
    private DeviceProfile mDeviceProfile;
    private MockLauncherController mMockLauncherController;
    private SettingsSeekBarViewHolder mColumnsViewHolder;
    private SettingsSeekBarViewHolder mIconSizeViewHolder;
    private SettingsSeekBarViewHolder mBackgroundAlphaViewHolder;
    private SettingsSwitchViewHolder mShowLabelsViewHolder;
    private SettingsViewHolder mSpacer;
    private SwitchCompat mEnabledSwitch;
    private View mSwitchContainer;
    /**
     * Hotseat params of mDeviceProfile; every control writes into this object, and saveOptions
     * persists it.
     */
    private CellParams mHotseatParams;
    private View mMockLauncher;
    private NestedScrollView mScrollView;

    public DockSettingsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement MockLauncherHolder; the rethrown exception names the required
        // interface.
        try {
            mFragmentInteractionListener = (MockLauncherController.MockLauncherHolder) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + MockLauncherController.MockLauncherHolder.class
                    .getCanonicalName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((LauncherApplication) getContext().getApplicationContext()).getLauncherAppComponent()
                .inject(this);

        // Loads the first workspace screen and the hotseat items so the preview shows the user's
        // own layout.
        mWorkspaceItems = LauncherModel.getItemsForScreenPosition(0);
        mHotseatItems = LauncherModel.getHotseatItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run several times for one view, and a view that already has a parent cannot
        // be added again, so the switch is only added while detached.
        if (mSwitchContainer.getParent() == null) {
            ((TransparentSettingsActivity) getActivity()).getToolbarContainer()
                    .addView(mSwitchContainer);

            ((AppCompatActivity) getActivity()).getSupportActionBar()
                    .setDisplayShowCustomEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent because it goes into the activity's toolbar in onResume rather
        // than into this fragment's layout.
        mSwitchContainer = inflater.inflate(R.layout.toolbar_switch, null);
        mEnabledSwitch = (SwitchCompat) mSwitchContainer.findViewById(R.id.toolbar_switch);

        return inflater.inflate(R.layout.settings_activity_dock_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Builds a separate DeviceProfile from the current profile's sizes and cell params map;
        // the preview lays out with this instance and its hotseat params.
        DeviceProfile currentProfile = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile();
        ArrayList<DeviceProfile> profiles = new ArrayList<>();
        profiles.add(currentProfile);
        mDeviceProfile = new DeviceProfile(getActivity(), profiles,
                currentProfile.minWidthDps, currentProfile.minHeightDps,
                currentProfile.widthPx, currentProfile.heightPx,
                currentProfile.availableWidthPx, currentProfile.availableHeightPx,
                currentProfile.getCellParamsMap(), getActivity().getResources());

        mHotseatParams = mDeviceProfile.getCellParamsForType(DeviceProfile.ParamType.HOTSEAT);

        // Controls come first: their initial setProgress and setChecked calls run before any
        // listener is attached, while mMockLauncherController is still null. The scroll listener
        // below needs mMockLauncher from setupMockLauncher.
        setupControls(view);
        setupMockLauncher((FrameLayout) view);
        mScrollView = ButterKnife.findById(view, R.id.scroll_view);
        mScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Parallax: the preview moves up half as far as the content scrolls. scrollY / 2
                // is integer division, so scrollY 101 shifts it 50 px from the start offset.
                mMockLauncher.setTranslationY(mMockLauncherStartTranslationY - (scrollY / 2));
            }
        });
    }

    private void setupControls(View contentView) {
        mSpacer = new SettingsViewHolder(ButterKnife.findById(contentView, com.alronia.jigsaw.R.id.spacer));
        mColumnsViewHolder = new SettingsSeekBarViewHolder(ButterKnife.findById(contentView, R
                .id.columns_seek));
        mIconSizeViewHolder = new SettingsSeekBarViewHolder(ButterKnife.findById(contentView, R
                .id.icon_size_seek));
        mShowLabelsViewHolder = new SettingsSwitchViewHolder(ButterKnife.findById(contentView, R
                .id.icon_label_switch));
        mBackgroundAlphaViewHolder = new SettingsSeekBarViewHolder(ButterKnife.findById(contentView,
                R.id.background_alpha));

        mColumnsViewHolder.mLabel.setText(R.string
                .app_settings_home_screen_layout_columns);
        // Minimum columns is the base hotseat icon count capped at 3, rounded: a base of 5 gives
        // 3, a base of 2 gives 2. The maximum is fixed at 12.
        mColumnsViewHolder.mDiscreteSeekBar.setMin(Math.round(Math.min(mDeviceProfile
                .numBaseHotseatIcons, 3)));
        mColumnsViewHolder.mDiscreteSeekBar.setMax(12);
        mColumnsViewHolder.mDiscreteSeekBar.setProgress(Math.round(mHotseatParams.numColumns));

        float iconScale = mHotseatParams.iconScale;
        float maxIconScale = mDeviceProfile.getMaxHotseatIconScale(getContext());
        // The stored scale is shown as a percent of the largest allowed scale and clamped to the
        // bar's 20..100 range: scale 0.9 with max 1.2 gives 75.
        int iconScalePercent = Math.round(Math.min(100, Math.max(20, iconScale / maxIconScale * 100)));

        mIconSizeViewHolder.mLabel.setText(R.string
                .app_settings_home_screen_layout_icon_size);
        mIconSizeViewHolder.mDiscreteSeekBar.setMin(20);
        mIconSizeViewHolder.mDiscreteSeekBar.setMax(100);
        mIconSizeViewHolder.mDiscreteSeekBar.setProgress(iconScalePercent);

        // Set before the switch listener exists, so this does not trigger a relayout.
        mEnabledSwitch.setChecked(mHotseatParams.enabled);
        setControlsEnabled(mHotseatParams.enabled);

        mShowLabelsViewHolder.mLabel.setText(R.string.settings_show_icon_labels);
        mShowLabelsViewHolder.mSwitch.setChecked(mHotseatParams.showLabels);

        // Background alpha 0..1 maps to 0..100 for the bar, clamped; 0.45 becomes 45.
        int alpha = Math.round(Math.max(0, Math.min(mHotseatParams.backgroundAlpha * 100, 100)));
        mBackgroundAlphaViewHolder.mLabel.setText(R.string.app_settings_dock_background_alpha);
        mBackgroundAlphaViewHolder.mDiscreteSeekBar.setMin(0);
        mBackgroundAlphaViewHolder.mDiscreteSeekBar.setMax(100);
        mBackgroundAlphaViewHolder.mDiscreteSeekBar.setProgress(alpha);

        // Shared by the columns and icon size bars; the seekBar identity decides whether only the
        // icons are resized or the whole grid is rebuilt.
        DiscreteSeekBar.OnProgressChangeListener seekListener = new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean
                    fromUser) {

                if (seekBar == mIconSizeViewHolder.mDiscreteSeekBar) {
                    updateIconSize();
                } else {
                    updateGrid();
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                // While dragging, grid lines show one row by the current column count taken from
                // the params, which updateGrid keeps in step with the bar.
                GridLineController controller = mMockLauncherController.getHotseatGridLineController();
                controller.updateGridLines(1, Math.round(mHotseatParams.numColumns));
                controller.showGridLines();
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                mMockLauncherController.getHotseatGridLineController().hideGridLines();
            }
        };

        mColumnsViewHolder.mDiscreteSeekBar.setOnProgressChangeListener(seekListener);
        mIconSizeViewHolder.mDiscreteSeekBar.setOnProgressChangeListener(seekListener);

        mEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Writes the flag into the profile and lays out the preview again, then enables or
                // greys out the rest of the controls to match.
                mHotseatParams.enabled = isChecked;
                mDeviceProfile.updateCellParams(getContext(), DeviceProfile.ParamType
                        .HOTSEAT, mHotseatParams);

                // Redraw
                mMockLauncherController.layout();

                setControlsEnabled(isChecked);
            }
        });

        mShowLabelsViewHolder.mSwitch.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                mHotseatParams.showLabels = isChecked;
                mDeviceProfile.updateCellParams(getContext(), DeviceProfile.ParamType
                        .HOTSEAT, mHotseatParams);

                // Hotseat items are re-added after the label flag changes, and then the preview is
                // laid out.
                mMockLauncherController.addItemsToCellLayout(mMockLauncherController
                                .getHotseatCellLayout(),
                        getActivity(),
                        mHotseatItems);
                mMockLauncherController.layout();
            }
        });

        mBackgroundAlphaViewHolder.mDiscreteSeekBar.setOnProgressChangeListener(new
                DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar,
                                                  int value,
                                                  boolean fromUser) {

                        // Alpha reaches the preview through mHotseatParams and a relayout; no
                        // items are re-added.
                        updateDockAlpha();
                    }

                    @Override
                    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                    }
                });
    }

    /**
     * Toggles every settings row under the toolbar switch; the switch itself stays usable.
     */
    private void setControlsEnabled(boolean enabled) {
        mSpacer.setEnabled(enabled);
        mColumnsViewHolder.setEnabled(enabled);
        mIconSizeViewHolder.setEnabled(enabled);
        mShowLabelsViewHolder.setEnabled(enabled);
        mBackgroundAlphaViewHolder.setEnabled(enabled);
    }

    private void setupMockLauncher(FrameLayout contentView) {

        // Inflated against contentView for layout params but attached to the host's root at index
        // 0, so it is drawn behind that root's other children.
        mMockLauncher = LayoutInflater.from(contentView.getContext()).inflate(R.layout
                .settings_mock_launcher, contentView, false);
        mMockLauncherController = new MockLauncherController(mMockLauncher, mDeviceProfile);
        mMockLauncherController.layout();

        mMockLauncherController.addItemsToCellLayout(mMockLauncherController
                .getWorkspaceCellLayout(), getActivity(), mWorkspaceItems);
        mMockLauncherController.addItemsToCellLayout(mMockLauncherController
                .getHotseatCellLayout(), getActivity(), mHotseatItems);

        mFragmentInteractionListener.getRootView().addView(mMockLauncher, 0);

        final View mockTarget = contentView.findViewById(R.id.mock_launcher_target);

        // Scale and position need the measured heights of the target and the preview, so they are
        // computed in the first global layout.
        mockTarget.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the sizing runs only once.
                        mockTarget.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int spacer = getResources().getDimensionPixelSize(R.dimen.spacer);

                        // Fits the preview to the target's height minus a spacer above and below:
                        // target 800, spacer 16 and preview 1920 give (800 - 32) / 1920 = 0.4.
                        // pivotY 0 keeps the top edge in place while scaling.
                        float targetScale = (float) (mockTarget.getHeight() - spacer * 2) /
                                mMockLauncher.getHeight();
                        mMockLauncher.setPivotY(0);
                        mMockLauncher.setScaleX(targetScale);
                        mMockLauncher.setScaleY(targetScale);

                        // xy starts at y = spacer in the target's parent and is rewritten against
                        // the root view; subtracting the preview's top turns that into a
                        // translation.
                        int[] xy = new int[]{0, spacer};
                        Utilities.getDescendantCoordRelativeToParent((View) mockTarget.getParent
                                        (),
                                mFragmentInteractionListener.getRootView(), xy, false);

                        mMockLauncherStartTranslationY = xy[1] - mMockLauncher.getTop();
                        mMockLauncher.setTranslationY(mMockLauncherStartTranslationY);
                    }
                });

    }


    /**
     * Applies a new column count: writes it to the params, recomputes dimensions and resizes the
     * hotseat grid to cols by 1. It then re-derives the icon size for the new cells, updates the
     * grid lines and lays out again with the final state.
     */
    private void updateGrid() {
        int cols = mColumnsViewHolder.mDiscreteSeekBar.getProgress();
        mHotseatParams.numColumns = cols;

        mDeviceProfile.updateAvailableDimensions(getContext());

        mMockLauncherController.layout();
        mMockLauncherController.getHotseatCellLayout().setGridSize(cols, 1);

        updateIconSize();

        mMockLauncherController.getHotseatGridLineController().updateGridLines(1, cols);
        mMockLauncherController.layout();
    }

    private void updateIconSize() {
        int iconScalePercent = mIconSizeViewHolder.mDiscreteSeekBar.getProgress();
        float maxIconScale = mDeviceProfile.getMaxHotseatIconScale(getContext());
        // Percent of the maximum scale: 50 with a max of 1.2 gives 0.6.
        float iconScale = iconScalePercent * maxIconScale / 100;
        mHotseatParams.iconScale = iconScale;

        mDeviceProfile.updateAvailableDimensions(getContext());

        mMockLauncherController.addItemsToCellLayout(mMockLauncherController
                        .getHotseatCellLayout(),
                getActivity(),
                mHotseatItems);
        mMockLauncherController.layout();
    }

    private void updateDockAlpha() {
        // Maps the bar value to 0..1, clamped: 45 gives 0.45.
        float alpha = Math.max(0, Math.min(mBackgroundAlphaViewHolder.mDiscreteSeekBar.getProgress
                () / 100f, 1));
        mHotseatParams.backgroundAlpha = alpha;

        // Update mock layout
        mMockLauncherController.layout();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves on every stop, so leaving the screen or backgrounding the app persists the current
        // values.
        saveOptions();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes onResume and setupMockLauncher. The switch leaves the toolbar and the preview
        // leaves the host root, so a recreated view can add them again.
        ViewGroup switchParent = (ViewGroup) mSwitchContainer.getParent();
        if (switchParent != null) {
            switchParent.removeView(mSwitchContainer);
        }
        mFragmentInteractionListener.getRootView().removeView(mMockLauncher);
    }

    private void saveOptions() {
        // Reads values back from the controls. The icon scale uses the same percent-of-max formula
        // as updateIconSize. backgroundAlpha is not read here and keeps whatever updateDockAlpha
        // last wrote.
        mHotseatParams.numColumns = mColumnsViewHolder.mDiscreteSeekBar.getProgress();
        float iconScalePercent = mIconSizeViewHolder.mDiscreteSeekBar.getProgress() / 100f;
        float maxIconScale = mDeviceProfile.getMaxHotseatIconScale(getContext());
        mHotseatParams.iconScale = iconScalePercent * maxIconScale;
        mHotseatParams.showLabels = mShowLabelsViewHolder.mSwitch.isChecked();
        mHotseatParams.enabled = mEnabledSwitch.isChecked();

        mLayoutSettingsManager.setLayout(getContext(), DeviceProfile.ParamType.HOTSEAT,
                mHotseatParams);
    }
}
