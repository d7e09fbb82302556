/*
 * Shows the folder settings screen: a row of sample folder icons drawn with the current device
 * profile, and a row naming the stored folder shape. Tapping the shape row opens a nested dialog
 * that lists three shapes with radio buttons. Picking one dismisses the dialog and passes the
 * choice straight to this fragment's onActivityResult as an "ID" long extra under request code 1.
 * That handler stores the style in SettingsStorage, refreshes the shape label and the sample
 * icons, and forces the launcher model to reload. The style is an int kept in SettingsStorage: 0
 * is circle, 1 is squircle and any other value is square.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belriza.simplesearchlauncher.model.managers.SettingsStorage;
import com.miletix.smartlauncher.DeviceProfile;
import com.miletix.smartlauncher.FolderIcon;
import com.miletix.smartlauncher.FolderInfo;
import com.miletix.smartlauncher.IconCache;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.ShortcutInfo;
import com.miletix.smartlauncher.compat.UserHandleCompat;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.List;

public class FolderSettingsFragment extends Fragment {
    private LinearLayout mMockTarget;
    private SettingsTextViewHolder mFolderShape;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.settings_activity_folder_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // mMockTarget must be assigned before updateMockTarget, which clears and refills it.
        mMockTarget = (LinearLayout) view.findViewById(R.id.mock_target);

        updateMockTarget();

        mFolderShape = new SettingsTextViewHolder(view.findViewById(R.id.folder_shape));
        mFolderShape.mLabel.setText(R.string.app_settings_item_folders_shape);
        updateFolderShapeText();
        mFolderShape.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored style doubles as the list position to pre-check, because the dialog's
                // items are in style order 0, 1, 2.
                int selectedIndex = SettingsStorage.getInstance().getFolderShapeStyle();
                FolderStyleDialogFragment fragment = FolderStyleDialogFragment.newInstance(selectedIndex);
                // No target fragment is set; only request code 1 is kept. The dialog reads it back
                // with getTargetRequestCode when it calls this fragment's onActivityResult, which
                // acts only on code 1.
                fragment.setTargetFragment(null, 1);
                // Showing through the child fragment manager makes this fragment the dialog's
                // getParentFragment, which is where its result is delivered.
                fragment.show(getChildFragmentManager(), null);
            }
        });
    }

    /**
     * Rebuilds the preview row from scratch. It runs on view creation and after every shape
     * choice, so removeAllViews first keeps icons from piling up.
     */
    private void updateMockTarget() {
        mMockTarget.removeAllViews();
        DeviceProfile currentProfile = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile();
        IconCache iconCache = LauncherAppState.getInstance().getIconCache();

        ArrayList<DeviceProfile> profiles = new ArrayList<>();
        profiles.add(currentProfile);

        // A DeviceProfile is built from the live profile's screen sizes and cell params, with the
        // live profile as its only candidate, and is used for every preview icon below.
        DeviceProfile deviceProfile = new DeviceProfile(getActivity(), profiles, currentProfile.minWidthDps, currentProfile.minHeightDps,
                currentProfile.widthPx, currentProfile.heightPx,
                currentProfile.availableWidthPx, currentProfile.availableHeightPx, currentProfile.getCellParamsMap(), getActivity().getResources());

        // Preview folders are drawn without their names.
        deviceProfile.getCellParamsForType(DeviceProfile.ParamType.WORKSPACE).showLabels = false;

        // Shows at most four folders, fewer when the grid has fewer base columns. Folder i gets 4
        // - i placeholder shortcuts, so four columns give folders holding 4, 3, 2 and 1 items, and
        // three columns stop after 4, 3, 2.
        for (int i = 0; i < deviceProfile.numBaseColumns && i < 4; i++) {
            FolderInfo folderInfo = new FolderInfo();
            for (int numContents = 0; numContents < 4 - i; numContents++) {
                ShortcutInfo dummyShortcutInfo = new ShortcutInfo();
                // Each placeholder gets an empty Intent and the default app icon for the current
                // user.
                dummyShortcutInfo.intent = new Intent();
                dummyShortcutInfo.setIcon(iconCache.getDefaultIcon(UserHandleCompat.myUserHandle()));
                folderInfo.add(dummyShortcutInfo);
            }

            FolderIcon icon = FolderIcon.fromXml(R.layout.folder_icon, getActivity(), mMockTarget, folderInfo, iconCache, deviceProfile, false);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            // Equal weight with centre gravity spreads the icons evenly across the row.
            lp.weight = 1;
            icon.setLayoutParams(lp);

            mMockTarget.addView(icon);
        }
    }

    private void updateFolderShapeText() {
        mFolderShape.mSubLabel.setText(getResourceIdForFolderShape(SettingsStorage.getInstance().getFolderShapeStyle()));
    }

    /**
     * Maps a stored style to its label: 0 is circle, 1 is squircle, and any other value, including
     * 2 or -1, falls through to square.
     */
    private static int getResourceIdForFolderShape(int style) {
        switch (style) {
            case 0:
                return R.string.app_settings_item_folders_shape_circle;
            case 1:
                return R.string.app_settings_item_folders_shape_squircle;
            default:
                return R.string.app_settings_item_folders_shape_square;
        }
    }

    /**
     * Receives the dialog's pick directly rather than from an activity; resultCode is not checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // The dialog sends the item id as a long, and -1 means the extra was absent, which
            // leaves the stored style as it is. For example, choosing squircle sends 1L, which is
            // cast to 1 and stored.
            int result = (int) data.getLongExtra("ID", -1);
            if (result != -1) {
                SettingsStorage.getInstance().setFolderShapeStyle(result);
            }

            // Label, preview and model are refreshed even when nothing new was stored.
            updateFolderShapeText();
            updateMockTarget();
            LauncherAppState.getInstance().getModel().forceReload();
        }
    }

    /**
     * Single-choice list of the three folder shapes. Its result goes to the parent fragment's
     * onActivityResult.
     */
    public static class FolderStyleDialogFragment extends DialogFragment {

        private int mSelectedIndex;

        public FolderStyleDialogFragment() { }
        // Creates the dialog with the currently selected style
        public static FolderStyleDialogFragment newInstance(int selectedIndex) {
            FolderStyleDialogFragment dialogFragment = new FolderStyleDialogFragment();
            Bundle args = new Bundle();
            // The index is kept in the arguments so it is still there if the fragment is
            // re-created; onCreateDialog reads it back.
            args.putInt("SELECTED", selectedIndex);
            dialogFragment.setArguments(args);
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogContent = inflater.inflate(R.layout.dialog_list, null);
            // A missing argument gives -1, which matches no position, so no radio button is
            // checked.
            mSelectedIndex = getArguments().getInt("SELECTED", -1);

            final List<ListItem> values = new ArrayList<>();
            values.add(new ListItem(0, R.string.app_settings_item_folders_shape_circle, R.drawable.folder_icon_background_circle));
            values.add(new ListItem(1, R.string.app_settings_item_folders_shape_squircle, R.drawable.folder_icon_background_squircle));
            // Ids equal both the stored style values and the list positions, which is why getView
            // can compare position with mSelectedIndex.
            values.add(new ListItem(2, R.string.app_settings_item_folders_shape_square, R.drawable.folder_icon_background_square));

            ListAdapter adapter = new ListAdapter(getContext(), values);
            ListView listView = (ListView) dialogContent.findViewById(R.id.list);
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent data = new Intent();
                    // id comes from ListAdapter.getItemId, so it is the shape's style value.
                    data.putExtra("ID", id);
                    dismiss();
                    // Called directly on the parent after dismissing, with request code 1 set at
                    // creation. Cancelling the dialog never reaches this, so the parent changes
                    // nothing.
                    getParentFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                }
            });

            builder.setTitle(R.string.app_settings_item_folders_shape_dialog_title)
                    .setView(dialogContent)
                    .setCancelable(true)
                    .setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });


            return builder.create();
        }

        /**
         * Binds each ListItem to a row with an icon, a label and a radio button, reusing
         * convertView when the list offers one.
         */
        private class ListAdapter extends ArrayAdapter<ListItem> {

            ListAdapter(Context context, List<ListItem> list) {
                super(context, 0, list);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_icon_radiobutton_item, parent, false);
                }

                final ListItem currentlyAssociatedItem = getItem(position);

                int thisIconLabelResId = currentlyAssociatedItem.labelResId;
                TextView label = (TextView) view.findViewById(com.alronia.jigsaw.R.id.line1);
				label.setText(thisIconLabelResId);

                ImageView icon = (ImageView) view.findViewById(com.alronia.jigsaw.R.id.icon);
                icon.setImageResource(currentlyAssociatedItem.imageResId);

                RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio_button);
                // Every bound row sets its radio state explicitly, because a reused view may still
                // be checked from another position.
                radioButton.setChecked(position == mSelectedIndex);

                return view;
            }

            /**
             * Returns the ListItem id so the click listener receives the style value.
             */
            @Override
            public long getItemId(int position) {
                return getItem(position).id;
            }
        }


        public static class ListItem {
            int id;
            int labelResId;
            int imageResId;

            ListItem(int id, int labelResId, int imageResId) {
                this.id = id;
                this.labelResId = labelResId;
                this.imageResId = imageResId;
            }
        }
    }

}
