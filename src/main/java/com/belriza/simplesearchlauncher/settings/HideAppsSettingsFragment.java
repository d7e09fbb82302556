/*
 * Lets the user choose which apps the launcher hides, loading every app through AppsInfoDataHelper
 * and writing changed hide flags back when the screen is left. onCreate copies the stored hidden
 * apps into mChosenApps and sorts mAppInfos so that those come first. The adapter reads both
 * collections and toggles mChosenApps on each tap. On back press, saveChanges checks whether any
 * chosen app has home screen items: if none, it saves at once; otherwise ConfirmHideAppDialog
 * calls onActivityResult with 1 or 2 to save without or with deleting those items. onDestroy saves
 * again unless the back press already did.
 */
package com.belriza.simplesearchlauncher.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.belriza.simplesearchlauncher.model.AppsInfoDataHelper;
import com.miletix.smartlauncher.ItemInfo;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherModel;
import com.miletix.smartlauncher.compat.UserHandleCompat;
import com.miletix.smartlauncher.fresco.HybridNetworkFetcher;
import com.zenui.theme.launcher.asus.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class HideAppsSettingsFragment extends Fragment implements SettingsActivity.OnSettingsBackButtonPressedListener{
    private static final String DIALOG_TAG = HideAppsSettingsFragment.class.getCanonicalName() + ".dialog";
    private List<AppsInfoDataHelper.AppInfo> mAppInfos;
    /**
     * Apps currently ticked to be hidden. It starts as the stored hidden ones and differs from
     * each AppInfo.hidden until saveChangesImpl brings the two back in line.
     */
    private Set<AppsInfoDataHelper.AppInfo> mChosenApps;

    private RecyclerView mRecyclerView;
    private HideAppAdapter mAdapter;
    private AppsInfoDataHelper mAppsInfoDataHelper;
    Context mApplicationContext;
    /**
     * Holds the return value of saveChanges from the last back press; when true, onDestroy skips
     * its own save.
     */
    private boolean mSkipOnDestroy;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplicationContext = getContext().getApplicationContext();
        mAppsInfoDataHelper = new AppsInfoDataHelper(getContext());
        mAppInfos = mAppsInfoDataHelper.getAllApps();
        mChosenApps = new HashSet<AppsInfoDataHelper.AppInfo>();

        // Seeds the selection from the stored flags so rows open already ticked, and so the
        // comparator below can group them.
        for(AppsInfoDataHelper.AppInfo appInfo: mAppInfos) {

            if (appInfo.hidden == true) {
                mChosenApps.add(appInfo);
            }
        }

        // Chosen apps sort before unchosen ones, and ties are ordered by label. For example,
        // chosen "Zoo" against unchosen "apple" returns -1, so "Zoo" comes first. The comparator
        // reads mChosenApps, so the set must be filled before this sort runs.
        Collections.sort(mAppInfos, new Comparator<AppsInfoDataHelper.AppInfo>() {
            final Collator mCollator = Collator.getInstance(Locale.getDefault());
            {
                // PRIMARY strength ignores case and accent differences, so "apple" and "Apple"
                // compare equal and sit together.
                mCollator.setStrength(Collator.PRIMARY);
            }
            @Override
            public int compare(AppsInfoDataHelper.AppInfo lhs, AppsInfoDataHelper.AppInfo rhs) {
                boolean lhsIsChosen = mChosenApps.contains(lhs);
                boolean rhsIsChosen = mChosenApps.contains(rhs);
                if(lhsIsChosen && !rhsIsChosen) {
                    return -1;
                } else if(!lhsIsChosen && rhsIsChosen) {
                    return 1;
                } else {
                    return mCollator.compare(lhs.appLabel, rhs.appLabel);
                }
            }
        });

        mSkipOnDestroy = false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_activity_hide_apps_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The inflated root is cast directly, so the layout's root view must be a RecyclerView or
        // this throws ClassCastException.
        mRecyclerView = (RecyclerView) view;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        mAdapter = new HideAppAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Returns true when it saved directly and false when the save was handed to the dialog. The
     * loop stops at the first chosen app that has home screen items. With an empty selection it
     * saves at once, which still writes any un-hidden apps.
     */
    private boolean saveChanges(){

        boolean homescreenHasOne = false;

        for(AppsInfoDataHelper.AppInfo hiddenApp : mChosenApps){
            ComponentName componentNameTemp = new ComponentName(hiddenApp.packageName, hiddenApp.activityName);

            List<ItemInfo> list = LauncherModel.getItemInfoForComponentName(componentNameTemp, UserHandleCompat.myUserHandle());
            if(list.size()!=0) {
                homescreenHasOne = true;
                break;
            }
        }

        if(!homescreenHasOne){
            saveChangesImpl(false);
            return true;
        }

        // If a hidden app is on the homescreen, ask whether to remove it from there
        ConfirmHideAppDialog confirmDeletionDialog = ConfirmHideAppDialog.newInstance();
        // Request code 1000 must match the check in onActivityResult, because the dialog calls
        // that method on its target fragment directly.
        confirmDeletionDialog.setTargetFragment(HideAppsSettingsFragment.this, 1000);
        confirmDeletionDialog.show(getFragmentManager(), DIALOG_TAG);

        return false;

    }

    /**
     * Writes only apps whose ticked state differs from their stored flag, copying the new value
     * into the AppInfo first. For example, an app with hidden=false that is in the set becomes
     * hidden=true and is updated; a second call then finds no difference and writes nothing. That
     * is why the onDestroy save after a dialog result does not repeat the update.
     */
    private void saveChangesImpl(boolean deleteFromHomescreen){
        // Go through mAppInfos and update to DB as needed
        Set<AppsInfoDataHelper.AppInfo> changedApps = new HashSet<AppsInfoDataHelper.AppInfo>();
        for(AppsInfoDataHelper.AppInfo appInfo:mAppInfos){
            boolean oldHideState = appInfo.hidden;
            boolean newHideState = mChosenApps.contains(appInfo);
            if(oldHideState!=newHideState){
                appInfo.hidden = newHideState;
                changedApps.add(appInfo);
            }
        }

        for(AppsInfoDataHelper.AppInfo appInfo:changedApps){
            mAppsInfoDataHelper.update(appInfo);
        }

        if(deleteFromHomescreen) {

            List<ItemInfo> matchesToFilter = new ArrayList<ItemInfo>();
            for(AppsInfoDataHelper.AppInfo hiddenApp : mChosenApps){
                ComponentName componentNameTemp = new ComponentName(hiddenApp.packageName, hiddenApp.activityName);

                // Deletes home screen entries for every chosen app, including apps hidden in an
                // earlier session, not only the newly changed ones.
                LauncherModel.deleteComponentNameFromDatabase(mApplicationContext, componentNameTemp, UserHandleCompat.myUserHandle());
            }

            // Makes the launcher model reread the database after the deletions above.
            LauncherAppState.getInstance().getModel().forceReload();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 1 comes from the keep button and 2 from the remove button; any other code writes
        // nothing here, leaving the save to onDestroy.
        if(requestCode == 1000){
            if(resultCode==1){// confirmed - hide only
                saveChangesImpl(false);
            } else if(resultCode==2){// confirmed - remove from homescreen
                saveChangesImpl(true);
            }
        }
    }
    @Override
    public void onDestroy() {
        // Reached when the back press did not save directly, for example after the dialog was
        // shown, or when no back press came through this fragment.
        if(!mSkipOnDestroy) {
            saveChangesImpl(false);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Dismisses a confirm dialog that is already open before saveChanges may show another
        // under the same tag.
        Fragment popup = getFragmentManager().findFragmentByTag(DIALOG_TAG);
        if(popup!=null && popup instanceof ConfirmHideAppDialog)
        {
            ((ConfirmHideAppDialog) popup).dismiss();
        }
        // After a back press that saved at once, onDestroy need not save again. If a dialog was
        // shown, onDestroy still saves any selection that the dialog's result did not write.
        mSkipOnDestroy = saveChanges();
    }

    private class HideAppAdapter extends RecyclerView.Adapter<HideAppAdapter.PickerViewHolder> {
        private final View.OnClickListener mItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up from the clicked view because holders are reused
                // across rows; NO_POSITION means the view no longer maps to an item.
                int adapterPosition = mRecyclerView.getChildAdapterPosition(v);
                if(adapterPosition!=RecyclerView.NO_POSITION){
                    AppsInfoDataHelper.AppInfo appInfo = mAppInfos.get(adapterPosition);
                    boolean wasChosen = mChosenApps.contains(appInfo);

                    PickerViewHolder holder = (PickerViewHolder) mRecyclerView.getChildViewHolder(v);
                    if(!wasChosen){
                        mChosenApps.add(appInfo);
                    } else{
                        mChosenApps.remove(appInfo);
                    }
                    if(holder!=null){
                        // The checkbox is set in place rather than rebinding the row; row
                        // positions stay fixed because the list is sorted only in onCreate.
                        holder.mCheckBox.setChecked(!wasChosen);
                    }
                }
            }
        };

        public HideAppAdapter(){
        }

        @Override
        public PickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hide_app_picker_list_item, parent, false);
            PickerViewHolder holder = new PickerViewHolder(view);

            holder.itemView.setOnClickListener(mItemClickListener);

            // With the box not clickable, taps fall through to the row listener, so mChosenApps
            // stays the only place that decides the ticked state.
            holder.mCheckBox.setClickable(false);
            return holder;
        }

        @Override
        public void onBindViewHolder(PickerViewHolder holder, int position) {

            AppsInfoDataHelper.AppInfo appData = mAppInfos.get(position);
            boolean isAppHidden = mChosenApps.contains(appData);
            holder.mCheckBox.setChecked(isAppHidden);

            holder.mLabel.setText(appData.appLabel);

            // Clears the previous image so that a recycled row drops the last app's icon before
            // the new URI is requested.
            holder.mApplicationIcon.setImageURI((Uri) null);
            // The icon URI is built from package, activity and version, so a version change yields
            // a different URI.
            Uri resourceUri = HybridNetworkFetcher.getMagicResourceUri(appData.packageName, appData.activityName, appData.appVersion);
            holder.mApplicationIcon.setImageURI(resourceUri);
        }

        @Override
        public int getItemCount() {
            return mAppInfos.size();
        }

        class PickerViewHolder extends RecyclerView.ViewHolder {

            CheckBox mCheckBox;
            SimpleDraweeView mApplicationIcon;
            TextView mLabel;

            public PickerViewHolder(View itemView) {
                super(itemView);
                mCheckBox = (CheckBox) itemView.findViewById(com.alronia.jigsaw.R.id.checkbox);
                mApplicationIcon = (SimpleDraweeView) itemView.findViewById(R.id.application_icon);
                mLabel = (TextView) itemView.findViewById(R.id.label);
            }
        }
    }

    public static class ConfirmHideAppDialog extends DialogFragment {
        public static ConfirmHideAppDialog newInstance() {
            ConfirmHideAppDialog ret = new ConfirmHideAppDialog();
            return ret;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

            builder.setMessage(getResources().getString(R.string.app_settings_hide_apps_dialog_confirm));

            // The keep button sends result 1 (hide only) and the remove button sends 2. Each
            // dismisses the dialog before calling back, and both need setTargetFragment to have
            // been called before show.
            builder.setPositiveButton(R.string.app_settings_hide_apps_dialog_confirm_keep, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    getTargetFragment().onActivityResult(getTargetRequestCode(), 1, null);
                }
            });

            builder.setNegativeButton(R.string.app_settings_hide_apps_dialog_confirm_remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    getTargetFragment().onActivityResult(getTargetRequestCode(), 2, null);
                }
            });

            AlertDialog dialog = builder.create();
            return dialog;
        }
    }
}
