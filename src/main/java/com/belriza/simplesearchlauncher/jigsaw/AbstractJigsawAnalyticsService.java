/*
 * Turns Jigsaw card lifecycle callbacks into named analytics events. Each record method builds an
 * AnalyticsHandler.EventProp from the card's AnalyticsData and any extra arguments, then passes it
 * with a fixed event name to the shared handler's logEvent. Entity type strings go through
 * entityTypeToAnalyticsType, so known types are reported as SearchItemType names and other strings
 * are sent as given. The preference store is read only to flag whether a row tap used the stored
 * default package. The context is used only to build app-launch properties, which a link leaving
 * the card also triggers through recordAppLaunchEvent.
 */
package com.belriza.simplesearchlauncher.jigsaw;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alronia.jigsaw.services.actions.ActionPreferenceStore;
import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.analytics.models.AnalyticsData;
import com.alronia.jigsaw.services.analytics.models.CloseMethod;
import com.alronia.jigsaw.services.analytics.models.NewsAnalyticsData;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.model.itemdata.IClickableAppEntityItem;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

/**
 * Provides hooks that will be called throughout the lifetime of a Jigsaw card.
 */
public abstract class AbstractJigsawAnalyticsService implements AnalyticsService {

  /**
   * Used only by recordAppLaunchEvent, to build launch properties.
   */
  private final Context context;
  /**
   * Receives every event, and also supplies the analytics id.
   */
  private final AnalyticsHandler handler;
  /**
   * Maps an action name to a stored package name; it is read only to compute is_default_action.
   */
  private final ActionPreferenceStore preferences;

  /**
   * Constructor.
   *
   * @param context The context.
   * @param handler An instance of {@link AnalyticsHandler}.
   * @param preferences An instance of {@link ActionPreferenceStore}.
   */
  public AbstractJigsawAnalyticsService(final Context context, final AnalyticsHandler handler,
      final ActionPreferenceStore preferences) {
    this.context = context;
    this.handler = handler;
    this.preferences = preferences;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAnalyticsId() {
    // Jigsaw is given the handler's distinct user id as its analytics id.
    return this.handler.getDistinctUserId();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordOpenEvent(final AnalyticsData data) {
    // A collection logs a browse-view open keyed by the inner collection's entity type; any other
    // type logs a card open with its mapped type and name. The entity type must be non-null,
    // because switching on a null String throws NullPointerException.
    switch (data.getEntityType()) {
      case "collection": {
        final AnalyticsHandler.EventProp p =
            new AnalyticsHandler.EventProp().add("browse_type", data.getCollectionData().getEntityType());
        this.handler.logEvent("ev_browse_view_open", p);
        break;
      }
      default: {
        // For example, "movie" gives item_type ENTITY_MOVIE, while an unmapped type such as "song"
        // is sent unchanged.
        final AnalyticsHandler.EventProp p = new AnalyticsHandler.EventProp()
            .add("item_type", entityTypeToAnalyticsType(data.getEntityType()))
            .add("item_label", data.getEntityName());
        this.handler.logEvent("ev_browse_view_card_open", p);
        break;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordCloseEvent(final AnalyticsData data, final CloseMethod method) {
    // Closing a collection logs a back-arrow event with no properties, whatever the close method
    // was.
    switch (data.getEntityType()) {
      case "collection": {
        this.handler.logEvent("ev_browse_view_back_arrow", null);
        break;
      }
      default: {
        final String action;
        // Any close method other than these three gives a null close_action, which is still added
        // to the properties.
        switch (method) {
          case EMPTY_SPACE_TOUCH:
            action = "empty_space";
            break;
          case HARDWARE_TOUCH:
            action = "phone_back_button";
            break;
          case VIEW_TOUCH:
            action = "card_arrow_button";
            break;
          default:
            action = null;
            break;
        }

        final AnalyticsHandler.EventProp p = new AnalyticsHandler.EventProp()
            .add("card_type", entityTypeToAnalyticsType(data.getEntityType()))
            .add("close_action", action);
        this.handler.logEvent("ev_entity_card_closed", p);

        break;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordVideoEvent(final AnalyticsData data) {
    // Only movie cards log trailer plays. The year is unboxed with intValue, so the movie data
    // must carry a non-null year.
    switch (data.getEntityType()) {
      case "movie": {
        final AnalyticsHandler.EventProp p = new AnalyticsHandler.EventProp()
            .add("title", data.getMovieData().getTitle())
            .add("year", data.getMovieData().getYear().intValue());
        this.handler.logEvent("ev_movie_play_trailer", p);
        break;
      }
      default:
        // Do nothing.
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordShortcutRequestEvent(final AnalyticsData data, final String packageName) {
    // Records the item's mapped type and label together with the package name given for the long
    // press.
    final AnalyticsHandler.EventProp p = new AnalyticsHandler.EventProp()
        .add("card_item_type", entityTypeToAnalyticsType(data.getEntityType()))
        .add("card_item_label", data.getEntityName())
        .add("card_action_package_name", packageName);
    this.handler.logEvent("ev_card_item_long_press", p);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordShortcutRequestAcceptedEvent(
      final AnalyticsData data,
      final String originalName,
      final String acceptedName) {
    // Both the proposed label and the accepted label are sent, so a renamed shortcut shows up as a
    // difference between them.
    final AnalyticsHandler.EventProp p = new AnalyticsHandler.EventProp()
        .add("card_item_type", entityTypeToAnalyticsType(data.getEntityType()))
        .add("old_label", originalName)
        .add("new_label", acceptedName);
    this.handler.logEvent("ev_card_add_shortcut_to_home_ok", p);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordShortcutRequestCanceledEvent(final AnalyticsData data) {
    final AnalyticsHandler.EventProp p = new AnalyticsHandler.EventProp()
        .add("card_item_type", entityTypeToAnalyticsType(data.getEntityType()));
    this.handler.logEvent("ev_card_add_shortcut_to_home_cancel", p);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordActionDialogSelectEvent(
      final AnalyticsData data,
      final String action,
      final String packageName,
      final String applicationName) {
    // Only the action, the app name and a fixed REMOTE_APP app type are logged for this event.
    final AnalyticsHandler.EventProp p = new AnalyticsHandler.EventProp()
        .add("action_type", action)
        .add("app_name", applicationName)
        .add("app_type", IClickableAppEntityItem.AppType.REMOTE_APP.toString());
    this.handler.logEvent("ev_card_set_action_default_item", p);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordActionDialogUnselectEvent(final AnalyticsData data, final String action) {
    final AnalyticsHandler.EventProp p = new AnalyticsHandler.EventProp().add("action_type", action);
    this.handler.logEvent("ev_card_unset_action_default_item", p);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordActionDialogCloseEvent(final AnalyticsData data, final CloseMethod method) {
    final String action;
    // This mapping differs from recordCloseEvent: a hardware back press becomes "back_button" and
    // a view touch becomes "set_default", and any other method gives null.
    switch (method) {
      case EMPTY_SPACE_TOUCH:
        action = "empty_space";
        break;
      case HARDWARE_TOUCH:
        action = "back_button";
        break;
      case VIEW_TOUCH:
        action = "set_default";
        break;
      default:
        action = null;
        break;
    }

    final AnalyticsHandler.EventProp p = new AnalyticsHandler.EventProp().add("action_type", action);
    this.handler.logEvent("ev_card_action_subcard_dismissed", p);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordActionRowExecuteEvent(
      final AnalyticsData data,
      final String action,
      final String packageName,
      final String applicationName) {
    // is_default_action is true only when packageName is non-null and equals the package stored
    // for this action. The null check comes first so equals is never called on a null package.
    final AnalyticsHandler.EventProp p = new AnalyticsHandler.EventProp()
        .add("app_name", applicationName)
        .add("app_type", IClickableAppEntityItem.AppType.REMOTE_APP.toString())
        .add("is_default_action", packageName != null && packageName.equals(this.preferences.get(action)));
    this.handler.logEvent("ev_card_item_tap_detail", p);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordActionButtonExecuteEvent(
      final AnalyticsData data,
      final String action,
      final String packageName,
      final String applicationName) {
    // Assume this is always a remote app.
    final AnalyticsHandler.EventProp p = new AnalyticsHandler.EventProp()
        .add("action_type", action)
        .add("app_name", applicationName)
        .add("app_type", IClickableAppEntityItem.AppType.REMOTE_APP.toString());
    this.handler.logEvent("ev_card_tap_header_action", p);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordLinkResolutionEvent(
      final AnalyticsData data,
      final Uri uri,
      final Intent intent,
      final boolean external) {
    // The link event is logged on every call. The uri must be non-null, since toString is called
    // on it.
    final AnalyticsHandler.EventProp p = new AnalyticsHandler.EventProp()
        .add("uri", uri.toString())
        .add("layout", data.getLayout());
    this.handler.logEvent("ev_jigsaw_link", p);

    // A link that resolves outside the card also logs an app launch tagged with the card's layout,
    // so one tap can produce two events.
    if (external) {
      this.recordAppLaunchEvent(intent, data.getLayout());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordAppLaunchEvent(final Intent intent, final String layout) {
    // The handler's static helper derives the launch properties from the intent and the context.
    final AnalyticsHandler.EventProp p = AnalyticsHandler.generateAppLaunchProperties(
        this.context, intent, layout);
    this.handler.logEvent("ev_app_launch", p);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordEventBroadcastEvent(final AnalyticsData data, final String event) {
    final AnalyticsHandler.EventProp p = new AnalyticsHandler.EventProp()
        .add("event", event)
        .add("layout", data.getLayout());
    this.handler.logEvent("ev_jigsaw_broadcast", p);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordNewsEvent(final AnalyticsData data, final NewsAnalyticsData news) {
    // A single news event carries the article's index and metadata alongside the card layout.
    final AnalyticsHandler.EventProp p = new AnalyticsHandler.EventProp()
        .add("layout", data.getLayout())
        .add("article_index", news.getIndex())
        .add("article_title", news.getTitle())
        .add("article_author", news.getAuthor())
        .add("article_url", news.getUrl())
        .add("article_image_url", news.getImageUrl())
        .add("article_date_created", news.getDateCreated());
    this.handler.logEvent("ev_jigsaw_news", p);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordNewsOpenAppEvent(final AnalyticsData data) {
    // Both news open events carry only the layout and differ only by event name.
    final AnalyticsHandler.EventProp p =
        new AnalyticsHandler.EventProp().add("layout", data.getLayout());
    this.handler.logEvent("ev_jigsaw_news_open_app", p);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordNewsOpenDigestEvent(final AnalyticsData data) {
    final AnalyticsHandler.EventProp p =
        new AnalyticsHandler.EventProp().add("layout", data.getLayout());
    this.handler.logEvent("ev_jigsaw_news_open_digest", p);
  }

  /**
   * Converts an entity type constant into a string.
   *
   * @param type
   *    The entity type constant.
   *
   * @return The converted string.
   */
  private static String entityTypeToAnalyticsType(final String type) {
    // Maps the five known lowercase type strings to SearchItemType names, such as "tvshow" to
    // ENTITY_TVSHOW and "app" to REMOTE_APP. Any other string, such as "collection", is returned
    // unchanged, and a null type throws from the switch.
    switch (type) {
      case "artist":
        return SearchConfigManager.SearchItemType.ENTITY_ARTIST.name();
      case "movie":
        return SearchConfigManager.SearchItemType.ENTITY_MOVIE.name();
      case "place":
        return SearchConfigManager.SearchItemType.ENTITY_PLACE.name();
      case "tvshow":
        return SearchConfigManager.SearchItemType.ENTITY_TVSHOW.name();
      case "app":
        return SearchConfigManager.SearchItemType.REMOTE_APP.name();
      default:
        return type;
    }
  }
}
