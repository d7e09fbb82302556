/*
 * Provides a preview screen where a bucket name and a layout name are typed in, remembered in
 * private shared preferences, and launched through Jigsaw.prepare as a "debug" URI whose
 * scheme-specific part is bucket|layout. The nested DebugLayoutService is the resolving side of
 * that URI. It splits the same part back into bucket and layout and fetches the component tree
 * from the bucket's S3 host through the Retrofit interface AmazonS3API. Because onClick builds
 * this URI format and resolve parses it, a change to the scheme or separator has to be made in
 * both places.
 */
package com.alronia.screen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.internal.serialization.ComponentDeserializer;
import com.alronia.jigsaw.services.layout.LayoutService;
import com.google.gson.GsonBuilder;
import com.zenui.theme.launcher.asus.R;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

public class JigsawPreviewActivity extends AppCompatActivity {
    @BindView(R.id.bucket) EditText mBucket;
    @BindView(R.id.layout) EditText mLayout;
    @BindView(R.id.launch) Button mLaunch;

    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        setContentView(R.layout.activity_jigsaw_preview);
        // Binding has to follow setContentView, because the views are looked up in the inflated
        // layout; until then the three view fields are null.
        ButterKnife.bind(this);

        mPreferences = getSharedPreferences(
            "com.alronia.screen.JigsawPreviewActivity", MODE_PRIVATE
        );

        // Each preference key is prefixed with the class's full name. When nothing has been saved
        // yet, the bucket field starts from a fixed default bucket name and the layout field
        // starts empty.
        mBucket.setText(mPreferences.getString(
            "com.alronia.screen.JigsawPreviewActivity.bucket",
            "evie-layouts"
        ));

        mLayout.setText(mPreferences.getString(
            "com.alronia.screen.JigsawPreviewActivity.layout",
            ""
        ));

        mLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String tBucket = mBucket.getText().toString().trim();
                final String tLayout = mLayout.getText().toString().trim();

                // Both fields must be non-empty after trimming; otherwise the click does nothing
                // and nothing is saved.
                if (!TextUtils.isEmpty(tBucket) && !TextUtils.isEmpty(tLayout)) {
                    // The pair is saved before launching, so the next onCreate refills the fields
                    // with the last launched values.
                    mPreferences.edit()
                        .putString("com.alronia.screen.JigsawPreviewActivity.bucket", tBucket)
                        .putString("com.alronia.screen.JigsawPreviewActivity.layout", tLayout)
                        .apply();

                    // For bucket b and layout x.json the URI is debug:b|x.json, which resolve
                    // splits back apart on the '|'.
                    final Uri tUri = new Uri.Builder()
                        .scheme("debug").opaquePart(tBucket + "|" + tLayout)
                        .build();

                    final Intent tIntent = Jigsaw.prepare(JigsawPreviewActivity.this, tUri);
                    // setFlags(0) replaces every flag that Jigsaw.prepare may have set, so the
                    // preview starts with default launch behaviour.
                    tIntent.setFlags(0);
                    startActivity(tIntent);
                }
            }
        });
    }

    /**
     * A {@link LayoutService} that supports Debug resolution.
     */
    public static final class DebugLayoutService implements LayoutService {
        private final AmazonS3API mClient;

        public DebugLayoutService(final OkHttpClient pClient) {
            final Retrofit tS3 = new Retrofit.Builder()
                .baseUrl("https://s3.amazonaws.com/")
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                    .registerTypeAdapter(AbstractComponent.class, ComponentDeserializer.INSTANCE).create()
                ))
                .client(pClient)
                .build()
            ;

            mClient = tS3.create(AmazonS3API.class);
        }

        @Override
        public Call<AbstractComponent> resolve(final Uri pUri) {
            // Only debug URIs are handled; any other scheme returns null instead of a call.
            if ("debug".equals(pUri.getScheme())) {
                // The '|' is escaped because split takes a regex. The part must contain at least
                // one '|' or index 1 does not exist, and pieces after the second are ignored. For
                // example, b|x.json yields the host prefix b and the path x.json.
                final String[] tOpaquePart = pUri.getSchemeSpecificPart().split("\\|");
                final String tURL = String.format("https://%s.s3.amazonaws.com/%s", tOpaquePart[0], tOpaquePart[1]);

                return mClient.fetch(tURL);
            }

            return null;
        }
    }

    public interface AmazonS3API {
        @GET
        Call<AbstractComponent> fetch(@Url String pUrl);
    }
}
