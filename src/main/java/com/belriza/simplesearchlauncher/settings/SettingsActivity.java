package com.belriza.simplesearchlauncher.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belriza.simplesearchlauncher.model.managers.BackupRestoreManager;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the launcher settings: without extras the list of pages (the settings search result opens
 * it), with {@link #EXTRA_PAGE} one page in R.id.container. Back is offered to the page first.
 */
public class SettingsActivity extends AppCompatActivity {

    /** A page that wants to handle the back button itself, e.g. to save first. */
    public interface OnSettingsBackButtonPressedListener {
        void onBackPressed();
    }

    public static final String EXTRA_PAGE = "com.belriza.simplesearchlauncher.settings.PAGE";

    static final int[] PAGE_TITLES = {
            R.string.settings_page_desktop, R.string.settings_page_dock, R.string.settings_page_app_drawer,
            R.string.settings_page_folders, R.string.settings_page_icon_pack, R.string.settings_page_hide_apps,
            R.string.settings_page_badges, R.string.settings_page_gestures, R.string.settings_page_search,
            R.string.settings_page_backup_restore, R.string.settings_page_feedback};

    static final Class<?>[] PAGES = {
            DesktopSettingsFragment.class, DockSettingsFragment.class, AppDrawerSettingsFragment.class,
            FolderSettingsFragment.class, IconPackSettingsFragment.class, HideAppsSettingsFragment.class,
            NotificationSettingsFragment.class, GestureSettingsFragment.class, SearchSettingsFragment.class,
            BackupRestoreSettingsFragment.class, FeedbackFragment.class};

    /** Set when the page answered back with a dialog: the page is left once the dialog closes. */
    private boolean mLeaveAfterDialog;

    /**
     * The pages that preview the home screen or put a switch into the toolbar need
     * TransparentSettingsActivity.
     */
    public static Intent getPageIntent(Context context, int page) {
        Class<?> fragment = PAGES[page];
        boolean transparent = fragment == DesktopSettingsFragment.class || fragment == DockSettingsFragment.class
                || fragment == IconPackSettingsFragment.class || fragment == NotificationSettingsFragment.class;
        return new Intent(context, transparent ? TransparentSettingsActivity.class : SettingsActivity.class)
                .putExtra(EXTRA_PAGE, page);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContentView();
        int page = getIntent().getIntExtra(EXTRA_PAGE, -1);
        setTitle(page >= 0 ? PAGE_TITLES[page] : R.string.settings_item_evie);
        if (savedInstanceState == null) {
            Fragment fragment = page >= 0 ? Fragment.instantiate(this, PAGES[page].getName()) : new PageListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                if (mLeaveAfterDialog && f instanceof DialogFragment) {
                    mLeaveAfterDialog = false;
                    getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            SettingsActivity.super.onBackPressed();
                        }
                    });
                }
            }
        }, false);
    }

    protected void setupContentView() {
        setContentView(R.layout.settings_activity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The backup page signs in through its activity (BackupRestoreManager.signIn)
        if (requestCode == 3004) {
            BackupRestoreManager.getInstance().handleActivityResult(requestCode, resultCode, data, this);
        }
    }

    @Override
    protected void onDestroy() {
        // The backup manager's client is tied to the activity of the backup page
        if (isFinishing() && getSupportFragmentManager().findFragmentById(R.id.container) instanceof BackupRestoreSettingsFragment) {
            BackupRestoreManager.deinit();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment page = fm.findFragmentById(R.id.container);
        if (page instanceof OnSettingsBackButtonPressedListener) {
            ((OnSettingsBackButtonPressedListener) page).onBackPressed();
            fm.executePendingTransactions();
            for (Fragment f : fm.getFragments()) {
                if (f instanceof DialogFragment) {
                    mLeaveAfterDialog = true;
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    /** The list of settings pages. */
    public static class PageListFragment extends ListFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            List<String> titles = new ArrayList<>();
            for (int title : PAGE_TITLES) {
                titles.add(getString(title));
            }
            setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            startActivity(getPageIntent(getActivity(), position));
        }
    }
}
