/*
 * Turns search result items into RecyclerView rows for the result list: it maps each item's
 * SearchItemType to a view type and row height, inflates ListItemViewHolder rows, and fills them
 * per item type. bindViewHolder resets a recycled holder and then hands it to one bind method per
 * type; each fills icon, main text, subtext and rating badges, and then either shows a debug
 * ranking score or asks the matching entity manager to refresh the item's shortcut deeplinks
 * before up to two shortcut buttons are bound. Remote icons go through Fresco's image pipeline;
 * while mIsTransitioning is set, only URIs already in the bitmap memory cache are used and all
 * others show the default app icon. Clicking a shortcut button fades it, runs the deeplink's
 * action and reports an analytics event to the optional listener and to AnalyticsHandler. Theme
 * and transition flags are plain fields set by callers and read at the next create or bind.
 */
package com.belriza.simplesearchlauncher.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.belriza.recyclerview.widget.RecyclerView;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.api.LocationHandler;
import com.belriza.simplesearchlauncher.drawable.TextDrawable;
import com.belriza.simplesearchlauncher.fragment.EntityCardFragment;
import com.belriza.simplesearchlauncher.model.itemdata.ActionEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.AlbumEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.AppLinkData;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.BrowserHistoryData;
import com.belriza.simplesearchlauncher.model.itemdata.CalendarEventData;
import com.belriza.simplesearchlauncher.model.itemdata.ContactEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.IClickableAppEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.itemdata.MusicEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.PhoneNumberData;
import com.belriza.simplesearchlauncher.model.itemdata.PlaceEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.RemoteAppEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.itemdata.SongEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SuggestionEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.TvContentEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.WebAutocompleteData;
import com.belriza.simplesearchlauncher.model.itemdata.settings.BaseSettingsItemData;
import com.belriza.simplesearchlauncher.model.itemdata.settings.DynamicSettingsItemData;
import com.belriza.simplesearchlauncher.model.managers.BaseEntityManager;
import com.belriza.simplesearchlauncher.model.managers.ContactEntityManager;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.MusicEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.belriza.simplesearchlauncher.model.managers.RemoteAppEntityManager;
import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.utils.Constants;
import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.belriza.simplesearchlauncher.utils.StringUtil;
import com.belriza.simplesearchlauncher.utils.TraceUtil;
import com.miletix.smartlauncher.fresco.HybridNetworkFetcher;
import com.zenui.theme.launcher.asus.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Holds one manager per entity family, each used by its bind method to pick icons, rating sources
 * and shortcuts. The Activity passed in must also implement
 * EntityCardFragment.OnFragmentInteractionListener, because action rows cast it to that type.
 */
public class SearchResultItemViewBuilder {
    private Activity mActivity;
    private SearchResultItemViewBuilder.OnAnalyticsEventListener mOnAnalyticsEventListener;
    private LocalAppsManager mLocalAppsManager;
    private RemoteAppEntityManager mRemoteAppEntityManager;
    private PlaceEntityManager mPlaceEntityManager;
    private TvContentEntityManager mTvContentEntityManager;
    private MusicEntityManager mMusicEntityManager;
    private SuggestionEntityManager mSuggestionEntityManager;
    private ContactEntityManager mContactEntityManager;
    /**
     * Pixel heights reported by getItemViewHeight; mItemHeight and mItemReducedHeight are also
     * handed to every ListItemViewHolder at creation, while mItemSeparatorHeight serves both
     * separator and expander rows.
     */
    private int mItemHeight;
    private int mItemReducedHeight;
    private int mItemSeparatorHeight;
    /**
     * Read at two moments: createViewHolder applies the light theme to new holders, and
     * bindViewHolder turns on the divider for every bound row.
     */
    private boolean mUseLightTheme = false;
    private boolean mShowDivider = false;
    /**
     * When true, icons whose URI is not already in Fresco's bitmap memory cache are shown as the
     * static default app icon instead of being requested through the URI.
     */
    private boolean mIsTransitioning;

    /**
     * Takes the row heights directly in pixels; the other constructor reads them from dimension
     * resources.
     */
    public SearchResultItemViewBuilder(Activity activity, SearchResultItemViewBuilder.OnAnalyticsEventListener analyticsEventListener, LocalAppsManager localAppsManager, RemoteAppEntityManager remoteAppEntityManager, PlaceEntityManager placeEntityManager, TvContentEntityManager tvContentEntityManager, MusicEntityManager musicEntityManager, SuggestionEntityManager suggestionEntityManager, ContactEntityManager contactEntityManager, int itemHeight, int itemReducedHeight, int itemSeparatorHeight) {
        this.mActivity = activity;
        this.mOnAnalyticsEventListener = analyticsEventListener;
        this.mLocalAppsManager = localAppsManager;
        this.mRemoteAppEntityManager = remoteAppEntityManager;
        this.mPlaceEntityManager = placeEntityManager;
        this.mTvContentEntityManager = tvContentEntityManager;
        this.mMusicEntityManager = musicEntityManager;
        this.mSuggestionEntityManager = suggestionEntityManager;
        this.mContactEntityManager = contactEntityManager;
        this.mItemHeight = itemHeight;
        this.mItemReducedHeight = itemReducedHeight;
        this.mItemSeparatorHeight = itemSeparatorHeight;
    }

    /**
     * Convenience form that reads the three heights with getDimensionPixelSize, which gives whole
     * pixels, so rows use the dimens defined for the search list.
     */
    public SearchResultItemViewBuilder(Activity activity, SearchResultItemViewBuilder.OnAnalyticsEventListener analyticsEventListener, LocalAppsManager localAppsManager, RemoteAppEntityManager remoteAppEntityManager, PlaceEntityManager placeEntityManager, TvContentEntityManager tvContentEntityManager, MusicEntityManager musicEntityManager, SuggestionEntityManager suggestionEntityManager, ContactEntityManager contactEntityManager) {
        this(activity, analyticsEventListener, localAppsManager, remoteAppEntityManager, placeEntityManager, tvContentEntityManager, musicEntityManager, suggestionEntityManager, contactEntityManager, activity.getResources().getDimensionPixelSize(R.dimen.search_list_item_height), activity.getResources().getDimensionPixelSize(R.dimen.search_list_item_reduced_height), activity.getResources().getDimensionPixelSize(R.dimen.search_list_item_separator_height));
    }

    /**
     * Maps an item to the int view type the adapter uses to pick a holder. Every ordinary result
     * type, plus separators and expanders, shares one view type, so a single holder layout serves
     * them all and holders can be reused across types.
     */
    public int getItemViewType(SearchItemData searchItemData) {
        SearchConfigManager.SearchItemType itemType = searchItemData.getItemType();
        int viewType;
        switch(itemType) {
            case LOCAL_APP:
            case ENTITY_PLACE:
            case ENTITY_MOVIE:
            case ENTITY_TVSHOW:
            case ENTITY_ARTIST:
            case ENTITY_ALBUM:
            case ENTITY_SONG:
            case ENTITY_SUGGESTION:
            case CONTACT:
            case REMOTE_APP:
            case ENTITY_APP_LINK:
            case ENTITY_ACTION:
            case SETTINGS_DEEPLINK:
            case PHONE_NUMBER:
            case WEB_AUTOCOMPLETE:
            case BROWSER_HISTORY:
            case CALENDAR_EVENT:
            case LIST_SEPARATOR:
            case LIST_EXPANDER:
                // The ordinal of ListItemViewType is the int handed to RecyclerView, so reordering
                // that enum changes every view type value.
                viewType = ListItemViewType.LIST_ITEM_VIEW_TYPE.ordinal();
                break;
            case FEEDBACK:
                viewType = ListItemViewType.FEEDBACK_VIEW_TYPE.ordinal();
                break;
            case USER_CUSTOM_TYPE_1:
                viewType = ListItemViewType.USER_CUSTOM_TYPE_1.ordinal();
                break;
            case LIST_HEADER:
                viewType = ListItemViewType.LIST_VIEW_HEADER.ordinal();
                break;
            default:
                // Any SearchItemType not listed above makes this throw, so adding a new type
                // requires adding a case here and in bindViewHolder.
                throw new RuntimeException("Unhandled item type: " + searchItemData.getItemType().name());
        }

        return viewType;
    }

    public boolean isUseLightTheme() {
        return this.mUseLightTheme;
    }

    /**
     * Holders already created keep the theme they got at creation; only holders created after this
     * call get setLightTheme, while the divider change applies at the next bind.
     */
    public void setUseLightTheme(boolean isLightTheme) {
        this.mUseLightTheme = isLightTheme;
    }

    /**
     * Meant to be toggled around a screen transition; it is read each time a remote or app-link
     * icon is bound, not when a holder is created.
     */
    public void setIsTransitioning(boolean isTransitioning) {
        this.mIsTransitioning = isTransitioning;
    }

    /**
     * Uses the parent's context for inflation and the default search_list_item layout.
     */
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return this.createViewHolder(parent, parent.getContext());
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context) {
        return this.createViewHolder(R.layout.search_list_item, parent, context);
    }

    /**
     * The view is inflated with attachToRoot false because RecyclerView attaches item views
     * itself. TraceUtil sections bracket the work, so endSection must stay paired with
     * beginSection on every return path.
     */
    public RecyclerView.ViewHolder createViewHolder(int layoutId, ViewGroup parent, Context context) {
        TraceUtil.beginSection("SearchResultItemViewBuilder createViewHolder");
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(layoutId, parent, false);
        // The holder gets the application context rather than the Activity, along with the normal
        // and reduced heights it can switch between.
        ListItemViewHolder viewHolder = new ListItemViewHolder(view, this.mActivity.getApplicationContext(), this.mItemHeight, this.mItemReducedHeight);
        if (this.isUseLightTheme()) {
            viewHolder.setLightTheme();
        }

        TraceUtil.endSection();
        return viewHolder;
    }

    /**
     * The holder must be a ListItemViewHolder as built by createViewHolder, or the cast throws
     * ClassCastException. Each case casts searchItemData to the data class for its type, so an
     * item whose type does not match its class also throws.
     */
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, SearchItemData searchItemData) {
        ListItemViewHolder itemViewHolder = (ListItemViewHolder)viewHolder;
        // resetView runs before any setter so each bind starts from the holder's reset state
        // rather than from what the previous item left on a recycled holder.
        itemViewHolder.resetView();
        if (this.isUseLightTheme()) {
            // Only the light theme turns the divider on; with the dark theme the divider stays as
            // resetView leaves it.
            itemViewHolder.setShowDivider(true);
        }

        SearchConfigManager.SearchItemType itemType = searchItemData.getItemType();
        switch(itemType) {
            case LOCAL_APP:
                this.bindLocalAppView(itemViewHolder, (LocalAppData)searchItemData);
                break;
            case ENTITY_PLACE:
                this.bindPlaceEntityView(itemViewHolder, (PlaceEntityData)searchItemData);
                break;
            case ENTITY_MOVIE:
            case ENTITY_TVSHOW:
                this.bindTvContentEntityView(itemViewHolder, (TvContentEntityData)searchItemData);
                break;
            case ENTITY_ARTIST:
            case ENTITY_ALBUM:
            case ENTITY_SONG:
                this.bindMusicEntityView(itemViewHolder, (MusicEntityData)searchItemData);
                break;
            case ENTITY_SUGGESTION:
                this.bindSuggestionEntityView(itemViewHolder, (SuggestionEntityData)searchItemData);
                break;
            case CONTACT:
                this.bindContactEntityView(itemViewHolder, (ContactEntityData)searchItemData);
                break;
            case REMOTE_APP:
                this.bindRemoteAppEntityView(itemViewHolder, (RemoteAppEntityData)searchItemData);
                break;
            case ENTITY_APP_LINK:
                this.bindAppLinkItemView(itemViewHolder, (AppLinkData)searchItemData);
                break;
            case ENTITY_ACTION:
                this.bindActionEntityItemView(itemViewHolder, (ActionEntityItem)searchItemData);
                break;
            case SETTINGS_DEEPLINK:
                this.bindSettingsDeeplinkView(itemViewHolder, (BaseSettingsItemData)searchItemData);
                break;
            case PHONE_NUMBER:
                this.bindPhoneNumberView(itemViewHolder, (PhoneNumberData)searchItemData);
                break;
            case WEB_AUTOCOMPLETE:
                this.bindWebAutocompleteView(itemViewHolder, (WebAutocompleteData)searchItemData);
                break;
            case BROWSER_HISTORY:
                this.bindBrowserHistoryView(itemViewHolder, (BrowserHistoryData)searchItemData);
                break;
            case CALENDAR_EVENT:
                this.bindCalendarEventView(itemViewHolder, (CalendarEventData)searchItemData);
                break;
            case LIST_SEPARATOR:
                // Separators and expanders get no icon or text here; their height comes from
                // getItemViewHeight, which gives both mItemSeparatorHeight.
                itemViewHolder.setIsSeparator(true);
                break;
            case LIST_EXPANDER:
                itemViewHolder.setIsExpander(true);
                // Expander rows must be ListExpander instances, since the holder keeps the item
                // itself.
                itemViewHolder.setExpanderItem((ListExpander)searchItemData);
                break;
            default:
                // FEEDBACK, USER_CUSTOM_TYPE_1 and LIST_HEADER have view types in getItemViewType
                // but reach this default and throw, so callers must not pass those items to this
                // method.
                throw new RuntimeException("Item type not supported: " + searchItemData.getItemType().name());
        }
    }

    /**
     * Local apps show their icon through the URI that HybridNetworkFetcher builds for the app,
     * with no placeholder drawable. They get no subtext or shortcut buttons.
     */
    private void bindLocalAppView(ListItemViewHolder viewHolder, LocalAppData localAppData) {
        viewHolder.setIcon(null, null);
        viewHolder.setIcon(HybridNetworkFetcher.getMagicResourceUri(localAppData), null);
        viewHolder.setMainText(localAppData.getLabel());
        // The ranking score is shown with four decimal places when the debug ranking display is
        // enabled for the main list.
        if (this.isDebuggingRankingScore()) {
            viewHolder.setDebugRankingScore(StringUtil.getFormattedDecimalNumber(localAppData.getRankingScore(), 4));
        }

    }

    /**
     * The contact's photo thumbnail is decoded at the list icon size when a thumbnail URI exists;
     * otherwise, or when decoding fails, an initials drawable built from the label and item id
     * stands in.
     */
    private void bindContactEntityView(ListItemViewHolder viewHolder, ContactEntityData contactEntity) {
        Drawable iconDrawable = null;
        Uri photoThumbUri = contactEntity.getPhotoThumbUri();
        if(photoThumbUri != null) {
            try {
                // getDimensionPixelSize returns whole pixels, so the photo is decoded to the same
                // square size the row icon uses.
                int contactIconSize = this.mActivity.getResources().getDimensionPixelSize(R.dimen.search_list_item_icon_size);
                Bitmap photoBitmap = EntityGraphicsHelper.getContactPhotoBitmap(this.mActivity.getApplicationContext(), photoThumbUri, contactIconSize);
                iconDrawable = new BitmapDrawable(this.mActivity.getResources(), photoBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(iconDrawable == null) {
            TextDrawable.IShapeBuilder textDrawableBuilder = EntityGraphicsHelper.getSearchItemInitialsBuilder(this.mActivity);
            iconDrawable = EntityGraphicsHelper.getInitialsDrawable(this.mActivity, contactEntity.getLabel(), contactEntity.getItemId(), textDrawableBuilder);
        }

        viewHolder.setIcon(iconDrawable);
        // A nickname is wrapped in double quotes, so "Bob" becomes "\"Bob\""; null or empty
        // nicknames are passed to setSubText unchanged.
        String subText = contactEntity.getNickname();
        if(!TextUtils.isEmpty(subText)) {
            subText = "\"" + subText + "\"";
        }

        viewHolder.setMainText(contactEntity.getLabel());
        viewHolder.setSubText(subText);
        // Entity rows show either the debug score or shortcut buttons, never both. The manager
        // refreshes the contact's shortcut list first, because bindShortcutButtons reads
        // getShortcutDeeplinks right after.
        if(this.isDebuggingRankingScore()) {
            viewHolder.setDebugRankingScore(StringUtil.getFormattedDecimalNumber(contactEntity.getRankingScore(), 4));
        } else {
            this.mContactEntityManager.updateEntityShortcuts(contactEntity);
            this.bindShortcutButtons(viewHolder, contactEntity.getShortcutDeeplinks());
        }

    }

    /**
     * Browser history rows use the default browser app's icon, falling back to the generic app
     * icon when no default browser is found.
     */
    private void bindBrowserHistoryView(ListItemViewHolder viewHolder, BrowserHistoryData browserHistoryData) {
        LocalAppData appData = this.mLocalAppsManager.getDefaultBrowserApp();
        if(appData != null) {
            viewHolder.setIcon(HybridNetworkFetcher.getMagicResourceUri(appData), this.mLocalAppsManager.getAppsDefaultIconDrawable());
        } else {
            viewHolder.setIcon(this.mLocalAppsManager.getAppsDefaultIconDrawable());
        }

        String url = browserHistoryData.getUrl().replace("http://", "").replace("https://", "").replace("www.", "");
        // Only one trailing slash is removed, so "example.com//" ends as "example.com/".
        if(url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        viewHolder.setMainText(browserHistoryData.getLabel());
        viewHolder.setSubText(url);
        if(this.isDebuggingRankingScore()) {
            viewHolder.setDebugRankingScore(StringUtil.getFormattedDecimalNumber(browserHistoryData.getRankingScore(), 4));
        }

    }

    /**
     * Calendar events use the default calendar app's icon and show the event's time range as
     * subtext.
     */
    private void bindCalendarEventView(ListItemViewHolder viewHolder, CalendarEventData calendarEventData) {
        LocalAppData appData = this.mLocalAppsManager.getDefaultCalendarApp();
        if(appData != null) {
            viewHolder.setIcon(HybridNetworkFetcher.getMagicResourceUri(appData), this.mLocalAppsManager.getAppsDefaultIconDrawable());
        } else {
            viewHolder.setIcon(this.mLocalAppsManager.getAppsDefaultIconDrawable());
        }

        viewHolder.setMainText(calendarEventData.getEventTitle());
        // getEventTimeString builds strings such as "<today label> 09:00 AM - <tomorrow label>
        // 01:00 AM" from the event's begin and end times.
        viewHolder.setSubText(this.getEventTimeString(calendarEventData));
        if(this.isDebuggingRankingScore()) {
            viewHolder.setDebugRankingScore(StringUtil.getFormattedDecimalNumber(calendarEventData.getRankingScore(), 4));
        }

    }

    /**
     * Place rows use the entity's own icon resource when it has one, a rating badge from the
     * manager's source, and a subtext of distance and address parts.
     */
    private void bindPlaceEntityView(ListItemViewHolder viewHolder, PlaceEntityData placeEntityData) {
        Drawable placeholderIconDrawable = null;
        // A resource id of zero or less means no icon, so the default app icon is used.
        if(placeEntityData.getIconResourceId() > 0) {
            placeholderIconDrawable = this.mActivity.getResources().getDrawable(placeEntityData.getIconResourceId());
        }

        if(placeholderIconDrawable != null) {
            viewHolder.setIcon(placeholderIconDrawable);
        } else {
            viewHolder.setIcon(R.drawable.default_app_icon);
        }

        // Places built from Google Place data show their formatted address and never the distance.
        boolean showWithAddress = placeEntityData.createdFromGooglePlace();
        boolean addedRating = false;
        // A null source means no rating badge. Any source other than YELP gets the Foursquare
        // icon.
        PlaceEntityManager.PlaceRatingSourceInfo sourceInfo = this.mPlaceEntityManager.getRatingSourceInfo(placeEntityData);
        if(sourceInfo != null) {
            addedRating = true;
            int sourceIconRes = PlaceEntityManager.PlaceRatingSourceInfo.Source.YELP == sourceInfo.source ? R.drawable.yelp_metadata_icon : R.drawable.foursquare_metadata_icon;
            String formattedRatingStr = StringUtil.getFormattedRating(sourceInfo.rating, sourceInfo.maxRatings);
            // The rating badge sits at the end of the subtext line, which is why a trailing
            // separator is appended below when a rating was added.
            viewHolder.setSubtextIcon(sourceIconRes, formattedRatingStr, ListItemViewHolder.SubtextIconPosition.END_LINE);
        }

        // A distance of exactly -1.0 marks an unknown distance, which skips the distance part.
        double distanceMiles = placeEntityData.getDistanceFromHere();
        String separatorStr = this.mActivity.getString(R.string.card_text_separator);
        String subText = "";
        boolean addedDistance = false;
        String milesString;
        // Example: for a non-Google place 0.4 miles away, subText starts as the formatted distance
        // string followed by " <sep> ", and the address part is appended after it.
        if(distanceMiles != -1.0D && !showWithAddress) {
            addedDistance = true;
            milesString = LocationHandler.convertToMilesString(distanceMiles);
            subText = subText + this.mActivity.getString(R.string.place_description_distance_mi, new Object[]{milesString}) + " " + separatorStr + " ";
        }

        // Address part: the formatted address for places created from Google Place data, the city
        // alone when distance was shown and address info is off, and otherwise "address, city", or
        // whichever of the two is present.
        // Example: "0.4 mi <sep> Main St, Springfield".
        if(showWithAddress) {
            subText = subText + placeEntityData.getFormattedAddress();
        } else if(!placeEntityData.showAddressInfo() && addedDistance) {
            subText = subText + placeEntityData.getCity();
        } else {
            subText = subText + placeEntityData.getAddressAndCity();
        }

        // With a rating, the subtext ends in " <sep>" so the end-of-line badge reads as one more
        // part, for example "Main St, Springfield <sep> [badge 4.5]".
        if(addedRating) {
            subText = subText + " " + separatorStr;
        }

        viewHolder.setMainText(placeEntityData.getName());
        viewHolder.setSubText(subText);
        if(this.isDebuggingRankingScore()) {
            viewHolder.setDebugRankingScore(StringUtil.getFormattedDecimalNumber(placeEntityData.getRankingScore(), 4));
        } else {
            this.mPlaceEntityManager.updateEntityShortcuts(placeEntityData);
            this.bindShortcutButtons(viewHolder, placeEntityData.getShortcutDeeplinks());
        }

    }

    /**
     * Movie and TV rows pick one rating badge from the main rating source, with a Fandango rating
     * as fallback, then build a "category <sep> year" subtext.
     */
    private void bindTvContentEntityView(ListItemViewHolder viewHolder, TvContentEntityData tvContentEntityData) {
        Drawable placeholderIconDrawable = null;
        if(tvContentEntityData.getIconResourceId() > 0) {
            placeholderIconDrawable = this.mActivity.getResources().getDrawable(tvContentEntityData.getIconResourceId());
        }

        if(placeholderIconDrawable != null) {
            viewHolder.setIcon(placeholderIconDrawable);
        } else {
            viewHolder.setIcon(R.drawable.default_app_icon);
        }

        viewHolder.setMainText(tvContentEntityData.getTitle());
        boolean addedRating = false;
        // Only IMDB, ROTTEN_TOMATOES and METACRITIC sources produce a badge; any other source
        // leaves addedRating false so the Fandango fallback can still apply.
        TvContentEntityManager.RatingSourceInfo ratingInfo = this.mTvContentEntityManager.getMainRatingSourceInfo(tvContentEntityData);
        if(ratingInfo != null) {
            int sourceIconRes = 0;
            String formattedRatingStr = null;
            if(TvContentEntityManager.RatingSourceInfo.Source.IMDB == ratingInfo.source) {
                addedRating = true;
                formattedRatingStr = StringUtil.getFormattedRating(ratingInfo.rating, ratingInfo.maxRating);
                sourceIconRes = R.drawable.imdb_metadata_icon;
            } else if(TvContentEntityManager.RatingSourceInfo.Source.ROTTEN_TOMATOES == ratingInfo.source) {
                addedRating = true;
                formattedRatingStr = StringUtil.getFormattedRatingPercent(ratingInfo.rating, ratingInfo.maxRating);
                // The Rotten Tomatoes icon switches at 60: a rating of 60 or more shows the fresh
                // icon, 59.9 shows the splat icon.
                if(ratingInfo.rating >= 60.0F) {
                    sourceIconRes = R.drawable.rt_metadata_fresh_icon;
                } else {
                    sourceIconRes = R.drawable.rt_metadata_splat_icon;
                }
            } else if(TvContentEntityManager.RatingSourceInfo.Source.METACRITIC == ratingInfo.source) {
                addedRating = true;
                formattedRatingStr = StringUtil.getFormattedRatingPercent(ratingInfo.rating, ratingInfo.maxRating);
                sourceIconRes = R.drawable.metacritic_metadata_icon;
            }

            if(addedRating) {
                viewHolder.setSubtextIcon(sourceIconRes, formattedRatingStr, ListItemViewHolder.SubtextIconPosition.END_LINE);
            }
        }

        // Fandango is used only when no main rating badge was added, and its value is formatted
        // against a maximum of 5.
        if(!addedRating && tvContentEntityData.getFandangoRating() > 0.0F) {
            addedRating = true;
            String ratingText = StringUtil.getFormattedRating(tvContentEntityData.getFandangoRating(), 5);
            viewHolder.setSubtextIcon(R.drawable.fandango_metadata_icon, ratingText, ListItemViewHolder.SubtextIconPosition.END_LINE);
        }

        String subText = "";
        String separatorStr = this.mActivity.getString(R.string.card_text_separator);
        // Only the first category is shown; a null or empty category list leaves the subtext
        // empty.
        if(tvContentEntityData.getCategories() != null && tvContentEntityData.getCategories().size() > 0) {
            subText = tvContentEntityData.getCategories().get(0);
        }

        // Example: category "Drama" with release year 2015 gives "Drama <sep> 2015"; with no
        // category it is just "2015", and a year of zero or less is omitted.
        if(tvContentEntityData.getReleaseYear() > 0) {
            if(!TextUtils.isEmpty(subText)) {
                subText = subText + " " + separatorStr + " ";
            }

            subText = subText + Integer.toString(tvContentEntityData.getReleaseYear());
        }

        // The trailing separator is added only when there is text before the badge, so an empty
        // subtext with a rating does not start with a stray separator.
        if(!TextUtils.isEmpty(subText) && addedRating) {
            subText = subText + " " + separatorStr;
        }

        viewHolder.setSubText(subText);
        if(this.isDebuggingRankingScore()) {
            viewHolder.setDebugRankingScore(StringUtil.getFormattedDecimalNumber(tvContentEntityData.getRankingScore(), 4));
        } else {
            this.mTvContentEntityManager.updateEntityShortcuts(tvContentEntityData);
            this.bindShortcutButtons(viewHolder, tvContentEntityData.getShortcutDeeplinks());
        }

    }

    /**
     * Music rows use the entity's icon resource or the default icon, and the name as main text.
     */
    private void bindMusicEntityView(ListItemViewHolder viewHolder, MusicEntityData musicEntityData) {
        Drawable placeholderIconDrawable = null;
        if(musicEntityData.getIconResourceId() > 0) {
            placeholderIconDrawable = this.mActivity.getResources().getDrawable(musicEntityData.getIconResourceId());
        }

        if(placeholderIconDrawable != null) {
            viewHolder.setIcon(placeholderIconDrawable);
        } else {
            viewHolder.setIcon(R.drawable.default_app_icon);
        }

        viewHolder.setMainText(musicEntityData.getName());
        String separatorStr = this.mActivity.getString(R.string.card_text_separator);
        // Albums and songs get a subtext with the artist, for example "Song <sep> <artist>"; the
        // words Album and Song are fixed English text. Artist entities get no subtext. The casts
        // require album and song items to be AlbumEntityData and SongEntityData.
        if(musicEntityData.getItemType() == SearchConfigManager.SearchItemType.ENTITY_ALBUM) {
            AlbumEntityData albumEntity = (AlbumEntityData)musicEntityData;
            viewHolder.setSubText("Album " + separatorStr + " " + albumEntity.getByArtist());
        } else if(musicEntityData.getItemType() == SearchConfigManager.SearchItemType.ENTITY_SONG) {
            SongEntityData songEntity = (SongEntityData)musicEntityData;
            viewHolder.setSubText("Song " + separatorStr + " " + songEntity.getByArtist());
        }

        if(this.isDebuggingRankingScore()) {
            viewHolder.setDebugRankingScore(StringUtil.getFormattedDecimalNumber(musicEntityData.getRankingScore(), 4));
        } else {
            this.mMusicEntityManager.updateEntityShortcuts(musicEntityData);
            this.bindShortcutButtons(viewHolder, musicEntityData.getShortcutDeeplinks());
        }

    }

    /**
     * Suggestion rows show a count badge over the icon and may use the reduced row height.
     */
    private void bindSuggestionEntityView(ListItemViewHolder viewHolder, SuggestionEntityData suggestionEntityData) {
        Drawable placeholderIconDrawable = null;
        if(suggestionEntityData.getIconResourceId() > 0) {
            placeholderIconDrawable = this.mActivity.getResources().getDrawable(suggestionEntityData.getIconResourceId());
        }

        if(placeholderIconDrawable != null) {
            viewHolder.setIcon(placeholderIconDrawable);
        } else {
            viewHolder.setIcon(R.drawable.default_app_icon);
        }

        // The badge text comes from getSuggestionCountText, for example a count of 47 shows "40+".
        viewHolder.showIconBadge(this.getSuggestionCountText(suggestionEntityData.getCount()));
        viewHolder.setMainText(suggestionEntityData.getLabel());
        // The holder's reduced height must match getItemViewHeight, which also checks
        // isReducedHeight for these items.
        if(suggestionEntityData.isReducedHeight()) {
            viewHolder.setReducedHeight();
        }

        if(this.isDebuggingRankingScore()) {
            viewHolder.setDebugRankingScore(StringUtil.getFormattedDecimalNumber(suggestionEntityData.getRankingScore(), 4));
        } else {
            this.mSuggestionEntityManager.updateEntityShortcuts(suggestionEntityData);
            this.bindShortcutButtons(viewHolder, suggestionEntityData.getShortcutDeeplinks());
        }

    }

    /**
     * Remote app rows load the store icon from a URL sized for the list icon, and show rating and
     * review count as a badge at the start of the subtext line.
     */
    private void bindRemoteAppEntityView(ListItemViewHolder viewHolder, RemoteAppEntityData appEntity) {
        // getDimension cast to int truncates any fraction, whereas the other icon-size lookups use
        // getDimensionPixelSize, which rounds.
        int iconSize = (int)this.mActivity.getResources().getDimension(R.dimen.search_list_item_icon_size);
        String iconUrl = appEntity.getIconImageUrl(iconSize);
        // A null or empty URL goes straight to the default icon; otherwise the default icon is the
        // placeholder while the URL loads.
        if(iconUrl != null && !iconUrl.isEmpty()) {
            viewHolder.setIcon(Uri.parse(iconUrl), this.mActivity.getResources().getDrawable(R.drawable.default_app_icon));
        } else {
            viewHolder.setIcon(R.drawable.default_app_icon);
        }

        viewHolder.setMainText(appEntity.getLabel());
        // A rating of zero or less hides the badge. The rating is formatted against a maximum of 5
        // and the count through getFormattedNumber, both filled into the remote_app_rating_review
        // string.
        if(appEntity.getRating() > 0.0F) {
            String ratingReviewStr = this.mActivity.getString(R.string.remote_app_rating_review, new Object[]{StringUtil.getFormattedRating(appEntity.getRating(), 5), StringUtil.getFormattedNumber(appEntity.getNumRatings())});
            viewHolder.setSubtextIcon(R.drawable.play_store_metadata_icon, ratingReviewStr, ListItemViewHolder.SubtextIconPosition.BEGINNING_LINE);
        }

        if(this.isDebuggingRankingScore()) {
            viewHolder.setDebugRankingScore(StringUtil.getFormattedDecimalNumber(appEntity.getRankingScore(), 4));
        } else {
            this.mRemoteAppEntityManager.updateEntityShortcuts(appEntity);
            this.bindShortcutButtons(viewHolder, appEntity.getShortcutDeeplinks());
        }

    }

    /**
     * Phone number rows use the default phone app's icon, or the generic app icon when none is
     * found.
     */
    private void bindPhoneNumberView(ListItemViewHolder viewHolder, PhoneNumberData phoneNumberData) {
        LocalAppData appData = this.mLocalAppsManager.getDefaultPhoneApp();
        if(appData != null) {
            viewHolder.setIcon(HybridNetworkFetcher.getMagicResourceUri(appData), this.mLocalAppsManager.getAppsDefaultIconDrawable());
        } else {
            viewHolder.setIcon(this.mLocalAppsManager.getAppsDefaultIconDrawable());
        }

        viewHolder.setMainText(phoneNumberData.getLabel());
        if(this.isDebuggingRankingScore()) {
            viewHolder.setDebugRankingScore(StringUtil.getFormattedDecimalNumber(phoneNumberData.getRankingScore(), 4));
        }

    }

    /**
     * Dynamic settings items use their own drawable when they have a custom icon or no settings
     * app is found, and the settings app's icon otherwise. Other settings items use their fixed
     * icon resource.
     */
    private void bindSettingsDeeplinkView(ListItemViewHolder viewHolder, BaseSettingsItemData settingsItem) {
        if(settingsItem instanceof DynamicSettingsItemData) {
            DynamicSettingsItemData dynamicSettingsItem = (DynamicSettingsItemData)settingsItem;
            LocalAppData appData = this.mLocalAppsManager.getSettingsApp();
            if(dynamicSettingsItem.hasCustomIcon() || appData == null) {
                viewHolder.setIcon(dynamicSettingsItem.getIconDrawable());
            } else {
                viewHolder.setIcon(HybridNetworkFetcher.getMagicResourceUri(appData), this.mLocalAppsManager.getAppsDefaultIconDrawable());
            }
        } else {
            viewHolder.setIcon(settingsItem.getIconResId());
        }

        viewHolder.setMainText(settingsItem.getLabel());
        if(this.isDebuggingRankingScore()) {
            viewHolder.setDebugRankingScore(StringUtil.getFormattedDecimalNumber(settingsItem.getRankingScore(), 4));
        }

    }

    /**
     * Web autocomplete rows have no subtext, debug score or shortcuts.
     */
    private void bindWebAutocompleteView(ListItemViewHolder viewHolder, WebAutocompleteData webAutocompleteData) {
        LocalAppData appData;
        if(webAutocompleteData.isIconHidden()) {
            viewHolder.hideIcon();
        } else if(this.isSideScreen()) {
            viewHolder.setIcon(this.mActivity.getResources().getDrawable(R.drawable.ic_search));
        } else {
            // Icon lookup order is the Google quick search app, then the default browser, then the
            // generic app icon.
            appData = this.mLocalAppsManager.getGoogleNowQuickSearchApp();
            if(appData == null) {
                appData = this.mLocalAppsManager.getDefaultBrowserApp();
            }

            if(appData != null) {
                viewHolder.setIcon(HybridNetworkFetcher.getMagicResourceUri(appData), this.mLocalAppsManager.getAppsDefaultIconDrawable());
            } else {
                viewHolder.setIcon(this.mLocalAppsManager.getAppsDefaultIconDrawable());
            }
        }

        // The reduced height must agree with getItemViewHeight, which checks the same flag.
        if(webAutocompleteData.isReducedHeight()) {
            viewHolder.setReducedHeight();
        }

        viewHolder.setMainText(webAutocompleteData.getLabel());
    }

    /**
     * Action rows stand for an action that one or more app links can perform. The icon, the
     * subtext and the shortcut buttons each follow their own priority order, with the manager's
     * default app link for the action coming first in all three.
     */
    private void bindActionEntityItemView(ListItemViewHolder viewHolder, ActionEntityItem actionEntityItem) {
        boolean hasSingleAppLink = actionEntityItem.getAppLinks().size() == 1;
        // The app link list must not be empty, since element 0 is read even when there are several
        // links.
        AppLinkData singleAppLink = actionEntityItem.getAppLinks().get(0);
        // The Activity must implement OnFragmentInteractionListener; it supplies the manager that
        // owns the action's parent entity.
        EntityCardFragment.OnFragmentInteractionListener launcher = (EntityCardFragment.OnFragmentInteractionListener)this.mActivity;
        BaseEntityManager defaultAppManager = launcher.getEntityManager(actionEntityItem.getParentEntity());
        // A non-null default link wins over every other icon and subtext choice below.
        AppLinkData defaultAppLink = defaultAppManager.getDefaultItemForAction(actionEntityItem);
        if(defaultAppLink != null) {
            if(defaultAppLink.getIconResId() > 0) {
                viewHolder.setIcon(defaultAppLink.getIconResId());
            } else {
                this.setViewHolderIconFromAppLink(viewHolder, defaultAppLink);
            }
        } else if(actionEntityItem.getIconResId() > 0) {
            viewHolder.setIcon(actionEntityItem.getIconResId());
        } else {
            // A single icon is also used when all app links belong to the same app
            boolean useSingleAppLinkIcon = hasSingleAppLink;
            if(!useSingleAppLinkIcon) {
                useSingleAppLinkIcon = true;

                // The check compares each later link's app entity with the first one's using
                // equals; one mismatch is enough to switch to multiple icons.
                for(int i = 1; i < actionEntityItem.getAppLinks().size(); ++i) {
                    if(!singleAppLink.getAppEntityItem().equals(actionEntityItem.getAppLinks().get(i).getAppEntityItem())) {
                        useSingleAppLinkIcon = false;
                    }
                }
            }

            if(useSingleAppLinkIcon) {
                if(singleAppLink.getIconResId() > 0) {
                    viewHolder.setIcon(singleAppLink.getIconResId());
                } else {
                    this.setViewHolderIconFromAppLink(viewHolder, singleAppLink);
                }
            } else {
                // At most four icons are shown in the multi-icon layout, so a fifth app link and
                // beyond get no icon slot.
                int iconCount = Math.min(4, actionEntityItem.getAppLinksCount());

                for(int i = 0; i < iconCount; ++i) {
                    AppLinkData appLinkData = actionEntityItem.getAppLinks().get(i);
                    if(appLinkData.getIconResId() > 0) {
                        viewHolder.setMultiIcon(i, appLinkData.getIconResId());
                    } else {
                        this.setViewHolderMultiIconFromAppLink(viewHolder, i, appLinkData);
                    }
                }
            }
        }

        viewHolder.setMainText(actionEntityItem.getLabel());
        // Subtext priority: the default link's subtext, then the manager's default exclusive item
        // when the action is exclusive, then the action's own subtext, then the single link's
        // subtext when the action allows it. Each link-based choice shows its subtext icon at the
        // start of the line when it has one.
        if(defaultAppLink != null) {
            if(defaultAppLink.getSubtextIconResId() > 0) {
                viewHolder.setSubtextIcon(defaultAppLink.getSubtextIconResId(), defaultAppLink.getSubtext(), ListItemViewHolder.SubtextIconPosition.BEGINNING_LINE);
            } else {
                viewHolder.setSubText(defaultAppLink.getSubtext());
            }
        } else if(actionEntityItem.getExclusiveType() != ActionEntityItem.ExclusiveType.NONE) {
            AppLinkData defaultExclusiveItem = defaultAppManager.getDefaultExclusiveItem(actionEntityItem);
            if(defaultExclusiveItem != null) {
                if(defaultExclusiveItem.getSubtextIconResId() > 0) {
                    viewHolder.setSubtextIcon(defaultExclusiveItem.getSubtextIconResId(), defaultExclusiveItem.getSubtext(), ListItemViewHolder.SubtextIconPosition.BEGINNING_LINE);
                } else {
                    viewHolder.setSubText(defaultExclusiveItem.getSubtext());
                }
            }
        } else if(!TextUtils.isEmpty(actionEntityItem.getSubtext())) {
            viewHolder.setSubText(actionEntityItem.getSubtext());
        } else if(actionEntityItem.useAppLinkInfoIfSingleAppLink() && hasSingleAppLink) {
            if(singleAppLink.getSubtextIconResId() > 0) {
                viewHolder.setSubtextIcon(singleAppLink.getSubtextIconResId(), singleAppLink.getSubtext(), ListItemViewHolder.SubtextIconPosition.BEGINNING_LINE);
            } else {
                viewHolder.setSubText(singleAppLink.getSubtext());
            }
        }

        // Shortcut buttons come from the default link's app entity when it is a BaseEntityData,
        // refreshed through mRemoteAppEntityManager, or otherwise from the link's own deeplinks.
        if(defaultAppLink != null) {
            if(defaultAppLink.getAppEntityItem() instanceof BaseEntityData) {
                BaseEntityData baseEntityItem = (BaseEntityData)defaultAppLink.getAppEntityItem();
                this.mRemoteAppEntityManager.updateEntityShortcuts(baseEntityItem);
                this.bindShortcutButtons(viewHolder, baseEntityItem.getShortcutDeeplinks());
            } else {
                this.bindShortcutButtons(viewHolder, defaultAppLink.getShortcutDeeplinks());
            }
        }

        // When both conditions hold, bindShortcutButtons runs twice and the single link's set is
        // applied last.
        if(hasSingleAppLink) {
            if(singleAppLink.getAppEntityItem() instanceof BaseEntityData) {
                BaseEntityData baseEntityItem = (BaseEntityData)singleAppLink.getAppEntityItem();
                this.mRemoteAppEntityManager.updateEntityShortcuts(baseEntityItem);
                this.bindShortcutButtons(viewHolder, baseEntityItem.getShortcutDeeplinks());
            } else {
                this.bindShortcutButtons(viewHolder, singleAppLink.getShortcutDeeplinks());
            }
        }

    }

    /**
     * App link rows use the link's icon resource when positive, else the linked app's icon, and
     * show its subtext with an optional start-of-line icon.
     */
    private void bindAppLinkItemView(ListItemViewHolder viewHolder, AppLinkData appDeeplinkItem) {
        if(appDeeplinkItem.getIconResId() > 0) {
            viewHolder.setIcon(appDeeplinkItem.getIconResId());
        } else {
            this.setViewHolderIconFromAppLink(viewHolder, appDeeplinkItem);
        }

        viewHolder.setMainText(appDeeplinkItem.getLabel());
        if(appDeeplinkItem.getSubtextIconResId() > 0) {
            viewHolder.setSubtextIcon(appDeeplinkItem.getSubtextIconResId(), appDeeplinkItem.getSubtext(), ListItemViewHolder.SubtextIconPosition.BEGINNING_LINE);
        } else {
            viewHolder.setSubText(appDeeplinkItem.getSubtext());
        }

        // When the linked app entity is a BaseEntityData, its shortcut list is refreshed through
        // mRemoteAppEntityManager and used; otherwise the link's own shortcut deeplinks are bound.
        if(appDeeplinkItem.getAppEntityItem() instanceof BaseEntityData) {
            BaseEntityData baseEntityItem = (BaseEntityData)appDeeplinkItem.getAppEntityItem();
            this.mRemoteAppEntityManager.updateEntityShortcuts(baseEntityItem);
            this.bindShortcutButtons(viewHolder, baseEntityItem.getShortcutDeeplinks());
        } else {
            this.bindShortcutButtons(viewHolder, appDeeplinkItem.getShortcutDeeplinks());
        }

    }

    /**
     * Resolves the icon of the app behind a link: local apps through HybridNetworkFetcher's URI,
     * remote apps through their icon URL at the list icon size. A missing remote URL leaves the
     * URI null, which setIcon turns into the default icon.
     */
    private void setViewHolderIconFromAppLink(ListItemViewHolder viewHolder, AppLinkData appDeeplinkItem) {
        IClickableAppEntityItem appEntity = appDeeplinkItem.getAppEntityItem();
        Uri iconUri = null;
        switch(appEntity.getAppType()) {
            case LOCAL_APP:
                iconUri = HybridNetworkFetcher.getMagicResourceUri((LocalAppData)appEntity);
                this.setIcon(iconUri, viewHolder);
                break;
            case REMOTE_APP:
                int iconSize = this.mActivity.getResources().getDimensionPixelSize(R.dimen.search_list_item_icon_size);
                String iconUrlString = appEntity.getIconUrl(iconSize);
                if(iconUrlString != null) {
                    iconUri = Uri.parse(iconUrlString);
                }

                this.setIcon(iconUri, viewHolder);
                break;
            default:
                // App types other than LOCAL_APP and REMOTE_APP are rejected with an
                // IllegalStateException.
                throw new IllegalStateException("Invalid app type " + appEntity.getAppType());
        }

    }

    /**
     * Shows the default app icon for a null URI, and also for an uncached URI while
     * mIsTransitioning is set; otherwise it passes the URI with the default icon as placeholder.
     */
    private void setIcon(Uri iconUri, ListItemViewHolder viewHolder) {
        if(iconUri == null) {
            viewHolder.setIcon(R.drawable.default_app_icon);
        } else {
            ImagePipeline pipeline = Fresco.getImagePipeline();
            boolean isInMemCache = pipeline.isInBitmapMemoryCache(iconUri);
            // The memory cache check decides whether the image can be shown during a transition;
            // only bitmaps already decoded in memory pass.
            if(!isInMemCache && this.mIsTransitioning) {
                viewHolder.setIcon(R.drawable.default_app_icon);
            } else {
                Drawable placeholderIconDrawable = this.mActivity.getResources().getDrawable(R.drawable.default_app_icon);
                viewHolder.setIcon(iconUri, placeholderIconDrawable);
            }
        }

    }

    /**
     * Same resolution as setViewHolderIconFromAppLink, but fills one slot of the multi-icon layout
     * at the given index.
     */
    private void setViewHolderMultiIconFromAppLink(ListItemViewHolder viewHolder, int index, AppLinkData appDeeplinkItem) {
        IClickableAppEntityItem appEntity = appDeeplinkItem.getAppEntityItem();
        Uri iconUri = null;
        switch(appEntity.getAppType()) {
            case LOCAL_APP:
                iconUri = HybridNetworkFetcher.getMagicResourceUri((LocalAppData)appEntity);
                this.setIconUri(index, iconUri, viewHolder);
                break;
            case REMOTE_APP:
                // Unlike the single-icon path, this size comes from getDimension cast to int,
                // which truncates rather than rounds.
                int iconSize = (int)this.mActivity.getResources().getDimension(R.dimen.search_list_item_icon_size);
                String iconUrlString = appEntity.getIconUrl(iconSize);
                if(iconUrlString != null) {
                    iconUri = Uri.parse(iconUrlString);
                }

                this.setIconUri(index, iconUri, viewHolder);
                break;
            default:
                throw new IllegalStateException("Invalid app type " + appEntity.getAppType());
        }

    }

    /**
     * Applies the same null, cache and transition rules as setIcon to one multi-icon slot.
     */
    private void setIconUri(int index, Uri iconUri, ListItemViewHolder viewHolder) {
        if(iconUri == null) {
            viewHolder.setMultiIcon(index, R.drawable.default_app_icon);
        } else {
            ImagePipeline pipeline = Fresco.getImagePipeline();
            boolean isInMemCache = pipeline.isInBitmapMemoryCache(iconUri);
            if(!isInMemCache && this.mIsTransitioning) {
                viewHolder.setMultiIcon(index, R.drawable.default_app_icon);
            } else {
                Drawable placeholderIconDrawable = this.mActivity.getResources().getDrawable(R.drawable.default_app_icon);
                viewHolder.setMultiIconRemoteImage(index, iconUri, placeholderIconDrawable);
            }
        }

    }

    /**
     * Binds at most two shortcut buttons, the first two deeplinks in list order; any later ones
     * are ignored. Null or empty lists, and the side screen, leave the buttons untouched.
     */
    private void bindShortcutButtons(ListItemViewHolder viewHolder, List<AppLinkData> shortcutDeeplinks) {
        if(shortcutDeeplinks != null && shortcutDeeplinks.size() > 0 && !this.isSideScreen()) {
            if(shortcutDeeplinks.size() >= 2) {
                viewHolder.setShortcutButtons(this.mLocalAppsManager, shortcutDeeplinks.get(0), this.shortcutButtonClickListener, shortcutDeeplinks.get(1), this.shortcutButtonClickListener);
            } else {
                // With a single deeplink the second button gets null for both the link and its
                // listener.
                viewHolder.setShortcutButtons(this.mLocalAppsManager, shortcutDeeplinks.get(0), this.shortcutButtonClickListener, null, null);
            }
        }

    }

    /**
     * A null Activity counts as not the side screen; otherwise the widget_enabled boolean resource
     * decides.
     */
    private boolean isSideScreen() {
        return this.mActivity == null?false:this.mActivity.getResources().getBoolean(R.bool.widget_enabled);
    }

    /**
     * Builds "<begin day> <begin time> - [<end day> ]<end time>", where each day is a relative
     * label when the begin time is within two days of now, and a "EEE, MMM d" date otherwise.
     */
    private String getEventTimeString(CalendarEventData eventData) {
        Calendar todayCal = Calendar.getInstance();
        Calendar eventBeginCal = Calendar.getInstance();
        Calendar eventEndCal = Calendar.getInstance();
        eventBeginCal.setTimeInMillis(eventData.getEventBeginTime());
        eventEndCal.setTimeInMillis(eventData.getEventEndTime());
        // Days are compared by day-of-year number only, so Dec 31 against Jan 1 gives a
        // difference of 364, not 1, and falls back to the formatted date.
        int todayDayOfYear = todayCal.get(Calendar.DAY_OF_YEAR);
        int eventDayOfYear = eventBeginCal.get(Calendar.DAY_OF_YEAR);
        int eventEndDayOfYear = eventEndCal.get(Calendar.DAY_OF_YEAR);
        String beginDayStr = null;
        String endDayStr = null;
        // The two-day window is measured from the begin time alone, so an end label is relative
        // only when the begin time also falls inside it. Example: an event beginning now and
        // ending three days later shows its end as a formatted date.
        if(Math.abs(System.currentTimeMillis() - eventData.getEventBeginTime()) < 2L * Constants.MILLIS_IN_DAY) {
            if(todayDayOfYear == eventDayOfYear) {
                beginDayStr = this.mActivity.getString(R.string.calendar_event_today);
            } else if(todayDayOfYear - eventDayOfYear == -1) {
                beginDayStr = this.mActivity.getString(R.string.calendar_event_tomorrow);
            } else if(todayDayOfYear - eventDayOfYear == 1) {
                beginDayStr = this.mActivity.getString(R.string.calendar_event_yesterday);
            }

            // The end day gets its own relative label, so an event from 23:00 today to 01:00
            // tomorrow uses the tomorrow label for its end.
            if(todayDayOfYear == eventEndDayOfYear) {
                endDayStr = this.mActivity.getString(R.string.calendar_event_today);
            } else if(todayDayOfYear - eventEndDayOfYear == -1) {
                endDayStr = this.mActivity.getString(R.string.calendar_event_tomorrow);
            } else if(todayDayOfYear - eventEndDayOfYear == 1) {
                endDayStr = this.mActivity.getString(R.string.calendar_event_yesterday);
            }
        }

        // SimpleDateFormat uses the default locale and time zone, and "hh" is the 12-hour clock,
        // so 13:05 is printed as 01:05.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, MMM d");
        if(beginDayStr == null) {
            beginDayStr = dayFormat.format(Long.valueOf(eventData.getEventBeginTime()));
        }

        if(endDayStr == null) {
            endDayStr = dayFormat.format(Long.valueOf(eventData.getEventEndTime()));
        }

        boolean showAM = true;
        if(eventDayOfYear == eventEndDayOfYear) {
            // The begin time drops its AM/PM marker only when both ends fall on the same
            // day-of-year and in the same half of the day. For example, 09:00 to 10:30 in the
            // morning renders as "09:00 - 10:30 AM".
            if(eventBeginCal.get(Calendar.AM_PM) == eventEndCal.get(Calendar.AM_PM)) {
                showAM = false;
            }
        }

        // The end time always keeps its AM/PM marker.
        SimpleDateFormat beginTimeFormatter = new SimpleDateFormat(showAM?"hh:mm aaa":"hh:mm");
        SimpleDateFormat endTimeFormatter = new SimpleDateFormat("hh:mm aaa");
        StringBuilder eventTimeStringBuilder = new StringBuilder(beginDayStr);
        eventTimeStringBuilder.append(" " + beginTimeFormatter.format(Long.valueOf(eventData.getEventBeginTime())) + " - ");
        // The end day is printed only when the event ends on a different day-of-year than it
        // begins; same-day events show one day label.
        if(eventDayOfYear != eventEndDayOfYear) {
            eventTimeStringBuilder.append(endDayStr + " ");
        }

        eventTimeStringBuilder.append(endTimeFormatter.format(Long.valueOf(eventData.getEventEndTime())));
        return eventTimeStringBuilder.toString();
    }

    /**
     * Badge text by bucket: 0 gives "+", 1 to 9 give the number, 10 to 99 round down to a multiple
     * of ten with "+" (47 gives "40+", 10 gives "10+"), and 100 or more give "99+".
     */
    private String getSuggestionCountText(int count) {
        return count == 0?"+":(count < 10?Integer.toString(count):(count >= 100?"99+":Integer.toString(count - count % 10) + "+"));
    }

    /**
     * The debug score replaces shortcut buttons only when ranking scores are enabled and the main
     * list is the one on display.
     */
    private boolean isDebuggingRankingScore() {
        return DebugUtil.isShowRankingScoreEnabled() && DebugUtil.getDisplayListType() == DebugUtil.DisplayListType.MAIN_LIST;
    }

    /**
     * Separators and expanders both use mItemSeparatorHeight; other items use the reduced height
     * when isReducedHeight is true and the normal height otherwise, matching what the bind methods
     * set on the holder.
     */
    public int getItemViewHeight(SearchItemData item) {
        return item.getItemType() == SearchConfigManager.SearchItemType.LIST_SEPARATOR?this.mItemSeparatorHeight:(item.getItemType() == SearchConfigManager.SearchItemType.LIST_EXPANDER?this.mItemSeparatorHeight:(item.isReducedHeight()?this.mItemReducedHeight:this.mItemHeight));
    }

    /**
     * Shared by every shortcut button. Each button's tag must be the AppLinkData it launches; an
     * untagged button only plays the fade.
     */
    private View.OnClickListener shortcutButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A 100 ms fade from full to 0.2 opacity confirms the tap; handleAction below is given
            // the same 100 ms value.
            AlphaAnimation fadeAnimation = new AlphaAnimation(1.0F, 0.2F);
            fadeAnimation.setDuration(100L);
            v.startAnimation(fadeAnimation);
            if(v.getTag() != null) {
                AppLinkData appLinkData = (AppLinkData)v.getTag();
                appLinkData.handleAction(SearchItemData.ActionType.CLICK, SearchResultItemViewBuilder.this.mActivity, 100L);
                // Analytics are sent only for links with a parent entity, recording the shortcut's
                // label and app package and the parent's type and label.
                SearchItemData parent = appLinkData.getParentEntity();
                if(parent != null) {
                    AnalyticsHandler.EventProp eventProperties = (new AnalyticsHandler.EventProp()).add("shortcut_name", appLinkData.getLabel()).add("shortcut_app_package", appLinkData.getAppEntityItem().getAppPackageName()).add("item_type", parent.getItemType().name()).add("item_label", parent.getLabel());
                    if(SearchResultItemViewBuilder.this.mOnAnalyticsEventListener != null) {
                        // The listener is optional; AnalyticsHandler logs the event whether or not
                        // a listener is set.
                        SearchResultItemViewBuilder.this.mOnAnalyticsEventListener.onAnalyticsEvent(eventProperties, parent);
                    }

                    AnalyticsHandler.getInstance().logEvent("ev_shortcut_button_click", eventProperties);
                }
            }

        }
    };

    /**
     * Lets the owner see each shortcut click's event properties together with the parent item it
     * came from.
     */
    public interface OnAnalyticsEventListener {
        void onAnalyticsEvent(AnalyticsHandler.EventProp eventProp, SearchItemData item);
    }

    /**
     * Ordinals are the ints returned by getItemViewType, so the order of these constants is part
     * of the view type contract.
     */
    public static enum ListItemViewType {
        LIST_ITEM_VIEW_TYPE,
        FEEDBACK_VIEW_TYPE,
        USER_CUSTOM_TYPE_1,
        LIST_VIEW_HEADER;

        private ListItemViewType() {
        }
    }
}
