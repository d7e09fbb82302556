package com.belriza.simplesearchlauncher.model.managers;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.alronia.jigsaw.R;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.belriza.simplesearchlauncher.adapter.EntityGraphicsHelper;
import com.belriza.simplesearchlauncher.drawable.TextDrawable;
import com.belriza.simplesearchlauncher.model.itemdata.ActionEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.AppLinkData;
import com.belriza.simplesearchlauncher.model.itemdata.ContactEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.model.search.TrieTreeSearchManager;
import com.belriza.simplesearchlauncher.utils.Constants;
import com.belriza.simplesearchlauncher.utils.GraphicsHelper;
import com.belriza.simplesearchlauncher.utils.StringUtil;
import com.miletix.smartlauncher.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * This class encapsulates all logic/tasks related to contact items:
 *   - loading active contacts data from the device
 *   - producing contact items and appropriate list of contacts actions and app links
 *   - providing contact items for searching
 *   - saving default app-link per contact action
 *   - exposing data-set-observable to get notified when data has changed.
 *   - generating shortcuts for contact items, including initials drawable, if
 *     there is no contact picture.
 *
 */
public class ContactEntityManager extends BaseEntityManager<ContactEntityData> {

    public interface ContactsSearchListener {
        void onContactsResult(List<SearchItemData> results, String query, boolean done);
    }

    private static final String TAG = ContactEntityManager.class.getSimpleName();

    final private static String[] QUERY_PROJECTION = {
            ContactsContract.Contacts.NAME_RAW_CONTACT_ID,
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.LAST_TIME_CONTACTED
    };

    // The time 90 days in past, to use when loading recent contacts.
    // We load recent contacts plus all others that have recent contact-usage.
    private final long RECENT_CONTACT_PAST_TIME = 90L * Constants.MILLIS_IN_DAY;

    // Set to true once the main phone contacts have been loaded.
    private boolean mainContactsLoaded;

    // Set to true when a full update (import contacts changes) is pending.
    private volatile boolean hasUpdatePending;

    // Set to true when a full update job is in progress (for load monitoring)
    private volatile boolean isLoadingContacts;

    // Guards hasUpdatePending and isLoadingContacts when they are checked or changed together.
    private final Object loadContactsLock = new Object();

    // Set to true when contacts filtering/searching is in progress
    private volatile boolean isSearchInProgress;

    // The next query the search thread needs to run, or null if there is none.
    private volatile String pendingSearchQuery;

    // Guards pendingSearchQuery and isSearchInProgress when they are checked or changed together.
    private final Object searchStateLock = new Object();

    // Current contact search query. Used by search thread to check
    // if query result is still valid.
    private String currentSearchQuery;
    /**
     * Guards currentSearchQuery, which is written from the caller's thread and read by the search
     * thread.
     */
    private Object searchQueryCheckLock = new Object();

    // Item id of the contact whose high-res photo is currently being synced.
    private String syncingContactId;

    // Set to true if the startup load has been completed. The manager should wait for
    // this to happen to start loading contacts, to avoid keeping the UI thread busy
    // in startup.
    private boolean startupCompleted;

    private TrieTreeSearchManager trieTreeSearchManager;

    // Map of all the loaded contacts for the phone. Contains the item id and
    // contact reference for each contact item.
    private Map<String, ContactEntityData> phoneContactsMap;
    /**
     * Sorts actions by ascending override order.
     */
    private static Comparator contactActionsSortComparator = new Comparator<ActionEntityItem>() {
        @Override
        public int compare(ActionEntityItem lhs, ActionEntityItem rhs) {
            return Integer.compare(lhs.getOverrideOrder(), rhs.getOverrideOrder());
        }
    };

    private DataSetObservable dataSetObservable;
    private SyncHighResContactsPhotosJob syncContactsPhotosJob;

    // Handler to perform actions in main thread.
    private Handler mainHandler;

    private enum ContactActionType {
        CALL,
        TEXT,
        EMAIL,
        WHATSAPP,
        SKYPE,
        HANGOUT,
        OPEN_CONTACT
    }

    public ContactEntityManager(Context context, LocalAppsManager localAppsManager,
                                SearchConfigManager searchConfigManager) {
        // Registrations below hold this manager for the lifetime of the application and the
        // content resolver.
        super(context, localAppsManager, null, searchConfigManager);
        trieTreeSearchManager = TrieTreeSearchManager.getInstance();

        phoneContactsMap = Collections.synchronizedMap(new HashMap<String, ContactEntityData>());

        dataSetObservable = new DataSetObservable();
        syncContactsPhotosJob = new SyncHighResContactsPhotosJob();
        mainHandler = new Handler(Looper.getMainLooper());

        // Register as Application LifeCycle Callback to know when the app is in
        // foreground state again.
        ((Application)context.getApplicationContext()).registerActivityLifecycleCallbacks(
                mActivityLifecycleCallbacks);

        // Register as contacts change listener.
        context.getContentResolver().registerContentObserver(
                ContactsContract.Data.CONTENT_URI, true, contactsChangeObserver);

        // Register as Startup completed listener.
        LoadingNotificationsHelper.registerStartupCompletedListener(startupCompletedListener);
    }

    /**
     * Registers the data-set observer with this manager. The observer will get
     * notified when the contacts data changes.
     *
     * @param observer the observer with onChanged() implemented.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        // DataSetObservable throws IllegalStateException for an observer registered twice. That
        // case is ignored here, but a null observer's exception is not caught.
        try {
            dataSetObservable.registerObserver(observer);
        } catch (IllegalStateException e) {
            //ignore if observer has already been registered.
        }
    }

    /**
     * Unregisters the data-set observer previously registered.
     *
     * @param observer the observer to unregister.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        try {
            dataSetObservable.unregisterObserver(observer);
        } catch (IllegalStateException e) {
            //ignore if observer not registered.
        }
    }

    /**
     * Starts loading the phone contacts in background. If a load is already running,
     * it will load again once finished.
     */
    private void loadPhoneContacts() {
        // The pending flag is raised before the running check. A request that arrives while a load
        // is in progress is then caught by the while loop below rather than dropped.
        synchronized (loadContactsLock) {
            hasUpdatePending = true;
            if (isLoadingContacts || !hasContactsPermission()) {
                return;
            }
            isLoadingContacts = true;
        }
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Loop until no new request came in during the last pass. Several change
                // notifications during one load give at most one extra full pass, not one per
                // notification.
                while (true) {
                    synchronized (loadContactsLock) {
                        if (!hasUpdatePending) {
                            isLoadingContacts = false;
                            break;
                        }
                        hasUpdatePending = false;
                    }
                    loadMainPhoneContacts();
                    loadMainPhoneContactsNicknames();
                    mainContactsLoaded = true;
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Returns an entity data for the identifier specified. The entity id will look
    // like this: cid_LOOKUP_KEY, and we need to identify that LOOKUP_KEY in order to get
    // the contact URI that the application expects. Any other id is parsed as a lookup URI.
    public ContactEntityData getContactEntity(String contactItemId) {
        // Contacts already in phoneContactsMap are returned without a query. A null id gives null.
        ContactEntityData contactEntity = null;
        if (contactItemId != null) {
            // TODO : optimize and DO NOT load all contact item.
            contactEntity = phoneContactsMap.get(contactItemId);

            if (contactEntity == null) {
                // Ids of the form "cid_" plus a lookup key are queried by key. For example,
                // "cid_abc" looks up "abc". Any other string is treated as a lookup URI.
                if (contactItemId.startsWith("cid_")) {
                    String lookupKey = contactItemId.substring(4);
                    contactEntity = getContactByLookupKey(lookupKey);
                } else {
                    Uri lookupUri = null;
                    try {
                        lookupUri = Uri.parse(contactItemId);
                    } catch (Exception e) {
                        Log.e(TAG, "Could not parse contactItemId into URI (" + contactItemId + ")");
                        return null;
                    }
                    contactEntity = getContactByLookupUri(lookupUri);
                }
            }
        }

        return contactEntity;
    }

    @Override
    public AppLinkData getDefaultItemForAction(ActionEntityItem actionItem) {
        AppLinkData defaultLink = null;

        if (actionItem != null && actionItem.getAppLinks() != null
                && !actionItem.getAppLinks().isEmpty()) {
            if (!(actionItem.getParentEntity() instanceof ContactEntityData)) {
                Log.e(TAG, "The action's parent entity must be a Contact Entity.");
                throw new IllegalArgumentException("The action's parent entity must be a Contact Entity.");
            }

            // The stored default key is the contact item id followed by the action type name, for
            // example "cid_abc" + "CALL". Renaming a ContactActionType constant orphans defaults
            // and usage counts already saved under the old name.
            String actionItemId = actionItem.getParentEntity().getItemId() + actionItem.getActionType();
            String defaultItemId = UserProfileManager.getInstance().getDefaultActionItem(actionItemId);

            // Only a link still present in this action's list can be the default. A saved id whose
            // link disappeared gives null.
            if (defaultItemId != null) {
                for (AppLinkData appLink : actionItem.getAppLinks()) {
                    if (appLink != null && appLink.getItemId() != null
                            && appLink.getItemId().equals(defaultItemId)) {
                        return appLink;
                    }
                }
            }
        }

        return defaultLink;
    }

    @Override
    public void setDefaultItemForAction(ActionEntityItem actionItem, AppLinkData appLink) {
        if (actionItem != null && actionItem.getAppLinks() != null
                && appLink != null) {
            // Make sure the app links list contains the given default app-link.
            if (!(actionItem.getParentEntity() instanceof ContactEntityData)) {
                Log.e(TAG, "The action's parent entity must be a Contact Entity.");
                throw new IllegalArgumentException("The action's parent entity must be a Contact Entity.");
            }

            // The default is saved only when appLink is one of this action's links. The app links
            // are refreshed and a change is signalled either way.
            for (AppLinkData link : actionItem.getAppLinks()) {
                if (link != null && link.getItemId() != null
                        && link.getItemId().equals(appLink.getItemId())) {
                    String itemId = actionItem.getParentEntity().getItemId() + actionItem.getActionType();
                    UserProfileManager.getInstance().setDefaultActionItem(itemId, appLink.getItemId());
                    break;
                }
            }

            // Update the contact action items and notify data changed.
            ContactEntityData contactEntity = (ContactEntityData) actionItem.getParentEntity();
            synchronized (contactEntity) {
                updateContactAppLinks(contactEntity);
                contactEntity.incrementUpdateVersion();
                notifyActiveEntityChanged(null);
            }
        }
    }

    @Override
    public void clearDefaultItemForAction(ActionEntityItem actionItem) {
        if (actionItem != null) {
            if (!(actionItem.getParentEntity() instanceof ContactEntityData)) {
                Log.e(TAG, "The action's parent entity must be a Contact Entity.");
                throw new IllegalArgumentException("The action's parent entity must be a Contact Entity.");
            }

            String itemId = actionItem.getParentEntity().getItemId() + actionItem.getActionType();
            UserProfileManager.getInstance().clearDefaultActionItem(itemId);

            ContactEntityData contactEntity = (ContactEntityData) actionItem.getParentEntity();
            synchronized (contactEntity) {
                updateContactAppLinks(contactEntity);
                contactEntity.incrementUpdateVersion();
                notifyActiveEntityChanged(null);
            }
        }
    }

    @Override
    public void recordRepeatActionUsage(ActionEntityItem actionItem, AppLinkData appLink) {
        if (actionItem != null && actionItem.getAppLinks() != null
                && appLink != null) {
            // Make sure the app links list contains the given default app-link.
            if (!(actionItem.getParentEntity() instanceof ContactEntityData)) {
                Log.e(TAG, "The action's parent entity must be a Contact Entity.");
                throw new IllegalArgumentException("The action's parent entity must be a Contact Entity.");
            }

            boolean foundLink = false;
            for (AppLinkData link : actionItem.getAppLinks()) {
                if (link != null && link.getItemId() != null
                        && link.getItemId().equals(appLink.getItemId())) {
                    foundLink = true;
                    break;
                }
            }

            // If the action item contains the specified app link, record the usage
            if (foundLink) {
                String itemId = actionItem.getParentEntity().getItemId() + actionItem.getActionType();
                UserProfileManager.getInstance().recordRepeatActionUsage(itemId, appLink.getItemId());
            }
        }
    }

    @Override
    public int getRepeatActionUsageCount(ActionEntityItem actionItem) {
        if (actionItem == null || actionItem.getAppLinks() == null || actionItem.getAppLinks().isEmpty()) {
            return 0;

        } else {
            // Unlike the methods above, this does not check the parent entity type.
            String itemId = actionItem.getParentEntity().getItemId() + actionItem.getActionType();
            return UserProfileManager.getInstance().getRepeatActionUsageCount(itemId);
        }
    }

    @Override
    public void prepareToDisplayEntity(ContactEntityData contactEntity) {
        // A contact that is already active is not reloaded. Contacts not yet in the map are added
        // so that later lookups and searches find them.
        if (contactEntity == null || isActiveEntity(contactEntity)) {
            return;
        }
        setActiveEntity(contactEntity);

        // In case the contact is not already registered, register it.
        if (!phoneContactsMap.containsKey(contactEntity.getItemId())) {
            phoneContactsMap.put(contactEntity.getItemId(), contactEntity);

            // Because user will be accessing this contact, make sure to add it
            // to the lookup tree, temporally, in case the tree was built without it
            trieTreeSearchManager.insert(contactEntity);
        }

        // Load the app links asynchronously and after that if there is no high-res
        // contact photo in local storage, search/fetch the photo.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Load the actions asynchronously so it will not slow down the entry animation
                if (activeEntity != null && activeEntity == contactEntity) {

                    synchronized (activeEntityLock) {

                        // Update the contact action items and notify active data changed.
                        updateContactAppLinks(activeEntity);
                        activeEntity.incrementUpdateVersion();
                        notifyActiveEntityChanged(null);
                    }

                    // If the contact has no high-res photo, start the sync service to load it.
                    if (!contactHasHighResPhoto(contactEntity)) {
                        syncContactHighResPhoto(contactEntity);
                    }
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same steps as prepareToDisplayEntity, run on the calling thread.
     */
    public void prepareToDisplayEntitySynchronous(ContactEntityData contactEntity) {
        if (contactEntity == null || isActiveEntity(contactEntity)) {
            return;
        }
        setActiveEntity(contactEntity);

        // In case the contact is not already registered, register it.
        if (!phoneContactsMap.containsKey(contactEntity.getItemId())) {
            phoneContactsMap.put(contactEntity.getItemId(), contactEntity);

            // Because user will be accessing this contact, make sure to add it
            // to the lookup tree, temporally, in case the tree was built without it
            trieTreeSearchManager.insert(contactEntity);
        }

        // Load the action items synchronously and after that if there is no high-res
        // contact (local) photo, search/fetch the online photo.
        if (activeEntity != null && activeEntity == contactEntity) {

            synchronized (activeEntityLock) {
                // Update the contact action items and notify active data changed.
                updateContactAppLinks(activeEntity);
                activeEntity.incrementUpdateVersion();
                notifyActiveEntityChanged(null);
            }

            // If the contact has no high-res photo, start the sync service to load it.
            if (!contactHasHighResPhoto(contactEntity)) {
                syncContactHighResPhoto(contactEntity);
            }
        }
    }

    private Bitmap getInitialsBitmap(ContactEntityData shortcutContact) {
        Drawable drawable = EntityGraphicsHelper.getInitialsDrawable(
                context,
                shortcutContact.getLabel(),
                shortcutContact.getItemId(),
                EntityGraphicsHelper.getSearchItemInitialsBuilder(context));
        int size = context.getResources().getDimensionPixelSize(R.dimen.shortcut_icon_dimension);
        return GraphicsHelper.getBitmap(drawable, size, size);
    }

    public Bitmap getShortcutBitmap(ContactEntityData shortcutContact, BaseBitmapDataSubscriber listener) {
        Bitmap bitmap = null;

        Uri shortcutImageFileUri = null;
        // The full photo is preferred over the thumbnail.
        if (shortcutContact.getPhotoUri() != null) {
            shortcutImageFileUri = shortcutContact.getPhotoUri();
        } else if (shortcutContact.getPhotoThumbUri() != null) {
            shortcutImageFileUri = shortcutContact.getPhotoThumbUri();
        }

        // With a photo, null is returned and the decoded image is delivered to listener on the UI
        // thread. Only the initials fallback returns a bitmap directly.
        if (shortcutImageFileUri == null) {
            bitmap = getInitialsBitmap(shortcutContact);

        } else {
            ImageRequest request = ImageRequest.fromUri(shortcutImageFileUri);
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            DataSource<CloseableReference<CloseableImage>> dataSource
                    = imagePipeline.fetchDecodedImage(request, null);
            dataSource.subscribe(listener, UiThreadImmediateExecutorService.getInstance());
        }

        return bitmap;
    }

    public String getShortcutUri(ContactEntityData shortcutContact) {
        String shortcutUri = null;
        if (shortcutContact.getPhotoUri() != null) {
            shortcutUri = shortcutContact.getPhotoUri().toString();

        } else if (shortcutContact.getPhotoThumbUri() != null) {
            shortcutUri = shortcutContact.getPhotoThumbUri().toString();

        } else {
            Bitmap bitmap = getInitialsBitmap(shortcutContact);
            shortcutUri = GraphicsHelper.getUri(bitmap);
        }
        return shortcutUri;
    }

    public String getOverlayUri(ContactEntityData contactEntity) {
        String overlayUri;
        if (contactEntity.getPhotoUri() != null) { //set normal photo icon
            overlayUri = contactEntity.getPhotoUri().toString();
        } else if (contactEntity.getPhotoThumbUri() != null) {
            overlayUri = contactEntity.getPhotoThumbUri().toString();
        } else { //set Initials drawable
            Resources res = context.getResources();
            TextDrawable.IShapeBuilder shapeBuilder = TextDrawable.builder()
                    .beginConfig()
                    .withBorder(res.getDimensionPixelSize(com.zenui.theme.launcher.asus.R.dimen.entity_header_contact_circle_border_width))
                    .fontSize(res.getDimensionPixelSize(com.zenui.theme.launcher.asus.R.dimen.entity_header_contact_initials_font_size))
                    .bold()
                    .endConfig();
            Drawable contactIconDrawable = EntityGraphicsHelper.getInitialsDrawable(
                    context,
                    contactEntity.getLabel(),
                    contactEntity.getItemId(),
                    shapeBuilder);
            int size = res.getDimensionPixelSize(R.dimen.media_overlay_dimension);
            Bitmap overlayBitmap = GraphicsHelper.getBitmap(contactIconDrawable, size, size);
            overlayUri = GraphicsHelper.getUri(overlayBitmap);
        }
        return overlayUri;
    }

    public String getHeaderUri(ContactEntityData contactEntity) {
        String overlayUri;
        // With a thumbnail, the header is tinted from the thumbnail's colour. Otherwise the header
        // is chosen from the contact's item id.
        if (contactEntity.getPhotoThumbUri() != null) { //tint the header with the photo's color
            Bitmap bitmap =
                    GraphicsHelper.getBitmap(context, contactEntity.getPhotoThumbUri());
            int color = GraphicsHelper.getTint(bitmap);
            overlayUri =
                    EntityGraphicsHelper.getHeaderImageUrl(context, color, targetImageDensity.getDensity());
        } else { //set generic header icon
            overlayUri =
                    EntityGraphicsHelper.getHeaderImageUrl(context, contactEntity.getItemId(), targetImageDensity.getDensity());
        }
        return overlayUri;
    }

    /**
     * Sets the current search query to the specified value. Used by the search
     * thread to determine if the last query is still the current query.
     *
     * @param query the query to set as current.
     */
    public void setCurrentSearchQuery(String query) {
        synchronized (searchQueryCheckLock) {
            currentSearchQuery = query;
        }
    }

    /**
     * Searches currently loaded contacts for contacts items that match the name mentioned
     * in the given query. Results are pushed/updated through a listener. Note that only
     * if given query is the same as the current search query, the query will be queued
     * and tracked. If is a different query, nothing will be done.
     *
     * @param nameFilter the filter for all words in the contact names (keywords).
     * @param unloadedOnly set to true to skip contacts that are already loaded.
     * @param listener the listener to notify with results.
     */
    public void searchContacts(final String nameFilter, final boolean unloadedOnly,
                               final ContactsSearchListener listener) {
        // Before the first full load, or for an empty filter, the listener gets an empty, final
        // result right away.
        if (!mainContactsLoaded || TextUtils.isEmpty(nameFilter)) {
            if (listener != null) {
                listener.onContactsResult(new ArrayList<SearchItemData>(), nameFilter, true);
            }
            return;
        }

        // Queries other than the one last set through setCurrentSearchQuery are ignored and get no
        // callback.
        if (!isCurrentSearchQuery(nameFilter)) return;

        // Only the latest query is kept. If several queries arrive while the search thread is
        // busy, only the last one runs once the thread loops.
        synchronized (searchStateLock) {
            pendingSearchQuery = nameFilter;
            // A running search thread will pick up pendingSearchQuery itself, so no second thread is
            // started.
            if (isSearchInProgress) return;
            isSearchInProgress = true;
        }

        // Use/reuse same thread to wait for update complete...
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read and clear the pending query as one step per pass. A query set after the
                // clear makes the loop run again.
                while (true) {
                    String query;
                    synchronized (searchStateLock) {
                        query = pendingSearchQuery;
                        if (query == null) {
                            isSearchInProgress = false;
                            break;
                        }
                        pendingSearchQuery = null;
                    }

                    // Each stage checks again whether the query is still current, so a stale query
                    // is dropped as early as possible instead of reaching the listener. The
                    // listener is called on this worker thread, not the main thread.
                    if (!isCurrentSearchQuery(query)) continue;
                    List<ContactEntityData> contactsFound = new ArrayList<ContactEntityData>();
                    queryContactsByName(query, unloadedOnly, query, contactsFound);

                    if (!isCurrentSearchQuery(query)) continue;
                    List<SearchItemData> results = trieTreeSearchManager.lookupFromItems(
                            StringUtil.normalizeString(query), contactsFound);

                    if (!isCurrentSearchQuery(query)) continue;
                    if (listener != null) {
                        listener.onContactsResult(results, query, true);
                    }
                }
            }
        }).start();
    }

    /**
     * Check if the given contact entity is considered a recent contact, meaning
     * the user has chosen it recently (has usage history).
     *
     * @param contact the contact to check.
     * @return true if contact is a recent contact, false otherwise.
     */
    public boolean isRecentContact(ContactEntityData contact) {
        if (contact == null) return false;
        return hasRecentContactUsageTime(contact.getUsageTimesList());
    }

    /**
     * Check if a contact, given its id and lookup key, should be considered as
     * a recent contact, meaning the user has chosen it recently (has usage history).
     *
     * @param contactId the id of contact to check.
     * @param contactLookupKey the lookup key of contact to check.
     * @return true if the specified contact is a recently contact.
     */
    private boolean isRecentContact(final long contactId, final String contactLookupKey) {
        String contactItemId = ContactEntityData.generateContactItemId(contactId, contactLookupKey);
        List<Long> usageTimesList = UserProfileManager.getInstance().getItemUsageTimesList(contactItemId);
        return hasRecentContactUsageTime(usageTimesList);
    }

    /**
     * Checks if there is a "recent usage time" in the given list of dates. The
     * given list should be the usage of times of a contact entity.
     *
     * @param usageTimesList the usage dates to check.
     * @return true if there is a usage time in given list that is less than
     * RECENT_CONTACT_PAST_TIME old.
     */
    private boolean hasRecentContactUsageTime(final List<Long> usageTimesList) {
        if (usageTimesList == null || usageTimesList.size() == 0) return false;
        long now = System.currentTimeMillis();
        // Return true as soon as a usage is found that is not too old.
        for (long usageTime : usageTimesList) {
            // A usage time counts when it is less than 90 days before now. For example, a usage 89
            // days ago counts and one 91 days ago does not. An empty or null list is never recent.
            if ((now - usageTime) < RECENT_CONTACT_PAST_TIME) return true;
        }
        return false;
    }

    /**
     * Loads all the contacts for the current user and generate the corresponding
     * contacts items and associated actions. This method should be called only
     * from the loadPhoneContacts() routine to prevent running it in parallel.
     *
     */
    private synchronized void loadMainPhoneContacts() {
        Log.d(TAG, "Loading main phone contacts...");

        // Query the contacts on the phone and collect them in a temp list.
        List<ContactEntityData> resultContactsList = new ArrayList<ContactEntityData>();

        // In case there is a contact currently being synced, and is the same as the
        // active entity, keep the loaded contacts and only refetch the one being synced.
        if (activeEntity != null && syncingContactId != null
                && activeEntity.getItemId().equals(syncingContactId)) {

            // Add all loaded active contacts to the results list.
            resultContactsList.addAll(phoneContactsMap.values());

            // Fetch the contact from the database directly and replace the one's in the
            // results list.
            ContactEntityData fetchedContact = getContactByLookupKey(activeEntity.getLookupKey());
            if (fetchedContact != null) {
                // The stale active entity is swapped for the freshly fetched row. If the fetch
                // returns nothing, the old entity stays in the list.
                resultContactsList.remove(activeEntity);
                trieTreeSearchManager.remove(activeEntity);
                resultContactsList.add(fetchedContact);
            }

        } else {
            // Load all recently contacted contacts + all contact items from
            // recently chosen contact items (including old ones).
            queryRecentlyUsedContacts(false, null, resultContactsList);
        }

        // Delete old registered contacts in the trie tree...
        List<ContactEntityData> currentContactsList = new ArrayList<ContactEntityData>(phoneContactsMap.values());
        // Trie entries are removed for every previously registered contact before the map is
        // cleared. Otherwise the trie would keep items that are no longer in phoneContactsMap.
        for (ContactEntityData contact : currentContactsList) {
            trieTreeSearchManager.remove(contact);
        }
        phoneContactsMap.clear();

        // Register all the new contacts loaded from the database. If any of the new
        // contacts matches the active contact, make sure the app-links are copied over
        // from this new contact, and notify contact changed.
        for (ContactEntityData newContact : resultContactsList) {

            // If new contact matches the active entity, copy app-links and notify change
            // from this new contact to the one being displayed.
            if (isActiveEntityId(newContact.getItemId())) {
                // The displayed entity object is updated in place and then registered, replacing
                // the new instance. Code holding a reference to the active entity keeps seeing
                // current data, and the UI is notified through its update version.
                synchronized (activeEntityLock) {
                    updateContactAppLinks(newContact);
                    activeEntity.updateFrom(newContact);
                    newContact = activeEntity;
                    activeEntity.incrementUpdateVersion();
                    notifyActiveEntityChanged(null);
                }
            }

            // Add the new contact to be registered.
            phoneContactsMap.put(newContact.getItemId(), newContact);
            trieTreeSearchManager.insert(newContact);
        }
        Log.d(TAG, "Contacts loaded. " + phoneContactsMap.size() + " contacts.");

        // Notify data changed and track as recent item changed.
        notifyDataChanged();
        LoadingNotificationsHelper.notifyContactsLoaded();
        UserProfileManager.getInstance().notifyRecentItemContentChange(
                UserProfileManager.RecentItemChangeSource.CONTACT_UPDATE);

        // If the last high-res photos sync is older than 30 days, start a new sync job.
        long currentTime = System.currentTimeMillis();
        long lastPhotosSyncTime = UserProfileManager.getInstance().getLastContactsPhotosSyncTime();
        // A saved time of 0 makes the difference larger than 30 days, so the first load always
        // starts the photo sync job.
        if (currentTime - lastPhotosSyncTime > (30L * Constants.MILLIS_IN_DAY)) {
            // The sync time is saved before the job starts, so reloads during the next 30 days do
            // not start another job.
            UserProfileManager.getInstance().saveLastContactsPhotosSyncTime(currentTime);
            syncContactsPhotosJob.start();
        }
    }

    /**
     * Loads the contact nicknames of all currently loaded contacts that are considered
     * recent, and adds the nicknames to their keywords, to allow the user to be able
     * and search for these contacts by their nickname. This method should be called
     * only from the loadPhoneContacts() routine, and after the registered contacts data
     * is updated.
     */
    private void loadMainPhoneContactsNicknames() {
        List<ContactEntityData> contacts = new ArrayList<ContactEntityData>(phoneContactsMap.values());
        for (ContactEntityData contact : contacts) {
            // Nicknames are looked up only for recent contacts. Each lookup is a separate query.
            if (contact != null && isRecentContact(contact)) {
                // Check also if the contact has nickname info...
                String nickname = getContactNickname(contact.getLookupKey());
                if (!TextUtils.isEmpty(nickname)) {

                    // Remove contact from trie tree
                    trieTreeSearchManager.remove(contact);

                    // Update contact nickname and keywords referencing
                    contact.setNickname(nickname);
                    // Nickname words are lower-cased and added only if not already keywords. For
                    // example, a nickname "Big Al" adds "big" and "al".
                    List<String> nicknameWords = StringUtil.getWordsList(nickname.toLowerCase());
                    for (String word : nicknameWords) {
                        if (!TextUtils.isEmpty(word) && !contact.getKeywords().contains(word)) {
                            contact.addKeyword(word);
                        }
                    }

                    // Add contact (with nickname included) back into trie tree.
                    trieTreeSearchManager.insert(contact);
                }
            }
        }
    }

    private void queryContactsByName(String name, boolean ignoreLoaded, String checkQuery,
                                     List<ContactEntityData> resultContactsList) {
        // Run query from database for visible contacts whose name has a word starting with the given name.
        if (!TextUtils.isEmpty(name) && hasContactsPermission()) {
            // Matches names starting with the filter or having a word that starts with it after a
            // space. For example, "an" matches "Anna Lee" and "John Andrews" but not "Joan". Only
            // contacts in visible groups are returned.
            String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=? AND "
                    + "(" + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? OR "
                    + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?)";
            String[] selectionArgs = new String[]{"1", name + "%", "% " + name + "%"};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI,
                        QUERY_PROJECTION,
                        selection,
                        selectionArgs,
                        null);
                if (cursor == null) return;
            } catch (SecurityException e) {
                Log.e(TAG, "Error performing contacts DB query.", e);
                return;
            }

            loadContactsFromCursor(cursor, false, ignoreLoaded, checkQuery, resultContactsList);
            cursor.close();
        }
    }

    private void queryRecentlyUsedContacts(boolean ignoreLoaded, String checkQuery,
                                           List<ContactEntityData> resultContactsList) {
        // Run query from database for all visible contacts; recent ones are filtered
        // while reading the cursor.
        if (hasContactsPermission()) {
            // All visible contacts are read. The recent filter is applied while reading the
            // cursor, since it also depends on the launcher's own usage history.
            String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?";
            String[] selectionArgs = new String[]{"1"};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI,
                        QUERY_PROJECTION,
                        selection,
                        selectionArgs,
                        null);
                if (cursor == null) return;
            } catch (SecurityException e) {
                Log.e(TAG, "Error performing contacts DB query.", e);
                return;
            }

            loadContactsFromCursor(cursor, true, ignoreLoaded, checkQuery, resultContactsList);
            cursor.close();
        }
    }

    private ContactEntityData getContactByLookupUri(Uri lookupUri) {
        ContactEntityData contactEntity = null;
        if (lookupUri != null) {
            // Only the first matching visible contact is returned. Query permission errors give
            // null.
            String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?";
            String[] selectionArgs = new String[]{"1"};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        lookupUri,
                        QUERY_PROJECTION,
                        selection,
                        selectionArgs,
                        null);
                if (cursor == null) return contactEntity;
            } catch (SecurityException e) {
                Log.e(TAG, "Error performing contacts DB query.", e);
                return contactEntity;
            }

            // Cursor was queried correctly, read results...
            List<ContactEntityData> resultContacts = new ArrayList<ContactEntityData>();
            loadContactsFromCursor(cursor, false, false, null, resultContacts);
            cursor.close();
            if (resultContacts.size() != 0) {
                contactEntity = resultContacts.get(0);
            }
        }
        return contactEntity;
    }

    private ContactEntityData getContactByLookupKey(String lookupKey) {
        ContactEntityData contactEntity = null;
        // Returns null for an empty lookup key, when the permission is missing, or when no visible
        // contact matches. Several matches give the first one.
        if (!TextUtils.isEmpty(lookupKey) && hasContactsPermission()) {
            String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?"
                    + " AND "
                    + ContactsContract.Contacts.LOOKUP_KEY + "=?";
            String[] selectionArgs = new String[]{"1", lookupKey};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI,
                        QUERY_PROJECTION,
                        selection,
                        selectionArgs,
                        null);
                if (cursor == null) return contactEntity;
            } catch (SecurityException e) {
                Log.e(TAG, "Error performing contacts DB query.", e);
                return contactEntity;
            }

            List<ContactEntityData> resultContacts = new ArrayList<ContactEntityData>();
            loadContactsFromCursor(cursor, false, false, null, resultContacts);
            cursor.close();
            if (resultContacts.size() != 0) {
                contactEntity = resultContacts.get(0);
            }
        }
        return contactEntity;
    }

    private void loadContactsFromCursor(Cursor cursor, boolean filterRecent, boolean ignoreLoaded,
                                        String checkQuery, List<ContactEntityData> resultContactsList) {
        if (cursor != null) {
            // When a checkQuery is given, reading stops as soon as that query is no longer
            // current. Rows read up to that point stay in the result list.
            for (int i = 0; i < cursor.getCount() && (checkQuery == null || isCurrentSearchQuery(checkQuery)); i++) {
                try {
                    cursor.moveToPosition(i);
                } catch (Exception e) {
                    Log.w(TAG, "Exception moving cursor to position " + i, e);
                    continue;
                }

                long id;
                long contactRawId;
                String lookupKey;
                String label;
                String contactPhotoUriString = null;
                String contactThumbPhotoUriString = null;
                long lastTimeContacted = 0;

                try {
                    // Column indexes follow QUERY_PROJECTION: 0 raw contact id, 1 _id, 2 lookup
                    // key, 3 display name, 4 photo URI, 5 thumbnail URI, 6 last time contacted. If
                    // the projection is reordered or extended in the middle, these reads must
                    // change with it.
                    id = cursor.getLong(1);
                    contactRawId = cursor.getLong(0);
                    lookupKey = cursor.getString(2);
                    label = cursor.getString(3);
                    contactPhotoUriString = cursor.getString(4);
                    contactThumbPhotoUriString = cursor.getString(5);
                    lastTimeContacted = cursor.getLong(6);
                } catch (Exception e) {
                    Log.e(TAG, "Error reading contacts DB cursor. ", e);
                    continue;
                }
                // Rows without a lookup key or display name are skipped. Item ids and later
                // lookups depend on the lookup key.
                if (TextUtils.isEmpty(lookupKey) || TextUtils.isEmpty(label)) continue;

                boolean loadContact = true;
                if (filterRecent) {
                    loadContact = false;
                    long currentTime = System.currentTimeMillis();
                    // A missing LAST_TIME_CONTACTED reads as 0 here and counts as not recent. Such
                    // a contact can still be loaded through the launcher's own usage history
                    // below.
                    if (currentTime - lastTimeContacted < RECENT_CONTACT_PAST_TIME) {
                        loadContact = true;
                    } else {
                        // Check also if contact should be loaded because has recent contact
                        // interactions recorded by user launcher.
                        loadContact = isRecentContact(id, lookupKey);
                    }

                    // Even if the contact is not recent, load it when its name has
                    // characters that are changed by normalization.
                    if (!loadContact) {
                        // Non-recent contacts are kept when normalizing the upper-cased name
                        // changes it. The search thread normalizes the query before the trie
                        // lookup, while the database search in queryContactsByName compares raw
                        // display names.
                        String uppercaseName = label.toUpperCase();
                        if (!uppercaseName.equals(StringUtil.normalizeString(uppercaseName))) {
                            loadContact = true;
                        }
                    }
                }

                if (!loadContact) continue;

                // ignoreLoaded skips contacts whose item id is already in phoneContactsMap, so
                // callers get only contacts not yet registered.
                if (ignoreLoaded) {
                    // Generate the contact item Id and check if the phones contacts map
                    // contains this contact item id. If the contact is already loaded, skip.
                    String contactItemId = ContactEntityData.generateContactItemId(id, lookupKey);
                    if (phoneContactsMap.containsKey(contactItemId)) {
                        continue;
                    }
                }

                Uri contactPhotoUri = (contactPhotoUriString == null ? null : Uri.parse(contactPhotoUriString));
                Uri contactThumbPhotoUri = (contactThumbPhotoUriString == null ? null :
                        Uri.parse(contactThumbPhotoUriString));

                ContactEntityData newContact = new ContactEntityData(
                        label, contactPhotoUri, contactThumbPhotoUri, id, lookupKey, contactRawId);
                newContact.setLastTimeContacted(lastTimeContacted);
                resultContactsList.add(newContact);
            }
        }
    }

    private String getContactNickname(String lookupKey) {
        String nickname = null;
        if (!TextUtils.isEmpty(lookupKey)) {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Nickname.NAME},
                        ContactsContract.Data.LOOKUP_KEY + "=? AND "
                        + ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{lookupKey, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE},
                        null);
                if (cursor == null) return nickname;
            } catch (SecurityException e) {
                Log.e(TAG, "Error querying contacts nickname.", e);
                return nickname;
            }

            // Only the first nickname row is used. No row gives null.
            if (cursor.moveToFirst()) {
                nickname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
            }
            cursor.close();
        }

        return nickname;
    }

    private void updateContactAppLinks(final ContactEntityData contactEntity) {
        if (contactEntity == null) return;

        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.LOOKUP_KEY + "=?",
                new String[]{contactEntity.getLookupKey()},
                null);
        if (cursor == null) return;

        // Iterate through results and build the list of actions...
        Map<ContactActionType, ActionEntityItem> actionsMap = new HashMap<>();
        Map<String, Boolean> existingEntriesMap = new HashMap<>();
        ContactActionType actionType;

        // Base of the per-row data URI used as the deeplink for chat-app rows.
        String ALL_DATA_URI_PREFIX = "content://com.android.contacts/data/";
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("_id"));
            String mimetype = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
            String data1 = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
            String data4 = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4));
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(mimetype)) continue;

            String label;
            String deeplinkUri;
            String compareFlag;

            // Phone rows yield both a CALL and a TEXT link, each only if a default app exists for
            // it.
            if (mimetype.endsWith("/phone_v2")) {
                actionType = ContactActionType.CALL;

                if (TextUtils.isEmpty(data1)) continue;
                int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                int labelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);

                String tel;
                // IF we are running on Lollipop, correatly format the number,
                // assume US locale by default.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    tel = data1;
                } else {
                    tel = PhoneNumberUtils.formatNumber(data1, "US");
                    if (tel == null) tel = data1;
                }

                // Phone duplicates are detected by the last 10 digits. For example, "+1 (555)
                // 123-4567" and "555-123-4567" both give "phone:5551234567". Only the first row
                // becomes a link.
                compareFlag = "phone:" + getClearPhoneNumber(tel, 10);
                if (existingEntriesMap.containsKey(compareFlag)) {
                    continue;
                }
                existingEntriesMap.put(compareFlag, true);

                String customLabel = null;
                if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                    customLabel = cursor.getString(labelIndex);
                }
                String numberTypeString = getPhoneNumberTypeString(type, true, customLabel);

                LocalAppData callApp = localAppsManager.getDefaultPhoneApp();
                if (callApp != null) {
                    label = (numberTypeString == null ? callApp.getLabel() : numberTypeString);
                    deeplinkUri = "tel:" + tel;
                    // compareFlag is reused as the link subtext: the formatted number for phone
                    // links, the address for email, and a formatted string for the chat apps.
                    compareFlag = tel;
                    AppLinkData linkItem = createAppDeeplink(
                            label, deeplinkUri, null, compareFlag, callApp, contactEntity, null);

                    if (linkItem != null) {
                        linkItem.setDefaultAction("default.call");

                        // Get or create the action item data object...
                        ActionEntityItem actionItem = actionsMap.get(actionType);
                        if (actionItem == null) {
                            actionItem = new ActionEntityItem(
                                    getPhoneActionLabel(actionType, type, customLabel),
                                    null, actionType.name(), contactEntity);
                            // The override orders sort the actions ascending through
                            // contactActionsSortComparator: call 0, text 1, email 2, then the chat
                            // types 3 to 5, and open contact 100 last.
                            actionItem.setOverrideOrder(0); //Call action order
                            actionItem.addAppLink(linkItem);
                            actionItem.setSubtext(linkItem.getSubtext());
                            actionItem.setUseAppLinkInfoIfSingleAppLink(false);
                            actionsMap.put(actionType, actionItem);

                        } else {
                            actionItem.addAppLink(linkItem);
                            // Once an action has several numbers, its label becomes the generic
                            // call label unless the user's saved default is this new link. In that
                            // case the label shows this number's type.
                            AppLinkData defaultAppLink = getDefaultItemForAction(actionItem);
                            if (defaultAppLink == null) {
                                actionItem.setLabel(context.getString(com.zenui.theme.launcher.asus.R.string.contact_action_call));
                            } else if (defaultAppLink == linkItem) {
                                actionItem.setLabel(getPhoneActionLabel(actionType, type, customLabel));
                            }
                            // TODO : Generify this to allow for any object items.
                            actionItem.setSubtext(actionItem.getAppLinks().size() + " numbers");
                        }
                    }
                }

                LocalAppData textApp = localAppsManager.getDefaultTextApp();
                if (textApp != null) {
                    label = (numberTypeString == null ? textApp.getLabel() : numberTypeString);
                    deeplinkUri = "sms:" + tel;
                    compareFlag = tel;
                    AppLinkData linkItem = createAppDeeplink(
                            label, deeplinkUri, null, compareFlag, textApp, contactEntity, null);

                    if (linkItem != null) {
                        linkItem.setDefaultAction("default.text");
                        // actionType still holds CALL from above and must be switched before the
                        // TEXT map lookup. The next phone row resets it to CALL at the top of this
                        // branch.
                        actionType = ContactActionType.TEXT;
                        ActionEntityItem actionItem = actionsMap.get(actionType);
                        if (actionItem == null) {
                            actionItem = new ActionEntityItem(
                                    getPhoneActionLabel(actionType, type, customLabel),
                                    null, actionType.name(), contactEntity);
                            actionItem.setOverrideOrder(1); //Text action order
                            actionItem.addAppLink(linkItem);
                            actionItem.setSubtext(linkItem.getSubtext());
                            actionItem.setUseAppLinkInfoIfSingleAppLink(false);
                            actionsMap.put(actionType, actionItem);

                        } else {
                            actionItem.addAppLink(linkItem);
                            AppLinkData defaultAppLink = getDefaultItemForAction(actionItem);
                            if (defaultAppLink == null) {
                                actionItem.setLabel(context.getString(com.zenui.theme.launcher.asus.R.string.contact_action_text));
                            } else if (defaultAppLink == linkItem) {
                                actionItem.setLabel(getPhoneActionLabel(actionType, type, customLabel));
                            }
                            // TODO : Generify this to allow for any object items.
                            actionItem.setSubtext(actionItem.getAppLinks().size() + " numbers");
                        }
                    }
                }

            } else if (mimetype.endsWith("/email_v2")) {
                actionType = ContactActionType.EMAIL;

                // Email rows need a non-empty value containing "@". The address is lower-cased, so
                // differently cased copies become one link.
                if (TextUtils.isEmpty(data1) || !data1.contains("@")) continue;
                data1 = data1.toLowerCase();

                compareFlag = "email:" + data1;
                if (existingEntriesMap.containsKey(compareFlag)) {
                    continue;
                }
                existingEntriesMap.put(compareFlag, true);

                LocalAppData emailApp = localAppsManager.getDefaultEmailApp();
                if (emailApp != null) {
                    label = emailApp.getLabel();
                    deeplinkUri = "mailto:" + data1;
                    compareFlag = data1;
                    AppLinkData linkItem = createAppDeeplink(
                            label, deeplinkUri, null, compareFlag, emailApp, contactEntity, null);

                    if (linkItem != null) {
                        linkItem.setDefaultAction("default.email");
                        ActionEntityItem actionItem = actionsMap.get(actionType);
                        if (actionItem == null) {
                            actionItem = new ActionEntityItem(
                                    context.getString(com.zenui.theme.launcher.asus.R.string.contact_action_email),
                                    null, actionType.name(), contactEntity);
                            actionItem.setOverrideOrder(2); //Email action order
                            actionItem.addAppLink(linkItem);
                            // This replaces the resource label passed to the constructor just
                            // above.
                            actionItem.setLabel("Email"); // TODO : Improve this to get email type...
                            actionItem.setSubtext(linkItem.getSubtext());
                            actionItem.setUseAppLinkInfoIfSingleAppLink(false);
                            actionsMap.put(actionType, actionItem);

                        } else {
                            actionItem.addAppLink(linkItem);
                            // TODO : Generify this to allow for any object items.
                            actionItem.setSubtext(actionItem.getAppLinks().size() + " emails");
                        }
                    }
                }

            } else if (mimetype.endsWith("/vnd.googleplus.profile.comm")) {
                // Only accept data4 = 10 which is valid (This seems to filter eventual duplicates)
                if (data4 == null || !data4.equals("10")) continue;

                // Do not add duplicated items for this...
                actionType = ContactActionType.HANGOUT;
                // Rows of this kind are accepted only when data4 equals "10". They are deduped by
                // their data row _id, not by their content.
                compareFlag = "hangout:" + id; // use item _id, because lookupKey might be missing/changed
                if (existingEntriesMap.containsKey(compareFlag)) {
                    continue;
                }
                existingEntriesMap.put(compareFlag, true);

                // Fill data information for contact action item.
                LocalAppData hangoutApp = localAppsManager.getGoogleHangoutApp();
                if (hangoutApp != null) {
                    label = hangoutApp.getLabel();
                    deeplinkUri = ALL_DATA_URI_PREFIX + id;
                    compareFlag = context.getString(com.zenui.theme.launcher.asus.R.string.contact_entity_chat, contactEntity.getLabel());
                    AppLinkData linkItem = createAppDeeplink(
                            label, deeplinkUri, mimetype, compareFlag, hangoutApp, contactEntity, null);

                    if (linkItem != null) {
                        ActionEntityItem actionItem = actionsMap.get(actionType);
                        if (actionItem == null) {
                            actionItem = new ActionEntityItem(
                                    linkItem.getLabel(),
                                    null, actionType.name(), contactEntity);
                            actionItem.setOverrideOrder(3); //Hangout action order
                            actionItem.addAppLink(linkItem);
                            actionItem.setUseAppLinkInfoIfSingleAppLink(false);
                            actionsMap.put(actionType, actionItem);

                        } else {
                            actionItem.addAppLink(linkItem);
                            // TODO : Generify this to allow for any object items.
                            actionItem.setSubtext(actionItem.getAppLinks().size() + " accounts");
                        }
                    }
                }

            } else if (mimetype.endsWith("/vnd.com.whatsapp.profile")) {
                // Entries are deduped by lower-cased data1, so values that differ only in case
                // give one link.
                actionType = ContactActionType.WHATSAPP;
                if (TextUtils.isEmpty(data1)) continue;
                // Do not add duplicated items for this...
                compareFlag = "whatsapp:" + data1.toLowerCase();
                if (existingEntriesMap.containsKey(compareFlag)) {
                    continue;
                }
                existingEntriesMap.put(compareFlag, true);

                // Fill data information for contact action item.
                LocalAppData whatsAppApp = localAppsManager.getWhatsAppApp();
                if (whatsAppApp != null) {
                    label = whatsAppApp.getLabel();
                    deeplinkUri = ALL_DATA_URI_PREFIX + id;
                    compareFlag = context.getString(com.zenui.theme.launcher.asus.R.string.contact_entity_message, contactEntity.getLabel());
                    AppLinkData linkItem = createAppDeeplink(
                            label, deeplinkUri, mimetype, compareFlag, whatsAppApp, contactEntity, null);

                    if (linkItem != null) {
                        ActionEntityItem actionItem = actionsMap.get(actionType);
                        if (actionItem == null) {
                            actionItem = new ActionEntityItem(
                                    linkItem.getLabel(),
                                    null, actionType.name(), contactEntity);
                            actionItem.setOverrideOrder(4); //Whatsapp action order
                            actionItem.addAppLink(linkItem);
                            actionItem.setUseAppLinkInfoIfSingleAppLink(false);
                            actionsMap.put(actionType, actionItem);

                        } else {
                            actionItem.addAppLink(linkItem);
                            // TODO : Generify this to allow for any object items.
                            actionItem.setSubtext(actionItem.getAppLinks().size() + " accounts");
                        }
                    }
                }

            } else if (mimetype.endsWith("com.skype.android.chat.action")) {
                // Deduped by lower-cased data1, as above. The subtext shows the original data1.
                actionType = ContactActionType.SKYPE;
                if (TextUtils.isEmpty(data1)) continue;
                // Do not add duplicated items for this...
                compareFlag = "skype:" + data1.toLowerCase();
                if (existingEntriesMap.containsKey(compareFlag)) {
                    continue;
                }
                existingEntriesMap.put(compareFlag, true);

                // Fill data information for contact action item.
                LocalAppData skypeApp = localAppsManager.getSkypeApp();
                if (skypeApp != null) {
                    label = skypeApp.getLabel();
                    deeplinkUri = ALL_DATA_URI_PREFIX + id;
                    compareFlag = context.getString(com.zenui.theme.launcher.asus.R.string.contact_entity_skype, data1);
                    AppLinkData linkItem = createAppDeeplink(
                            label, deeplinkUri, mimetype, compareFlag, skypeApp, contactEntity, null);

                    if (linkItem != null) {
                        ActionEntityItem actionItem = actionsMap.get(actionType);
                        if (actionItem == null) {
                            actionItem = new ActionEntityItem(
                                    linkItem.getLabel(),
                                    null, actionType.name(), contactEntity);
                            actionItem.setOverrideOrder(5); //Skype action order
                            actionItem.addAppLink(linkItem);
                            actionItem.setUseAppLinkInfoIfSingleAppLink(false);
                            actionsMap.put(actionType, actionItem);

                        } else {
                            actionItem.addAppLink(linkItem);
                            // TODO : Generify this to allow for any object items.
                            actionItem.setSubtext(actionItem.getAppLinks().size() + " accounts");
                        }
                    }
                }
            }
        } // End of while loop

        cursor.close();
        // Add the OpenContact action to this.
        actionType = ContactActionType.OPEN_CONTACT;

        // TODO : Review default Contacts APP?
        LocalAppData contactsApp = localAppsManager.getDefaultContactsApp();
        if (contactsApp != null) {
            String label = context.getString(com.zenui.theme.launcher.asus.R.string.contact_entity_open_in_contacts);
            AppLinkData linkItem = new ContactEntityData.OpenContactAppLinkData(
                    label, contactEntity.getItemId(), contactsApp,
                    contactEntity.getLookupUri(), contactEntity);
            if (linkItem != null) {
                ActionEntityItem actionItem = new ActionEntityItem(linkItem.getLabel(), null,
                        actionType.name(), contactEntity);
                actionItem.setOverrideOrder(100); //Open in Contacts action order
                actionItem.addAppLink(linkItem);
                actionItem.setTrackUsage(false);
                actionItem.setUseAppLinkInfoIfSingleAppLink(false);
                actionsMap.put(actionType, actionItem);
            }
        }

        // Update the contact entity action-items list...
        synchronized (contactEntity) {
            // Actions are replaced as a whole while holding the entity's lock, so readers that
            // lock the entity never see a half-built list.
            contactEntity.clearActions();

            for (ActionEntityItem actionItem : actionsMap.values()) {
                contactEntity.addAction(actionItem);
            }
            Collections.sort(contactEntity.getActionsList(), contactActionsSortComparator);
        }

        // Update entity ranking as at this point we have updated the keywords.
        updateRankingScoreAndSortEntityItems(contactEntity);
    }

    private String getPhoneActionLabel(ContactActionType type, int phoneNumberType, String customLabel) {
        String phoneType = getPhoneNumberTypeString(phoneNumberType, false, customLabel);
        String actionLabel;

        if (type == ContactActionType.CALL) {
            if (phoneType == null) {
                actionLabel = context.getString(com.zenui.theme.launcher.asus.R.string.contact_action_call);
            } else {
                actionLabel = context.getString(com.zenui.theme.launcher.asus.R.string.contact_action_call_type, phoneType);
            }

        } else if (type == ContactActionType.TEXT) {
            if (phoneType == null) {
                actionLabel = context.getString(com.zenui.theme.launcher.asus.R.string.contact_action_text);
            } else {
                actionLabel = context.getString(com.zenui.theme.launcher.asus.R.string.contact_action_text_type, phoneType);
            }

        } else {
            // Only CALL and TEXT have phone-type labels. Any other type throws.
            throw new IllegalArgumentException("Method getPhoneActionLabel should be invoked only for CALL or TEXT actions.");
        }
        return actionLabel;
    }

    private String getPhoneNumberTypeString(final int phoneNumberType,
                                            boolean usePhoneTypeAsLabel, final String customTypeLabel) {
        StringBuilder numberTypeLabel = new StringBuilder();
        switch (phoneNumberType) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                numberTypeLabel.append(customTypeLabel);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                numberTypeLabel.append(
                        context.getString(com.zenui.theme.launcher.asus.R.string.phone_number_home));
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                numberTypeLabel.append(
                        context.getString(com.zenui.theme.launcher.asus.R.string.phone_number_mobile));
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                numberTypeLabel.append(
                        context.getString(com.zenui.theme.launcher.asus.R.string.phone_number_work));
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                numberTypeLabel.append(
                        context.getString(com.zenui.theme.launcher.asus.R.string.phone_number_fax_work));
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                numberTypeLabel.append(
                        context.getString(com.zenui.theme.launcher.asus.R.string.phone_number_fax_home));
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                numberTypeLabel.append(
                        context.getString(com.zenui.theme.launcher.asus.R.string.phone_number_work_mobile));
                break;
            // Unlisted phone types, and an empty custom label, give null. Callers then fall back
            // to the app label or the plain action text.
            default:
                numberTypeLabel = null;
                break;
        }

        String result;
        if (numberTypeLabel == null || numberTypeLabel.length() == 0) {
            result = null;
        } else {
            // With usePhoneTypeAsLabel the first letter is upper-cased for a standalone label
            // ("Mobile"). Otherwise it is lower-cased for use inside a sentence such as "Call %s".
            if (usePhoneTypeAsLabel) {
                numberTypeLabel.setCharAt(0, Character.toUpperCase(numberTypeLabel.charAt(0)));
            } else {
                numberTypeLabel.setCharAt(0, Character.toLowerCase(numberTypeLabel.charAt(0)));
            }

            result = numberTypeLabel.toString();
        }

        return result;
    }

    private AppLinkData createAppDeeplink(String label, String uri, String actionName, String actionSubtext,
                                          LocalAppData app, ContactEntityData parentEntity, String linkId) {
        // With no handling app there is no link, and callers skip the action.
        if (app == null) return null;

        AppLinkData linkItem = new AppLinkData(
                label,
                new String[]{actionSubtext}, null,
                uri, null, app, parentEntity, linkId);
        linkItem.setLinkType(actionName);
        linkItem.setMatchScore(TrieTreeSearchManager.getDefaultMatchScoreValue());
        return linkItem;
    }

    private boolean contactHasHighResPhoto(ContactEntityData contact) {
        // A photo URI equal to the thumbnail URI counts as having no high-res photo.
        return (contact.getPhotoUri() != null &&
                !contact.getPhotoUri().equals(contact.getPhotoThumbUri()));
    }

    private void syncContactHighResPhoto(ContactEntityData contact) {
        // A contact with no thumbnail is never sent for photo sync.
        if (contact == null || contact.getPhotoThumbUri() == null || !hasContactsPermission()) return;

        Uri rawContactUri = ContentUris.withAppendedId(
                ContactsContract.RawContacts.CONTENT_URI, contact.getContactRawId());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName("com.google.android.syncadapters.contacts",
                "com.google.android.syncadapters.contacts.SyncHighResPhotoIntentService");
        intent.setDataAndType(rawContactUri, ContactsContract.RawContacts.CONTENT_ITEM_TYPE);
        try {
            context.startService(intent);
            // syncingContactId tells loadMainPhoneContacts that the coming contact-change reload
            // only needs to re-read this contact. It is cleared after the 2000 ms stop timer or
            // when starting the service fails.
            syncingContactId = contact.getItemId();
            // The stop is posted to the main thread's looper, so it runs whichever thread started
            // the sync.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopHighResSyncService();
                }
            }, 2000);

        } catch (Exception e) {
            syncingContactId = null;
        }
    }

    private void stopHighResSyncService() {
        syncingContactId = null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName("com.google.android.syncadapters.contacts",
                "com.google.android.syncadapters.contacts.SyncHighResPhotoIntentService");
        context.stopService(intent);
    }

    private String getClearPhoneNumber(String number, int digitsLength) {
        if (number != null) {
            StringBuffer numberBuffer = new StringBuffer();
            // Digits are collected from the end of the string, so only the last digitsLength
            // digits are kept. For example, "+1 (555) 123-4567" with 10 gives "5551234567". A null
            // number gives "", and fewer digits give them all.
            for (int i = number.length() - 1; i >= 0; i--) {
                char piece = number.charAt(i);
                if (piece >= '0' && piece <= '9') {
                    numberBuffer.insert(0, piece);
                    if (numberBuffer.length() == digitsLength) {
                        break;
                    }
                }
            }
            return numberBuffer.toString();
        }
        return "";
    }

    private void notifyDataChanged() {
        // Observers are notified on the main thread, because loads run in the background.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dataSetObservable.notifyChanged();
            }
        });
    }

    /**
     * A null query, or no current query set, never counts as current.
     */
    private boolean isCurrentSearchQuery(String checkQuery) {
        boolean currentQuery = false;
        if (checkQuery != null) {
            synchronized (searchQueryCheckLock) {
                if (currentSearchQuery != null) {
                    currentQuery = currentSearchQuery.equals(checkQuery);
                }
            }
        }
        return currentQuery;
    }

    private boolean hasContactsPermission() {
        // Before Marshmallow the permission is granted at install time, so only newer versions
        // check it at runtime.
        return (!Utilities.ATLEAST_MARSHMALLOW ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED);
    }

    private LoadingNotificationsHelper.StartupCompletedListener startupCompletedListener
            = new LoadingNotificationsHelper.StartupCompletedListener() {
        @Override
        public void onStartupCompleted() {
            // The listener removes itself, so the startup load runs only once.
            LoadingNotificationsHelper.unregisterStartupCompletedListener(this);
            startupCompleted = true;
            loadPhoneContacts();
        }
    };

    /**
     * A Handler created with no arguments binds to the looper of the thread that constructs this
     * manager, which then receives the change callbacks.
     */
    private ContentObserver contactsChangeObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateContacts();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            updateContacts();
        }

        private void updateContacts() {
            // Change notifications are ignored while the photo sync job runs, because each synced
            // photo triggers one. The job reloads once when it finishes. They are also ignored
            // before startup completes, since the startup listener does the first load.
            if (!syncContactsPhotosJob.isRunning() && startupCompleted) {
                loadPhoneContacts();
            }
        }
    };

    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivityResumed(Activity activity) {
            // Check if there are no loaded contacts yet, and if so, load them now.
            if (startupCompleted && !mainContactsLoaded && hasContactsPermission()) {
                loadPhoneContacts();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    };

    /**
     * Helper private class that requests the system to sync the high resolution photo
     * of each recent contact. The contacts are synced one by one, waiting 2.5 seconds
     * after each sync request to avoid CPU spikes.
     */
    private class SyncHighResContactsPhotosJob {

        private volatile boolean isRunning;
        private List<ContactEntityData> recentContacts;
        private int currentIndex;

        /**
         * Synchronized and guarded by isRunning, so only one job thread exists at a time. Later
         * calls during a run are no-ops.
         */
        public synchronized void start() {
            if (isRunning) return;

            isRunning = true;
            // The job runs on its own looper thread, so the delayed Handler post in
            // syncCurrentContact runs there; syncContactHighResPhoto posts its stop to the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            runSyncJob();
                        }
                    });
                    Looper.loop();
                }
            }).start();
        }

        public boolean isRunning() {
            return isRunning;
        }

        private void runSyncJob() {
            if (recentContacts == null) {
                recentContacts = new ArrayList<>();
            }
            recentContacts.clear();

            // TODO : this would for the moment load only RECENT contacts.
            List<ContactEntityData> loadedContacts = new ArrayList<>(phoneContactsMap.values());
            for (ContactEntityData contact : loadedContacts) {
                if (isRecentContact(contact)) {
                    recentContacts.add(contact);
                }
            }

            if (recentContacts.size() > 0) {
                currentIndex = 0;
                syncCurrentContact();

            } else {
                // With no recent contacts the looper is quit right away and no reload is
                // requested.
                isRunning = false;
                Looper.myLooper().quit();
            }
        }

        private void syncCurrentContact() {
            // All contacts have been handled: clear the running flag, reload once to pick up the
            // synced photos, and end this thread's looper.
            if (currentIndex >= recentContacts.size()) {
                isRunning = false;
                loadPhoneContacts();
                Looper.myLooper().quit();

            } else {
                // Sync the contact at the current index if it has no high-res photo.
                boolean callingSyncService = false;
                ContactEntityData contact = recentContacts.get(currentIndex);

                if (!contactHasHighResPhoto(contact)) {
                    callingSyncService = true;
                    syncContactHighResPhoto(contact);
                }

                // Increase the current index and iterate again, giving the sync service
                // some time before the next request to avoid spiking the CPU.
                currentIndex++;
                // The next contact is handled 2500 ms after a sync request, or right away when
                // this contact already had a high-res photo.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        syncCurrentContact();
                    }
                }, callingSyncService ? 2500 : 0);
            }
        }
    }
}
