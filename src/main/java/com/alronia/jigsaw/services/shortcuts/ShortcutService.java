/*
 * Builds a home-screen shortcut icon by drawing a badge image over the bottom-right corner of a
 * base image. The user can rename the shortcut in a dialog, and accepting it broadcasts the
 * launcher's install-shortcut intent. Images are resolved at the launcher's large-icon size and
 * fetched through the Fresco pipeline, and loadShortcut can fill the bitmap cache ahead of time.
 * Drawing is asynchronous: the returned bitmap starts blank and is painted later by subscriber
 * callbacks on the UI thread, base first and then badge. Each dialog step is reported to the
 * analytics service.
 */
package com.alronia.jigsaw.services.shortcuts;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.alronia.jigsaw.R;
import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.analytics.models.AnalyticsData;
import com.alronia.jigsaw.services.images.ImageResolver;
import com.alronia.jigsaw.services.images.models.Image;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

public class ShortcutService {

    private final ImageResolver imageResolver;
    private final AnalyticsService analyticsService;
    /**
     * Fraction of the icon's side length given to the badge; 0.4 on a 192 px icon gives a 77 px
     * badge after rounding.
     */
    private final float shortcutBadgeMultiplier;

    /**
     * Template paint with anti-aliasing, bitmap filtering and dithering. It is copied before each
     * use, so color and transfer-mode changes never leak into it.
     */
    private static final Paint SHORTCUT_BASE_ICON_PAINT;

    static {
        SHORTCUT_BASE_ICON_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);
    }

    public ShortcutService(ImageResolver imageResolver, AnalyticsService analyticsService,
            float shortcutBadgeMultiplier) {
        this.imageResolver = imageResolver;
        this.analyticsService = analyticsService;
        this.shortcutBadgeMultiplier = shortcutBadgeMultiplier;
    }

    /**
     * Make a shortcut to be placed on the home screen.
     *
     * @param context The context.
     * @param name The default name of the shortcut.
     * @param target The targeted intent for the shortcut.
     * @param base The image used for the shortcut.
     * @param badge The badge used for the shortcut.
     */
    public void makeShortcut(final Context context, final String name, final Intent target, Image base, Image badge,
            final AnalyticsData analytics, String appId) {
        View shortcutView = LayoutInflater.from(context).inflate(
                R.layout.v2_subcomponent_shortcut_dialog, null);
        final EditText shortcutNameView = (EditText) shortcutView
                .findViewById(R.id.shortcut_name);
        final ImageView shortcutIconView = (ImageView) shortcutView
                .findViewById(R.id.shortcut_icon);
        shortcutNameView.setText(name);
        // The icon is built before the dialog shows, but its images arrive asynchronously. The
        // same bitmap object is both displayed and later sent in the shortcut intent.
        final Bitmap shortcutIcon = getShortcutBitmap(context, base, badge);
        shortcutIconView.setImageBitmap(shortcutIcon);
        new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setView(shortcutView)
                .setTitle(R.string.shortcut_dialog_title)
                .setPositiveButton(R.string.shortcut_dialog_positive_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The name as edited by the user is sent to the launcher and
                                // recorded along with the original name.
                                String acceptedName = shortcutNameView.getText().toString();
                                sendShortcutIntent(context, acceptedName, shortcutIcon,
                                        target);
                                analyticsService.recordShortcutRequestAcceptedEvent(analytics,
                                        name, acceptedName);
                            }
                        })
                .setNegativeButton(R.string.shortcut_dialog_negative_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                analyticsService.recordShortcutRequestCanceledEvent(analytics);
                            }
                        })
                .create()
                .show();
        // Recorded as soon as the dialog is shown, before the user picks either button.
        analyticsService.recordShortcutRequestEvent(analytics, appId);
    }

    /**
     * Load a shortcut image to the cache.
     *
     * @param context The context.
     * @param shortcut The image for the shortcut.
     */
    public void loadShortcut(Context context, Image shortcut) {
        int shortcutSizeInPixels = getShortcutSizeInPixels(context);
        Uri uri = imageResolver.resolve(shortcut, shortcutSizeInPixels);
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        // Prefetches only on a cache miss, and at the same size that getShortcutBitmap later
        // requests for its images.
        if (!imagePipeline.isInBitmapMemoryCache(uri)) {
            ImageRequest request = ImageRequest.fromUri(uri);
            imagePipeline.prefetchToBitmapCache(request, null);
        }
    }

    private Bitmap getShortcutBitmap(Context context, Image base, Image badge) {
        int shortcutSizeInPixels = getShortcutSizeInPixels(context);
        int badgeSizeInPixels = Math.round(shortcutBadgeMultiplier * shortcutSizeInPixels);
        Bitmap shortcut = Bitmap
                .createBitmap(shortcutSizeInPixels, shortcutSizeInPixels, Bitmap.Config.ARGB_8888);
        final Canvas shortcutCanvas = new Canvas(shortcut);
        // Places the badge flush with the bottom-right corner: a 192 px icon with a 77 px badge
        // gives the destination (115, 115, 192, 192).
        int badgeOffsetInPixels = shortcutSizeInPixels - badgeSizeInPixels;
        final Rect badgeImageDestination = new Rect(badgeOffsetInPixels, badgeOffsetInPixels,
                shortcutSizeInPixels, shortcutSizeInPixels);
        // A failed badge fetch is ignored and leaves that corner showing only the base.
        final BaseBitmapDataSubscriber badgeSubscriber = new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(final Bitmap bitmap) {
                Rect source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                shortcutCanvas.drawBitmap(bitmap, source, badgeImageDestination, null);
            }

            @Override
            protected void onFailureImpl(
                    DataSource<CloseableReference<CloseableImage>> dataSource) {
            }
        };
        final Rect baseImageDestination = new Rect(0, 0, shortcutSizeInPixels, shortcutSizeInPixels);
        // The badge is drawn only after the base image, so it ends up on top.
        BaseBitmapDataSubscriber baseSubscriber = new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(final Bitmap bitmap) {
                // Works on a copy of the template, so the color and transfer mode set below apply
                // only to this draw.
                Paint paint = new Paint(SHORTCUT_BASE_ICON_PAINT);
                Rect source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                if (base.isRounded()) {
                    // For rounded images a filled circle is drawn first. SRC_IN then keeps only
                    // the bitmap pixels that fall on the circle, clipping the base to a disc the
                    // width of the icon.
                    shortcutCanvas.drawARGB(0, 0, 0, 0);
                    paint.setColor(0xFF424242);
                    shortcutCanvas.drawCircle(shortcutSizeInPixels / 2, shortcutSizeInPixels / 2,
                            shortcutSizeInPixels / 2, paint);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                }
                shortcutCanvas.drawBitmap(bitmap, source, baseImageDestination, paint);
                // The badge is fetched only from this success callback. If the base fails or its
                // URI is null, the badge is never drawn.
                drawImage(badge, badgeSizeInPixels, badgeSubscriber);
            }

            @Override
            protected void onFailureImpl(
                    DataSource<CloseableReference<CloseableImage>> dataSource) {
            }
        };
        drawImage(base, shortcutSizeInPixels, baseSubscriber);
        return shortcut;
    }

    private void drawImage(Image image, int size, BaseBitmapDataSubscriber subscriber) {
        Uri uri = imageResolver.resolve(image, size);
        // A null URI fetches nothing, and the subscriber is never called.
        if (uri != null) {
            ImageRequest request = ImageRequest.fromUri(uri);
            DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline()
                    .fetchDecodedImage(request, null);
            // The UI-thread executor delivers callbacks on the main thread, running them at once
            // when the call is already there, so all canvas drawing happens on that thread.
            dataSource.subscribe(subscriber, UiThreadImmediateExecutorService.getInstance());
        }
    }

    private void sendShortcutIntent(Context context, String name, Bitmap image, Intent target) {
        // Launcher broadcast whose extras carry the accepted name, the composed icon bitmap and
        // the intent the shortcut opens.
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, image);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        context.sendBroadcast(intent);
    }

    private static int getShortcutSizeInPixels(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // The launcher's large icon size in pixels sets both the fetch size and the bitmap's width
        // and height.
        return am.getLauncherLargeIconSize();
    }
}
