/*
 * Turns search results into home-screen shortcuts and sends shortcut launches back to the entities
 * they stand for. A drag goes through handleDrag, which picks a builder for the item's type.
 * Entity builders store the item in the item database and build a view-entity intent whose content
 * URI has the type as its first path segment and the item id as its last. They wrap that intent
 * with a label and bitmap in a ShortcutInfo (apps get an AppInfo instead), tag the icon view with
 * it and hand it to the drag sink. When such a shortcut is launched, handleIntent re-sends the
 * intent as a local broadcast, and the receiver added by registerReceiver resolves it through
 * getEntity and runs its click action. The receiver must be registered for those broadcasts to
 * arrive, and remove deletes a stored item by the id taken from a shortcut intent.
 */
package com.miletix.smartlauncher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.belriza.simplesearchlauncher.db.SearchItemDataDb;
import com.belriza.simplesearchlauncher.model.itemdata.AlbumEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.ArtistEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.BaseAppData;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.ContactEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.itemdata.MovieEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.MusicEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.PhoneNumberData;
import com.belriza.simplesearchlauncher.model.itemdata.PlaceEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.itemdata.SongEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SuggestionEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.TvShowEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.settings.BaseSettingsItemData;
import com.belriza.simplesearchlauncher.model.itemdata.settings.DynamicSettingsItemData;
import com.belriza.simplesearchlauncher.model.managers.ContactEntityManager;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.MusicEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.miletix.smartlauncher.compat.LauncherActivityInfoCompat;
import com.miletix.smartlauncher.compat.LauncherAppsCompat;
import com.miletix.smartlauncher.compat.UserHandleCompat;
import com.miletix.smartlauncher.compat.UserManagerCompat;
import com.miletix.smartlauncher.dragndrop.DragSource;
import com.zenui.theme.launcher.asus.R;

import java.util.List;

/* Class to handle onClick and drag of shortcuts */
public class SearchItemShortcutHandler {
    /**
     * Log tag used by the music drag handler and by setIcon.
     */
    private static final String TAG = SearchItemShortcutHandler.class.getSimpleName();

    /* Sink for the shortcut dragging - should map to the Drag Controller */
    public interface DragSink {
        /**
         * Every drag handler in this class calls this at most once, passing the icon view that
         * already carries dragInfo as its tag, and the handler then reports true.
         */
        void startDrag(View v, ItemInfo dragInfo, DragSource dragSource);
    }

    private final LocalAppsManager mLocalAppsManager;
    private final ContactEntityManager mContactEntityManager;
    private final PlaceEntityManager mPlaceEntityManager;
    private final TvContentEntityManager mTvContentEntityManager;
    private final MusicEntityManager mMusicEntityManager;
    private final SuggestionEntityManager mSuggestionEntityManager;
    /**
     * Holds dragged entities keyed by item id, so getEntity can fetch them again when their
     * shortcut is clicked and remove can delete them.
     */
    private final SearchItemDataDb mSearchItemDataDb;
    /**
     * Serves as the context for local broadcasts, resources and the package manager, and is passed
     * to an entity's click handling.
     */
    private final Activity mActivity;
    private final DragSink mDragSink;

    /**
     * Matches the view-entity action only for intents whose data uses the content scheme; it is
     * built once in the constructor.
     */
    private IntentFilter mShortcutIntentFilter;

    /**
     * Only stores the collaborators and builds the filter; nothing is registered here, so
     * registerReceiver must be called before shortcut clicks are handled.
     */
    public SearchItemShortcutHandler(
                                     final Activity activity,
                                     final DragSink dragSink,
                                     final LocalAppsManager localAppsManager,
                                     final ContactEntityManager contactEntityManager,
                                     final PlaceEntityManager placeEntityManager,
                                     final TvContentEntityManager tvContentEntityManager,
                                     final MusicEntityManager musicEntityManager,
                                     final SuggestionEntityManager suggestionEntityManager,
                                     final SearchItemDataDb searchItemDataDb
    ) {

        mActivity = activity;
        mDragSink = dragSink;
        mLocalAppsManager = localAppsManager;
        mContactEntityManager = contactEntityManager;
        mPlaceEntityManager = placeEntityManager;
        mTvContentEntityManager = tvContentEntityManager;
        mMusicEntityManager = musicEntityManager;
        mSuggestionEntityManager = suggestionEntityManager;
        mSearchItemDataDb = searchItemDataDb;

        // Intent filter is set to handle content uris for entities
        // "content://com.belriza/<itemtype>/<itemid>
        mShortcutIntentFilter = new IntentFilter("com.belriza.ACTION_VIEW_ENTITY");
        mShortcutIntentFilter.addDataScheme("content");
    }

    // Given an intent, returns the corresponding data entity
    public BaseEntityData getEntity(final Context context, final Intent intent) {
        // ret stays null for another action, missing data, an empty path or an unknown type
        // segment.
        BaseEntityData ret = null;
        if ("com.belriza.ACTION_VIEW_ENTITY".equals(intent.getAction())) {
            if (intent != null && intent.getData() != null) {
                // Get item type & item id
                final List<String> pathSegments = intent.getData().getPathSegments();
                // An empty path leaves no type or id to read, so the method returns null.
                if (!pathSegments.isEmpty()) {
                    final String itemType = pathSegments.get(0);
                    final String itemId = pathSegments.get(pathSegments.size() - 1);
                    // The type strings here are the same first path segments that the drag
                    // handlers write, so the two must be kept in step; an unmatched type leaves
                    // ret null.
                    switch(itemType) {
                        case "contact":
                            // Contacts are looked up through the contact manager, not the item
                            // database, which is why the contact drag never stores its item.
                            ContactEntityData contactData = mContactEntityManager.getContactEntity(itemId);
                            if (contactData == null) {
                                // Only the contact case tells the user that the item is gone; the
                                // other types return null without any message.
                                final Toast toast = Toast.makeText(context, R.string.contact_does_not_exist, Toast.LENGTH_LONG);
                                toast.show();
                            } else {
                                ret = contactData;
                            }
                            break;

                        case "place":
                            // The stored item is cast to the class named by the path; an item of
                            // another class under that id would raise ClassCastException here.
                            PlaceEntityData placeData = (PlaceEntityData)mSearchItemDataDb.get(itemId);
                            if (placeData != null) {
                                ret = placeData;
                            }
                            break;

                        case "movie":
                            {
                                // The braces give each case its own scope, so every case can reuse
                                // the name entityData.
                                final MovieEntityData entityData = (MovieEntityData)mSearchItemDataDb.get(itemId);
                                if (entityData != null) {
                                    ret = entityData;
                                }
                            }
                            break;

                        case "tvshow":
                            {
                                final TvShowEntityData entityData = (TvShowEntityData)mSearchItemDataDb.get(itemId);
                                if (entityData != null) {
                                    ret = entityData;
                                }
                            }
                            break;

                        case "artist":
                            {
                                final ArtistEntityData entityData = (ArtistEntityData)mSearchItemDataDb.get(itemId);
                                if (entityData != null) {
                                    ret = entityData;
                                }
                            }
                            break;

                        case "album":
                            {
                                final AlbumEntityData entityData = (AlbumEntityData)mSearchItemDataDb.get(itemId);
                                if (entityData != null) {
                                    ret = entityData;
                                }
                            }
                            break;

                        case "song":
                            {
                                final SongEntityData entityData = (SongEntityData)mSearchItemDataDb.get(itemId);
                                if (entityData != null) {
                                    ret = entityData;
                                }
                            }
                            break;

                        case "suggestion":
                            {
                                final SuggestionEntityData entityData = (SuggestionEntityData)mSearchItemDataDb.get(itemId);
                                if (entityData != null) {
                                    // Suggestions are the only type prepared with their manager
                                    // before they are returned for display.
                                    mSuggestionEntityManager.prepareToDisplayEntity(entityData);
                                    ret = entityData;
                                }
                            }
                            break;
                    }
                }
            }
        }
        // Null tells the receiver that there is nothing to click.
        return ret;
    }


    /* Resolves the clicked shortcut to its entity and passes the click on */
    private BroadcastReceiver mShortcutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A null entity means nothing happens; for a missing contact the toast has already
            // been shown.
            final BaseEntityData entityData = getEntity(context, intent);
            if (entityData != null) {
                // The click is run with the activity and a zero long argument, as if the entity
                // had been clicked in the results.
                entityData.handleAction(SearchItemData.ActionType.CLICK, mActivity, 0L);
            }
        }
    };

    // Shortcuts consumed by the Launcher
    public void registerReceiver() {
        // Register listener for when user clicks shortcut
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mShortcutReceiver,
                                                                      mShortcutIntentFilter);
    }

    /**
     * After this call, broadcasts from handleIntent no longer reach this handler.
     */
    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mShortcutReceiver);
    }


    /**
     * Returns true when a drag started or, for contacts, when the icon is still loading and the
     * drag may start later. Returns false for a disabled feature flag, an unknown type or a failed
     * resolution. Each case casts the item to the class that matches its type.
     */
    public boolean handleDrag(final View v, final DragSource dragSource, final SearchItemData item) {
        final boolean ret;
        switch(item.getItemType()) {

            // App drags are not gated by any debug flag.
            case LOCAL_APP: {
                final BaseAppData appData = (BaseAppData)item;
                ret = handleDragAppShortcut(v, dragSource, appData);
                break;
            }

            case CONTACT:
                // Contacts, places, movies, TV shows, settings and phone numbers share the
                // shortcut-drag flag; artists, albums and songs each use their own search flag.
                if (!DebugUtil.isShortcutDragEnabled()) {
                    ret = false;
                } else {
                    final ContactEntityData contactData = (ContactEntityData)item;
                    ret = handleDragContactShortcut(v, dragSource, contactData);
                }
                break;

            case ENTITY_PLACE:
                if (!DebugUtil.isShortcutDragEnabled()) {
                    ret = false;
                } else {
                    final PlaceEntityData placeData = (PlaceEntityData)item;
                    ret = handleDragPlaceShortcut(v, dragSource, placeData);
                }
                break;

            case ENTITY_MOVIE:
                if (!DebugUtil.isShortcutDragEnabled()) {
                    ret = false;
                } else {
                    final MovieEntityData data = (MovieEntityData)item;
                    ret = handleDragMovieShortcut(v, dragSource, data);
                }
                break;

            case ENTITY_TVSHOW:
                if (!DebugUtil.isShortcutDragEnabled()) {
                    ret = false;
                } else {
                    final TvShowEntityData data = (TvShowEntityData)item;
                    ret = handleDragTvShowShortcut(v, dragSource, data);
                }
                break;

            case ENTITY_ARTIST:
                if (!DebugUtil.isSearchArtistEnabled()) {
                    ret = false;
                } else {
                    final ArtistEntityData data = (ArtistEntityData)item;
                    ret = handleDragMusicShortcut(v, dragSource, data);
                }
                break;

            case ENTITY_ALBUM:
                if (!DebugUtil.isSearchAlbumEnabled()) {
                    ret = false;
                } else {
                    final AlbumEntityData data = (AlbumEntityData)item;
                    ret = handleDragMusicShortcut(v, dragSource, data);
                }
                break;

            case ENTITY_SONG:
                if (!DebugUtil.isSearchSongEnabled()) {
                    ret = false;
                } else {
                    final SongEntityData data = (SongEntityData)item;
                    ret = handleDragMusicShortcut(v, dragSource, data);
                }
                break;

            // Suggestions have no flag check and always go to their handler.
            case ENTITY_SUGGESTION:
                final SuggestionEntityData data = (SuggestionEntityData)item;
                ret = handleDragSuggestionShortcut(v, dragSource, data);
                break;

            case SETTINGS_DEEPLINK:
                if (!DebugUtil.isShortcutDragEnabled()) {
                    ret = false;
                } else {
                    final BaseSettingsItemData settingsData = (BaseSettingsItemData)item;
                    ret = handleDragSettingsShortcut(v, dragSource, settingsData);
                }
                break;

            case PHONE_NUMBER:
                if (!DebugUtil.isShortcutDragEnabled()) {
                    ret = false;
                } else {
                    final PhoneNumberData phoneData = (PhoneNumberData)item;
                    ret = handlePhoneNumberShortcut(v, dragSource, phoneData);
                }
                break;

            // Any other item type cannot be dragged.
            default:
                ret = false;
                break;
        }

        return ret;
    }

    /**
     * Builds the same main/launcher intent a launcher uses for the app's activity and turns it
     * into an AppInfo.
     */
    private boolean handleDragAppShortcut(final View v, final DragSource dragSource, final BaseAppData data) {
        final View icon = v.findViewById(R.id.list_item_icon);
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(data.getPackageName(), data.getActivityName());
        // Starts the app in a new task and brings an existing task back to its root state when
        // needed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Null when the activity no longer resolves for the current user; then no drag starts and
        // false is returned.
        final ItemInfo dragInfo = createAppDragInfo(mActivity, intent);
        final boolean ret;
        if (dragInfo == null) {
            ret = false;
        } else {
            // The icon view carries the same ItemInfo as its tag that is passed to startDrag.
            icon.setTag(dragInfo);
            mDragSink.startDrag(icon, dragInfo, dragSource);
            ret = true;
        }
        return ret;
    }

    /**
     * Asks the contact manager for the shortcut bitmap and also passes a callback. A cached bitmap
     * is used at once; otherwise true is returned right away and the drag starts from the
     * callback.
     */
    private boolean handleDragContactShortcut(final View v, final DragSource dragSource, final ContactEntityData data) {
        final BaseBitmapDataSubscriber loadedCallback = new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                // Only the bitmap that arrives later is cropped to a circle; the cached one is
                // used as it is.
                bitmap = getCircularBitmap(bitmap);
                handleDragContactShortcut(v, dragSource, data, bitmap);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // Passing null makes the four-argument overload return without starting a drag.
                handleDragContactShortcut(v, dragSource, data, null);
            }
        };
        // Launch the async callback but then fall through to below in case the image was
        // already cached on disk
        final Bitmap immediateBitmap = mContactEntityManager.getShortcutBitmap(data, loadedCallback);
        // When a cached bitmap exists, the result is that of the synchronous drag; when it is
        // null, true only means that loading has begun.
        return (immediateBitmap == null) ? true : handleDragContactShortcut(v, dragSource, data, immediateBitmap);
    }

    /**
     * Without a bitmap no drag starts and the result is false.
     */
    private boolean handleDragContactShortcut(final View v, final DragSource dragSource, final ContactEntityData data, final Bitmap bitmap) {
        final boolean ret;
        if (bitmap == null) {
            ret = false;
        } else {
            final ImageView icon = (ImageView)v.findViewById(R.id.list_item_icon);
            final Intent intent = new Intent("com.belriza.ACTION_VIEW_ENTITY");
            // Opens in a fresh task with no transition animation.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            final Uri.Builder builder = new Uri.Builder();
            builder.scheme("content")
                .authority("com.belriza")
                .appendPath("contact")
                .appendPath(data.getItemId());
            intent.setData(builder.build());
            final ItemInfo dragInfo = createShortcutDragInfo(mActivity, intent, data.getLabel(), bitmap);
            icon.setTag(dragInfo);
            mDragSink.startDrag(icon, dragInfo, dragSource);
            ret = true;
        }
        return ret;
    }

    /**
     * Returns a new ARGB bitmap of the same size: first an opaque circle is drawn, then the source
     * is drawn with SRC_IN, which keeps source pixels only where the circle set alpha. For a 96x64
     * image the circle has centre (48,32) and radius 48, so the left and right edges are rounded
     * and the top and bottom run off the canvas.
     */
    private Bitmap getCircularBitmap(final Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
            bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);

        // Clears the output to transparent so that everything outside the circle stays
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the full alpha matters here; SRC_IN takes the coverage from the destination alpha
        // and ignores this colour.
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2,
            bitmap.getWidth()/2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Decodes a drawable resource and scales it to a square whose side is the icon's width divided
     * by the drag source's scale factor; for example, a width of 144 and a factor of 1.5 give
     * 96x96.
     */
    private Bitmap getShortcutBitmap(final int resourceId, final DragSource dragSource, final ImageView icon) {
        Bitmap bitmap = null;
        Bitmap scaledBitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(mActivity.getResources(), resourceId);
            // The icon must have a non-zero width, since a size of 0 makes createScaledBitmap
            // throw IllegalArgumentException.
            final int size = Math.round(icon.getWidth() / dragSource.getIntrinsicIconScaleFactor());
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        } finally {
            // createScaledBitmap may hand back its input when the size is unchanged, so the
            // decoded bitmap is recycled only when it differs from the result; the finally block
            // also runs when scaling throws.
            if (bitmap != null && bitmap != scaledBitmap) {
                bitmap.recycle();
            }
        }
        return scaledBitmap;
    }

    /**
     * Stores the place first so that a later click on the shortcut can fetch it by id, then uses a
     * restaurant or a plain place icon.
     */
    private boolean handleDragPlaceShortcut(final View v, final DragSource dragSource, final PlaceEntityData data) {
        mSearchItemDataDb.put(data);

        final ImageView icon = (ImageView)v.findViewById(R.id.list_item_icon);

        final Bitmap bitmap =
            getShortcutBitmap(
                data.isRestaurant() ?
                    R.drawable.homescreen_restaurant_icon :
                    R.drawable.homescreen_place_icon, dragSource, icon);

        final Intent intent = new Intent("com.belriza.ACTION_VIEW_ENTITY");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme("content")
            .authority("com.belriza")
            .appendPath("place")
            .appendPath(data.getItemId());
        intent.setData(builder.build());

        // The place's label becomes the shortcut caption.
        final ItemInfo dragInfo = createShortcutDragInfo(mActivity, intent, data.getLabel(), bitmap);
        icon.setTag(dragInfo);
        mDragSink.startDrag(icon, dragInfo, dragSource);
        return true;
    }

    /**
     * Follows the place pattern with a fixed movie icon and the movie path segment.
     */
    private boolean handleDragMovieShortcut(final View v, final DragSource dragSource, final MovieEntityData data) {
        mSearchItemDataDb.put(data);

        final ImageView icon = (ImageView)v.findViewById(R.id.list_item_icon);

        final Bitmap bitmap =
            getShortcutBitmap(R.drawable.homescreen_movie_icon, dragSource, icon);

        final Intent intent = new Intent("com.belriza.ACTION_VIEW_ENTITY");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme("content")
            .authority("com.belriza")
            .appendPath("movie")
            .appendPath(data.getItemId());
        intent.setData(builder.build());

        final ItemInfo dragInfo = createShortcutDragInfo(mActivity, intent, data.getLabel(), bitmap);
        icon.setTag(dragInfo);
        mDragSink.startDrag(icon, dragInfo, dragSource);
        return true;
    }

    /**
     * Follows the place pattern with a TV show icon and the tvshow path segment.
     */
    private boolean handleDragTvShowShortcut(final View v, final DragSource dragSource, final TvShowEntityData data) {
        mSearchItemDataDb.put(data);

        final ImageView icon = (ImageView)v.findViewById(R.id.list_item_icon);

        final Bitmap bitmap =
            getShortcutBitmap(R.drawable.homescreen_tv_show_icon, dragSource, icon);

        final Intent intent = new Intent("com.belriza.ACTION_VIEW_ENTITY");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme("content")
            .authority("com.belriza")
            .appendPath("tvshow")
            .appendPath(data.getItemId());
        intent.setData(builder.build());

        final ItemInfo dragInfo = createShortcutDragInfo(mActivity, intent, data.getLabel(), bitmap);
        icon.setTag(dragInfo);
        mDragSink.startDrag(icon, dragInfo, dragSource);
        return true;
    }

    /**
     * Shared by artists, albums and songs; the path segment is chosen from the item type so that
     * getEntity casts to the right class.
     */
    private boolean handleDragMusicShortcut(final View v, final DragSource dragSource, final MusicEntityData data) {
        mSearchItemDataDb.put(data);

        final ImageView icon = (ImageView)v.findViewById(R.id.list_item_icon);

        final Bitmap bitmap =
            getShortcutBitmap(R.drawable.homescreen_music_icon, dragSource, icon);

        final Intent intent = new Intent("com.belriza.ACTION_VIEW_ENTITY");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        final Uri.Builder builder = new Uri.Builder();
        final String path;
        if (data.getItemType() == SearchConfigManager.SearchItemType.ENTITY_ARTIST) {
            path = "artist";
        } else if (data.getItemType() == SearchConfigManager.SearchItemType.ENTITY_ALBUM) {
            path = "album";
        } else if (data.getItemType() == SearchConfigManager.SearchItemType.ENTITY_SONG) {
            path = "song";
        } else {
            // Invalid music type
            Log.e(TAG, String.format("Invalid item type: %s", data.getItemType()));
            // By now the item has been stored and the bitmap built, but no drag starts and false
            // is returned.
            return false;
        }
        builder.scheme("content")
            .authority("com.belriza")
            .appendPath(path)
            .appendPath(data.getItemId());
        intent.setData(builder.build());

        final ItemInfo dragInfo = createShortcutDragInfo(mActivity, intent, data.getLabel(), bitmap);
        icon.setTag(dragInfo);
        mDragSink.startDrag(icon, dragInfo, dragSource);
        return true;
    }

    /**
     * Stores the suggestion and shows its entity-type icon in the row before building the drag
     * bitmap from that same resource.
     */
    private boolean handleDragSuggestionShortcut(final View v, final DragSource dragSource, final SuggestionEntityData suggestionData) {
        mSearchItemDataDb.put(suggestionData);

        final ImageView icon = (ImageView)v.findViewById(R.id.list_item_icon);
        icon.setImageResource(suggestionData.getEntityTypeIconResId());

        final Bitmap bitmap =
            getShortcutBitmap(suggestionData.getEntityTypeIconResId(), dragSource, icon);

        final Intent intent = new Intent("com.belriza.ACTION_VIEW_ENTITY");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme("content")
            .authority("com.belriza")
            .appendPath("suggestion")
            .appendPath(suggestionData.getItemId());
        intent.setData(builder.build());

        final ItemInfo dragInfo = createShortcutDragInfo(mActivity, intent, suggestionData.getLabel(), bitmap);
        icon.setTag(dragInfo);
        mDragSink.startDrag(icon, dragInfo, dragSource);
        return true;
    }

    /**
     * Uses the settings item's own intent and takes the caption from the resolved activity's
     * manifest label, not from the item.
     */
    private boolean handleDragSettingsShortcut(final View v, final DragSource dragSource, final BaseSettingsItemData data) {
        final View icon = v.findViewById(R.id.list_item_icon);

        final Intent intent = data.getIntent(mActivity);

        // Get label from manifest
        final PackageManager pm = mActivity.getPackageManager();
        final ResolveInfo info = pm.resolveActivity(intent, 0);
        if (info == null) {
            // A settings intent that resolves to no activity throws, so no drag starts and the
            // exception goes to the caller.
            throw new RuntimeException("Couldn't find activity for intent: " + intent);
        }
        final CharSequence label = info.loadLabel(pm);

        final Drawable d;
        // Dynamic items provide a drawable directly; the others load it from their icon resource
        // id.
        if (data instanceof DynamicSettingsItemData) {
            final DynamicSettingsItemData settingsData = (DynamicSettingsItemData)data;
            d = settingsData.getIconDrawable();
        } else {
            d = mActivity.getResources().getDrawable(data.getIconResId());
        }

        final Bitmap bitmap;
        // A BitmapDrawable's bitmap is used directly; any other drawable is drawn into a new icon
        // bitmap.
        if (d instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)d).getBitmap();
        } else {
            bitmap = Utilities.createIconBitmap(d, mActivity);
        }

        final ItemInfo dragInfo = createShortcutDragInfo(mActivity, intent, label, bitmap);
        icon.setTag(dragInfo);
        mDragSink.startDrag(icon, dragInfo, dragSource);
        return true;
    }

    /**
     * Shows the default phone app's icon with the formatted short number as caption and uses the
     * phone item's own intent.
     */
    private boolean handlePhoneNumberShortcut(final View v, final DragSource dragSource, final PhoneNumberData data) {
        final View icon = v.findViewById(R.id.list_item_icon);

        final LocalAppData appData = mLocalAppsManager.getDefaultPhoneApp();
        final Bitmap bitmap =
            mLocalAppsManager.getIconBitmap(
                appData.getPackageName(), appData.getAppActivityName());

        final Intent intent = data.getIntent(mActivity);
        final ItemInfo dragInfo = createShortcutDragInfo(mActivity, intent, data.getFormattedShortNumber(), bitmap);
        icon.setTag(dragInfo);
        mDragSink.startDrag(icon, dragInfo, dragSource);
        return true;
    }

    /**
     * Returns true only for the view-entity action, which is re-sent as a local broadcast so the
     * registered receiver opens the entity; other intents return false and are left to the caller.
     */
    public boolean handleIntent(final Intent intent) {
        final boolean ret;
        if ("com.belriza.ACTION_VIEW_ENTITY".equals(intent.getAction())) {
            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Deletes the stored entity behind a shortcut intent; other actions are ignored.
     */
    public void remove(Intent intent) {
        if ("com.belriza.ACTION_VIEW_ENTITY".equals(intent.getAction())) {
            final String itemId = getItemId(intent);
            if (itemId != null) {
                mSearchItemDataDb.remove(itemId);
            }
        }
    }

    /**
     * The id is the last path segment, as in getEntity; the intent must carry data, since getData
     * is dereferenced without a check.
     */
    private String getItemId(final Intent intent) {
        final List<String> pathSegments = intent.getData().getPathSegments();
        return pathSegments.isEmpty() ? null : pathSegments.get(pathSegments.size() - 1);
    }

    /**
     * Creates an {@link AppInfo} suitable for a shortcut drag
     */
    public ItemInfo createAppDragInfo(Context context, Intent launchIntent) {
        // Resolves the launch intent for the current user only.
        UserHandleCompat user = UserHandleCompat.myUserHandle();
        LauncherAppsCompat launcherApps = LauncherAppsCompat.getInstance(context);
        final LauncherActivityInfoCompat activityInfo = launcherApps.resolveActivity(
                launchIntent, user);
        // An unresolved activity yields null, which handleDragAppShortcut turns into a false
        // result.
        if (activityInfo == null) {
            // The package seems to have been removed.
            return null;
        }
        // The icon cache comes from the shared launcher state.
        return new AppInfo(context, activityInfo, user, LauncherAppState.getInstance().getIconCache(), null);
    }

    /**
     * Creates a {@link ShortcutInfo} from a given launch intent and caption
     */
    private ItemInfo createShortcutDragInfo(
            Context context, Intent intent, CharSequence caption, Bitmap icon) {
        // Defaults the user to the current one.
        return createShortcutDragInfo(context, intent, caption, icon, UserHandleCompat.myUserHandle());
    }
    /**
     * Creates a {@link ShortcutInfo} from a given launch intent and caption
     */
    private ItemInfo createShortcutDragInfo(Context context, Intent intent, CharSequence caption, Bitmap icon,
                                            UserHandleCompat user) {
        // The content description is the caption badged for the given user.
        UserManagerCompat userManager = UserManagerCompat.getInstance(context);
        CharSequence contentDescription = userManager.getBadgedLabelForUser(caption, user);
        return new ShortcutInfo(intent, caption, contentDescription, icon, user);
    }


    /*
     * Add to home screen code.
     */
    public void addShortcutToNonShortcutLaunchers(final ItemInfo info) {
        // Sends the legacy install-shortcut broadcast with the item's intent, title and icon, so
        // that launchers which listen for it can add the shortcut.
        final Intent intent = new Intent();
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, info.getIntent());
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, info.title);
        setIcon(intent, info);
        mActivity.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * A ShortcutInfo sends its bitmap itself, while an AppInfo sends a resource reference (package
     * and resource name) from which the receiver loads the app icon; any other item gets no icon
     * extra.
     */
    private void setIcon(final Intent intent, final ItemInfo info) {
        if (info instanceof ShortcutInfo) {
            final ShortcutInfo shortcut = (ShortcutInfo)info;
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, shortcut.mIcon);
        } else if (info instanceof AppInfo) {
            try {
                final String packageName = info.getIntent().getComponent().getPackageName();
                final ApplicationInfo ai = mActivity.getPackageManager().getApplicationInfo(packageName,0);
                final Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
                icon.packageName = packageName;
                icon.resourceName = mActivity.getPackageManager().getResourcesForApplication(packageName).getResourceName(ai.icon);
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            } catch (PackageManager.NameNotFoundException e) {
                // When the package is missing the broadcast is still sent, just without an icon.
                Log.d(TAG, "Unable to fetch application info");
            }
        }
    }
}
