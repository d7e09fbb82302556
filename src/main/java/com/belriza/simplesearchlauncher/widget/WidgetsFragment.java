/*
 * Lists every installed widget provider, each row showing the provider's label and the icon of its
 * app's launch activity. A tap allocates an id from the launcher's widget host and tries to bind
 * it without asking. If the system refuses, the user is asked through the bind activity, and a
 * widget with a configure activity goes through that activity next. onActivityResult resumes from
 * mPendingWidgetId and mPendingInfo. addToHomeScreen looks for room on the current desktop page,
 * writes the item to the launcher database and forces a model reload.
 */
package com.belriza.simplesearchlauncher.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belriza.simplesearchlauncher.fragment.LauncherStackableFragment;
import com.belriza.simplesearchlauncher.iconpack.IconPackManager;
import com.miletix.smartlauncher.CellLayout;
import com.miletix.smartlauncher.Launcher;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherAppWidgetInfo;
import com.miletix.smartlauncher.LauncherApplication;
import com.miletix.smartlauncher.LauncherModel;
import com.miletix.smartlauncher.LauncherSettings;
import com.miletix.smartlauncher.compat.UserHandleCompat;
import com.zenui.theme.launcher.asus.R;

import java.util.List;

import javax.inject.Inject;

/**
 * The widgets installed on the device, each with its app's icon; the one picked is bound through
 * the launcher's widget host and put on the shown desktop page where it fits.
 */
public class WidgetsFragment extends LauncherStackableFragment implements AdapterView.OnItemClickListener {

    /**
     * These are the request codes of the two system activities this fragment waits on;
     * onActivityResult tells the results apart by them.
     */
    private static final int REQUEST_BIND_APPWIDGET = 11;
    private static final int REQUEST_CONFIGURE_APPWIDGET = 12;

    @Inject
    IconPackManager mIconPackManager;

    private WidgetsAdapter mAdapter;
    /**
     * The widget id and provider held between a startActivityForResult and its result; they are -1
     * and null when nothing is pending, and a non-null mPendingInfo is what marks an incoming
     * result as one to handle.
     */
    private int mPendingWidgetId = -1;
    private AppWidgetProviderInfo mPendingInfo;

    /** The list shows the icons of the current icon pack. */
    private final DataSetObserver mIconPackObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The observer can fire before onCreateView has built the adapter, hence the null
            // check.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to come first: mIconPackManager is null until this line, and the next line
        // uses it.
        LauncherApplication.getInjector(getActivity()).getLauncherAppComponent().inject(this);
        mIconPackManager.registerDataSetObserver(mIconPackObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widgets, container, false);
        // A click on the background around the list closes the fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runExitAnimation();
            }
        });
        ListView list = (ListView) view.findViewById(R.id.widgets_list);
        // The provider list is read once, so widgets installed while the fragment is open don't
        // appear.
        mAdapter = new WidgetsAdapter(AppWidgetManager.getInstance(getActivity()).getInstalledProviders());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        // Balances the registration in onCreate, so the icon pack manager no longer calls into
        // this fragment after it is destroyed.
        mIconPackManager.unregisterDataSetObserver(mIconPackObserver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppWidgetProviderInfo info = mAdapter.getItem(position);
        // Each tap allocates a fresh id; the paths below give it back with deleteAppWidgetId when
        // the user cancels or when no room is found.
        int widgetId = ((Launcher) getActivity()).getAppWidgetHost().allocateAppWidgetId();
        // bindAppWidgetIdIfAllowed returns true only when the launcher may already bind this
        // provider for the widget's user profile; the widget is then ready to configure or place
        // at once.
        if (AppWidgetManager.getInstance(getActivity()).bindAppWidgetIdIfAllowed(widgetId, info.getProfile(),
                info.provider, null)) {
            if (info.configure != null) {
                startConfigure(widgetId, info);
            } else {
                addToHomeScreen(widgetId, info);
            }
        } else {
            // The user is asked once to let the launcher bind widgets.
            mPendingWidgetId = widgetId;
            mPendingInfo = info;
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.getProfile());
            startActivityForResult(intent, REQUEST_BIND_APPWIDGET);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other requests, or results arriving after the pending state was cleared, are
        // ignored.
        if ((requestCode != REQUEST_BIND_APPWIDGET && requestCode != REQUEST_CONFIGURE_APPWIDGET)
                || mPendingInfo == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // After a granted bind, a widget with a configure activity still goes through it;
            // startConfigure keeps the pending fields set, which is why this returns before they
            // are cleared.
            if (requestCode == REQUEST_BIND_APPWIDGET && mPendingInfo.configure != null) {
                startConfigure(mPendingWidgetId, mPendingInfo);
                return;
            }
            addToHomeScreen(mPendingWidgetId, mPendingInfo);
        } else {
            ((Launcher) getActivity()).getAppWidgetHost().deleteAppWidgetId(mPendingWidgetId);
        }
        // This runs after an add or after a cancel; clearing the fields makes a second result for
        // the same request do nothing.
        mPendingInfo = null;
        mPendingWidgetId = -1;
    }

    /** Runs the widget's configuration activity; the widget is added once it returns OK. */
    private void startConfigure(int widgetId, AppWidgetProviderInfo info) {
        // The pair is stored again because the path in onItemClick where binding succeeds at once
        // reaches here without having set them.
        mPendingWidgetId = widgetId;
        mPendingInfo = info;
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        startActivityForResult(intent, REQUEST_CONFIGURE_APPWIDGET);
    }

    /** Puts the widget in the first free cells of the shown page that fit its minimum size. */
    private void addToHomeScreen(int widgetId, AppWidgetProviderInfo info) {
        Launcher launcher = (Launcher) getActivity();
        CellLayout page = launcher.getWorkspace().getCurrentCellLayout();
        // The cells needed are the minimum size divided by the cell size, rounded up, at least 1
        // and at most the grid: a 250 px minimum width over 120 px cells gives ceil(2.08) = 3
        // columns. The inner Math.max(1, …) avoids dividing by a cell size of 0.
        int spanX = Math.min(page.getCountX(), Math.max(1, (int) Math.ceil((double) info.minWidth / Math.max(1, page.getCellWidth()))));
        int spanY = Math.min(page.getCountY(), Math.max(1, (int) Math.ceil((double) info.minHeight / Math.max(1, page.getCellHeight()))));
        // The scan goes through rows top to bottom, then columns left to right, so the first free
        // block in reading order wins; the loop bounds keep the whole span inside the grid.
        for (int y = 0; y + spanY <= page.getCountY(); y++) {
            for (int x = 0; x + spanX <= page.getCountX(); x++) {
                if (isVacant(page, x, y, spanX, spanY)) {
                    LauncherAppWidgetInfo item = new LauncherAppWidgetInfo(widgetId, info.provider);
                    item.spanX = spanX;
                    item.spanY = spanY;
                    // The item is written with the screen id found from the page's index in the
                    // workspace; it appears through the forced model reload that follows, not
                    // through a view added here.
                    LauncherModel.addItemToDatabase(launcher, item, LauncherSettings.Favorites.CONTAINER_DESKTOP,
                            launcher.getWorkspace().getScreenIdForPage(launcher.getWorkspace().indexOfChild(page)),
                            x, y, false);
                    LauncherAppState.getInstance().getModel().forceReload();
                    runExitAnimation();
                    return;
                }
            }
        }
        // With no free block, the allocated id is given back to the host and a toast says there is
        // no room.
        launcher.getAppWidgetHost().deleteAppWidgetId(widgetId);
        android.widget.Toast.makeText(launcher, R.string.widget_no_room, android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true when none of the spanX by spanY cells starting at (x, y) is occupied, stopping
     * at the first occupied one.
     */
    private static boolean isVacant(CellLayout page, int x, int y, int spanX, int spanY) {
        for (int i = x; i < x + spanX; i++) {
            for (int j = y; j < y + spanY; j++) {
                if (page.isOccupied(i, j)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void runExitAnimation() {
        // Closing takes two calls in this order: the listener is first told that a close is
        // coming, then asked to close.
        notifyFragmentWillRequestClose();
        notifyFragmentRequestClose();
    }

    @Override
    public boolean canSaveInstanceState() {
        // Kept while the bind or configure activity is open, so that its result comes back here.
        return mPendingInfo != null;
    }

    /**
     * The stack-appearance and focus callbacks need nothing from this fragment.
     */
    @Override
    public void onPushLauncherStackedAppearance(OnFragmentInteractionListener launcher) {
    }

    @Override
    public void onPopLauncherStackedAppearance(FragmentActivity launcher, boolean isForwardPop) {
    }

    @Override
    public void focusFragment(boolean allowAnimation) {
    }

    @Override
    public void unfocusFragment(boolean allowAnimation) {
    }

    /**
     * Adapter over the provider list read in onCreateView; item ids are just the positions.
     */
    private class WidgetsAdapter extends BaseAdapter {
        private final List<AppWidgetProviderInfo> mWidgets;

        WidgetsAdapter(List<AppWidgetProviderInfo> widgets) {
            mWidgets = widgets;
        }

        @Override
        public int getCount() {
            return mWidgets.size();
        }

        @Override
        public AppWidgetProviderInfo getItem(int position) {
            return mWidgets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused when the list passes a convertView, so the label and icon are set
            // again every time.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.widgets_list_item, parent, false);
            AppWidgetProviderInfo info = getItem(position);
            ((TextView) view.findViewById(R.id.widget_label)).setText(info.loadLabel(parent.getContext().getPackageManager()));
            // The icon comes from the launcher's icon cache, looked up by the package's launch
            // intent and the widget's user profile; a package without a launch intent gets the
            // cache's default icon.
            Intent app = parent.getContext().getPackageManager().getLaunchIntentForPackage(info.provider.getPackageName());
            ImageView icon = (ImageView) view.findViewById(R.id.widget_icon);
            if (app != null) {
                icon.setImageBitmap(LauncherAppState.getInstance().getIconCache().getIcon(app,
                        UserHandleCompat.fromUser(info.getProfile())));
            } else {
                icon.setImageBitmap(LauncherAppState.getInstance().getIconCache()
                        .getDefaultIcon(UserHandleCompat.myUserHandle()));
            }
            return view;
        }
    }
}
