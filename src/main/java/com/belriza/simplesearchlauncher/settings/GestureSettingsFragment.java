/*
 * Shows the gesture settings: switches for swipe-up, double-tap-to-lock and home-to-search, plus a
 * label-only row for custom gestures. Swipe-up and home-to-search write straight to
 * SettingsStorage on each change. Double-tap-to-lock is turned on through
 * ChooseLockMethodDialogFragment and turned off here, which also resets the lock type to 0 and
 * removes this app's device admin. On each resume and each request-code-1 result,
 * recheckLockPermissions checks that the permission the stored lock type needs is still granted,
 * disables the feature if it is not, and syncs the switch with storage.
 */
package com.belriza.simplesearchlauncher.settings;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import butterknife.ButterKnife;

import com.belriza.simplesearchlauncher.model.managers.SettingsStorage;
import com.belriza.simplesearchlauncher.receiver.DeviceAdminReceiverSub;
import com.belriza.simplesearchlauncher.settings.lock.ChooseLockMethodDialogFragment;
import com.miletix.smartlauncher.LauncherApplication;
import com.zenui.theme.launcher.asus.R;

public class GestureSettingsFragment extends Fragment {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Identifies DeviceAdminReceiverSub for the device admin checks and for removal.
     */
    private ComponentName mDeviceAdminComponentName;
    private SettingsStorage mSettingsStorage;
    private SettingsSwitchViewHolder mDoubleTapToLockViewHolder;
    /**
     * Last known stored value of the double-tap setting. The click listener compares the switch
     * against it to tell a real change from a repeat.
     */
    private boolean mDoubleTapPrefEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsStorage = SettingsStorage.getInstance();
        mDeviceAdminComponentName = new ComponentName(getActivity(), DeviceAdminReceiverSub.class);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.settings_activity_gestures_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checking again on every resume catches a permission that was revoked while the screen
        // was away.
        recheckLockPermissions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the code given to the lock method dialog in showDialog.
        if (requestCode == 1) {
            recheckLockPermissions();
        }
    }

    /**
     * Does nothing while detached from a context. It relies on onViewCreated having set
     * mDoubleTapToLockViewHolder, which is always true when it is called from onResume.
     */
    public void recheckLockPermissions() {
        if (getContext() != null) {
            DevicePolicyManager dpm = (DevicePolicyManager) LauncherApplication.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);

            boolean adminActive = dpm.isAdminActive(mDeviceAdminComponentName);
            boolean canWriteSettings = true;
            // Before Android M the write settings permission has no runtime check, so it is taken
            // as held.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canWriteSettings = Settings.System.canWrite(getContext());
            }

            // Ensure that the permissions required by the selected lock type are still granted
            int lockType = mSettingsStorage.getDoubleTapLockType();
            // The default label falls through to case 0, so an unknown type is left untouched.
            // Type 1 needs device admin and type 2 needs write settings; if the needed one is
            // missing, double tap is disabled and the type is reset to 0.
            switch (lockType) {
                default:
                case 0:
                    // Don't check anything, as we have no state to verify
                    break;
                case 1:
                    // We should have admin active
                    if (!adminActive) {
                        mSettingsStorage.saveDoubleTapToLockEnabled(false);
                        mSettingsStorage.saveDoubleTapLockType(0);
                    }
                    break;
                case 2:
                    // We should have write settings permission
                    if (!canWriteSettings) {
                        mSettingsStorage.saveDoubleTapToLockEnabled(false);
                        mSettingsStorage.saveDoubleTapLockType(0);
                    }
                    break;
            }

            // Read after the checks so the cached value reflects any reset above.
            mDoubleTapPrefEnabled = mSettingsStorage.isDoubleTapLockEnabled();

            // We may have some new switch states, as the above check may have set the lock type back to 0
            mDoubleTapToLockViewHolder.mSwitch.setChecked(mDoubleTapPrefEnabled);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        SettingsSwitchViewHolder googleNowSwipeUp = new SettingsSwitchViewHolder(ButterKnife.findById(view, R.id.google_now_swipe_up));
        mDoubleTapToLockViewHolder = new SettingsSwitchViewHolder(ButterKnife.findById(view, R.id.double_tap_to_lock));
        SettingsSwitchViewHolder homeToSearch = new SettingsSwitchViewHolder(ButterKnife.findById(view, R.id.home_to_search));
        SettingsTextViewHolder custom = new SettingsTextViewHolder(ButterKnife.findById(view, com.alronia.jigsaw.R.id.custom));

        googleNowSwipeUp.mLabel.setText(R.string.app_settings_gestures_swipe_up_title);
        googleNowSwipeUp.mSubLabel.setText(R.string.app_settings_gestures_swipe_up_subtext);
        googleNowSwipeUp.mSubLabel.setVisibility(View.VISIBLE);
        // The initial state is set before the listener is attached, so restoring it does not write
        // back to storage.
        googleNowSwipeUp.mSwitch.setChecked(mSettingsStorage.isGoogleNowSwipeUpEnabled());
        googleNowSwipeUp.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsStorage.saveGoogleNowSwipeUpEnabled(isChecked);
            }
        });

        mDoubleTapToLockViewHolder.mLabel.setText(R.string.app_settings_gestures_double_tap_title);
        mDoubleTapPrefEnabled = mSettingsStorage.isDoubleTapLockEnabled();
        mDoubleTapToLockViewHolder.mSwitch.setChecked(mDoubleTapPrefEnabled);
        // A click listener reacts only to taps, not to the setChecked calls made in
        // recheckLockPermissions.
        mDoubleTapToLockViewHolder.mSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean switchValue = mDoubleTapToLockViewHolder.mSwitch.isChecked();
                // When the switch already matches the stored value, there is nothing to do.
                if(switchValue == mDoubleTapPrefEnabled){
                    return;
                } else if(switchValue){
                    // Turning the feature on is left to the lock method dialog; storage and
                    // mDoubleTapPrefEnabled are not updated here.
                    showDialog();
                } else{
                    mDoubleTapToLockViewHolder.mSwitch.setChecked(false);
                    mSettingsStorage.saveDoubleTapToLockEnabled(false);
                    // Turning off clears both the flag and the lock type, the same reset that
                    // recheckLockPermissions applies.
                    mSettingsStorage.saveDoubleTapLockType(0);
                    mDoubleTapPrefEnabled = false;

                    DevicePolicyManager dpm = (DevicePolicyManager) LauncherApplication.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);

                    boolean adminActive = dpm.isAdminActive(mDeviceAdminComponentName);

                    // Device admin is removed only when this component currently holds it.
                    if (adminActive) {
                        dpm.removeActiveAdmin(mDeviceAdminComponentName);
                    }
                }
            }
        });

        homeToSearch.mLabel.setText(R.string.app_settings_gestures_home_to_search_title);
        homeToSearch.mSwitch.setChecked(mSettingsStorage.isHomeToSearchEnabled());
        homeToSearch.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsStorage.saveHomeToSearchEnabled(isChecked);
            }
        });

        // Label-only row; no listener is attached.
        custom.mLabel.setText(R.string.app_settings_gestures_custom_coming_soon_title);
        custom.mSubLabel.setText(R.string.app_settings_gestures_custom_coming_soon_subtext);
    }

    private void showDialog() {
        // Create the fragment and show it as a dialog.
        ChooseLockMethodDialogFragment newFragment = new ChooseLockMethodDialogFragment();
        // No target fragment is set; request code 1 is the code handled by onActivityResult above.
        newFragment.setTargetFragment(null, 1);
        // Using the child fragment manager makes this fragment the dialog's parent fragment.
        newFragment.show(getChildFragmentManager(), "lock_dialog");
    }
}
