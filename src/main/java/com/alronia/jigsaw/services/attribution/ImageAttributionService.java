/*
 * Shows a full-screen dialog with an image and its attribution text. The dialog asks the image
 * resolver for the image at the display's width and renders the attribution text as rich text. A
 * tap on the background area closes it. A tap on the source area opens the attribution link in a
 * custom tab.
 */
package com.alronia.jigsaw.services.attribution;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.alronia.jigsaw.R;
import com.alronia.jigsaw.listeners.DebouncingOnClickListener;
import com.alronia.jigsaw.services.images.ImageResolver;
import com.alronia.jigsaw.services.images.models.EvieImage;
import com.alronia.jigsaw.views.RichTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class ImageAttributionService {

    private final ImageResolver imageResolver;

    public ImageAttributionService(ImageResolver imageResolver) {
        this.imageResolver = imageResolver;
    }

    public void showAttribution(Context context, EvieImage image) {
        new AttributionDialog(context, image).show();
    }

    /**
     * Width in pixels of the default display as Display.getSize reports it; this width is passed
     * to the resolver as the wanted image size.
     */
    private static int getScreenWidth(Context context) {
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.x;
    }

    private class AttributionDialog extends Dialog {

        private final Context mContext;
        private final EvieImage mImage;

        AttributionDialog(Context context, EvieImage image) {
            super(context);

            mContext = context;
            mImage = image;
        }

        @Override
        protected void onCreate(Bundle savedInstanceBundle) {
            // requestWindowFeature must run before setContentView, otherwise the platform throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Inflated without a parent, so the root view's XML layout params are ignored; the
            // window layout set below makes the dialog fill the screen instead.
            View view = getLayoutInflater().inflate(R.layout.v2_subcomponent_attribution_dialog, null);
            SimpleDraweeView image = view.findViewById(R.id.attribution_image);
            RichTextView richText = view.findViewById(R.id.attribution_source_text);
            richText.setRichText(mImage.getAttribution().getText());
            image.setImageURI(imageResolver.resolve(mImage, getScreenWidth(mContext)));
            setContentView(view);

            Window window = getWindow();
            // The transparent background and MATCH_PARENT size remove the default dialog frame, so
            // the inflated background view spans the whole screen and receives taps around the
            // content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            View background = view.findViewById(R.id.attribution_background);
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            View source = view.findViewById(R.id.attribution_source);
            source.setOnClickListener(mOpenAttributionListener);
        }

        /**
         * Field initializers run during construction, before onCreate attaches this listener, so
         * it is always set by the time it is used.
         */
        private final transient View.OnClickListener mOpenAttributionListener =
                new DebouncingOnClickListener() {
                    @Override
                    protected void click(View v) {
                        // Builds a custom tab intent that shows the page title, with the
                        // attribution link as its data, and starts it from the tapped view's
                        // context.
                        Intent intent = new CustomTabsIntent.Builder()
                                .setShowTitle(true)
                                .build()
                                .intent
                                .setData(Uri.parse(mImage.getAttribution().getLink()));
                        v.getContext().startActivity(intent);
                    }
                };
    }
}
