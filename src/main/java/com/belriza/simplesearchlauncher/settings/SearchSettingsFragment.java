/*
 * Builds the search settings screen from four fixed rows: search bar style, Done button behaviour,
 * clearing recent results and a browser-style autocomplete switch. The two choice rows open a
 * MultipleChoiceDialogFragment in the child fragment manager and tag it with a request code;
 * onActivityResult uses that code to pick which setting to save in SettingsStorage, then refreshes
 * that row's subtext. The autocomplete switch saves on every change, and the clear-recent row asks
 * for confirmation in its own dialog before clearing.
 */
package com.belriza.simplesearchlauncher.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.model.managers.SettingsStorage;
import com.belriza.simplesearchlauncher.model.managers.UserProfileManager;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;

public class SearchSettingsFragment extends Fragment {

    /**
     * Request codes that onActivityResult uses to tell the two choice dialogs apart; the two
     * values must differ.
     */
    private int REQUEST_DONE_BUTTON_DIALOG = 1;
    private int REQUEST_SEARCH_BAR_STYLE_DIALOG = 2;

    SettingsTextViewHolder mDoneButtonSetting;
    SettingsTextViewHolder mSearchBarStyle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_activity_search_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Each holder wraps a view already in the inflated layout, found by id; these rows are not
        // part of a RecyclerView.
        mSearchBarStyle = new SettingsTextViewHolder(ButterKnife.findById(view, R.id.search_bar_style));

        SettingsTextViewHolder clearRecent = new SettingsTextViewHolder(ButterKnife.findById(view, R.id.clear_recent));
        mDoneButtonSetting = new SettingsTextViewHolder(ButterKnife.findById(view, R.id.done_button_behavior));
        SettingsSwitchViewHolder autoCompleteBehavior = new SettingsSwitchViewHolder(ButterKnife.findById(view, R.id.autocomplete_behavior));

        mSearchBarStyle.mLabel.setText(R.string.app_settings_item_search_bar_style);
        // Fills the subtext from the stored value before any dialog has been opened.
        updateSearchBarButtonSubtext();
        mSearchBarStyle.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<MultipleChoiceDialogFragment.ListItem> values = new ArrayList<>();
                // Each item's first argument is the value saved on selection; the list shows
                // subtle (1) first and white (0) second.
                values.add(new MultipleChoiceDialogFragment.ListItem(1, R.string.app_settings_item_search_bar_style_subtle, R.string.app_settings_item_search_bar_style_subtle_description));
                values.add(new MultipleChoiceDialogFragment.ListItem(0, R.string.app_settings_item_search_bar_style_white, R.string.app_settings_item_search_bar_style_white_description));
                // Converts the stored value to a list position: stored 1 gives position 0
                // (subtle), stored 0 gives position 1 (white).
                int style = SettingsStorage.getInstance().getSearchBarStyle();
                // position of the current style in the list above
                if (style != 0) {
                    style = 0;
                } else {
                    style = 1;
                }
                MultipleChoiceDialogFragment dialog = MultipleChoiceDialogFragment.newInstance(R.string.app_settings_item_search_bar_style, style, values);
                // Only the request code is set here; onActivityResult branches on it.
                dialog.setTargetFragment(null, REQUEST_SEARCH_BAR_STYLE_DIALOG);
                dialog.show(getChildFragmentManager(), null);
            }
        });

        clearRecent.mLabel.setText(R.string.app_settings_item_search_clear_recent);
        clearRecent.mSubLabel.setText(R.string.app_settings_item_search_clear_recent_subtext);
        clearRecent.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing happens only after the user confirms in this dialog.
                SearchSettingsFragment.ClearRecentsDialogFragment dialog = new SearchSettingsFragment.ClearRecentsDialogFragment();
                dialog.show(getChildFragmentManager(), null);
            }
        });

        mDoneButtonSetting.mLabel.setText(R.string.app_settings_item_search_done_button_title);
        updateDoneButtonSubtext();
        mDoneButtonSetting.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<MultipleChoiceDialogFragment.ListItem> values = new ArrayList<>();
                // Here each item's value equals its position: close keyboard is 0 at position 0,
                // open first result is 1 at position 1.
                values.add(new MultipleChoiceDialogFragment.ListItem(0, R.string.app_settings_item_search_done_button_close_keyboard, 0));
                values.add(new MultipleChoiceDialogFragment.ListItem(1, R.string.app_settings_item_search_done_button_open_first_result, 0));
                // Any stored value other than 1 maps to position 0, the same default
                // getResourceIdForSearchDoneType uses for the subtext.
                int behavior = SettingsStorage.getInstance().getSearchDoneButtonBehavior();
                // position of the current behavior in the list above
                if (behavior != 1) {
                    behavior = 0;
                } else {
                    behavior = 1;
                }
                MultipleChoiceDialogFragment dialog = MultipleChoiceDialogFragment.newInstance(R.string.app_settings_item_search_done_button_dialog_title, behavior, values);
                dialog.setTargetFragment(null, REQUEST_DONE_BUTTON_DIALOG);
                dialog.show(getChildFragmentManager(), null);
            }
        });

        autoCompleteBehavior.mLabel.setText(R.string.app_settings_item_search_auto_complete_title);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not trigger a save.
        autoCompleteBehavior.mSwitch.setChecked(SettingsStorage.getInstance().getSearchAutoCompleteBrowserBehavior());
        autoCompleteBehavior.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStorage.getInstance().saveSearchAutoCompleteBrowserBehavior(isChecked);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DONE_BUTTON_DIALOG) {
            // The chosen item's value comes back as a long "ID" extra; -1 means no value was
            // returned, so nothing is saved, but the subtext is still refreshed.
            int result = (int) data.getLongExtra("ID", -1);
            if (result != -1) {
                SettingsStorage.getInstance().saveSearchDoneButtonBehavior(result);
            }
            updateDoneButtonSubtext();
        } else if (requestCode == REQUEST_SEARCH_BAR_STYLE_DIALOG) {
            int result = (int) data.getLongExtra("ID", -1);
            if (result != -1) {
                SettingsStorage.getInstance().setSearchBarStyle(result);
            }
            updateSearchBarButtonSubtext();
        }
    }

    private void updateSearchBarButtonSubtext() {
        int string = getResourceIdForSearchBarStyle(SettingsStorage.getInstance().getSearchBarStyle());
        mSearchBarStyle.mSubLabel.setText(string);
    }

    /**
     * Only 1 maps to the subtle label; 0 and any other value show white.
     */
    private static int getResourceIdForSearchBarStyle(int type) {
        switch (type) {
            case 1:
                return R.string.app_settings_item_search_bar_style_subtle;
            default:
                return R.string.app_settings_item_search_bar_style_white;
        }
    }

    private void updateDoneButtonSubtext() {
        int string = getResourceIdForSearchDoneType(SettingsStorage.getInstance().getSearchDoneButtonBehavior());
        mDoneButtonSetting.mSubLabel.setText(string);
    }

    /**
     * Only 1 maps to "open first result"; every other value shows "close keyboard".
     */
    private static int getResourceIdForSearchDoneType(int type) {
        switch (type) {
            case 1:
                return R.string.app_settings_item_search_done_button_open_first_result;
            default:
                return R.string.app_settings_item_search_done_button_close_keyboard;
        }
    }

    public static class ClearRecentsDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            alertDialog.setTitle(R.string.app_settings_item_confirm_dialog_clear_recent_results_title);
            alertDialog.setMessage(R.string.app_settings_item_confirm_dialog_clear_recent_results_message);
            alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // On confirmation it clears the stored recent items, shows a toast and logs an
                    // analytics event; the negative button has no listener and only dismisses.
                    UserProfileManager.getInstance().clearRecentItemsData();
                    Toast.makeText(getActivity(), R.string.app_settings_item_toast_clear_recent_results, Toast.LENGTH_SHORT).show();
                    AnalyticsHandler.getInstance().logEvent("ev_settings_clear_recent_items", null);
                }
            });
            alertDialog.setNegativeButton(android.R.string.no, null);
            return alertDialog.create();
        }
    }
}
