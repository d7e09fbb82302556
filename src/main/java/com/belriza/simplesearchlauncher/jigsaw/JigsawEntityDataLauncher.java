/*
 * Turns a search result item into a Jigsaw card link and starts the prepared card activity. launch
 * picks the link by the item's type and returns true once startActivity is called. It returns
 * false without starting anything when no link applies. App items open only if apps were enabled
 * at construction, and place suggestions never open.
 */
package com.belriza.simplesearchlauncher.jigsaw;

import android.content.Context;
import android.net.Uri;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.services.links.Link;
import com.belriza.simplesearchlauncher.jigsaw.layouts.ContactLayoutService;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.ContactEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.IClickableAppEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.PlaceEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SuggestionEntityData;

public class JigsawEntityDataLauncher {

  /**
   * Place subtype whose items open as a map card keyed by entity id.
   */
  private static final String EXPLORE_MAP_PLACE_TYPE = "map";

  private final boolean mAppsEnabled;

  public JigsawEntityDataLauncher(boolean appsEnabled) {
    mAppsEnabled = appsEnabled;
  }

  public boolean launch(final Context context, BaseEntityData data) {
    Uri action = null;

    // Item types not listed here, disabled apps and place suggestions all leave action null, so
    // launch returns false.
    switch (data.getItemType()) {
      case ENTITY_SUGGESTION: {
        final SuggestionEntityData suggestionEntityData = (SuggestionEntityData) data;
        final SuggestionEntityData.SubEntityType subEntityType = suggestionEntityData.getSubEntityType();

        // Place suggestions are not opened as cards.
        if (subEntityType != SuggestionEntityData.SubEntityType.PLACE) {
          action = Link.toCardForPlan(suggestionEntityData.getLabel(), suggestionEntityData.getPlan());
          // The suggestion is recorded as accessed only when a card link was built for it.
          suggestionEntityData.recordAccess(true);
        }
        break;
      }
      case LOCAL_APP:
      case REMOTE_APP:
      case ENTITY_APP_LINK:
        if (mAppsEnabled) {
          IClickableAppEntityItem appData = (IClickableAppEntityItem) data;
          // App cards are keyed by package name, not by entity id.
          action = Link.toCard(appData.getAppPackageName(), data.getItemType().getEntityType());
        }
        break;
      case ENTITY_PLACE:
        PlaceEntityData placeEntityData = (PlaceEntityData) data;
        // A map-subtype place opens as a map card, and the break inside the if keeps it out of the
        // generic case.
        if (EXPLORE_MAP_PLACE_TYPE.equals(placeEntityData.getPlaceSubtype())) {
          action = Link.toCard(data.getEntityId(), EXPLORE_MAP_PLACE_TYPE);
          break;
        }
        // Other places open as regular entity cards.
      case ENTITY_ARTIST:
      case ENTITY_ALBUM:
      case ENTITY_SONG:
      case ENTITY_MOVIE:
      case ENTITY_TVSHOW: {
        action = Link.toCard(data.getEntityId(), data.getItemType().getEntityType());
        break;
      }
      case CONTACT:
        // Contacts get their link from ContactLayoutService rather than from an entity id.
        action = ContactLayoutService.toCard((ContactEntityData) data);
        break;
    }

    if (action != null) {
      context.startActivity(Jigsaw.prepare(context, action));
      return true;
    }
    return false;
  }

}
