package com.alronia.jigsaw.services.links;

import android.net.Uri;

import com.facebook.common.internal.Preconditions;

import java.net.URLEncoder;

import lombok.SneakyThrows;

/**
 * Built-in links that can be resolved.
 */
public final class Link {

  /**
   * Link to a card for an entity ID and type.
   *
   * @param entityId   The entity ID.
   * @param entityType The entity type.
   * @return The link
   */
  public static Uri toCard(String entityId, String entityType) {
    Preconditions.checkNotNull(entityId, "Entity ID may not be null.");
    Preconditions.checkNotNull(entityType, "Entity type may not be null.");
    // Joins ID and type with a pipe, e.g. ("pkg", "app") becomes "pkg|app", which is the entity
    // form LinkResolver checks to launch installed apps.
    return toCard(String.format("%s|%s", entityId, entityType));
  }

  /**
   * Link to a card for an entity string.
   *
   * @param entity The entity ID followed by a pipe and the entity type.
   * @return The link
   */
  public static Uri toCard(String entity) {
    Preconditions.checkNotNull(entity, "Entity may not be null.");
    // URL-encoding turns the pipe into %7C and spaces into "+". Setting the path with encodedPath
    // keeps it from being encoded a second time.
    return toUri(String.format("/layouts/card?entity=%s", encode(entity)));
  }

  /**
   * Link to a card and a plan for a search query.
   *
   * @param query The search query.
   * @param plan   The plan.
   * @return The link
   */
  public static Uri toCardForPlan(String query, String plan) {
    return toUri(String.format("/layouts/card?query=%s&plan=%s", encode(query), encode(plan)));
  }

  /**
   * Builds the provided path into a URI.
   *
   * @param path The path URI.
   * @return The built uri.
   */
  private static Uri toUri(String path) {
    return new Uri.Builder().scheme("jigsaw")
        .encodedPath(path)
        .build();
  }

  /**
   * UTF-8 is always supported, so UnsupportedEncodingException cannot occur in practice.
   * SneakyThrows avoids declaring that checked exception.
   */
  @SneakyThrows
  private static String encode(String target) {
    return URLEncoder.encode(target, "UTF-8");
  }
}
