/*
 * Popup telling the user the launcher was restored, giving the base popup its header image, main
 * text and two button labels. The negative button restores from a local backup file by name,
 * creating a BackupRestoreManager for each click and deconstructing it right afterwards. The
 * positive button has no action of its own. onCreate and onFragmentDidClose only call through to
 * the parent.
 */
package com.belriza.simplesearchlauncher.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.belriza.simplesearchlauncher.model.managers.BackupRestoreManager;
import com.zenui.theme.launcher.asus.R;

public class LauncherRestoredFragment extends PopupOptionFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Drawable getHeaderImageDrawable() {
        return getResources().getDrawable(R.drawable.okay_hand_emoji);
    }

    @Override
    protected CharSequence getMainText() {
        return getResources().getText(R.string.launcher_restored_subtext);
    }

    @Override
    protected View.OnClickListener getNegativeClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackupRestoreManager backupRestoreManager = new BackupRestoreManager(getActivity());
                // Both the restore and the deconstruct call use the manager created on this same
                // click.
                backupRestoreManager.restoreFromLocalBackup(getActivity(), "undo_restore.zip");
                backupRestoreManager.deconstruct();
            }
        };
    }

    @Override
    protected CharSequence getNegativeText() {
        return getResources().getText(R.string.launcher_restored_negative);
    }

    @Override
    protected View.OnClickListener getPositiveClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };
    }

    @Override
    protected CharSequence getPositiveText() {
        return getResources().getText(R.string.launcher_restored_positive);
    }

    @Override
    protected void onFragmentDidClose() {
        super.onFragmentDidClose();
    }
}
