package com.alronia.jigsaw.services.links;

import android.content.Intent;

import com.alronia.jigsaw.components.base.AbstractComponent;

import java.util.Collections;
import java.util.List;

/**
 * Container for link resolving request parameters. This includes:
 * <ul>
 * <li>Links - The jigsaw links to resolve.</li>
 * <li>Callback (optional) - A callback that receives the resolved intent and can prevent the
 * activity from being started.</li>
 * </ul>
 */
public class LinkRequest {

  private final List<String> links;
  private String app;
  private AbstractComponent<?> component;
  /**
   * Without a call to callback(...), the default always returns true, so every resolved intent is
   * started.
   */
  private LinkCallback callback = NO_CALLBACK;

  /**
   * Shared by all requests because it holds no state.
   */
  private static final LinkCallback NO_CALLBACK = new LinkCallback() {
    @Override
    public boolean onResolved(Intent intent) {
      return true;
    }
  };

  /**
   * Recommended app for non-default links.
   *
   * @param app The app.
   */
  public LinkRequest app(String app) {
    this.app = app;
    return this;
  }

  /**
   * A callback that can interrupt the process of resolving the link.
   *
   * @param callback The callback.
   */
  public LinkRequest callback(LinkCallback callback) {
    this.callback = callback;
    return this;
  }

  public LinkRequest component(AbstractComponent<?> component) {
    this.component = component;
    return this;
  }

  public LinkRequest(String link) {
    // Wraps the link in an immutable one-element list. Lists passed to the other constructor are
    // kept as given, not copied.
    this(Collections.singletonList(link));
  }

  public LinkRequest(List<String> links) {
    this.links = links;
  }

  public String app() {
    return app;
  }

  public AbstractComponent<?> component() {
    return component;
  }

  public LinkCallback callback() {
    return callback;
  }

  public List<String> links() {
    return links;
  }
}
