package com.alronia.jigsaw.services.layout;

import android.net.Uri;

import com.alronia.jigsaw.components.base.AbstractComponent;

import java.util.List;

import retrofit2.Call;

/**
 * A {@link LayoutService} that delegates to a list of child services. All
 * requests are terminated when the first child service returns a non-null call response.
 */
public final class DelegatingLayoutService implements LayoutService {
  
  private final List<LayoutService> services;
  
  public DelegatingLayoutService(List<LayoutService> services) {
    this.services = services;
  }

  @Override
  public Call<AbstractComponent> resolve(Uri link) {
    Call<AbstractComponent> call;
    // List order sets priority: the first service to return a non-null call wins, and later
    // services are never asked.
    for (LayoutService service: services) {
      call = service.resolve(link);
      if (call != null) {
        return call;
      }
    }
    // Null means no child resolves the link, which is also the result for an empty list.
    return null;
  }
}
