/*
 * Resolves the intent's link to a call through the injected layoutService and runs it
 * asynchronously. A usable body is initialized, inflated into a FrameLayout root, resumed and
 * recorded as opened; any other outcome shows the error image. mCall holds the request while it is
 * in flight so onDestroy can cancel it. Once set, mComponent receives later resumes and the close
 * event, which back presses and taps on empty root space record through finish(CloseMethod).
 */
package com.alronia.jigsaw;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.services.analytics.models.CloseMethod;
import com.alronia.jigsaw.services.layout.LayoutService;

import javax.inject.Inject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the layout that the intent's link names (see {@link Jigsaw#prepare}). The layout is fetched
 * through the layout services; its root component is initialized, inflated and resumed here, and
 * its open and close events are recorded. A link no service answers, or a failed fetch, shows the
 * settings' error image.
 */
public class JigsawActivity extends Activity {

    /**
     * Package-private so its members injector can set it; null until inject runs in onCreate.
     */
    @Inject
    LayoutService layoutService;

    private Jigsaw mJigsaw;
    private FrameLayout mRoot;
    private AbstractComponent<?> mComponent;
    private Call<AbstractComponent> mCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException unless the Application implements JigsawInjector.
        mJigsaw = ((JigsawInjector) getApplication()).getJigsaw();
        mJigsaw.inject(this);

        mRoot = new FrameLayout(this);
        mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(CloseMethod.EMPTY_SPACE_TOUCH);
            }
        });
        setContentView(mRoot);

        Uri link = getIntent().getData();
        // A null link, or a link no service resolves, goes straight to the error image and sends
        // no request.
        Call<AbstractComponent> call = link == null ? null : layoutService.resolve(link);
        if (call == null) {
            showError();
            return;
        }
        mCall = call;
        call.enqueue(new Callback<AbstractComponent>() {
            @Override
            public void onResponse(Call<AbstractComponent> call, Response<AbstractComponent> response) {
                // Cleared first so onDestroy does not cancel a call that has already ended.
                mCall = null;
                if (isFinishing()) {
                    return;
                }
                // A non-2xx status or an empty body is handled like a failure.
                if (response.isSuccessful() && response.body() != null) {
                    show(response.body());
                } else {
                    showError();
                }
            }

            @Override
            public void onFailure(Call<AbstractComponent> call, Throwable t) {
                mCall = null;
                // onDestroy's cancel also ends up here; it is ignored so a closing card shows no
                // error.
                if (!isFinishing() && !call.isCanceled()) {
                    showError();
                }
            }
        });
    }

    private void show(AbstractComponent<?> component) {
        // Stored first so later onResume calls and the close event reach it. initialize must come
        // before inflate because components inject their services there.
        mComponent = component;
        component.initialize(mJigsaw);
        component.inflate(this, mRoot);
        component.resume();
        component.recordOpenEvent();
    }

    private void showError() {
        int errorImage = mJigsaw.settings().errorImage();
        // 0 means no image. The root then stays empty, and a tap on it still closes the card.
        if (errorImage != 0) {
            ImageView image = new ImageView(this);
            image.setImageResource(errorImage);
            mRoot.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null until the layout arrives; show does the first resume itself.
        if (mComponent != null) {
            mComponent.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if (mCall != null) {
            mCall.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish(CloseMethod.HARDWARE_TOUCH);
    }

    /**
     * Closes the card, recording how it was closed.
     */
    public void finish(CloseMethod method) {
        // No close event is recorded if no layout was ever shown.
        if (mComponent != null) {
            mComponent.recordCloseEvent(method);
        }
        finish();
    }
}
