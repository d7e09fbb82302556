/*
 * Shows one search entity as a stack of card fragments in its own activity, and offers a static
 * entry point that starts it from other screens. startCardActivity packs the entity and the search
 * bar bounds into an intent; onCreate injects the managers, reads the entity back (or rebuilds it
 * from a shortcut intent) and runs its CLICK action on a fresh start. FragmentHelper owns the card
 * stack, and the activity finishes when that stack is empty on resume or when its last card asks
 * to close. Cards reach the injected managers, the launch path and the permission path through the
 * listener methods implemented here.
 */
package com.belriza.simplesearchlauncher.activity;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.alronia.screen.CardActivityTranslucent;
import com.alronia.screen.TransparentLauncher;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.db.SearchItemDataDb;
import com.belriza.simplesearchlauncher.fragment.ActionItemsCardFragment;
import com.belriza.simplesearchlauncher.fragment.EntityCardFragment;
import com.belriza.simplesearchlauncher.fragment.LauncherStackableFragment;
import com.belriza.simplesearchlauncher.fragment.browse.BrowseFragment;
import com.belriza.simplesearchlauncher.fragment.browse.filter.BrowseFilterFragment;
import com.belriza.simplesearchlauncher.jigsaw.JigsawEntityDataLauncher;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.RemoteAppEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.managers.BaseEntityManager;
import com.belriza.simplesearchlauncher.model.managers.BrowserHistoryManager;
import com.belriza.simplesearchlauncher.model.managers.CalendarEventManager;
import com.belriza.simplesearchlauncher.model.managers.ContactEntityManager;
import com.belriza.simplesearchlauncher.model.managers.GooglePlacesManager;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.MusicEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlacesRealtimeManager;
import com.belriza.simplesearchlauncher.model.managers.RemoteAppEntityManager;
import com.belriza.simplesearchlauncher.model.managers.SettingsDeeplinkManager;
import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.miletix.smartlauncher.FragmentHelper;
import com.miletix.smartlauncher.ItemInfo;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherApplication;
import com.miletix.smartlauncher.SearchItemShortcutHandler;
import com.miletix.smartlauncher.SearchUiHelper;
import com.miletix.smartlauncher.dragndrop.DragSource;
import com.zenui.theme.launcher.asus.R;

import javax.inject.Inject;

public class CardActivity extends FragmentActivity implements SafeActivityStarter, EntityCardFragment.OnFragmentInteractionListener, LauncherStackableFragment.OnFragmentInteractionListener, BrowseFragment.OnFragmentInteractionListener, BrowseFilterFragment.OnFragmentInteractionListener {
    private final static String TAG = CardActivity.class.getSimpleName();
    /**
     * Static, so one helper is shared by every CardActivity instance and outlives any single one;
     * startActivitySafely and onRequestPermissionsResult both go through it.
     */
    private static PermissionHelper sPermissionHelper = new PermissionHelper(0);

    /**
     * Built in onCreate from the injected managers; its drag sink turns a drag gesture into adding
     * a shortcut.
     */
    private SearchItemShortcutHandler mSearchItemShortcutHandler;
    /**
     * Owns the stack of card fragments; created before super.onCreate so it exists when restored
     * fragments reattach.
     */
    private FragmentHelper mFragmentHelper;
    private AnalyticsHandler mAnalyticsHandler;

    @Inject
    SearchConfigManager searchConfigManager;
    @Inject
    LocalAppsManager localAppsManager;
    @Inject
    RemoteAppEntityManager remoteAppEntityManager;
    @Inject
    ContactEntityManager contactEntityManager;
    @Inject
    CalendarEventManager calendarEventManager;
    @Inject
    BrowserHistoryManager browserHistoryManager;
    @Inject
    SettingsDeeplinkManager settingsDeeplinkManager;
    @Inject
    GooglePlacesManager googlePlacesManager;
    @Inject
    PlaceEntityManager placeEntityManager;
    @Inject
    TvContentEntityManager tvContentEntityManager;
    @Inject
    MusicEntityManager musicEntityManager;
    @Inject
    PlacesRealtimeManager placesRealtimeManager;
    @Inject
    SearchItemDataDb searchItemDataDb;
    @Inject
    SuggestionEntityManager suggestionEntityManager;
    @Inject
    JigsawEntityDataLauncher jigsawLauncher;

    /**
     * entityData must not be null, since its item type is read for the animation choice and the
     * analytics event. Example: widget_enabled true, a non-launcher context and newTask true start
     * CardActivityTranslucent with NEW_TASK and CLEAR_TASK; the same call from a
     * TransparentLauncher starts CardActivity in the caller's task.
     */
    public static void startCardActivity(Context context, BaseEntityData entityData, boolean newTask, Rect searchBarBounds) {
        Intent i = new Intent("com.belriza.ACTION_VIEW_ENTITY");
        if (context instanceof TransparentLauncher) {
            newTask = false;
        }
        // The translucent subclass is used only in widget mode and only when the caller is not the
        // TransparentLauncher.
        if (context.getResources().getBoolean(R.bool.widget_enabled) && !(context instanceof TransparentLauncher)) {
            i.setClass(context, CardActivityTranslucent.class);
        } else {
            i.setClass(context, CardActivity.class);
        }

        if (newTask) {
            // CLEAR_TASK drops whatever the target task already holds, so the card opens alone in
            // its task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        i.putExtra("EXTRA_SEARCH_BAR_BOUNDS", searchBarBounds);
        i.putExtra("EXTRA_ENTITY", entityData);
        // Suggestions open with the default transition; every other type gets the custom enter
        // animation, matching the same check in onCreate.
        if (entityData.getItemType() != SearchConfigManager.SearchItemType.ENTITY_SUGGESTION) {
            ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.task_open_enter, R.anim.no_anim_short_animation_time);
            context.startActivity(i, options.toBundle());
        } else {
            context.startActivity(i);
        }

        AnalyticsHandler.getInstance().logEvent("ev_browse_view_card_open",
                new AnalyticsHandler.EventProp()
                .add("item_type", entityData.getItemType().toString())
                .add("item_label", entityData.getLabel()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first: the shortcut handler below is built from injected managers, and
        // fragments restored inside super.onCreate may call the manager getters.
        LauncherApplication.getInjector(this).getLauncherAppComponent().inject(this);
        this.mAnalyticsHandler = AnalyticsHandler.getInstance();

        // set up search asset shortcut handler
        SearchItemShortcutHandler.DragSink dragSink = new SearchItemShortcutHandler.DragSink() {
            @Override
            public void startDrag(View dragView, ItemInfo dragInfo, DragSource source) {
                // Reads the field when the drag happens, so it does not matter that the field is
                // assigned only after this sink is created.
                mSearchItemShortcutHandler.addShortcutToNonShortcutLaunchers(dragInfo);
            }
        };
        this.mSearchItemShortcutHandler = new SearchItemShortcutHandler(this, dragSink, this.localAppsManager,
                this.contactEntityManager, this.placeEntityManager, this.tvContentEntityManager, this.musicEntityManager,
                this.suggestionEntityManager, this.searchItemDataDb);

        this.mFragmentHelper = new FragmentHelper(this, null);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_activity);

        BaseEntityData entityData = getEntityData();
        // No entity from the extra or from the shortcut intent means there is nothing to show.
        if (entityData == null) {
            finish();
        } else {
            // Only on a fresh start; after recreation the restored stack is kept and the click is
            // not replayed, which would otherwise push a duplicate card.
            if (mFragmentHelper.getStackFragmentCount() == 0) {
                entityData.handleAction(SearchItemData.ActionType.CLICK, this);
            }

            localAppsManager.finishStartup();
            if (entityData.getItemType() != SearchConfigManager.SearchItemType.ENTITY_SUGGESTION) {
                overridePendingTransition(R.anim.task_open_enter, R.anim.no_anim_short_animation_time);
            }
            if (entityData instanceof RemoteAppEntityData) {
                // The activity finishes first, then hands off using the application context, which
                // stays valid while this activity goes away.
                if (getIntent().getBooleanExtra("EXTRA_GO_TO_PLAYSTORE", false) == true) {
                    mAnalyticsHandler.setGoogleAnalyticsScreen("GooglePlay");
                    finish();
                    // go to play store and finish
                    RemoteAppEntityData remoteAppEntityData = (RemoteAppEntityData) entityData;
                    remoteAppEntityData.sendToPlayStore(getApplicationContext());
                }
            }

        }
    }

    /**
     * Prefers the serialized EXTRA_ENTITY and falls back to the shortcut handler parsing the
     * intent; can return null. It re-reads the intent on every call, including from
     * onStackableFragmentRequestClose.
     */
    private BaseEntityData getEntityData() {
        BaseEntityData entityData = (BaseEntityData) getIntent().getSerializableExtra("EXTRA_ENTITY");
        if (entityData == null) {
            entityData = this.mSearchItemShortcutHandler.getEntity(this, getIntent());
        }
        return entityData;
    }


    @Override
    protected void onStart() {
        super.onStart();
        this.mFragmentHelper.onStart();
    }

    @Override
    protected void onResume() {
        // Uses the runtime class name, so CardActivityTranslucent reports its own screen name.
        this.mAnalyticsHandler.setGoogleAnalyticsScreen(this.getClass().getSimpleName());
        super.onResume();

        this.mFragmentHelper.onResume();

        // After resume the CLICK action has had its chance to push a card; if the stack is still
        // empty there is nothing to display, so the activity closes.
        if (this.mFragmentHelper.getStackFragmentCount() == 0) {
            finish();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save fragment state
        this.mFragmentHelper.onSaveInstanceState(outState);
        // Fragment stack state goes into the same bundle before the framework saves its own state.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The call kept by startActivitySafely is placed once CALL_PHONE is granted.
        if (!sPermissionHelper.handleRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
            // Request codes the helper does not claim fall through to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // With a card on top, back only runs that card's exit animation and logs the close; super
        // is not called, so the activity is not finished here.
        LauncherStackableFragment fragment = this.mFragmentHelper.getCurrentStackFragment();
        if (fragment != null) {
            fragment.runExitAnimation();
            if (fragment instanceof EntityCardFragment) {
                EntityCardFragment entityCardFragment = (EntityCardFragment) fragment;
                BaseEntityData entityData = entityCardFragment.getEntityData();
                if (entityData != null) {
                    AnalyticsHandler.getInstance().logEvent("ev_entity_card_closed",
                            new AnalyticsHandler.EventProp()
                                    .add("card_type", entityData.getItemType().toString())
                                    .add("close_action", "phone_back_button"));
                }
            } else if (fragment instanceof ActionItemsCardFragment) {
                AnalyticsHandler.getInstance().logEvent("ev_card_action_subcard_dismissed",
                        new AnalyticsHandler.EventProp()
                                .add("action_type", "back_button"));
            }
        } else {
            // Default back behaviour applies only when no card is on the stack.
            super.onBackPressed();
        }
    }

    // Injectable getters

    @Override
    public LocalAppsManager getLocalAppsManager() {
        return this.localAppsManager;
    }

    @Override
    public RemoteAppEntityManager getRemoteAppEntityManager() {
        return this.remoteAppEntityManager;
    }

    @Override
    public PlaceEntityManager getPlaceEntityManager() {
        return this.placeEntityManager;
    }

    @Override
    public TvContentEntityManager getTvContentEntityManager() {
        return this.tvContentEntityManager;
    }

    @Override
    public MusicEntityManager getMusicEntityManager() {
        return this.musicEntityManager;
    }

    @Override
    public ContactEntityManager getContactEntityManager() {
        return this.contactEntityManager;
    }

    @Override
    public SuggestionEntityManager getSuggestionEntityManager() {
        return this.suggestionEntityManager;
    }

    @Override
    public BaseEntityManager getEntityManager(BaseEntityData entity) {
        // Picks the manager matching the entity's kind via SearchUiHelper from the six managers
        // passed in.
        return SearchUiHelper.getEntityManager(entity, this.placeEntityManager, this.tvContentEntityManager, this.musicEntityManager, this.contactEntityManager, this.remoteAppEntityManager, this.suggestionEntityManager);
    }

    @Override
    public boolean supportsShortcutDrag() {
        // Dragging a card out as a shortcut is offered only when widget mode is off.
        return (getResources().getBoolean(R.bool.widget_enabled) == false);
    }

    @Override
    public int getShortcutIconSize() {
        // The system launcher's large icon size, in pixels, is used for shortcut icons.
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getLauncherLargeIconSize();
    }

    @Override
    public void showEntityData(BaseEntityData entityData) {
        // The first entity becomes the root card in top_layout. Later entities go to the jigsaw
        // launcher, and if it returns false a new card activity is started in this task with this
        // activity's search bar bounds.
        if (this.mFragmentHelper.getStackFragmentCount() == 0) {
            this.mFragmentHelper.showEntityData(R.id.top_layout, entityData);
        } else {
            if (!jigsawLauncher.launch(this, entityData)) {
                startCardActivity(this, entityData, false, getSearchBarBounds());
            }
        }
    }

    /**
     * Left empty: this activity does no search-bar or list animation for these listener callbacks.
     */
    @Override
    public void scaleBackSearch(boolean shouldAnimate) {

    }

    @Override
    public void scaleFrontSearch(boolean shouldAnimate) {

    }

    @Override
    public void hideRecyclerView(boolean animated) {

    }

    @Override
    public void showRecyclerView(boolean animated) {

    }

    public int getStackFragmentCount() {
        return this.mFragmentHelper.getStackFragmentCount();
    }

    @Override
    public LauncherStackableFragment getStackFragmentAt(int index) {
        return this.mFragmentHelper.getStackFragmentAt(index);
    }

    @Override
    public void onStackableFragmentWillRequestClose(LauncherStackableFragment fragment) {
        this.mFragmentHelper.onStackableFragmentWillRequestClose(fragment);
    }

    @Override
    public void onStackableFragmentRequestClose(LauncherStackableFragment fragment) {
        // Closing the last card finishes the activity instead of popping the stack. The slide-down
        // exit plays unless the entity is a suggestion with widget mode off; for example, a
        // suggestion in widget mode still slides down.
        if (this.getStackFragmentCount() == 1) {
            finish();
            BaseEntityData entityData = getEntityData();
            if ((entityData != null && entityData.getItemType() != SearchConfigManager.SearchItemType.ENTITY_SUGGESTION)
                    || getResources().getBoolean(R.bool.widget_enabled) == true) {
                overridePendingTransition(R.anim.no_anim_short_animation_time, R.anim.card_exit_slide_down_bottom);
            }
        } else {
            // Deeper cards are popped by the helper, leaving the activity open.
            this.mFragmentHelper.onStackableFragmentRequestClose(fragment);
        }
    }

    @Override
    public void pushStackFragment(LauncherStackableFragment fragment) {
        this.mFragmentHelper.pushStackFragment(R.id.top_layout, fragment);
    }

    @Override
    public boolean providesTransitionAnimation() {
        // True only when exactly one card is on the stack.
        return this.getStackFragmentCount() == 1;
    }

    @Override
    public void onBrowseQuery(CharSequence query) {

    }

    @Override
    public Rect getSearchBarBounds() {
        // Bounds passed by the starting screen win; without them the last saved search bar
        // position is rebuilt.
        Rect bounds = getIntent().getParcelableExtra("EXTRA_SEARCH_BAR_BOUNDS");
        if (bounds == null) {
            bounds = getSavedSearchBarBounds();
        }
        return bounds;
    }

    /**
     * Each stored coordinate has its own default, and later defaults build on earlier results, so
     * a stored left with no stored right gives right = frame right minus that left. Example at
     * density 2.0, frame top 48 px, frame right 1080: l=20, t=48+40=88, r=1060, b=88+96=184.
     */
    private Rect getSavedSearchBarBounds() {
        SharedPreferences prefs = this.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE);

        Rect rect = new Rect();
        Window window = this.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // The top of the visible display frame is taken as the status bar height.
        int statusBarHeight = rect.top;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int l = prefs.getInt("search_bar_left_coord", (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics));
        int t = prefs.getInt("search_bar_top_coord", statusBarHeight + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics));
        int r = prefs.getInt("search_bar_right_coord", rect.right - l);
        int b = prefs.getInt("search_bar_bottom_coord", t + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics));
        Rect result = new Rect(l, t, r, b);
        return result;
    }

    @Override
    public boolean startActivitySafely(Intent intent) {
        // When the helper returns false the intent is not started here and the method returns
        // false; per the comment in onRequestPermissionsResult, a CALL_PHONE intent is placed
        // later once that permission is granted.
        boolean permission = sPermissionHelper.checkIntentPermission(this, intent);
        if (permission) {
			try {
				startActivity(intent);
				return true;
			}
			catch (SecurityException e) {
				// A SecurityException is reported with a toast and a log entry, and the method
				// returns false.
				Toast.makeText(this, R.string.msg_no_generic_permission, Toast.LENGTH_SHORT).show();
				Log.e(TAG, "CardActivity does not have the permission to launch " + intent +
                        ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                        "or use the exported attribute for this activity. "
						+ "intent=" + intent, e);
			}
        }
        return false;
    }
}
