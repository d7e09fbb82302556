/*
 * Settings page that signs in to a Google Drive account and backs up or restores launcher settings
 * through BackupRestoreManager, which reports back through the BackupRestoreUI methods.
 * onViewCreated binds four rows, links their clicks to manager calls and starts a retry loop that
 * keeps trying to connect until updateUI arrives. updateUI switches between a signed-out view with
 * only the sign-in row and a signed-in view with the backup, restore and account rows. A restore
 * lists one Drive backup per device, saves a local undo backup, then restores the chosen one;
 * success relaunches the Launcher home activity.
 */
package com.belriza.simplesearchlauncher.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.belriza.simplesearchlauncher.activity.SafeActivityStarter;
import com.belriza.simplesearchlauncher.model.managers.BackupRestoreManager;
import com.miletix.smartlauncher.Launcher;
import com.zenui.theme.launcher.asus.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A fragment that allows users to backup and restore their settings.
 */

public class BackupRestoreSettingsFragment extends Fragment
        implements BackupRestoreManager.BackupRestoreUI {
    private static final String TAG = BackupRestoreSettingsFragment.class.getSimpleName();

    private SettingsTextViewHolder mSignInViewHolder;
    private SettingsTextViewHolder mBackupViewHolder;
    private SettingsTextViewHolder mRestoreViewHolder;
    private SettingsTextViewHolder mGoogleAccountViewHolder;
    /**
     * Spinner shown from the layout while connecting; updateUI hides it.
     */
    private View mCircularProgressView;
    /**
     * One dialog shared by sign-in, backup and restore; stopProgressDialog dismisses it when a
     * callback arrives.
     */
    private ProgressDialog mProgressDialog;

    private BackupRestoreManager mBackupManager;
    /**
     * Created on the main thread in onViewCreated, so its posts run there; updateUI and onDetach
     * clear its queue.
     */
    private Handler mConnectionRetryHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, which comes before onViewCreated, where getInstance is used.
        BackupRestoreManager.init(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View settingsView = inflater.inflate(R.layout.settings_activity_backup_restore_fragment, container, false);
        return settingsView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mBackupManager = BackupRestoreManager.getInstance();
        // Registers this fragment for manager callbacks; onDetach removes it and onAttach adds it
        // again.
        mBackupManager.setUICallbacks(this);

        mProgressDialog = new ProgressDialog(getContext());

        mCircularProgressView = ButterKnife.findById(view, R.id.loading);

        mSignInViewHolder = new SettingsTextViewHolder(ButterKnife.findById(view, R.id.sign_in));
        mBackupViewHolder = new SettingsTextViewHolder(ButterKnife.findById(view, R.id.backup));
        mRestoreViewHolder = new SettingsTextViewHolder(ButterKnife.findById(view, R.id.restore));
        mGoogleAccountViewHolder = new SettingsTextViewHolder(ButterKnife.findById(view, R.id.google_account));

        mSignInViewHolder.mLabel.setText(R.string.app_settings_item_backup_restore_sign_in);
        mSignInViewHolder.mSubLabel.setText(R.string.app_settings_item_backup_restore_sign_in_subtext);
        mSignInViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mProgressDialog.setMessage(BackupRestoreSettingsFragment.this.getResources()
                        .getString(R.string.app_settings_item_backup_restore_sign_in_progress));
                mProgressDialog.show();
                // The progress dialog stays up until a callback calls stopProgressDialog.
                mBackupManager.signIn(getActivity());
            }
        });

        mBackupViewHolder.mLabel.setText(R.string.app_settings_item_backup_restore_backup);
        mBackupViewHolder.mSubLabel.setText(R.string.app_settings_item_backup_restore_backup_subtext);
        mBackupViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mProgressDialog.setMessage(BackupRestoreSettingsFragment.this.getResources()
                        .getString(R.string.app_settings_item_backup_restore_backup_progress));
                mProgressDialog.show();
                // Dismissed by onBackupSuccess or onBackupFailure, each of which then shows its
                // own result dialog.
                mBackupManager.requestBackup(getContext());
            }
        });

        mRestoreViewHolder.mLabel.setText(R.string.app_settings_item_backup_restore_restore);
        mRestoreViewHolder.mSubLabel.setText(R.string.app_settings_item_backup_restore_restore_subtext);
        mRestoreViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No progress dialog here; one appears only after a backup is picked in
                // handleAvailableRestoreData.
                mBackupManager.requestRestore();
            }
        });

        mGoogleAccountViewHolder.mLabel.setText(R.string.app_settings_item_backup_restore_account);
        mGoogleAccountViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                String accountEmail = mBackupManager.getAccountEmail();
                String subtext = String.format(getResources()
                        .getString(R.string.app_settings_item_backup_restore_account_dialog_subtext),
                        accountEmail);

                builder.setTitle(R.string.app_settings_item_backup_restore_account_dialog)
                        .setMessage(subtext);
                builder.setPositiveButton(R.string.app_settings_item_backup_restore_account_dialog_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.app_settings_item_backup_restore_account_dialog_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Signing out is the negative choice; the positive button just closes the
                        // dialog.
                        mBackupManager.signOut();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        mConnectionRetryHandler = new Handler();
        // The first try runs on the next pass of the main loop. If not connected and connect()
        // returns true, it tries again 2000 ms later, and keeps doing so until it finds a
        // connection, connect() returns false, or the queue is cleared.
        mConnectionRetryHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBackupManager.isConnected()) {
                    // Already connected, so the UI is drawn at once and the loop ends.
                    updateUI(mBackupManager.getAccountEmail(), mBackupManager.isRestoreAvailable());
                } else {
                    if (mBackupManager.connect()) {
                        mConnectionRetryHandler.postDelayed(this, 2000);
                    }
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the retry loop and the manager callbacks so neither touches this fragment while it
        // is detached.
        mConnectionRetryHandler.removeCallbacksAndMessages(null);
        mBackupManager.setUICallbacks(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // On the first attach mBackupManager is still null because onViewCreated has not run yet;
        // on later attaches this registers again and redraws from the manager's current state.
        if (mBackupManager != null) {
            mBackupManager.setUICallbacks(this);
            updateUI(mBackupManager.getAccountEmail(), mBackupManager.isRestoreAvailable());
        }
    }

    private void stopProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Clears the old text so the next show starts with only the message set for it.
            mProgressDialog.setMessage("");
        }
    }

    /**
     * Any callback that reaches here ends the retry loop and the progress display. A null email
     * means signed out and shows only the sign-in row; any other email shows the other three rows,
     * with the restore row enabled and its subtext picked by restoreAvailable.
     */
    @Override
    public synchronized void updateUI(String accountEmail, boolean restoreAvailable) {
        // Cancel any pending connection retries
        mConnectionRetryHandler.removeCallbacksAndMessages(null);
        stopProgressDialog();
        mCircularProgressView.setVisibility(View.GONE);
        if (accountEmail == null) {
            mSignInViewHolder.itemView.setVisibility(View.VISIBLE);
            mBackupViewHolder.itemView.setVisibility(View.GONE);
            mRestoreViewHolder.itemView.setVisibility(View.GONE);
            mGoogleAccountViewHolder.itemView.setVisibility(View.GONE);
        } else {
            mSignInViewHolder.itemView.setVisibility(View.GONE);
            mBackupViewHolder.itemView.setVisibility(View.VISIBLE);
            mRestoreViewHolder.itemView.setVisibility(View.VISIBLE);
            mGoogleAccountViewHolder.itemView.setVisibility(View.VISIBLE);

            // The account row's subtext is the resource string with the email filled in.
            String accountSubtext = String.format(getResources().
                    getString(R.string.app_settings_item_backup_restore_account_subtext), accountEmail);
            mGoogleAccountViewHolder.mSubLabel.setText(accountSubtext);

            mRestoreViewHolder.setEnabled(restoreAvailable);
            if (restoreAvailable) {
                mRestoreViewHolder.mSubLabel.setText(R.string.app_settings_item_backup_restore_restore_subtext);
            } else {
                mRestoreViewHolder.mSubLabel.setText(R.string.app_settings_item_backup_restore_restore_unavailable_subtext);
            }
        }
    }

    @Override
    public void handleAvailableRestoreData(MetadataBuffer metadataBuffer) {
        // Keep one backup per device, the first one listed
        Map<String, Metadata> deviceIdBackupMapping = new HashMap<>();
        for (Metadata backup : metadataBuffer) {
            // The device id comes from the custom property, falling back to the description; a
            // backup with neither is dropped. For example, entries with ids X, X, Y give the first
            // X and Y.
            String deviceId = backup.getCustomProperties().get(BackupRestoreManager.CPK_DEVICE_ID);
            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = backup.getDescription();
            }
            if (deviceId != null && !deviceId.isEmpty() && !deviceIdBackupMapping.containsKey(deviceId)) {
                deviceIdBackupMapping.put(deviceId, backup);
            }
        }

        // Copied into a final array because the adapter and the click listener both look up
        // backups by list position; HashMap gives no fixed order, so the list may not follow the
        // buffer's order.
        final Metadata[] backups = new Metadata[deviceIdBackupMapping.size()];
        int i = 0;
        for (Metadata backup : deviceIdBackupMapping.values()) {
            backups[i] = backup;
            i++;
        }

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_list, null);
        TextView title = (TextView) dialogView.findViewById(R.id.title_text);
        TextView subtext = (TextView) dialogView.findViewById(R.id.subtext);
        ListView listView = (ListView) dialogView.findViewById(R.id.list);

        title.setText(R.string.app_settings_item_backup_restore_restore_dialog);
        subtext.setText(R.string.app_settings_item_backup_restore_restore_dialog_subtext);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The buffer is released on every way the dialog closes: cancel, picking an item,
                // or dismissing it some other way.
                metadataBuffer.release();
            }
        });

        // The dialog is created before the list listener so that the listener can capture it and
        // dismiss it.
        final AlertDialog dialog = builder.create();

        ListAdapter adapter = new BackupsAdapter(getContext(),
                R.layout.dialog_with_list_text_item, backups);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                mProgressDialog.setMessage(getResources().getString(R.string.app_settings_item_backup_restore_restore_progress));
                mProgressDialog.show();
                // A local undo backup is requested before the Drive restore starts, so the
                // settings in place now can be restored later.
                mBackupManager.createLocalBackup(getContext(),"undo_restore.zip");
                // The restore result comes back as onRestoreSuccess or onRestoreFailure.
                mBackupManager.restoreFromDriveId(getActivity(), backups[position].getDriveId());
            }
        });

        dialog.show();
    }

    @Override
    public void onBackupSuccess() {
        // Ends the backup progress display, then shows a dialog that only closes.
        stopProgressDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_settings_item_backup_restore_backup_success_dialog)
                .setMessage(R.string.app_settings_item_backup_restore_backup_success_dialog_subtext);
        builder.setPositiveButton(R.string.app_settings_item_backup_restore_backup_success_dialog_positive,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackupFailure() {
        // Same flow as success, with failure texts.
        stopProgressDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_settings_item_backup_restore_backup_failure_dialog)
                .setMessage(R.string.app_settings_item_backup_restore_backup_failure_dialog_subtext);
        builder.setPositiveButton(R.string.app_settings_item_backup_restore_backup_failure_dialog_positive,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRestoreSuccess() {
        // A successful restore relaunches the Launcher as a home intent that has
        // KEY_LAUNCHER_RESTORED set to true.
        stopProgressDialog();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.putExtra(BackupRestoreManager.KEY_LAUNCHER_RESTORED, true);
        intent.setComponent(new ComponentName(getContext(), Launcher.class));
        Activity a = getActivity();
        // Uses the host's startActivitySafely when the activity offers it, and plain startActivity
        // otherwise.
        if (a instanceof SafeActivityStarter) {
            ((SafeActivityStarter) a).startActivitySafely(intent);
        } else {
            a.startActivity(intent);
        }
    }

    @Override
    public void onRestoreFailure() {
        // Ends the restore progress display and reports the failure in a dialog that only closes.
        stopProgressDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_settings_item_backup_restore_restore_failure_dialog)
                .setMessage(R.string.app_settings_item_backup_restore_restore_failure_dialog_subtext);
        builder.setPositiveButton(R.string.app_settings_item_backup_restore_restore_failure_dialog_positive,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows each backup as two lines: its device-name custom property, and its creation time under
     * a formatted label.
     */
    private class BackupsAdapter extends ArrayAdapter<Metadata> {

        Metadata[] mBackups;

        public BackupsAdapter(Context context, int resource, Metadata[] objects) {
            super(context, resource, objects);
            mBackups = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only its text is replaced.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.dialog_with_list_text_item, parent, false);
            }

            TextView line1 = (TextView) convertView.findViewById(com.alronia.jigsaw.R.id.line1);
            TextView line2 = (TextView) convertView.findViewById(R.id.line2);

            Metadata backup = mBackups[position];
            String deviceName = backup.getCustomProperties().get(BackupRestoreManager.CPK_DEVICE_NAME);
            line1.setText(deviceName);

            // formatSameDayTime shows only the time when the backup was made today and only the
            // date otherwise, both in SHORT style.
            CharSequence createdDate = DateUtils.formatSameDayTime(backup.getCreatedDate().getTime(),
                    Calendar.getInstance().getTime().getTime(),
                    DateFormat.SHORT, DateFormat.SHORT);
            String backedUpOnText = String.format(getResources()
                    .getString(R.string.app_settings_item_backup_restore_restore_date), createdDate);

            line2.setText(backedUpOnText);
            return convertView;
        }
    }
}
