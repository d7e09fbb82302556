package com.alronia.jigsaw.services.layout;

import android.net.Uri;

import com.alronia.jigsaw.components.base.AbstractComponent;

import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A service used to intercept and resolve jigsaw layout requests.
 */
public interface LayoutService {

  /**
   * A call that delegates all enqueue requests to a success callback.
   */
  final class SuccessCall extends ConstantCall {
    /**
     * The same component instance is delivered as the successful body on every enqueue.
     */
    private final AbstractComponent component;

    public SuccessCall(AbstractComponent component) {
      this.component = component;
    }

    @Override
    public void enqueue(Callback<AbstractComponent> callback) {
      // The callback runs on the calling thread before enqueue returns, and no network request is
      // made.
      callback.onResponse(this, Response.success(component));
    }
  }

  /**
   * An abstract {@link Call} class for implementing calls that always return a known value.
   */
  abstract class ConstantCall implements Call<AbstractComponent> {

    @Override
    public boolean isCanceled() {
      throw new IllegalStateException("Not implemented");
    }

    @Override
    public Call<AbstractComponent> clone() {
      throw new IllegalStateException("Not implemented");
    }

    @Override
    public Response<AbstractComponent> execute() {
      throw new IllegalStateException("Not implemented");
    }

    @Override
    public boolean isExecuted() {
      throw new IllegalStateException("Not implemented");
    }

    @Override
    public void cancel() {
      throw new IllegalStateException("Not implemented");
    }

    @Override
    public Request request() {
      throw new IllegalStateException("Not implemented");
    }
  }

  /**
   * Resolves a card link to an API call.
   *
   * @param link The link request parameters
   * @return The link request or null if this service doesn't resolve this link.
   */
  Call<AbstractComponent> resolve(Uri link);
}
