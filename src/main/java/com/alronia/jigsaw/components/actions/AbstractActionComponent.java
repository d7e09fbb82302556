/*
 * Models a component offering a list of action items, read from JSON through Gson field names,
 * where each item launches links, broadcasts a stream event or makes a shortcut. initialize
 * injects services, marks the items whose app is installed, drops items flagged to skip when
 * installed, sorts installed items first, preloads the shortcut icon and injects each remaining
 * item. proliferate points every item back at this component, which the item methods need because
 * they read the parent's action, shortcut icon, analytics and preferred item. ready decides
 * whether the list adapter shows this component's layout or a placeholder.
 */
package com.alronia.jigsaw.components.actions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.services.actions.ActionPreferenceStore;
import com.alronia.jigsaw.services.api.RealtimeApiService;
import com.alronia.jigsaw.services.api.models.RealtimeActionResponse;
import com.alronia.jigsaw.services.events.JigsawEventService;
import com.alronia.jigsaw.services.images.ImageResolver;
import com.alronia.jigsaw.services.images.models.EvieImage;
import com.alronia.jigsaw.services.links.LinkCallback;
import com.alronia.jigsaw.services.links.LinkRequest;
import com.alronia.jigsaw.services.links.LinkResolver;
import com.alronia.jigsaw.services.shortcuts.ShortcutService;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An action component is capable of one or more options which trigger {@link Intent}'s to be
 * started once one has been selected.
 */
public abstract class AbstractActionComponent<VH extends RecyclerView.ViewHolder> extends AbstractComponent<VH> {
    /**
     * Orders installed items before the rest and ties everything else at 0. Because
     * Collections.sort is stable, items keep their original order within each group.
     */
    private static final transient Comparator<ActionItem> INSTALLED_ITEMS_FIRST_COMPARATOR = new Comparator<ActionItem>() {
        @Override
        public int compare(ActionItem lhs, ActionItem rhs) {
            boolean lhsInstalled = lhs.isInstalled();
            boolean rhsInstalled = rhs.isInstalled();

            if (lhsInstalled && !rhsInstalled) {
                return -1;
            } else if (!lhsInstalled && rhsInstalled) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Package-private so the members injector can set it; transient keeps Gson from reading or
     * writing it.
     */
    transient ShortcutService shortcutService;

    private String action;
    private String description;
    private String title;
    private EvieImage icon;
    @SerializedName("shortcut_icon")
    private EvieImage shortcutIcon;
    private List<ActionItem> items = Collections.emptyList();

    /**
     * Copied from the settings in initialize and read only by ready.
     */
    private transient boolean streamingEnabled;

    /**
     * One selectable option. Its JSON fields describe its links, app and text, while its transient
     * fields hold injected services and state worked out at runtime, such as whether its app is
     * installed.
     */
    public static class ActionItem {

        transient JigsawEventService eventService;
        transient LinkResolver linkResolver;
        transient ShortcutService shortcutService;
        transient RealtimeApiService realtimeApiService;
        transient ActionPreferenceStore preferences;
        transient ImageResolver imageResolver;

        /**
         * Set by setParent, normally through proliferate. getPermittedDescription, execute,
         * shortcut and isPreferred all dereference it.
         */
        private transient AbstractActionComponent parent;

        private String title;

        @SerializedName("shortcut_title")
        private String shortcutTitle;

        private List<String> links = Collections.emptyList();

        @SerializedName("app_id")
        private String appId;

        @SerializedName("app_name")
        private String appName;

        private String description;

        @SerializedName("skip_if_installed")
        private boolean skipIfAppInstalled;

        @SerializedName("preferred_description")
        private String preferredDescription;

        private EvieImage icon;

        /**
         * Filled in by the parent's initialize, never from JSON.
         */
        private transient boolean installed;

        /**
         * When non-empty, it replaces appId as the value compared with the stored preference.
         */
        private transient String preferenceValue;

        private transient boolean customized;

        private transient Intent customButtonIntent;

        /**
         * Defaults to true, so resolve does nothing unless this flag has been cleared.
         */
        private boolean resolved = true;

        @SerializedName("app_icon")
        private EvieImage appIcon;

        @SerializedName("details_link")
        private String detailsLink;

        private boolean exclusive = false;

        @SerializedName("default")
        private boolean defaultItem = false;

        /**
         * A value above zero, together with customButtonIntent, makes hasCustomButton true.
         */
        private transient int customButtonResource;

        private Map<String, String> custom = Collections.emptyMap();

        /**
         * Used by {@link #resolve(ResolvedCallback)} when details for this action item change and interested
         * parties need to be notified so that they can change UI and so forth
         */
        public interface ResolvedCallback {
            void onResolved();
        }

        public ActionItem setTitle(String title) {
            this.title = title;
            return this;
        }

        public ActionItem setShortcutTitle(String shortcutTitle) {
            this.shortcutTitle = shortcutTitle;
            return this;
        }

        public ActionItem setLinks(List<String> links) {
            this.links = links;
            return this;
        }

        public ActionItem setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public ActionItem setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public ActionItem setDescription(String description) {
            this.description = description;
            return this;
        }

        public ActionItem setPreferredDescription(String preferredDescription) {
            this.preferredDescription = preferredDescription;
            return this;
        }

        public ActionItem setIcon(EvieImage icon) {
            this.icon = icon;
            return this;
        }

        public ActionItem setInstalled(boolean installed) {
            this.installed = installed;
            return this;
        }

        public ActionItem setPreferenceValue(String preferenceValue) {
            this.preferenceValue = preferenceValue;
            return this;
        }

        public ActionItem setCustomized(boolean customized) {
            this.customized = customized;
            return this;
        }

        public ActionItem setCustomButtonIntent(Intent customButtonIntent) {
            this.customButtonIntent = customButtonIntent;
            return this;
        }

        public ActionItem setCustomButtonResource(int customButtonResource) {
            this.customButtonResource = customButtonResource;
            return this;
        }

        public ActionItem setResolved(boolean resolved) {
            this.resolved = resolved;
            return this;
        }

        public ActionItem setExclusive(boolean exclusive) {
            this.exclusive = exclusive;
            return this;
        }

        public ActionItem setDefault(boolean defaultItem) {
            this.defaultItem = defaultItem;
            return this;
        }

        public ActionItem setParent(AbstractActionComponent parent) {
            this.parent = parent;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public EvieImage getIcon() {
            return icon;
        }

        public List<String> getLinks() {
            return links;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppName() {
            return appName;
        }

        public boolean isSkipIfAppInstalled() {
            return skipIfAppInstalled;
        }

        public boolean isResolved() {
            return resolved;
        }

        public boolean isDefault() {
            return defaultItem;
        }

        public Map<String, String> getCustom() {
            return custom;
        }

        public boolean isInstalled() {
            return installed;
        }

        public boolean isCustomized() {
            return customized;
        }

        public int getCustomButtonResource() {
            return customButtonResource;
        }

        public Intent getCustomButtonIntent() {
            return customButtonIntent;
        }

        public AbstractActionComponent getParent() {
            return parent;
        }

        /**
         * Take two exclusive items where A is the default and no stored preference matches:
         * getPreferredItem returns null, so A shows preferred_description and B falls back to
         * description. A lone item is always the preferred item and keeps it. A non-exclusive item
         * with a preferred_description always shows it.
         */
        public String getPermittedDescription() {
            String chosen = description;

            if (!TextUtils.isEmpty(preferredDescription)) {
                // The parent must be set, but only once preferred_description is non-empty.
                ActionItem preferred = parent.getPreferredItem();
                chosen = preferredDescription;

                if (exclusive && (preferred != this && (!defaultItem || preferred != null))) {
                    // an exclusive item keeps 'preferred_description' only when it is the preferred
                    // item, or the default item while no item is preferred
                    chosen = description;
                }
            }

            return chosen;
        }

        public boolean hasCustomButton() {
            // Both a positive resource and an intent are needed; either one alone gives false.
            return customButtonResource > 0 && customButtonIntent != null;
        }

        /**
         * Looks up the missing details of this item through its details link and merges them in
         * before notifying the callback.
         * @param callback ResolveCallback once resolved
         */
        public void resolve(final ResolvedCallback callback) {
            // Marked resolved before the request, so a second call while it is in flight starts
            // nothing. A failed or unsuccessful response leaves it marked, so it is not retried
            // and the callback is not called.
            if (!isResolved()) {
                setResolved(true);

                realtimeApiService.lookup(detailsLink).enqueue(new Callback<RealtimeActionResponse>() {
                    @Override
                    public void onResponse(Call<RealtimeActionResponse> call, Response<RealtimeActionResponse> response) {
                        if (response.isSuccessful()) {
                            // The details are merged into this item before the callback runs, so
                            // listeners see the updated fields.
                            response.body().merge(ActionItem.this);
                            callback.onResolved();
                        }
                    }

                    @Override
                    public void onFailure(Call<RealtimeActionResponse> call, Throwable t) {
                        // do nothing
                    }
                });
            }
        }

        public void execute(Context context) {
            // When the parent's action is "default.stream", a stream event is broadcast instead of
            // following links.
            if ("default.stream".equals(parent.getAction())) {
                Uri appIconURI = null;

                // app_icon wins over icon; with neither set, the event carries a null URI.
                if (appIcon != null) {
                    appIconURI = imageResolver.resolve(appIcon, Integer.MAX_VALUE);
                } else
                if (icon != null) {
                    appIconURI = imageResolver.resolve(icon, Integer.MAX_VALUE);
                }

                eventService.broadcastStreamEvent(parent, appId, appName, appIconURI);
            } else {
                // The request carries the links, this item's parent component and its app id to
                // the link resolver.
                LinkRequest request = new LinkRequest(links)
                        .component(parent)
                        .app(getAppId());

                linkResolver.resolve(context, request);
            }
        }

        public boolean shortcut(final Context context) {
            // Stays false when there is no shortcut service or the parent has no shortcut icon.
            boolean shortcutAdded = false;

            if (shortcutService != null) {
                // The shortcut icon comes from the parent; the item's own icon is passed along
                // separately.
                final EvieImage shortcutIcon = parent.getShortcutIcon();

                if (shortcutIcon != null) {
                    LinkRequest request = new LinkRequest(links)
                            .component(parent)
                            .app(getAppId())
                            .callback(new LinkCallback() {
                                // One flag per request, so each shortcut request creates at most
                                // one shortcut.
                                private boolean started = false;

                                @Override
                                public boolean onResolved(Intent intent) {
                                    // may be called more than once; only continue for the first success
                                    if (!started && intent != null) {
                                        shortcutService.makeShortcut(context, shortcutTitle, intent, shortcutIcon, icon,
                                                parent.getAnalytics(), appId);

                                        started = true;
                                    }

                                    return false;
                                }
                            });

                    // The link resolver's result becomes the return value, and through onLongClick
                    // it decides whether the long click is consumed.
                    shortcutAdded = linkResolver.resolve(context, request);
                }
            }

            return shortcutAdded;
        }

        public boolean isPreferred() {
            // Preferences are keyed by the parent's action, so all items of one component compete
            // for one stored value.
            String preference = preferences.get(parent.getAction());

            // Example: a stored value of "x" matches an item whose preferenceValue is empty and
            // whose appId is "x". An empty stored value matches nothing.
            return !TextUtils.isEmpty(preference) && preference.equals(getPreferenceValue());
        }

        public String getPreferenceValue() {
            return !TextUtils.isEmpty(preferenceValue) ? preferenceValue : appId;
        }

        /**
         * Created once per item, so getListenerToShortcut returns the same instance every time.
         */
        public final View.OnLongClickListener listenerToShortcut = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long click, so it is consumed only when the shortcut
                // request went through.
                return shortcut(view.getContext());
            }

        };

        public View.OnLongClickListener getListenerToShortcut() {
            return listenerToShortcut;
        }
    }

    public AbstractActionComponent<VH> setAction(String action) {
        this.action = action;
        return this;
    }

    public AbstractActionComponent<VH> setDescription(String description) {
        this.description = description;
        return this;
    }

    public AbstractActionComponent<VH> setIcon(EvieImage icon) {
        this.icon = icon;
        return this;
    }

    public AbstractActionComponent<VH> setItems(List<ActionItem> items) {
        this.items = items;
        return this;
    }

    public AbstractActionComponent<VH> setShortcutIcon(EvieImage shortcutIcon) {
        this.shortcutIcon = shortcutIcon;
        return this;
    }

    public AbstractActionComponent<VH> setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getAction() {
        return action;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<ActionItem> getItems() {
        return items;
    }

    public EvieImage getIcon() {
        return icon;
    }

    public EvieImage getShortcutIcon() {
        return shortcutIcon;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initialize(Jigsaw jigsaw) {
        super.initialize(jigsaw);

        // The cast through the raw type turns the VH-typed component into the ViewHolder-typed
        // form, because Java allows no direct cast between the two parameterizations.
        jigsaw.inject((AbstractActionComponent<RecyclerView.ViewHolder>) (AbstractActionComponent) this);

        // Read here for ready, which uses it to hold back stream components while streaming is
        // off.
        streamingEnabled = jigsaw.settings().streamingEnabled();

        PackageManager packageManager = jigsaw.application().getPackageManager();

        // fill in whether application is installed or not
        for (ActionItem item : getItems()) {
            // The stream app id is internal and is marked installed without a package lookup.
            if ("default.stream".equals(item.getAppId())) {
                // no need to check since this is internal
                item.setInstalled(true);
            } else if (!TextUtils.isEmpty(item.getAppId())) {
                try {
                    // A missing package throws NameNotFoundException and leaves installed false.
                    // Items with an empty app id are never marked.
                    packageManager.getPackageInfo(item.getAppId(), 1);
                    item.setInstalled(true);
                } catch (PackageManager.NameNotFoundException exception) {
                    // do nothing
                }
            }
        }

        // remove any entries marked to be skipped when app is installed
        ListIterator<ActionItem> availableItems = getItems().listIterator();

        // Removal goes through the iterator so the list can shrink while it is walked. This relies
        // on the installed flags set above and on a list that supports remove.
        while (availableItems.hasNext()) {
            ActionItem item = availableItems.next();

            if (item.isInstalled() && item.isSkipIfAppInstalled()) {
                availableItems.remove();
            }
        }

        // Sorting after the removal means getPreferredItem, which returns the first matching item,
        // looks at installed items first.
        Collections.sort(getItems(), INSTALLED_ITEMS_FIRST_COMPARATOR);

        // Loaded only when the service was injected and the component has a shortcut icon.
        if (shortcutService != null) {
            if (shortcutIcon != null) {
                shortcutService.loadShortcut(jigsaw.application(), shortcutIcon);
            }
        }

        // Runs after filtering, so removed items never receive services.
        for (ActionItem item : items) {
            jigsaw.inject(item);
        }
    }

    @Override
    public void proliferate() {
        // Each item currently in the list gets this component as its parent. A list replaced later
        // through setItems needs another call.
        for (ActionItem item : items) {
            item.setParent(this);
        }
    }

    @Override
    public boolean ready() {
        // Example: the action "default.stream" with streaming off gives false, so the list adapter
        // shows the placeholder layout. Any other action passes this check.
        boolean streamingAccepted = streamingEnabled || !"default.stream".equals(action);

        // An empty item list is never ready.
        return streamingAccepted && items.size() > 0;
    }

    protected ActionItem getPreferredItem() {
        // A single item counts as preferred whatever is stored. With zero or several items, the
        // first preferred one in sorted order wins, or null when none matches.
        if (items.size() != 1) {
            for (ActionItem item : items) {
                if (item.isPreferred()) {
                    return item;
                }
            }
        } else {
            return items.get(0);
        }

        return null;
    }

}
