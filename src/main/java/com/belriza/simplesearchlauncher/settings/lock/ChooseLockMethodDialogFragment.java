/*
 * Shows a dialog that offers two ways to lock the screen on double tap: device administration, or
 * a screen timeout that needs permission to write system settings. When the needed grant is
 * already present, picking an item saves the choice at once and closes the dialog. Otherwise it
 * opens the system screen that grants it, and onActivityResult saves the choice only if the grant
 * was given. The dismissOnResume flag makes onResume close the dialog on return, and every close
 * reports to the parent fragment through its onActivityResult.
 */
package com.belriza.simplesearchlauncher.settings.lock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belriza.simplesearchlauncher.model.managers.SettingsStorage;
import com.belriza.simplesearchlauncher.receiver.DeviceAdminReceiverSub;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseLockMethodDialogFragment extends DialogFragment {

    private static final String TAG = ChooseLockMethodDialogFragment.class.getSimpleName();

    /**
     * Names this app's device admin receiver; it is used both to check whether admin is active and
     * as the extra of the add-admin request.
     */
    private ComponentName mDeviceAdminComponentName;
    private SettingsStorage mSettingsStorage;
    /**
     * Set just before a system grant screen is launched, so that onResume closes the dialog once
     * the user comes back from that screen.
     */
    private boolean dismissOnResume;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mSettingsStorage = SettingsStorage.getInstance();
        mDeviceAdminComponentName = new ComponentName(getActivity(), DeviceAdminReceiverSub.class);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The root is null because the AlertDialog supplies the container through setView.
        View view = inflater.inflate(R.layout.dialog_list, null);

        List<LockMethodDialogItem> lockMethodDialogItems = new ArrayList<>();
        // Item ids 0 and 1 reach the click listener as its id argument, because the adapter's
        // getItemId returns them; they map to stored lock types 1 and 2.
        lockMethodDialogItems.add(new LockMethodDialogItem(0, R.string.app_settings_gestures_double_tap_lock_type_device_admin_title,
                R.string.app_settings_gestures_double_tap_lock_type_device_admin_description));
        lockMethodDialogItems.add(new LockMethodDialogItem(1, R.string.app_settings_gestures_double_tap_lock_type_timeout_title,
                R.string.app_settings_gestures_double_tap_lock_type_timeout_description));

        final LockMethodDialogAdapter adapter = new LockMethodDialogAdapter(getActivity(), lockMethodDialogItems);
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the item's own id, not its position; for example, the device admin row has
                // id 0 and is saved as lock type 1.
                if (id == 0) {

                    DevicePolicyManager dpm = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
                    boolean isAdminActive = dpm.isAdminActive(mDeviceAdminComponentName);

                    // Without active admin, the system is asked to add it; request code 1 routes
                    // the outcome to the matching branch of onActivityResult.
                    if (!isAdminActive) {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminComponentName);
                        try {
                            // Set before the launch so that returning from the admin screen makes
                            // onResume dismiss the dialog.
                            dismissOnResume = true;
                            startActivityForResult(intent, 1);
                        } catch (ActivityNotFoundException e) {
                            // No activity on the device handles the add-admin request.
                            Toast toast = Toast.makeText(getActivity(), R.string.app_settings_gestures_lock_settings_unavailable, Toast.LENGTH_SHORT);
                            toast.show();
                        } catch (SecurityException e) {
                            Toast.makeText(getActivity(), R.string.msg_no_generic_permission, Toast.LENGTH_SHORT).show();

                            Log.e(TAG, "Launcher does not have the permission to launch " + intent +
                                    ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                                    "or use the exported attribute for this activity.  " +
                                    "intent=" + intent, e);
                        } catch (Exception ex) {

                        }
                    } else {
                        // Admin is already active, so the choice is saved and the dialog closes
                        // without leaving the app.
                        mSettingsStorage.saveDoubleTapToLockEnabled(true);
                        mSettingsStorage.saveDoubleTapLockType(1);
                        dismiss();
                    }
                } else if (id == 1) {

                    // Settings.System.canWrite exists only from API 23 (M); below that, the
                    // condition is false and the choice is saved directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getContext())) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                        try {
                            dismissOnResume = true;
                            startActivityForResult(intent, 2);
                        } catch (ActivityNotFoundException e) {
                            Toast toast = Toast.makeText(getActivity(), R.string.app_settings_gestures_lock_settings_unavailable, Toast.LENGTH_SHORT);
                            toast.show();
                        } catch (SecurityException e) {
                            Toast.makeText(getActivity(), R.string.msg_no_generic_permission, Toast.LENGTH_SHORT).show();

                            Log.e(TAG, "Launcher does not have the permission to launch " + intent +
                                    ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                                    "or use the exported attribute for this activity.  " +
                                    "intent=" + intent, e);
                        } catch (Exception ex) {

                        }
                    } else {
                        mSettingsStorage.saveDoubleTapToLockEnabled(true);
                        mSettingsStorage.saveDoubleTapLockType(2);
                        dismiss();
                    }
                }

                // Refreshes the rows after a click.
                adapter.notifyDataSetChanged();
            }
        });

        builder.setTitle(R.string.app_settings_gestures_dialog_lock_type)
                .setView(view)
                .setCancelable(true)
                .setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is false on the first resume after the dialog is shown, so only a return from a
        // grant screen closes it here.
        if (dismissOnResume) {
            dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the device admin screen; RESULT_OK means the user activated the admin,
        // which gives lock type 1.
        if (requestCode == 1) {
            dismissOnResume = true;
            if (resultCode == Activity.RESULT_OK) {
                mSettingsStorage.saveDoubleTapToLockEnabled(true);
                mSettingsStorage.saveDoubleTapLockType(1);
            }
        } else if (requestCode == 2) {
            // For request 2 the result code is ignored; the grant is checked again with canWrite,
            // and it counts as granted below API 23.
            dismissOnResume = true;
            boolean canWriteSettings = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canWriteSettings = Settings.System.canWrite(getContext());
            }

            if (canWriteSettings) {
                mSettingsStorage.saveDoubleTapToLockEnabled(true);
                mSettingsStorage.saveDoubleTapLockType(2);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Every close, including Cancel, reports the dialog's target request code to the parent
        // with RESULT_OK and no data.
        if (getParentFragment() != null) {
            getParentFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
    }

    /**
     * One row of the list: id is the choice id that getItemId returns, and methodName and
     * methodDescription are string resource ids.
     */
    private class LockMethodDialogItem {

        int id;
        int methodName;
        int methodDescription;

        LockMethodDialogItem(int id, int methodName, int methodDescription) {
            this.id = id;
            this.methodName = methodName;
            this.methodDescription = methodDescription;
        }
    }

    private class LockMethodDialogAdapter extends ArrayAdapter<LockMethodDialogItem> {

        public LockMethodDialogAdapter(Context context, List<LockMethodDialogItem> lockItems) {
            // Resource 0 is passed because getView inflates its own row layout.
            super(context, 0, lockItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row is reused as it is; only a fresh row is inflated.
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(parent.getContext());
                v = vi.inflate(R.layout.dialog_lock_method_radiobutton_item, parent, false);
            }

            LockMethodDialogItem item = getItem(position);
            if (item != null) {
                TextView textLockMethodName = (TextView) v.findViewById(R.id.double_tap_to_lock_method_name);
                TextView textLockMethodDesc = (TextView) v.findViewById(R.id.double_tap_to_lock_method_description);

                // An int passed to setText is treated as a string resource id.
                textLockMethodName.setText(item.methodName);
                textLockMethodDesc.setText(item.methodDescription);
            }

            return v;
        }

        @Override
        public long getItemId(int position) {
            // Returns the item's id instead of its position; the click listener compares against
            // this value.
            return getItem(position).id;
        }
    }
}
