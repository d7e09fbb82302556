package com.belriza.simplesearchlauncher.settings;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.belriza.simplesearchlauncher.activity.SafeActivityStarter;
import com.belriza.simplesearchlauncher.model.AppsInfoDataHelper;
import com.belriza.simplesearchlauncher.notification.InterceptingWidgetHost;
import com.belriza.simplesearchlauncher.notification.NotificationController;
import com.belriza.simplesearchlauncher.notification.Notifier;
import com.belriza.simplesearchlauncher.notification.extractors.Extractor;
import com.belriza.simplesearchlauncher.notification.extractors.GmailExtractor;
import com.belriza.simplesearchlauncher.notification.extractors.WidgetExtractor;
import com.belriza.simplesearchlauncher.notification.service.NotificationListener;
import com.belriza.simplesearchlauncher.view.BadgeDrawable;
import com.belriza.simplesearchlauncher.view.BadgeableAppIcon;
import com.miletix.smartlauncher.CellParams;
import com.miletix.smartlauncher.DeviceProfile;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.fresco.HybridNetworkFetcher;
import com.zenui.theme.launcher.asus.R;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Settings screen for notification badges. The notification controller is stopped in onStart and
 * restarted only in onDestroyView. Enabling an app may need several steps (permissions, widget
 * bind, widget configure, Gmail setup). The fields mPendingPackageToEnable,
 * mPendingWidgetExtractor and mStartedConfiguration carry that flow between callbacks.
 */
public class NotificationSettingsFragment extends Fragment {

    private SectionedRecyclerViewAdapter mSectionedAdapter;
    private AppsInfoDataHelper mAppsInfoDataHelper;
    private NotificationController mController;
    private RecyclerView mAppsRecyclerView;
    private SwitchCompat mEnabledSwitch;
    private List<AppsInfoDataHelper.AppInfo> mCommonApps;
    private List<AppsInfoDataHelper.AppInfo> mAllApps;
    private AppSwitchSection mCommonSection;
    private AllAppsSection mAllSection;
    private ConfigSection mConfigSection;
    private View mSwitchContainer;
    private View mInitContainer;
    /**
     * Package whose enabling waits on a permission or configuration step. It is cleared once
     * enabled, on a denied permission, or on a non-OK activity result.
     */
    private String mPendingPackageToEnable;
    /**
     * Set when a step finishes outside onActivityResult, either by a permission grant or by
     * opening the Gmail setup screen. The next onResume then retries enabling the pending package.
     */
    private boolean mStartedConfiguration;
    private WidgetExtractor mPendingWidgetExtractor;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mController = NotificationController.getInstance(getActivity());

        mCommonApps = new ArrayList<>();
        mAllApps = new ArrayList<>();
        mStartedConfiguration = false;

        mAppsInfoDataHelper = new AppsInfoDataHelper(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar switch has no parent after onCreateView, so it is attached only once. Adding
        // a view that already has a parent would throw. The host activity must be both a
        // TransparentSettingsActivity and an AppCompatActivity.
        if (mSwitchContainer.getParent() == null) {
            ((TransparentSettingsActivity) getActivity()).getToolbarContainer().addView(mSwitchContainer);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        }

        // Finish enabling the pending app once its configuration was started
        if (mStartedConfiguration && mPendingPackageToEnable != null) {
            // setEnabled may again find the extractor not ready and start the next step, e.g.
            // configuration after permissions were granted.
            setEnabled(mPendingPackageToEnable, true);

            mStartedConfiguration = false;
        } else {
            mSectionedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Stop the controller while the settings are shown
        mController.stop();

        // The sections hold these same list objects, so the lists are refilled in place on every
        // start rather than replaced.
        mCommonApps.clear();
        mAllApps.clear();

        Map<String, String> specialApps = new HashMap<>();
        for (Extractor ex : Extractor.getValidExtractors(getActivity())) {
            specialApps.put(ex.getPackageId(), ex.getActivityName());
        }

        Notifier notifier = Notifier.getInstance(getActivity());
        for (AppsInfoDataHelper.AppInfo app : mAppsInfoDataHelper.getAllApps()) {
            boolean isCommon = notifier.isHighAccuracy(app.packageName);
            // Apps with a valid extractor also count as common
            if (specialApps.containsKey(app.packageName)) {
                String activityName = specialApps.get(app.packageName);
                // A null activity name makes every activity of the package count. Otherwise only
                // the named activity does.
                if (activityName == null || activityName.equals(app.activityName)) {
                    isCommon = true;
                }
            }

            if (isCommon) {
                mCommonApps.add(app);
            } else {
                mAllApps.add(app);
            }
        }

        final Comparator<AppsInfoDataHelper.AppInfo> comparator = new Comparator<AppsInfoDataHelper.AppInfo>() {
            final Collator mCollator = Collator.getInstance(Locale.getDefault());
            {
                // PRIMARY strength ignores case and accents, so "apple" and "Apple" sort as equal.
                mCollator.setStrength(Collator.PRIMARY);
            }

            @Override
            public int compare(AppsInfoDataHelper.AppInfo lhs, AppsInfoDataHelper.AppInfo rhs) {
                return mCollator.compare(lhs.appLabel, rhs.appLabel);
            }
        };
        Collections.sort(mCommonApps, comparator);
        Collections.sort(mAllApps, comparator);

        // Check notification permission
        ComponentName cn = new ComponentName(getActivity(), NotificationListener.class);
        // The setting lists enabled listeners as flattened component names. A missing value counts
        // as no access, and a substring match counts as access.
        String flat = Settings.Secure.getString(getActivity().getContentResolver(), "enabled_notification_listeners");
        final boolean enabled = flat != null && flat.contains(cn.flattenToString());

        // onStart runs again when returning from the system listener settings, so a newly granted
        // access switches straight to the main view.
        if (enabled) {
            setupMainView();
            mSectionedAdapter.notifyDataSetChanged();
        } else  {
            setupPermissionsView();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Persists badge choices made on this screen. The controller stays stopped until
        // onDestroyView.
        mController.save();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflated with a null parent so onResume can add it to the activity's toolbar container.
        mSwitchContainer = inflater.inflate(R.layout.toolbar_switch, null);
        mEnabledSwitch = (SwitchCompat) mSwitchContainer.findViewById(R.id.toolbar_switch);
        return inflater.inflate(R.layout.settings_activity_notification_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mController.start();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mInitContainer = view.findViewById(R.id.init_container);
        mEnabledSwitch.setChecked(mController.isEnabled());
        mEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                mController.setEnabled(isChecked);
                mSectionedAdapter.notifyDataSetChanged();
            }
        });

        mAppsRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mAppsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mCommonSection = new AppSwitchSection(R.string.app_settings_badge_section_unread,
                R.string.app_settings_badge_section_unread_description, mCommonApps);
        mAllSection = new AllAppsSection(R.string.app_settings_badge_section_notification,
                R.string.app_settings_badge_section_notification_description, mAllApps);
        mConfigSection = new ConfigSection();
        mSectionedAdapter = new SectionedRecyclerViewAdapter();
        // Section order fixes the list: the preview and size header first, then common apps, then
        // all other apps.
        mSectionedAdapter.addSection(mConfigSection);
        mSectionedAdapter.addSection(mCommonSection);
        mSectionedAdapter.addSection(mAllSection);

        mAppsRecyclerView.setAdapter(mSectionedAdapter);
    }

    private void setupPermissionsView() {
        mAppsRecyclerView.setVisibility(View.GONE);
        mSwitchContainer.setVisibility(View.GONE);
        mInitContainer.setVisibility(View.VISIBLE);
        ((TextView) mInitContainer.findViewById(R.id.description)).setText(R.string.app_settings_badge_notification_permission_description);

        Button button = (Button) mInitContainer.findViewById(com.facebook.R.id.button);
        button.setText(R.string.app_settings_badge_notification_permission_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                Activity activity = getActivity();
                if (activity instanceof SafeActivityStarter) {
                    ((SafeActivityStarter) activity).startActivitySafely(intent);
                } else {
                    activity.startActivity(intent);
                }
            }
        });
    }

    private void setupMainView() {
        mAppsRecyclerView.setVisibility(View.VISIBLE);
        mSwitchContainer.setVisibility(View.VISIBLE);
        mInitContainer.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single denied permission cancels the pending enable. The refresh then resets that
        // row's switch to the stored state.
        boolean hasDenied = false;
        for (int i = 0; i < permissions.length; i++) {
            final int result = grantResults[i];

            if (result != PackageManager.PERMISSION_GRANTED) {
                hasDenied = true;
            }
        }

        if (hasDenied) {
            mSectionedAdapter.notifyDataSetChanged();
            mPendingPackageToEnable = null;
        } else {
            // The pending app is enabled again in onResume
            mStartedConfiguration = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any cancelled step drops the whole pending flow. Request 100 is the system bind screen
        // and 101 is the widget's configure activity.
        if (resultCode != Activity.RESULT_OK) {
            cleanupPendingData();
        } else if (requestCode == 100) {
            if (data != null) {
                // 0 is taken as the missing-id default.
                final int widgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                configureWidget(widgetId);
            }
        } else if (requestCode == 101) {
            if (data != null) {
                final int widgetId = data != null ? data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) : 0;
                if (widgetId != 0) {
                    createWidget(widgetId);
                } else {
                    cleanupPendingData();
                }
            }
        } else if (requestCode == 102) {
            // Request 102 retries enabling the pending package directly.
            setEnabled(mPendingPackageToEnable, true);
        }
    }

    /**
     * Disabling takes effect at once. Enabling completes only when the app needs no extractor, or
     * when its extractor has permission and is configured. Otherwise the package is kept as
     * pending and the first missing step is started. Each step re-enters here when it succeeds.
     */
    public void setEnabled(final String packageId, boolean enabled) {
        Extractor extractor = mController.getExtractor(packageId);
        if (!enabled) {
            mController.setAppEnabled(packageId, false);
            mSectionedAdapter.notifyDataSetChanged();
        } else {
            boolean readyToSet = false;
            if (!mController.isExtractorRequired(extractor)) {
                readyToSet = true;
            } else if (extractor.hasPermission() && extractor.isConfigured()) {
                readyToSet = true;
            }

            if (readyToSet) {
                mController.setAppEnabled(packageId, true);
                if (mPendingPackageToEnable != null) {
                    mPendingPackageToEnable = null;
                }

                mSectionedAdapter.notifyDataSetChanged();
            } else {
                mPendingPackageToEnable = packageId;

                // First: check the permissions
                if (!extractor.hasPermission()) {
                    // Whatever comes back to onRequestPermissionsResult is applied to the pending
                    // package.
                    requestPermissions(extractor.getPermissions(), 1);
                } else if (!extractor.isConfigured()) {
                    if (extractor instanceof WidgetExtractor) {
                        mPendingWidgetExtractor = (WidgetExtractor) extractor;
                        InterceptingWidgetHost widgetHost = InterceptingWidgetHost.getInstance(getActivity());
                        // A new widget id is allocated from the intercepting host on each attempt.
                        final int widgetId = widgetHost.allocateAppWidgetId();
                        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(getActivity());
                        final ComponentName widgetComponent = mPendingWidgetExtractor.getWidgetComponent();
                        try {
                            // When binding is allowed without asking, configuration follows at
                            // once. Otherwise the system bind screen is shown and its result comes
                            // back as request 100.
                            if (widgetManager.bindAppWidgetIdIfAllowed(widgetId,
                                    widgetComponent)) {
                                configureWidget(widgetId);
                            } else {
                                final Intent intent =
                                        new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
                                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER,
                                        widgetComponent);
                                startActivityForResult(intent, 100);
                            }
                        } catch (IllegalArgumentException iae) {
                        }
                    } else if (extractor instanceof GmailExtractor) {
                        Fragment fragment = new NotificationSettingsGmailConfigFragment();
                        if (fragment != null) {
                            // Set before showing the Gmail screen, so this fragment's onResume
                            // retries the enable when that screen is popped off the back stack.
                            mStartedConfiguration = true;
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.fade_in_short, R.anim.fade_out_short, R.anim.fade_in_short, R.anim.fade_out_short);
                            transaction.replace(R.id.container, fragment);
                            transaction.setBreadCrumbTitle(R.string.app_settings_badge_configure_gmail);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    }
                }
            }
        }
    }

    /**
     * Widgets with a configure activity are configured first, and the result arrives as request
     * 101. Widgets without one are created at once. Nothing happens when the id has no provider
     * info.
     */
    private void configureWidget(final int widgetId) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getActivity());
        AppWidgetProviderInfo appWidget = widgetManager.getAppWidgetInfo(widgetId);
        if (appWidget != null) {
            if (appWidget.configure != null) {
                final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                intent.setComponent(appWidget.configure);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                startActivityForResult(intent, 101);
            } else {
                createWidget(widgetId);
            }
        }
    }

    private void createWidget(final int widgetId) {
        // With no pending extractor, for example after cleanupPendingData, a late result does
        // nothing.
        if (mPendingWidgetExtractor != null) {
            mPendingWidgetExtractor.createWidget(widgetId);
            mPendingWidgetExtractor = null;
            setEnabled(mPendingPackageToEnable, true);
        }
    }

    private void cleanupPendingData() {
        mPendingWidgetExtractor = null;
        mPendingPackageToEnable = null;

        mSectionedAdapter.notifyDataSetChanged();
    }

    class ConfigSection extends StatelessSection {
        public ConfigSection() {
            super(R.layout.settings_activity_notification_config, R.layout.settings_activity_icon_switch_item);
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new ConfigViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final ConfigViewHolder configHolder = (ConfigViewHolder) holder;

            // Fills only as many preview icons as both the header (four) and the common apps
            // allow. Any further icons keep whatever they showed before.
            for (int i = 0; i < configHolder.mIcons.size() && i < mCommonApps.size(); i++) {
                BadgeableAppIcon appIcon = configHolder.mIcons.get(i);
                if (appIcon == null) {
                    break;
                }
                AppsInfoDataHelper.AppInfo appData = mCommonApps.get(i);
                appIcon.setAppInfo(appData);
                if (mController.isEnabled()) {
                    // A sample count of 5 shows the badge size in the preview while badges are
                    // enabled.
                    appIcon.setBadgeCount(5);
                } else {
                    appIcon.setBadgeCount(0);
                }
            }

            final DiscreteSeekBar.OnProgressChangeListener seekListener = new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(final DiscreteSeekBar seekBar, final int value, final boolean fromUser) {
                    if (seekBar == configHolder.mSizeSeek.mDiscreteSeekBar) {
                        // Progress runs 60 to 100, so the scale runs 0.6 to 1.0; e.g. 80 gives
                        // 0.8. BadgeDrawable's scale is also set so the preview icons redraw at
                        // the new size.
                        float scaleFactor = value / 100f;
                        mController.setBadgeScale(scaleFactor);
                        BadgeDrawable.setScaleFactor(scaleFactor);
                    }

                    for (BadgeableAppIcon icon : configHolder.mIcons) {
                        icon.requestLayout();
                        icon.invalidate();
                    }
                }

                @Override
                public void onStartTrackingTouch(final DiscreteSeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(final DiscreteSeekBar seekBar) {

                }
            };

            configHolder.mSizeSeek.setEnabled(mController.isEnabled());
            configHolder.mSizeSeek.mLabel.setText(R.string.app_settings_size_label);
            configHolder.mSizeSeek.mDiscreteSeekBar.setMin(60);
            configHolder.mSizeSeek.mDiscreteSeekBar.setMax(100);
            // Stored scale back to progress, e.g. 0.75 gives 75. The cast truncates any fraction.
            configHolder.mSizeSeek.mDiscreteSeekBar.setProgress((int) (mController.getBadgeScale() * 100));
            configHolder.mSizeSeek.mDiscreteSeekBar.setOnProgressChangeListener(seekListener);
        }

        @Override
        public int getContentItemsTotal() {
            // This section shows only its header, never items.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new SwitchViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // NO OP
        }
    }

    class AppSwitchSection extends StatelessSection {
        int mSectionTitle;
        int mSectionDescription;
        List<AppsInfoDataHelper.AppInfo> mAppInfos;

        AppSwitchSection(final int sectionTitle,
                         final int sectionDesc, final List<AppsInfoDataHelper.AppInfo> infos) {
            super(R.layout.settings_activity_notification_section_header, R.layout.settings_activity_icon_switch_item);

            mSectionTitle = sectionTitle;
            mSectionDescription = sectionDesc;
            mAppInfos = infos;
        }

        @Override
        public int getContentItemsTotal() {
            return mAppInfos.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new SectionHeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final SectionHeaderViewHolder viewHolder = (SectionHeaderViewHolder) holder;
            viewHolder.mName.setText(mSectionTitle);
            viewHolder.mSubtext.setText(mSectionDescription);
            viewHolder.mSwitch.setVisibility(View.GONE);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            final SwitchViewHolder viewHolder = new SwitchViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final SwitchViewHolder viewHolder = (SwitchViewHolder) holder;
            AppsInfoDataHelper.AppInfo appData = mAppInfos.get(position);

            final String packageId = appData.packageName;
            boolean checked = mController.isAppWorking(packageId);

            // Listeners are removed before setChecked, so binding a recycled row neither toggles
            // this package nor fires the previous row's listener.
            viewHolder.mSwitch.setOnCheckedChangeListener(null);
            viewHolder.itemView.setOnClickListener(null);
            viewHolder.mSwitch.setChecked(checked);
            viewHolder.mLabel.setText(appData.appLabel);
            // Clears the image first so a recycled row does not show the previous app's icon while
            // the new one loads.
            viewHolder.mImage.setImageURI((Uri) null);
            Uri uri = HybridNetworkFetcher.getMagicResourceUri(appData.packageName, appData.activityName, appData.appVersion);
            viewHolder.mImage.setImageURI(uri);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A row tap flips the state the switch currently shows. When a step is still
                    // pending, the switch is left as it is until the next refresh.
                    final boolean currentlyChecked = viewHolder.mSwitch.isChecked();
                    setEnabled(packageId, !currentlyChecked);
                }
            };
            viewHolder.itemView.setOnClickListener(listener);
            viewHolder.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(
                        final CompoundButton buttonView,
                        final boolean isChecked) {
                    setEnabled(packageId, isChecked);
                }
            });

            // While badges are off overall, per-app switches are shown but cannot be changed.
            viewHolder.mSwitch.setEnabled(mController.isEnabled());
        }
    }

    class AllAppsSection extends AppSwitchSection {
        AllAppsSection(int sectionTitle, int sectionDesc,
                       List<AppsInfoDataHelper.AppInfo> infos) {
            super(sectionTitle, sectionDesc, infos);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            super.onBindHeaderViewHolder(holder);

            final SectionHeaderViewHolder viewHolder = (SectionHeaderViewHolder) holder;
            viewHolder.mSwitch.setEnabled(mController.isEnabled());
            viewHolder.mSwitch.setVisibility(View.VISIBLE);
            viewHolder.mSwitch.setChecked(mController.isAppDefaultEnabled());
            viewHolder.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView,
                                             final boolean isChecked) {
                    // Changing the default clears each per-app choice in this section only, so
                    // those apps follow the new default. Common apps keep their own settings.
                    mController.setAppDefaultEnabled(isChecked);
                    for (AppsInfoDataHelper.AppInfo info : mAppInfos){
                        mController.clearAppEnabled(info.packageName);
                    }

                    mSectionedAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    static class ConfigViewHolder extends RecyclerView.ViewHolder {
        List<BadgeableAppIcon> mIcons;
        SettingsSeekBarViewHolder mSizeSeek;

        public ConfigViewHolder(final View itemView) {
            super(itemView);

            mIcons = new ArrayList<>();

            // The header layout must contain these four icons; each one is given all-apps cell
            // sizing.
            int[] iconIds = {R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4};
            final DeviceProfile grid = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile();
            final CellParams cellParams = grid.getCellParamsForType(DeviceProfile.ParamType.ALLAPPS);
            for (int id : iconIds) {
                BadgeableAppIcon icon = ButterKnife.findById(itemView, id);
                icon.setCellParams(cellParams);
                mIcons.add(icon);
            }
            int sizeId = R.id.badge_size_seek;
            mSizeSeek = new SettingsSeekBarViewHolder(
                    ButterKnife.findById(itemView, sizeId));
        }
    }

    static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView mName;
        TextView mSubtext;
        SwitchCompat mSwitch;

        public SectionHeaderViewHolder(final View itemView) {
            super(itemView);

            mName = ButterKnife.findById(itemView, R.id.name);
            mSubtext = ButterKnife.findById(itemView, R.id.subtext);
            mSwitch = ButterKnife.findById(itemView, R.id.item_switch);
        }
    }

    static class SwitchViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView mImage;
        TextView mLabel;
        TextView mSubLabel;
        SwitchCompat mSwitch;

        public SwitchViewHolder(final View itemView) {
            super(itemView);

            mImage = ButterKnife.findById(itemView, R.id.list_item_icon);
            mLabel = ButterKnife.findById(itemView, com.alronia.jigsaw.R.id.line1);
            mSubLabel = ButterKnife.findById(itemView, R.id.line2);
            mSwitch = ButterKnife.findById(itemView, R.id.item_switch);
        }
    }
}
