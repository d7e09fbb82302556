/*
 * Builds the recommendation list shown to new users: a non-interactive header row followed by one
 * row per visible Recommendations entry. When the widget_enabled resource is true, the three fixed
 * SS_* entries are shown and nothing is looked up. Otherwise resolveMissingDetails starts a
 * background DetailsResolverTask that finds one contact and one installed launcher app, and asks
 * VoxelSuggestionsApiClient for an app suggestion. Both paths store their results in adapter
 * fields, set mDirty and call notifyDataSetChanged on the main looper. getVisibleRecommendations
 * then rebuilds the cached list, which getItemCount and onBindViewHolder read with a one-row
 * offset for the header.
 */
package com.belriza.simplesearchlauncher.adapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.services.links.Link;
import com.alronia.screen.PlanHelper;
import com.belriza.recyclerview.widget.RecyclerView;
import com.belriza.recyclerview.widget.SpringRecyclerView;
import com.belriza.simplesearchlauncher.activity.CardActivity;
import com.belriza.simplesearchlauncher.api.VoxelSuggestionsApiClient;
import com.belriza.simplesearchlauncher.drawable.TextDrawable;
import com.belriza.simplesearchlauncher.model.itemdata.ContactEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SuggestionEntityData;
import com.miletix.smartlauncher.compat.LauncherActivityInfoCompat;
import com.miletix.smartlauncher.compat.LauncherAppsCompat;
import com.miletix.smartlauncher.compat.UserHandleCompat;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewUserRecyclerAdapter extends RecyclerView.Adapter implements SpringRecyclerView.SpringItemPositioner {

    private static final String TAG = NewUserRecyclerAdapter.class.getSimpleName();

    /**
     * Placed past the count of SearchResultItemViewBuilder.ListItemViewType values, plus 100, so
     * the header and item view type ids sit above that range.
     */
    private final static int VIEW_TYPE_START = SearchResultItemViewBuilder.ListItemViewType.values().length + 100;
    private final static int HEADER_VIEW_TYPE = VIEW_TYPE_START;
    private final static int ITEM_VIEW_TYPE = VIEW_TYPE_START + 1;

    /**
     * Column order matters: the cursor code reads name, thumbnail URI, lookup key and id by
     * indexing this array at 0 to 3.
     */
    private static final String[] CONTACT_QUERY_PROJECTION = new String[] {
        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
        ContactsContract.Contacts.LOOKUP_KEY,
        ContactsContract.Contacts._ID
    };

    /**
     * Listed in priority order; the first of these packages that has a launcher activity becomes
     * the local app suggestion.
     */
    private static final String[] LOCAL_PREFERRED_PACKAGE_NAMES = new String[] {
        "com.google.android.apps.maps",
        "com.android.gallery",
        "com.android.chrome",
        "com.google.android.talk",
        "com.android.camera2",
        "com.android.camera",
        "com.android.server.telecomm"
    };

    private Context mContext;
    private int mHeaderHeight;
    private int mItemHeight;
    private DetailsResolverTask mDetailResolverTask;
    private String mContactName;
    private Drawable mContactDrawable;
    private CharSequence mLocalAppLaunchActivityName;
    private Drawable mLocalAppLaunchIcon;
    private VoxelSuggestionsApiClient.SuggestionResult.AppResult mRemoteAppResult;
    /**
     * Cached rows after the header, rebuilt by getVisibleRecommendations only while mDirty is set.
     */
    private List<Recommendations> mRecommendationsList;
    /**
     * Starts true so the first getItemCount call builds the list; each new contact, local app or
     * remote app result sets it again.
     */
    private boolean mDirty = true;
    /**
     * Bound to the context's main looper so that notifyDataSetChanged from the suggestions
     * callback runs on that thread.
     */
    private Handler mHandler;
    private final int mDensityDpi;

    /**
     * Each constant carries the string resources for its row, an optional icon, and for the SS_*
     * rows a sub-entity type and a query plan that decide what a click opens.
     */
    private enum Recommendations {
        CONTACTS(   R.string.recommendation_contacts_main_text,     R.string.recommendation_contacts_sub_text),
        PLACES(     R.string.recommendation_places_main_text,       R.string.recommendation_places_sub_text,        R.drawable.places_restaurant_icon),
        REMOTE_APPS(R.string.recommendation_remote_apps_main_text,  R.string.recommendation_remote_apps_sub_text),
        APPS(       R.string.recommendation_apps_main_text,         R.string.recommendation_apps_sub_text),

        SS_PLACES(  R.string.ss_recommendation_places_main_text,    R.string.ss_recommendation_places_sub_text,     R.drawable.places_restaurant_icon,  SuggestionEntityData.SubEntityType.PLACE,
                                                                                                                    "gqRvYmpzga5wbGFjZV9jYXRlZ29yeYShaa1wbGFjZS5pdGFsaWFuoW6ySXRhbGlhbiBSZXN0YXVyYW50oXSoY2F0ZWdvcnmic3SlcGxhY2WnZ3JhbW1hcq9lbnRpdHlfY2F0ZWdvcnk=", false),
        SS_MOVIES(  R.string.ss_recommendation_movies_main_text,    R.string.ss_recommendation_movies_sub_text,     R.drawable.movie_icon,              SuggestionEntityData.SubEntityType.MOVIE,
                                                                                                                    "gqRvYmpzga5tb3ZpZV9jYXRlZ29yeYShaaxtb3ZpZS5hY3Rpb26hbqZBY3Rpb26hdKhjYXRlZ29yeaJzdKVtb3ZpZadncmFtbWFyr2VudGl0eV9jYXRlZ29yeQ==", true),
        SS_APPS(    R.string.ss_recommendation_apps_main_text,      R.string.ss_recommendation_apps_sub_text,       R.drawable.apps_icon,               SuggestionEntityData.SubEntityType.APP,
                                                                                                                    "gqRvYmpzgaxhcHBfY2F0ZWdvcnmEoWmqYXBwLnB1enpsZaFuplB1enpsZaF0qGNhdGVnb3J5onN0o2FwcKdncmFtbWFyr2VudGl0eV9jYXRlZ29yeQ==", true)
        ;

        /**
         * Used both as the row's main text and, on click, as the card name passed with the query
         * plan.
         */
        int mainTextResId;
        int subTextResId;
        int iconResId;
        SuggestionEntityData.SubEntityType subEntityType;
        String queryPlan;
        /**
         * When true, a click opens the plan through Jigsaw; otherwise a non-null queryPlan opens
         * CardActivity.
         */
        boolean jigsaw;

        Recommendations(int mainTextResId, int subTextResId) {
            this(mainTextResId, subTextResId, 0);
        }

        Recommendations(int mainTextResId, int subTextResId, int iconResId) {
            this(mainTextResId, subTextResId, iconResId, null, null, false);
        }

        Recommendations(int mainTextResId, int subTextResId, int iconResId, SuggestionEntityData.SubEntityType subEntityType, String queryPlan, boolean jigsaw) {
            this.mainTextResId = mainTextResId;
            this.subTextResId = subTextResId;
            this.iconResId = iconResId;
            this.subEntityType = subEntityType;
            this.queryPlan = queryPlan;
            this.jigsaw = jigsaw;
            // The XOR is true only when both are null or both are set. Example: queryPlan non-null
            // with subEntityType null gives true ^ true = false, so the constant fails at class
            // initialization.
            if ((queryPlan != null ^ subEntityType == null) == false)
                throw new IllegalStateException("subEntityType and queryPlan must both be null or non-null");
        }
    }

    public NewUserRecyclerAdapter(Context filledContext) {
        mContext = filledContext;
        mDensityDpi = filledContext.getResources().getDisplayMetrics().densityDpi;
        int headerMarginTop = filledContext.getResources().getDimensionPixelSize(R.dimen.recents_header_margin_top);
        int headerTextSize = filledContext.getResources().getDimensionPixelSize(R.dimen.recents_header_text_size);
        // Header height is estimated as top margin plus text size in pixels, for
        // getItemViewHeightForPosition.
        mHeaderHeight = headerMarginTop + headerTextSize;
        mItemHeight = filledContext.getResources().getDimensionPixelSize(R.dimen.search_list_item_height);
        // Sized to the number of constants, because the list never holds more than one row per
        // constant.
        mRecommendationsList = new ArrayList<Recommendations>(Recommendations.values().length);
        mHandler = new Handler(filledContext.getMainLooper());
    }

    /**
     * Does nothing in widget mode, since the SS_* rows need no runtime data.
     */
    public void resolveMissingDetails(final Context context) {
        if (!context.getResources().getBoolean(R.bool.widget_enabled)) {
            // For normal usage, need to look up contacts and apps from device
            if (mDetailResolverTask == null) {
                mDetailResolverTask = new DetailsResolverTask();
                // Uses the thread pool so the device lookup can run alongside other AsyncTasks.
                mDetailResolverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
            }

            VoxelSuggestionsApiClient client = new VoxelSuggestionsApiClient();
            client.getSuggestions(new VoxelSuggestionsApiClient.SuggestionsResultListener() {
                @Override
                public void onSuccess(VoxelSuggestionsApiClient.SuggestionResult result) {
                    handleSuggestioinsResult(result, context);
                }

                @Override
                public void onError(String message) {
                    Log.e(TAG, "ERROR. Could not get suggestions. " + message);
                }
            });
        }
    }

    /**
     * Picks one suggested app, preferring one that is not installed, and refreshes the list only
     * when the chosen object changes. Null or empty app arrays leave the current choice untouched.
     */
    private void handleSuggestioinsResult(VoxelSuggestionsApiClient.SuggestionResult result, Context context) {
        // Choose an app for suggestions that's not something the user already has installed (likely)
        if (result != null && result.apps != null && result.apps.length != 0) {
            VoxelSuggestionsApiClient.SuggestionResult.AppResult lastAppResult = mRemoteAppResult;
            // Arrays.asList is a view over result.apps, so the sort below also reorders that
            // array.
            List<VoxelSuggestionsApiClient.SuggestionResult.AppResult> appResults = Arrays.asList(result.apps);
            Collections.sort(appResults, new Comparator<VoxelSuggestionsApiClient.SuggestionResult.AppResult>() {
                @Override
                public int compare(VoxelSuggestionsApiClient.SuggestionResult.AppResult lhs, VoxelSuggestionsApiClient.SuggestionResult.AppResult rhs) {
                    // Sorts by descending pRank. Example: ranks 3, 7, 5 become 7, 5, 3, so the
                    // loop checks the highest rank first.
                    return lhs.pRank == rhs.pRank ? 0 : lhs.pRank > rhs.pRank ? -1 : 1;
                }
            });

            PackageManager pkgMgr = context.getPackageManager();
            VoxelSuggestionsApiClient.SuggestionResult.AppResult pickedAppResult = null;
            for (VoxelSuggestionsApiClient.SuggestionResult.AppResult appResult : appResults) {
                PackageInfo pkgInfo = null;
                try {
                    // getPackageInfo throws NameNotFoundException for a package that is not
                    // installed; the empty catch leaves pkgInfo null, which selects this app.
                    pkgInfo = pkgMgr.getPackageInfo(appResult.bundleId, 0);
                } catch (PackageManager.NameNotFoundException e) {}
                if (pkgInfo == null) {
                    pickedAppResult = appResult;
                    break;
                }
            }

            // just use the best if all are installed
            if (pickedAppResult == null) {
                // After the descending sort, index 0 is the highest pRank.
                pickedAppResult = appResults.get(0);
            }
            mRemoteAppResult = pickedAppResult;
            // Compares references, so any different AppResult object marks the list dirty, even if
            // its content matches the previous one.
            if (lastAppResult != mRemoteAppResult) {
                mDirty = true;
                Runnable updater = new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                };
                // Runs at once when already on the main looper, otherwise posts, so the adapter is
                // notified on that thread either way.
                if (Looper.myLooper() == mHandler.getLooper()) {
                    updater.run();
                } else {
                    mHandler.post(updater);
                }
            }
        }
    }

    /**
     * Rebuilds only when dirty and otherwise returns the same cached list. Outside widget mode the
     * order is CONTACTS, PLACES, REMOTE_APPS, APPS, each present only once its data exists.
     * Example: a contact and a local app found but no remote suggestion give CONTACTS, PLACES,
     * APPS, so getItemCount returns 4.
     */
    private List<Recommendations> getVisibleRecommendations() {
        if (mDirty) {
            mDirty = false;
            mRecommendationsList.clear();
            // Checked on each rebuild, so a change to this resource takes effect at the next dirty
            // rebuild.
            if (mContext.getResources().getBoolean(R.bool.widget_enabled)) {
                mRecommendationsList.add(Recommendations.SS_PLACES);
                mRecommendationsList.add(Recommendations.SS_MOVIES);
                mRecommendationsList.add(Recommendations.SS_APPS);
            } else {
                if (mContactName != null) {
                    mRecommendationsList.add(Recommendations.CONTACTS);
                }
                // Places is hard coded and does not require any runtime data
                mRecommendationsList.add(Recommendations.PLACES);
                if (mRemoteAppResult != null) {
                    mRecommendationsList.add(Recommendations.REMOTE_APPS);
                }
                if (mLocalAppLaunchActivityName != null) {
                    mRecommendationsList.add(Recommendations.APPS);
                }
            }
        }
        return mRecommendationsList;
    }

    @Override
    public int getItemCount() {
        // The first item is always the header
        return getVisibleRecommendations().size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The header will always be the first element in the list
        return position == 0 ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // The header label is set once here rather than in onBindViewHolder, which skips position
        // 0.
        if (viewType == HEADER_VIEW_TYPE) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View headerView = inflater.inflate(R.layout.search_list_header_item, parent, false);

            // The header is not interactive
            headerView.setEnabled(false);
            headerView.setClickable(false);
            headerView.setLongClickable(false);

            final HeaderViewHolder tempHolder = new HeaderViewHolder(headerView);
            // The text goes onto the inflated view's TextView, so the holder created next on the
            // same view shows it too.
            tempHolder.mTextView.setText(R.string.recommendation_header_text);

            holder = new HeaderViewHolder(headerView);
        } else {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.search_list_item, parent, false);
            // The application context is passed so the holder does not keep a reference to the
            // parent view's context.
            holder = new ListItemViewHolder(v, parent.getContext().getApplicationContext(), mItemHeight, mItemHeight);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows after the header map to getVisibleRecommendations at position - 1. Example:
        // position 2 binds list index 1.
        if (position != 0) // ignore header
        {
            Context context = holder.itemView.getContext();
            ListItemViewHolder viewHolder = (ListItemViewHolder) holder;
            final Recommendations type = getVisibleRecommendations().get(position - 1);
            // Holders are recycled, so the previous row's text and icon are cleared before this
            // one is bound.
            viewHolder.resetView();

            // make it work for jigsaw
            if (type.jigsaw) {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = mContext.getResources().getString(type.mainTextResId);
                        // The card is named by the row's main text and built from the constant's
                        // query plan.
                        Uri queryUri = Link.toCardForPlan(name, type.queryPlan);
                        Intent intent = Jigsaw.prepare(mContext, queryUri);

                        mContext.startActivity(intent);
                    }
                });
            } else if (type.queryPlan != null) { // make it work for voxel server apis
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = PlanHelper.getBrowseIntent(type.subEntityType, type.queryPlan, v.getContext().getString(type.mainTextResId));
                        // Redirects the browse intent to CardActivity inside this app's own
                        // package.
                        i.setClassName(mContext.getPackageName(), CardActivity.class.getCanonicalName());

                        v.getContext().startActivity(i);
                    }
                });
            } else
                viewHolder.itemView.setOnClickListener( null );

            switch (type) {
                case CONTACTS: {
                    // The string resource takes the contact name as a format argument.
                    viewHolder.setMainText(context.getString(type.mainTextResId, mContactName));
                    viewHolder.setSubText(context.getString(type.subTextResId));
                    viewHolder.setIcon(mContactDrawable);
                    break;
                }
                case PLACES: {
                    viewHolder.setMainText(context.getString(type.mainTextResId));
                    viewHolder.setSubText(context.getString(type.subTextResId));
                    viewHolder.setIcon(type.iconResId);
                    break;
                }
                case REMOTE_APPS: {
                    // mRemoteAppResult is non-null here, because REMOTE_APPS is added to the list
                    // only when it is set.
                    viewHolder.setMainText(context.getString(type.mainTextResId, mRemoteAppResult.name));
                    viewHolder.setSubText(context.getString(type.subTextResId));
                    // The icon is loaded from the suggestion's small icon URI, with the default
                    // app icon as fallback.
                    viewHolder.setIcon(Uri.parse(mRemoteAppResult.iconSmall), holder.itemView.getContext().getResources().getDrawable(R.drawable.default_app_icon));
                    break;
                }
                case APPS: {
                    viewHolder.setMainText(context.getString(type.mainTextResId, mLocalAppLaunchActivityName));
                    viewHolder.setSubText(context.getString(type.subTextResId));
                    viewHolder.setIcon(mLocalAppLaunchIcon);
                    break;
                }
                case SS_PLACES:
                case SS_MOVIES:
                // These rows set no sub text, so the sub text is whatever resetView left.
                case SS_APPS: {
                    viewHolder.setMainText(context.getString(type.mainTextResId));
                    viewHolder.setIcon(type.iconResId);
                }
            }
        }
    }

    @Override
    public int getItemViewHeightForPosition(int position) {
        // Gives the spring positioner per-row heights: the estimated header height for position 0,
        // the fixed item height elsewhere.
        return (position == 0) ? mHeaderHeight : mItemHeight;
    }

    @Override
    public boolean hasUniformViewHeight() {
        // False because the header height differs from the item height.
        return false;
    }

    /**
     * Reads one contact and one launcher app off the main thread and hands them to onPostExecute,
     * which updates the adapter fields on the main thread.
     */
    private class DetailsResolverTask extends AsyncTask<Context, Void, DetailsResolverTask.TaskResult> {

        @Override
        protected TaskResult doInBackground(Context... params) {
            // read the user's contact data from the phone and figure out
            // if any app recommendations should be shown

            TaskResult result = new TaskResult();
            Context context = params[0];

            boolean canReadContacts;
            try {
                // Any exception from the permission check is treated as permission denied, so the
                // contact query is skipped.
                canReadContacts = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED;
            } catch(Exception ex){
                canReadContacts = false;
            }

            // Get the most recent contact that we have a name and photo for
            ContactResult contactResult = new ContactResult();
            Cursor contactCur = null;
            try {
                if (canReadContacts) {
                    // The selection keeps visible contacts that have been contacted at least once.
                    // The sort puts contacts with a thumbnail first, since IS NULL yields 0 before
                    // 1, then starred, most contacted and most recent; the LIMIT 1 appended to the
                    // sort clause returns at most one row.
                    contactCur = context.getContentResolver().query(
                            ContactsContract.Contacts.CONTENT_URI,
                            CONTACT_QUERY_PROJECTION,
                            "in_visible_group== 1 AND last_time_contacted!= 0 ",
                            null,
                            "photo_thumb_uri IS NULL, starred DESC, times_contacted DESC, last_time_contacted DESC LIMIT 1");
                    boolean validContactFound = false;
                    // The loop stops at the first row with a non-empty name; given the limit, at
                    // most one row is read.
                    while (validContactFound == false && contactCur != null && contactCur.moveToNext()) {
                        int nameCol = contactCur.getColumnIndex(CONTACT_QUERY_PROJECTION[0]);
                        contactResult.contactName = contactCur.getString(nameCol);
                        if (!TextUtils.isEmpty(contactResult.contactName)) {
                            validContactFound = true;
                            int uriCol = contactCur.getColumnIndex(CONTACT_QUERY_PROJECTION[1]);
                            String photoThumbnailUriStr = contactCur.getString(uriCol);
                            if (photoThumbnailUriStr != null) {
                                Uri photoThumbnailUri = Uri.parse(photoThumbnailUriStr);
                                if (photoThumbnailUri != null) {
                                    try {
                                        final int photoSize = context.getResources().getDimensionPixelSize(R.dimen.search_list_item_icon_size);
                                        // Scaled to the list icon size; a failure is logged and
                                        // the initials fallback below is used instead.
                                        Bitmap contactIconBitmap = EntityGraphicsHelper.getContactPhotoBitmap(context, photoThumbnailUri, photoSize);
                                        contactResult.contactPhoto = new BitmapDrawable(context.getResources(), contactIconBitmap);
                                    } catch (Exception ex) {
                                        Log.e(TAG, "Unable to generate contact photo", ex);
                                    }
                                }
                            }
                            // Runs both when the contact has no thumbnail and when loading it
                            // failed.
                            if (contactResult.contactPhoto == null) {
                                int keyCol = contactCur.getColumnIndex(CONTACT_QUERY_PROJECTION[2]);
                                int idCol = contactCur.getColumnIndex(CONTACT_QUERY_PROJECTION[3]);
                                String contactLookupKey = contactCur.getString(keyCol);
                                long contactId = contactCur.getLong(idCol);
                                // The initials drawable is keyed by an item id built from the
                                // contact id and lookup key.
                                String contactItemId = ContactEntityData.generateContactItemId(contactId, contactLookupKey);
                                TextDrawable.IShapeBuilder builder = EntityGraphicsHelper.getSearchItemInitialsBuilder(context);
                                contactResult.contactPhoto = EntityGraphicsHelper.getInitialsDrawable(context, contactResult.contactName, contactItemId, builder);
                            }
                        }
                    }
                    // A name read from the cursor, even an empty one, makes the contact result
                    // non-null; no rows leaves it null, and onPostExecute keeps the previous
                    // contact.
                    if (contactResult.contactName != null) {
                        result.contactResult = contactResult;
                    }
                } else {
                    result.contactResult = null;
                }

                // Find a local app to suggest
                LocalAppResult localAppResult = new LocalAppResult();
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Launcher activities for the current user only; packageNamesList is filled in the
                // same order, so an index into it is also an index into availableActivities.
                List<LauncherActivityInfoCompat> availableActivities = LauncherAppsCompat.getInstance(context).getActivityList(null,
                        UserHandleCompat.myUserHandle());
                List<String> packageNamesList = new ArrayList<String>(availableActivities.size());
                for (LauncherActivityInfoCompat info : availableActivities) {
                    packageNamesList.add(info.getApplicationInfo().packageName);
                }

                // Build in some app suggestion preferences
                LauncherActivityInfoCompat localAppCandidate = null;
                // Returns at the earliest match in the preferred array, not the first in the
                // launcher list. Example: if the first and fourth preferred packages are both
                // present, the first one wins.
                for (String preferredPackageName : LOCAL_PREFERRED_PACKAGE_NAMES) {
                    int prefIndex = packageNamesList.indexOf(preferredPackageName);
                    if (prefIndex >= 0 && prefIndex < availableActivities.size()) {
                        localAppCandidate = availableActivities.get(prefIndex);
                        break;
                    }

                }
                // If none of the preferred packages match, take the first one
                if (localAppCandidate == null && availableActivities.size() > 0) {
                    // With no launcher activities at all, the candidate stays null and no APPS row
                    // appears.
                    localAppCandidate = availableActivities.get(0);
                }
                if (localAppCandidate != null) {
                    localAppResult.localAppLaunchActivityName = localAppCandidate.getLabel();
                    // Loaded at the display density read in the adapter constructor.
                    localAppResult.localAppLaunchIcon = localAppCandidate.getIcon(mDensityDpi);
                }
                if (localAppResult.localAppLaunchActivityName != null) {
                    result.localAppResult = localAppResult;
                }

            } finally {
                if (contactCur != null) {
                    contactCur.close();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {
            if (taskResult.contactResult != null) {
                mDirty = true;
                mContactName = taskResult.contactResult.contactName;
                mContactDrawable = taskResult.contactResult.contactPhoto;
            }
            if (taskResult.localAppResult != null) {
                mDirty = true;
                mLocalAppLaunchActivityName = taskResult.localAppResult.localAppLaunchActivityName;
                mLocalAppLaunchIcon = taskResult.localAppResult.localAppLaunchIcon;
            }
            if (mDirty) {
                notifyDataSetChanged();
            }
        }

        /**
         * LocalAppResult, ContactResult and TaskResult are plain holders that carry data from
         * doInBackground to onPostExecute.
         */
        class LocalAppResult {
            CharSequence localAppLaunchActivityName;
            Drawable localAppLaunchIcon;
        }

        class ContactResult {
            String contactName;
            Drawable contactPhoto;
        }

        class TaskResult {
            ContactResult contactResult;
            LocalAppResult localAppResult;
        }
    }

    /**
     * Holds only the label view; the header's text is set once, when its holder is created.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            mTextView = (TextView) itemView.findViewById(R.id.list_item_label);
        }
    }
}
