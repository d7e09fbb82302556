/*
 * Picks the card fragment class for an entity's item type and stores the description and the
 * entity in its arguments under EntityCardFragment's keys. Movies and TV shows share one card
 * class. Suggestion entities get no card, so callers must handle a null result, and any other type
 * throws IllegalArgumentException.
 */
package com.belriza.simplesearchlauncher.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;

public class EntityCardFragmentFactory {
    public static EntityCardFragment getInstance(@NonNull String description, @NonNull BaseEntityData entityData) {
        EntityCardFragment fragment;

        switch (entityData.getItemType()) {
            case ENTITY_MOVIE:
            case ENTITY_TVSHOW:
                fragment = new MovieAndTvShowCardFragment();
                break;
            case ENTITY_ARTIST:
                fragment = new ArtistCardFragment();
                break;
            case ENTITY_PLACE:
                fragment = new PlaceCardFragment();
                break;
            case REMOTE_APP:
                fragment = new RemoteAppCardFragment();
                break;
            case ENTITY_SUGGESTION:
                // A null fragment also skips the argument bundle below.
                fragment = null;
                break;
            default:
                throw new IllegalArgumentException("Invalid item type " + entityData.getItemType());
        }

        if (fragment != null) {
            Bundle bundle = new Bundle();
            bundle.putString(EntityCardFragment.DESCRIPTION_KEY, description);
            // putSerializable takes a Serializable, so the entity data must implement it to travel
            // in the arguments.
            bundle.putSerializable(EntityCardFragment.ENTITY_DETAIL_KEY, entityData);
            fragment.setArguments(bundle);
        }

        return fragment;
    }
}
