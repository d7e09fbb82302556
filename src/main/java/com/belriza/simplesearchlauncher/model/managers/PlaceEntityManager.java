package com.belriza.simplesearchlauncher.model.managers;

import android.content.Context;
import android.database.DataSetObserver;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.belriza.simplesearchlauncher.api.GooglePlacesApiClient;
import com.belriza.simplesearchlauncher.api.LocationHandler;
import com.belriza.simplesearchlauncher.api.SearchHttpClient;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData;
import com.belriza.simplesearchlauncher.model.itemdata.ActionEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.AppLinkData;
import com.belriza.simplesearchlauncher.model.itemdata.IClickableAppEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.itemdata.PlaceEntityData;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.model.search.TrieTreeSearchManager;
import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Place Entity Manager acts as the data binding layer between the results coming from the
 * search API and the place and place action item models defined in our local model.
 */
public class PlaceEntityManager extends BaseEntityManager<PlaceEntityData> {
	/**
	 * Caches at most 20 places, keyed by entity id; LruCache counts each entry as 1 because sizeOf
	 * is not overridden.
	 */
	private static final String TAG = PlaceEntityManager.class.getSimpleName();

	private LruCache<String, PlaceEntityData> placesCache;
	private GooglePlacesManager googlePlaceManager;
	private SearchHttpClient searchHttpClient;

	/**
	 * Constructor for PlaceEntityManager.
	 * @param context The context used to create this.
	 * @param localAppsManager The local apps manager for determining what apps are installed.
	 * @param placesRealtimeManager The places realtime manager.
	 */
	public PlaceEntityManager(Context context, LocalAppsManager localAppsManager,
				RemoteAppEntityManager remoteAppEntityManager, PlacesRealtimeManager placesRealtimeManager,
				GooglePlacesManager googlePlacesManager, SearchConfigManager searchConfigManager) {
		super(context, localAppsManager, remoteAppEntityManager, searchConfigManager);
		googlePlaceManager = googlePlacesManager;

		//create our LRU place cache
		placesCache = new LruCache<>(20);

		//create search http client and register listeners
		searchHttpClient = new SearchHttpClient();
		// The detail listener is attached before any getPlaceDetail call can be made, so no detail
		// response arrives without a handler.
		searchHttpClient.setPlaceEntityDetailListener(placeEntityDetailListener);

		//register listeners
		localAppsManager.registerDataSetObserver(appsManagerObserver);
		// Both listeners are field initializers, which run after the super call and before this
		// body, so they are non-null when registered here.
		UserProfileManager.getInstance().addRecentItemsChangeListener(recentItemsChangeListener);
	}

	/**
	 * Creates a place item from a JSON object - this will parse the JSON payload again, attempting to create a place data item.
	 * NOTE: This is not an efficient way of creating a place item as the JSON data has already been parsed or it was provided by us
	 * - in general you should call createPlace with the VoxelSearchResultData.PlaceEntityResult object, which can easily be retrieved
	 * from the JSON data.
	 * @param sourceData The JSON containing the data for this place
	 * @param useFromCache True returns the cached instance of the place if one exists
	 * @return A local model place data item
	 */
	public PlaceEntityData createPlaceEntity(JSONObject sourceData, boolean useFromCache) {
		PlaceEntityData result = null;
		try {
			String subType = sourceData.getString("type");
			// The caller's JSON object is changed in place: "type" becomes "entity" even when the
			// subtype does not match and null is returned.
			sourceData.put("type", "entity");
			if(subType.equals(SearchConfigManager.SearchItemType.ENTITY_PLACE.name())) {
				// Only ENTITY_PLACE payloads produce a place; any other type, or a missing "type"
				// key, gives null.
				result = createPlaceEntity(VoxelSearchResultData.createPlaceEntityResult(sourceData), useFromCache);
			}
		} catch(JSONException e) {
			return result;
		}
		return result;
	}

	/**
	 * Creates an place item from a parsed place result object
	 * @param placeEntityResult The parsed place result object
	 * @param useFromCache True returns the cached instance of the place if one exists, false always creates a new instance
	 * @return A local model place data item
	 */
	public PlaceEntityData createPlaceEntity(VoxelSearchResultData.PlaceEntityResult placeEntityResult, boolean useFromCache) {
		PlaceEntityData placeEntity = null;
		// A place needs a result, metadata, subtype and entity id; otherwise null is returned and
		// nothing is cached.
		if(placeEntityResult == null || placeEntityResult.metadata == null || TextUtils.isEmpty(placeEntityResult.subtype)
				|| TextUtils.isEmpty(placeEntityResult.entityId)) {
			return null;
		}

		// Only "place" and "map" subtypes are accepted; any other subtype is logged and null is
		// returned.
		if(placeEntityResult.subtype.equals("place") || placeEntityResult.subtype.equals("map")) {
			VoxelSearchResultData.PlaceMetadata metadata = placeEntityResult.metadata;

			//make sure name, address and city are provided
			if(TextUtils.isEmpty(placeEntityResult.name) || TextUtils.isEmpty(metadata.address)
					|| TextUtils.isEmpty(metadata.city)) {
				// Name, address and city are all required; without one of them the place is not
				// built or cached.
				return null;
			}

			//let's see if this place already exists in the cache
			if(useFromCache) {
				// With useFromCache false the lookup is skipped, and the new instance below
				// replaces any cached one with the same id.
				placeEntity = placesCache.get(placeEntityResult.entityId);
			}

			if(placeEntity == null) {
				boolean isGoogleAddress = placeEntityResult.subtype.equals("map");
				//create place entity
				placeEntity = new PlaceEntityData(placeEntityResult.name,
						metadata.address, placeEntityResult.entityId, isGoogleAddress);
				// The entry is cached before its fields are filled in; the cache holds this same
				// object, so it is fully populated once this method returns.
				placesCache.put(placeEntityResult.entityId, placeEntity);

				//get the formatted address
				String formattedAddress = metadata.formattedAddress;
				// The server's formatted address wins. Otherwise, for "place", non-empty parts are
				// joined with ", ", e.g. "1 Main St", "Springfield", "IL", "62701", "US" gives "1
				// Main St, Springfield, IL, 62701, US". For "map", the bare address is kept.
				if(TextUtils.isEmpty(formattedAddress)) {
					formattedAddress = metadata.address;
					if(!isGoogleAddress) {
						if(!TextUtils.isEmpty(metadata.city)) {
							formattedAddress += ", " + metadata.city;
						}
						if(!TextUtils.isEmpty(metadata.state)) {
							formattedAddress += ", " + metadata.state;
						}
						if(!TextUtils.isEmpty(metadata.zipcode)) {
							formattedAddress += ", " + metadata.zipcode;
						}
						if(!TextUtils.isEmpty(metadata.country)) {
							formattedAddress += ", " + metadata.country;
						}
					}
				}

				// The category source depends on the debug flag: category ids plus categories when
				// browser search is enabled, subcategory only otherwise.
				if(DebugUtil.isBrowserSearchEnabled()) {
					// UI expects category ID.  Store information server returned us.
					placeEntity.setCategoryIds(placeEntityResult.categoryIds);
					placeEntity.setCategories(metadata.categories);
				} else {
					placeEntity.setCategories(metadata.subcategory);
				}
				String phoneNumber = metadata.phoneNumber;
				// PhoneNumberUtils.formatNumber(String, String) exists only from API 21, so older
				// devices keep the raw number. Formatting always uses the "US" region.
				if(phoneNumber != null && !phoneNumber.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					String formatted = PhoneNumberUtils.formatNumber(metadata.phoneNumber,"US");
					if (formatted != null) {
						phoneNumber = formatted;
					}
				}

				//set place metadata
				placeEntity.setFormattedAddress(formattedAddress);
				placeEntity.setPopularityRank(placeEntityResult.pRank);
				placeEntity.setDampenFactor(placeEntityResult.dampenFactor);
				placeEntity.setCity(metadata.city);
				placeEntity.setState(metadata.state);
				placeEntity.setZipCode(metadata.zipcode);
				placeEntity.setCountry(metadata.country);
				placeEntity.setPhoneNumber(phoneNumber);
				placeEntity.setPriceLevel(metadata.priceTier);
				placeEntity.setTimezoneOffset(metadata.tzOffset);
				placeEntity.setTimezoneName(metadata.tzName);
				placeEntity.setPlaceSubtype(placeEntityResult.subtype);

				if(metadata.location != null) {
					placeEntity.setLocation(metadata.location.lat, metadata.location.lon);
					// For "map" places the backdrop is a static map centered on the place with a
					// marker on it. The server backdrop at line 201 is skipped for them, so this
					// image is not replaced.
					if(isGoogleAddress) {
						String locationStr = metadata.location.lat + "," + metadata.location.lon;

						String backdropUrl = "https://maps.googleapis.com/maps/api/staticmap?" +
								"center=" + locationStr + "&zoom=16&size=550x300&maptype=roadmap&markers=red%7Clabel:X%7C" +
								locationStr + "&key=YOUR_GOOGLE_MAPS_API_KEY";

						placeEntity.setBackdropImageUrl(backdropUrl, null);
					}
				}

				if(metadata.ratings != null) {
					placeEntity.setFoursquareRatings(metadata.ratings.foursquare);
					placeEntity.setFoursquareReviews(metadata.ratings.foursquareReviews);
					placeEntity.setYelpRatings(metadata.ratings.yelp);
					placeEntity.setYelpReviews(metadata.ratings.yelpReviews);
				}

				if(metadata.hours != null) {
					placeEntity.setHours(new PlaceEntityData.Hours(metadata.hours.sun,
							metadata.hours.mon, metadata.hours.tue, metadata.hours.wed, metadata.hours.thu,
							metadata.hours.fri, metadata.hours.sat));
				}

				if(placeEntityResult.assets != null) {
					if(!isGoogleAddress && placeEntityResult.assets.backdrop != null) {
						placeEntity.setBackdropImageUrl(placeEntityResult.assets.backdrop.baseUrl,
								BaseEntityManager.generateDensityMap(placeEntityResult.assets.backdrop.versions,
										BaseEntityManager.sDefaultBackdropDensityMap));
					}

					if(placeEntityResult.assets.icon != null) {
						placeEntity.setIconImageUrl(placeEntityResult.assets.icon.baseUrl,
								BaseEntityManager.generateDensityMap(placeEntityResult.assets.icon.versions, null));
					}
				}

				// The restaurant flag also picks the fallback icon resource.
				placeEntity.setIsRestaurant(placeEntityResult.metadata.isRestaurant);
				placeEntity.setIconResourceId(placeEntityResult.metadata.isRestaurant
						? R.drawable.places_restaurant_icon : R.drawable.places_generic_icon);

				//set the source data for this item
				JSONObject sourceData = placeEntityResult.getSourceJson();
				try {
					//these fields are overridden with the values of the place item
					sourceData.put("id", placeEntity.getItemId());
					// The source JSON is rewritten with the place's own id, type and name, so it
					// matches this item.
					sourceData.put("type", placeEntity.getItemType().name());
					sourceData.put("name", placeEntity.getName());

					if(sourceData.has("meta_data")) {
						JSONObject sourceMetadata = sourceData.getJSONObject("meta_data");
						//override address in case we had to change it
						sourceMetadata.put("address", placeEntityResult.metadata.address);
						// The metadata values are written here, not the composed address from
						// above. org.json removes a key when it is given a null value.
						sourceMetadata.put("formatted_address", placeEntityResult.metadata.formattedAddress);
					}
					placeEntity.setSourceData(sourceData);
				} catch(JSONException ex) {}


				// An action is kept only if at least one of its app links survives. Each app link
				// needs a package id, entity id and subtype, plus a link URL or a web URL.
				if(placeEntityResult.actions != null && placeEntityResult.actions.length > 0) {
					//create actions & deep links
					for(VoxelSearchResultData.ActionEntityResult actionEntityResult : placeEntityResult.actions) {
						if(actionEntityResult.apps != null && actionEntityResult.apps.length != 0) {
							//create action item and set basic attributes
							ActionEntityItem actionEntityItem = new ActionEntityItem(actionEntityResult.title,
										actionEntityResult.subtitle, actionEntityResult.action, actionEntityResult.realtime, placeEntity);
							actionEntityItem.setHeaderAction(actionEntityResult.isHeaderAction);
							actionEntityItem.setHeaderActionOrder(actionEntityResult.headerActionOrder);
							actionEntityItem.setDisplayDescription(actionEntityResult.displayDescription);
							actionEntityItem.setExclusiveType(actionEntityResult.exclusiveType);
							actionEntityItem.setExclusiveDefaultItem(actionEntityResult.exclusiveDefaultItem);
							actionEntityItem.setExclusiveDefaultMessage(actionEntityResult.exclusiveDefaultMessage);

							//create app links
							for(VoxelSearchResultData.AppLinkEntityResult appLinkResult : actionEntityResult.apps) {
								//check that all appLink values are included
								if(appLinkResult.metadata == null || TextUtils.isEmpty(appLinkResult.metadata.packageId)
										|| TextUtils.isEmpty(appLinkResult.entityId) || TextUtils.isEmpty(appLinkResult.subtype)
										|| (TextUtils.isEmpty(appLinkResult.metadata.linkUrl) && TextUtils.isEmpty(appLinkResult.metadata.webUrl))) {
									continue;
								}
								//create app link item
								if(!appLinkResult.subtype.equals("app_link")) {
									Log.e(TAG, "Invalid subtype for app_link: " + appLinkResult.subtype);
									continue;
								}

								AppLinkData appLink = createAppLinkItem(appLinkResult, placeEntity, actionEntityItem.getActionType());
								if(appLink == null) {
									Log.e(TAG, "Could not create app link for: " + appLinkResult.name);
								} else {
									actionEntityItem.addAppLink(appLink);

									//check if this is the maps app and add navigation shortcut
									if(appLinkResult.metadata.packageId.equals("com.google.android.apps.maps") &&
											appLink.getAppEntityItem().getAppType() == IClickableAppEntityItem.AppType.LOCAL_APP) {
										addNavigateShortcutToMapsAppLink(appLink, (LocalAppData)appLink.getAppEntityItem(), placeEntity,
												placeEntity.getFormattedAddress());
									}
								}
							}
							//add action item to place item
							if(actionEntityItem.getAppLinks() != null && actionEntityItem.getAppLinks().size() > 0) {
								placeEntity.addAction(actionEntityItem);
							}
						}
					}
				}
			}
		} else {
			Log.e(TAG, "ERROR: Invalid subtype for place: " + placeEntityResult.subtype);
		}
		return placeEntity;
	}

	public static class PlaceRatingSourceInfo {
		public float rating;
		public int maxRatings;
		public enum Source {
			YELP, FOURSQUARE
		}
		public Source source;
	}

	/**
	 * Picks which rating source to show. Returns null for a null place, or when neither rating is
	 * above zero (NaN counts as not above zero).
	 */
	public PlaceRatingSourceInfo getRatingSourceInfo(PlaceEntityData placeEntity) {
		if(placeEntity == null) {
			return null;
		}

		float yelpRatings = placeEntity.getYelpRatings();
		float foursquareRatings = placeEntity.getFoursquareRatings();

		if(!(yelpRatings > 0) && !(foursquareRatings > 0)) {
			return null;
		}

		boolean showFoursquare = false;
		boolean sourceDefined = false;
		// The else branch is reached when both ratings are positive, or when one is positive and
		// the other is negative or NaN.
		if(yelpRatings > 0 && foursquareRatings == 0) {
			//we only have ratings for yelp
			showFoursquare = false;
		} else if(yelpRatings == 0 && foursquareRatings > 0) {
			//we only have ratings for foursquare
			showFoursquare = true;
		} else {
			//we have ratings for both, so we have to figure out
			//the source to show

			//check if user selected default action item for the review action
			String defaultActionItem = getDefaultItemForReviewAction();
			// A user-chosen default review app decides first. Any package other than Yelp or
			// Foursquare falls through to the installed-app check.
			if(defaultActionItem != null) {
				sourceDefined = true;
				if(defaultActionItem.equals("com.yelp.android")) {
					showFoursquare = false;
				} else if(defaultActionItem.equals("com.joelapenna.foursquared")) {
					showFoursquare = true;
				} else {
					sourceDefined = false;
				}
			}

			if(!sourceDefined) {
				//check if we have yelp or foursquare apps installed
				LocalAppData yelpApp = localAppsManager.getYelpApp();
				LocalAppData foursquareApp = localAppsManager.getFoursquareApp();
				if(yelpApp == null && foursquareApp == null) {
					//we don't have yelp nor foursquare, so show ratings from yelp
					showFoursquare = false;
				} else if(yelpApp != null && foursquareApp == null) {
					//we have yelp but don't have foursquare, so lets use yelp ratings
					showFoursquare = false;
				} else if(yelpApp == null && foursquareApp != null) {
					//we have foursquare, but don't have yelp, so lets use foursquare ratings
					showFoursquare = true;
				} else {
					//we have both yelp and foursquare so let's figure out
					//some score based on current usage and use the ratings
					//from the one with the higher score.
					double yelpTimesUsedScore = searchConfigManager.calculateUsageHistoryScore(
							SearchConfigManager.SearchItemType.LOCAL_APP, yelpApp.getUsageTimesList());
					double foursquareTimesUsedScore = searchConfigManager.calculateUsageHistoryScore(
							SearchConfigManager.SearchItemType.LOCAL_APP, foursquareApp.getUsageTimesList());

					// A tie in usage score, including both zero, picks Yelp.
					if(foursquareTimesUsedScore > yelpTimesUsedScore) {
						showFoursquare = true;
					} else {
						showFoursquare = false;
					}
				}
			}
		}

		PlaceRatingSourceInfo ratingSourceInfo = new PlaceRatingSourceInfo();
		if(showFoursquare) {
			ratingSourceInfo.rating = foursquareRatings;
			// Foursquare ratings are out of 10 and Yelp ratings are out of 5, so the UI can scale
			// them.
			ratingSourceInfo.maxRatings = 10;
			ratingSourceInfo.source = PlaceRatingSourceInfo.Source.FOURSQUARE;
		} else {
			ratingSourceInfo.rating = yelpRatings;
			ratingSourceInfo.maxRatings = 5;
			ratingSourceInfo.source = PlaceRatingSourceInfo.Source.YELP;
		}
		return ratingSourceInfo;
	}

	/**
	 * This is the place where the place cards are processed before being displayed, e.g. set all app links subtexts
	 * based on realtime data, driving info, mapping data, etc.
	 * @param placeEntity Place Item to display
	 */
	@Override
	public void prepareToDisplayEntity(PlaceEntityData placeEntity) {
		// Work is done only when the entity becomes active. Calling this again for the already
		// active entity does nothing.
		if(placeEntity != null && !isActiveEntity(placeEntity)) {
			setActiveEntity(placeEntity);

			if(!placeEntity.hasFreshDetails()) {
				Log.d(TAG, "Place doesn't have app links, retrieving it now.");

				//this place may be stale (e.g. coming from the search history)
				//so let's request details for this place
				double currentLatitude = 0, currentLongitude = 0;
				if(LocationHandler.getInstance().isLocationInfoAvailable()) {
					Location currentLocation = LocationHandler.getInstance().getCurrentLocation();
					currentLatitude = currentLocation.getLatitude();
					currentLongitude = currentLocation.getLongitude();
				}
				// The request is asynchronous. Its result goes to placeEntityDetailListener, which
				// ignores it unless this place is still active.
				searchHttpClient.getPlaceDetail(placeEntity.getItemId(), currentLatitude,
						currentLongitude, LocationHandler.getInstance().getNetworkCountryIso(),
						placeEntity.getPlaceSubtype());
			} else {
				//make sure the place is sorted by ranking score
				updateRankingScoreAndSortEntityItems(activeEntity);
				updateActivePlaceCardInfo();

				if(activeEntity != null && activeEntity == activeEntity) {
					//increment update version and notify that the place changed
					activeEntity.incrementUpdateVersion();
					notifyActiveEntityChanged(null);
				}
			}
		}
	}

	/**
	 * Observers the changes in the local apps manager data set - the place manager just wipes out the
	 * cache of places whenever the app list changes.
	 */
	private DataSetObserver appsManagerObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			//whenever the local app list changes let's evict all places
			//from the cache
			if(placesCache != null) {
				placesCache.evictAll();
			}
		}

		@Override
		public void onInvalidated() { }
	};

	private UserProfileManager.RecentItemsChangeListener recentItemsChangeListener
			= new UserProfileManager.RecentItemsChangeListener() {
		@Override
		public void onRecentItemsChanged(UserProfileManager.RecentItemChangeSource sourceType) {
			// Only a data clear empties the cache; other recent-item changes leave it alone.
			if(sourceType == UserProfileManager.RecentItemChangeSource.CLEAR_DATA) {
				// if we are clearing the history, wipe out the place cache,
				// so all place data will be requested again
				if(placesCache != null) {
					placesCache.evictAll();
				}
			}
		}
	};

	/**
	 * Observes for place details requested by client and notifies them when
	 * full details for the place have been retrieved.
	 */
	private SearchHttpClient.PlaceEntityDetailListener placeEntityDetailListener
			= new SearchHttpClient.PlaceEntityDetailListener() {
		@Override
		public void onPlaceEntityDetailResult(VoxelSearchResultData.PlaceEntityResult placeResultData,
				String entityId) {
			// Responses for a place that is no longer active are dropped.
			if(activeEntity != null && activeEntity.getItemId().equals(entityId)) {
				handleCompletePlaceResult(placeResultData);
			}
		}

		@Override
		public void onPlaceEntityDetailError(String entityId) {
			Log.e(TAG, "Error retrieving place details - entityId: " + entityId);
		}
	};

	/**
	 * Gets the default item package name for the review action (if any)
	 * @return A package name corresponding to the default review action item for places
	 */
	private String getDefaultItemForReviewAction() {
		// The key is the enum name followed by "review", i.e. "ENTITY_PLACEreview".
		String defaultActionId = SearchConfigManager.SearchItemType.ENTITY_PLACE.name() + "review";
		return UserProfileManager.getInstance().getDefaultActionItem(defaultActionId);
	}

	/**
	 * Handles the complete place details received as a result for a place ID request
	 * @param placeResultData The parsed place result containing the entire attributes,
	 * app links, backdrop images, etc. for this place
	 */
	private void handleCompletePlaceResult(VoxelSearchResultData.PlaceEntityResult placeResultData) {
		if(placeResultData == null || activeEntity == null) {
			return;
		}

		Log.d(TAG, "Place details received, updating card.");

		//check whether this result is for the current place details
		String entityId = placeResultData.entityId;
		String subType = placeResultData.subtype;
		// This is checked again here because the result must be a place or map for the currently
		// active id.
		if(entityId == null || subType == null || (!subType.equals("place") && !subType.equals("map"))
			|| !entityId.equals(activeEntity.getItemId())) {
			return;
		}

		//preserve the name and address we got from the original query
		placeResultData.name = activeEntity.getLabel();
		if(placeResultData.metadata != null) {
			placeResultData.metadata.address = activeEntity.getAddress();
			placeResultData.metadata.formattedAddress = activeEntity.getFormattedAddress();
		}

		//all right! build place object from parsed results
		PlaceEntityData place = createPlaceEntity(placeResultData, false);
		if(place != null) {
			updateRankingScoreAndSortEntityItems(place);
			// Match score and address visibility are copied from the active entity, so they
			// survive the updateFrom merge.
			place.setMatchScore(activeEntity.getMatchScore());
			place.setShowAddressInfo(activeEntity.showAddressInfo());
			// The active entity is updated in place rather than swapped, so existing holders of
			// the reference see the new details.
			activeEntity.updateFrom(place);

			activeEntity.setHasFreshDetails(true);
			updateActivePlaceCardInfo();

			//increment place card version and then notify we got an update
			activeEntity.incrementUpdateVersion();
			notifyActiveEntityChanged(null);
			// Only a successful detail fetch records the place as a recent item.
			UserProfileManager.getInstance().addToRecentItems(activeEntity,
					UserProfileManager.RecentItemChangeSource.ITEM_USAGE);
		}
	}

	/**
	 * Updates active place card - this tweaks some information on an active place before it can be displayed, like the
	 * realtime actions and the driving info on the maps applink.
	 */
	private void updateActivePlaceCardInfo() {
		if(activeEntity == null) {
			return;
		}

		double currentLatitude = 0, currentLongitude = 0;
		if(LocationHandler.getInstance().isLocationInfoAvailable()) {
			Location currentLocation = LocationHandler.getInstance().getCurrentLocation();
			currentLatitude = currentLocation.getLatitude();
			currentLongitude = currentLocation.getLongitude();
		}
		updateRealtimeActions(activeEntity, activeEntity.getPlaceSubtype(), currentLatitude, currentLongitude);

		//set default text for Navigate App Link
		AppLinkData mapsAppLink = getAppLinkFromEntity(activeEntity, "com.google.android.apps.maps");
		if(mapsAppLink != null) {
			// A "fetching" subtext is shown first. The asynchronous driving result or error
			// replaces it later. Icon id 0 clears the previous icon.
			mapsAppLink.setSubtext(context.getString(R.string.place_detail_fetching_navigaton_info));
			mapsAppLink.setSubtextIconResId(0);
			if(activeEntity.hasLocationSet()) {
				//we have location! let's go fetch the drive info
				updateDrivingInfo(activeEntity);
			} else {
				mapsAppLink.setSubtext(context.getString(R.string.place_detail_navigation_info_not_available));
			}
		}
	}

	/**
	 * Adds a Navigate shortcut to the Maps app item.
	 * @param mapsAppLink The Navigate App Link
	 * @param mapsApp The Package representing to Google Maps app.
	 * @param parentPlaceEntity The parent place item
	 * @param formattedAddress The formatted address of the place
	 */
	private void addNavigateShortcutToMapsAppLink(AppLinkData mapsAppLink, LocalAppData mapsApp, PlaceEntityData parentPlaceEntity,
												  String formattedAddress) {
		// The address is URI-encoded, e.g. "1 Main St" gives "google.navigation:q=1%20Main%20St".
		// Locale.US keeps the format independent of the device locale.
		String deepLink = String.format(Locale.US, "google.navigation:q=%s", Uri.encode(formattedAddress));

		AppLinkData navShortcutDeeplink = new AppLinkData(R.drawable.homescreen_navigate_icon, "Navigate",
				null, null, deepLink,
				null, mapsApp, parentPlaceEntity, "navigate");
		navShortcutDeeplink.setDefaultAction("default.navigate");
		navShortcutDeeplink.setMatchScore(TrieTreeSearchManager.getDefaultMatchScoreValue());
		mapsAppLink.addShortcutDeeplink(navShortcutDeeplink);
	}

	/**
	 * Requests driving information from the current location to the place.
	 * @param placeEntity The Place we want to show driving information for
	 */
	private void updateDrivingInfo(PlaceEntityData placeEntity) {
		if(LocationHandler.getInstance().isLocationInfoAvailable()) {
			Location currentLocation = LocationHandler.getInstance().getCurrentLocation();
			double destinationLat = placeEntity.getLatitude();
			double destinationLng = placeEntity.getLongitude();
			// The request is tagged with the active entity's id, so a late reply for another place
			// is ignored by the result handlers.
			googlePlaceManager.getDrivingInfo(currentLocation.getLatitude(), currentLocation.getLongitude(),
					destinationLat, destinationLng, activeEntity.getItemId(), drivingInfoResultListener);
		} else {
			handleDrivingInfoRequestError(placeEntity.getItemId(),
					GooglePlacesApiClient.DirectionErrorType.LOCATION_NOT_AVAILABLE);
		}
	}

	/**
	 * Handles place driving direction request errors.
	 * @param placeId The place id for this place
	 * @param errorType The error type
	 */
	private void handleDrivingInfoRequestError(String placeId, GooglePlacesApiClient.DirectionErrorType errorType) {
		//if this is not the current active place - no need to process result
		if(activeEntity == null || !activeEntity.getItemId().equals(placeId)) {
			return;
		}

		AppLinkData mapsAppLink = getAppLinkFromEntity(activeEntity, "com.google.android.apps.maps");
		if(mapsAppLink != null) {
			if(errorType == GooglePlacesApiClient.DirectionErrorType.LOCATION_NOT_AVAILABLE) {
				mapsAppLink.setSubtext(context.getString(R.string.place_detail_enable_location_for_estimates));
			} else {
				//if there was some other error - show that navigation info is not available
				mapsAppLink.setSubtext(context.getString(R.string.place_detail_navigation_info_not_available));
			}
			if(activeEntity != null && activeEntity == activeEntity) {
				activeEntity.incrementUpdateVersion();
				notifyActiveEntityChanged(null);
			}
		}
	}

	/**
	 * Handles place driving direction results.
	 * @param duration Calculated driving duration in seconds.
	 * @param distance The distance to the place
	 * @param summary Indicates the best route to take to drive to the place.
	 * @param walking True if the user should walk to the destination.
	 * @param placeId The place ID
	 */
	private void handleDrivingInfoResult(long duration, long distance, String summary, boolean walking, String placeId) {
		//if this is not the current active place - no need to process result
		if(activeEntity == null || !activeEntity.getItemId().equals(placeId)) {
			return;
		}

		AppLinkData mapsAppLink = getAppLinkFromEntity(activeEntity, "com.google.android.apps.maps");
		if(mapsAppLink != null) {
			//let's ignore the case where the duration given is < 1 min as this results
			//in a 0 minute drive which is just pointless info
			duration = Math.max(duration, 60);

			// Worked example: 3725 s gives 62 min, then 1 h and 2 min, so the text is "1 h 2 min
			// (via summary)". Leftover seconds are dropped, and 7200 s shows as "2 h " only.
			long seconds = duration;
			long minutes = seconds / 60;
			long hours = minutes / 60;
			seconds %= 60;
			minutes %= 60;
			String hoursStr = "";
			String minutesStr = "";

			if(minutes > 0) {
				minutesStr = minutes + " min ";
			}

			if(hours > 0) {
				hoursStr = hours + " h ";
			}

			String sourceStr = TextUtils.isEmpty(summary) ? "" : "(via " +  summary + ")";
			String mapsShortcutSubtext = hoursStr + minutesStr + sourceStr;
			mapsAppLink.setSubtext(mapsShortcutSubtext);

			//set icon next to subtext depending on walking/driving
			if(walking) {
				mapsAppLink.setSubtextIconResId(R.drawable.navigate_walking_icon);
			} else {
				mapsAppLink.setSubtextIconResId(R.drawable.navigate_drive_car_icon);
			}

			if(activeEntity != null && activeEntity == activeEntity) {
				activeEntity.incrementUpdateVersion();
				notifyActiveEntityChanged(null);
			}
		}
	}

	//callback for when we receive driving direction information
	private GooglePlacesManager.DrivingInfoResultListener drivingInfoResultListener =
			new GooglePlacesManager.DrivingInfoResultListener() {
		@Override
		public void onDrivingInfoResult(long duration, long distance, String summary, boolean walking, String placeId) {
			handleDrivingInfoResult(duration, distance, summary, walking, placeId);
		}

		@Override
		public void onDrivingInfoRequestError(String placeId, GooglePlacesApiClient.DirectionErrorType errorType) {
			handleDrivingInfoRequestError(placeId, errorType);
		}
	};

	/**
	 * Gets the app link data item from a place entity item which application package name matches
	 * @param placeEntity The place entity item
	 * @param pkgName The package name to be matched
	 * @return The app link which package name match, or null if no app link maches
	 */
	private AppLinkData getAppLinkFromEntity(PlaceEntityData placeEntity, String pkgName) {
		// The actions and app links are iterated over copies, so the real lists are not walked
		// directly. The first match in action order is returned.
		List<ActionEntityItem> actionsList = new ArrayList<>(placeEntity.getActionsList());
		for(ActionEntityItem actionItem : actionsList) {
			List<AppLinkData> appLinks = new ArrayList<>(actionItem.getAppLinks());
			for(AppLinkData appLink : appLinks) {
				if(appLink.getAppEntityItem().getAppPackageName().equals(pkgName)) {
					return appLink;
				}
			}
		}
		return null;
	}
}
