/*
 * TextView that renders a small HTML dialect with inline images, custom styling tags and tappable
 * links. setRichText parses the HTML with an image getter and a tag handler that are new for each
 * call. Images are either packaged resources ("local:<id>") or URIs loaded through Fresco. An
 * image that is not yet cached first shows a placeholder and is prefetched, and the whole text is
 * rebuilt on the main thread once it lands. Cached bitmaps stay open through cloned references
 * until the next setRichText or finalize. Link taps go to the injected LinkResolver along with the
 * component from setComponent.
 */
package com.alronia.jigsaw.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.alronia.jigsaw.JigsawInjector;
import com.alronia.jigsaw.R;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.services.links.LinkRequest;
import com.alronia.jigsaw.services.links.LinkResolver;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.XMLReader;

/**
 * A TextView that supports automatically loading images
 */
public class RichTextView extends TextView {
    /**
     * Not private so the members injector can assign it; set during initialize.
     */
    transient LinkResolver mLinkResolver;
    private AbstractComponent<?> mComponent;
    /**
     * URIs already sent for prefetch, never cleared. A URI whose prefetch failed stays here, so
     * later renders skip prefetching it and show the placeholder unless it is cached.
     */
    private Set<Uri> mImagesRequested = new HashSet<>();
    /**
     * Kept so the prefetch callback can rebuild the text from the same HTML.
     */
    private String mText;
    /**
     * Prefetch callbacks run on a thread pool, and posting through this handler moves the
     * re-render onto the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<CloseableReference<?>> mReferences = new ArrayList<>();

    public RichTextView(Context context) {
        super(context);
        initialize();
    }

    public RichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RichTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * The application context must implement JigsawInjector, or the cast throws.
     */
    private void initialize() {
        ((JigsawInjector) getContext().getApplicationContext()).getJigsaw().inject(this);
    }

    public void setComponent(AbstractComponent<?> component) {
        mComponent = component;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handle taps on links ourselves; everything else gets the default handling
        int action = event.getAction();
        // DOWN over a link is consumed as well, so this view also receives the matching UP, and
        // only UP resolves the link.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int)event.getX();
            int y = (int)event.getY();

            // Converts view coordinates to layout coordinates, for example a tap at x=50 with 10
            // of left padding and no scroll gives 40.
            x -= getTotalPaddingLeft();
            y -= getTotalPaddingTop();

            x += getScrollX();
            y += getScrollY();

            Layout layout = getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            SpannedString buffer = (SpannedString) getText();
            // A zero-length range returns the spans covering that character offset; only the first
            // is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    String url = ((URLSpan) link[0]).getURL();
                    mLinkResolver.resolve(getContext(), new LinkRequest(url).component(mComponent));
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setRichText(String html) {
        this.mText = html;
        // The list is copied and cleared before setText so the image getter records the new text's
        // clones in a fresh list. Old references close only afterwards, so an image shown both
        // times keeps a live reference throughout.
        List<CloseableReference<?>> previous = new ArrayList<>(mReferences);
        mReferences.clear();
        setText(Html.fromHtml("<html>" + mText + "</html>", new RichTextImageGetter(), new RichTextTagHandler()));
        for (CloseableReference<?> reference : previous) {
            CloseableReference.closeSafely(reference);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Bitmaps drawn in the text are held open by these clones and released when the text is
        // replaced or here.
        for (CloseableReference<?> reference : mReferences) {
            CloseableReference.closeSafely(reference);
        }
        super.finalize();
    }

    /**
     * Builds the tag that getDrawable's "local" branch reads back, for example 42 gives <img
     * src="local:42">.
     */
    public static String makeRichTextImage(int res) {
        return String.format("<img src=\"%s:%d\">", "local", res);
    }

    private class RichTextImageGetter implements Html.ImageGetter {
        private final ImagePipeline mImagePipeline = Fresco.getImagePipeline();
        /**
         * One placeholder drawable is shared by every placeholder image in a single render.
         */
        private final Drawable mPlaceholderColor = new ColorDrawable(getResources().getColor(R.color.placeholder));

        @Override
        public Drawable getDrawable(String s) {
            if (TextUtils.isEmpty(s)) {
                return null;
            }

            // Get sizing information from the TextView
            Paint.FontMetrics metrics = getPaint().getFontMetrics();
            // Image height is 110% of the font's top-to-bottom span, for example top -20 and
            // bottom 5 give 27.5.
            float desiredHeight = (-metrics.top + metrics.bottom) * 1.1f;

            Uri uri = Uri.parse(s);

            Drawable drawable;

            if (uri.getScheme().equals("local")) {
                // The resource is scaled to the desired height at its own aspect ratio: a 100x50
                // drawable at height 27.5 gets width 55.
                int res = Integer.parseInt(uri.getSchemeSpecificPart());
                drawable = getResources().getDrawable(res);
                float ratio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
                float desiredWidth = desiredHeight * ratio;
                drawable.setBounds(0, 0, (int) desiredWidth, (int) desiredHeight);
            } else {
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
                boolean cached = mImagePipeline.isInBitmapMemoryCache(uri);

                ImageView view = new ImageView(getContext());

                boolean placeholder = false;
                // A prefetch starts only for an uncached URI that has not been requested before,
                // because add returns false for repeats.
                if (!cached && mImagesRequested.add(uri)) {
                    placeholder = true;
                    DataSource<Void> dataSource = mImagePipeline.prefetchToBitmapCache(request, null);
                    dataSource.subscribe(new BaseDataSubscriber<Void>() {
                        @Override
                        protected void onNewResultImpl(DataSource<Void> dataSource) {
                            // Re-render once the image is in the cache
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Rebuilding re-enters getDrawable, which now finds the image
                                    // in the cache and takes the else branch.
                                    setRichText(mText);
                                }
                            });

                        }

                        @Override
                        protected void onFailureImpl(DataSource<Void> dataSource) {

                        }
                    }, AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Reached when the image is cached or was already requested; a requested image
                    // that is still loading or has been evicted comes back null and gets a
                    // placeholder.
                    float ratio = 1;

                    DataSource<CloseableReference<CloseableImage>> dataSource =
                            mImagePipeline.fetchImageFromBitmapCache(request, null);

                    //noinspection TryFinallyCanBeTryWithResources
                    try {
                        CloseableReference<CloseableImage> result = dataSource.getResult();
                        if (result != null) {
                            //noinspection TryFinallyCanBeTryWithResources
                            try {
                                // The clone kept in mReferences holds the bitmap open while it is
                                // drawn, and the original result is closed below.
                                CloseableReference<CloseableImage> clone = result.clone();
                                mReferences.add(clone);
                                CloseableBitmap bitmap = (CloseableBitmap) clone.get();

                                // A 200x100 bitmap gives ratio 2, so the image is drawn twice as
                                // wide as it is high.
                                ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

                                // The ImageView is never shown; it only wraps the bitmap in a
                                // drawable for Html to use.
                                view.setImageBitmap(bitmap.getUnderlyingBitmap());
                                view.getDrawable().setBounds(0, 0, (int)(desiredHeight * ratio), (int)desiredHeight);
                            } finally {
                                CloseableReference.closeSafely(result);
                            }
                        } else {
                            placeholder = true;
                        }
                    } finally {
                        dataSource.close();
                    }
                }

                if (placeholder) {
                    // With ratio 1 the placeholder is a square whose side is the desired height.
                    float ratio = 1;
                    float desiredWidth = desiredHeight / ratio;
                    view.setImageDrawable(mPlaceholderColor);
                    view.getDrawable().setBounds(0, 0, (int) desiredWidth, (int) desiredHeight);
                }

                drawable = view.getDrawable();
            }

            return drawable;
        }
    }

    /**
     * Forces the paint's underline flag on or off for the text it covers.
     */
    private class UnderlineSpan extends CharacterStyle {
        private final boolean mUnderline;

        UnderlineSpan(boolean underline) {
            mUnderline = underline;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            textPaint.setUnderlineText(mUnderline);
        }
    }

    /**
     * Draws the text inside the box drawable in a fixed colour. The padding is the stroke width
     * plus three quarters of a space on each side.
     */
    private class BoxedTextSpan extends DynamicDrawableSpan {
        private final float mBoxStrokeWidth = getResources().getDimension(R.dimen.richtext_box_stroke_width);
        private final int mBoxTextColor = ContextCompat.getColor(getContext(), R.color.evie_black);
        private final Drawable mBoxDrawable = ContextCompat.getDrawable(getContext(), R.drawable.richtext_box);
        private int mPadding;

        BoxedTextSpan() {
            super(ALIGN_BASELINE);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
            float strokeWidth = mBoxStrokeWidth;
            float textWidth = paint.measureText(text, start, end);
            float spaceWidth = paint.measureText(" ") * 0.75f;
            // With stroke 2 and a space 8 wide, padding is 2 + 6 = 8, so text 40 wide gives a box
            // 56 wide, and an ascent of -20 gives a box 36 high.
            mPadding = (int) (strokeWidth + spaceWidth);

            int width = (int)(textWidth + mPadding * 2);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            int height = (int)(-metrics.ascent + (mPadding * 2));

            mBoxDrawable.setBounds(0, 0, width, height);
            // super.getSize takes its width and height from the drawable's bounds, so setBounds
            // must run first. mPadding set here is read later by draw.
            return super.getSize(paint, text, start, end, fontMetricsInt);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // The box is moved left and its bottom lowered by the padding so it encloses the text,
            // which is then drawn on top at the original position.
            super.draw(canvas, text, start, end, x - mPadding, top, y, bottom + mPadding, paint);
            paint.setColor(mBoxTextColor);
            canvas.drawText(text, start, end, x, y, paint);
        }

        @Override
        public Drawable getDrawable() {
            return mBoxDrawable;
        }
    }

    /**
     * Draws a tinted background drawable behind the text, then draws the text bold in the
     * foreground colour, which is black by default.
     */
    private class RoundedBackgroundColorSpan extends DynamicDrawableSpan {
        private final Drawable mBackgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.richtext_background);
        private final int mForegroundColor, mBackgroundColor;

        public RoundedBackgroundColorSpan(int fgColor, int bgColor) {
            mForegroundColor = fgColor;
            mBackgroundColor = bgColor;
        }

        public RoundedBackgroundColorSpan(int bgColor) {
            this(Color.BLACK, bgColor);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
            float width = paint.measureText(text, start, end);
            Paint.FontMetrics fm = paint.getFontMetrics();
            float height = fm.bottom - fm.top;
            // As in BoxedTextSpan, the bounds must be set before super.getSize reads them; the
            // height is the font's bottom minus its top.
            mBackgroundDrawable.setBounds(0, 0, (int)width, (int)height);
            return super.getSize(paint, text, start, end, fontMetricsInt);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            mBackgroundDrawable.setColorFilter(mBackgroundColor, PorterDuff.Mode.SRC);
            super.draw(canvas, text, start, end, x, top, y, bottom, paint);
            paint.setFakeBoldText(true);
            paint.setColor(mForegroundColor);
            canvas.drawText(text, start, end, x, y, paint);
        }

        @Override
        public Drawable getDrawable() {
            return mBackgroundDrawable;
        }
    }

    /**
     * Each opening tag that reaches this handler pushes a marker span from 0 to the current length
     * with an exclusive end. Text appended later does not stretch it, so at the closing tag its
     * end marks where the tag opened. Nested tags pop in reverse order.
     */
    private class RichTextTagHandler implements Html.TagHandler {
        private Stack<Object> marks = new Stack<>();

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (opening) {
                Object mark = marks.push(new Object());
                output.setSpan(mark, 0, output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return;
            }

            switch (tag) {

                case "box":
                    close(output, new BoxedTextSpan());
                    break;

                case "img":
                    break;

                case "underline":
                    close(output, new UnderlineSpan(true));
                    break;

                case "nounderline":
                    close(output, new UnderlineSpan(false));
                    break;

                default: {
                    output.getSpanEnd(marks.peek());
                    // A tag splits at its first hyphen, for example "fg-ff0000" gives "fg" and
                    // "ff0000", and "fbg-ffffff-000000" leaves "ffffff-000000" to split again. An
                    // invalid hex value makes Color.parseColor throw.
                    String[] strings = tag.split("-", 2);
                    if (strings.length != 2) {
                        // A tag without a hyphen, like an unknown prefix below, only drops its
                        // marker and adds no style.
                        close(output);
                        break;
                    }
                    switch (strings[0]) {
                        case "bg": {
                            close(output, new RoundedBackgroundColorSpan(Color.parseColor("#" + strings[1])));
                            break;
                        }
                        case "fg": {
                            close(output, new ForegroundColorSpan(Color.parseColor("#" + strings[1])));
                            break;
                        }
                        case "fbg": {
                            String[] colours = strings[1].split("-", 2);
                            close(output, new RoundedBackgroundColorSpan(Color.parseColor("#" + colours[0]), Color.parseColor("#" + colours[1])));
                            break;
                        }
                        default:
                            close(output);
                            break;
                    }
                }
            }
        }

        private void close(Editable output) {
            Object mark = marks.pop();
            output.removeSpan(mark);
        }

        private void close(Editable output, Object style) {
            Object mark = marks.pop();
            // For "ab<box>cd</box>" the marker ends at 2 and the length is now 4, so the style
            // covers "cd".
            int from = output.getSpanEnd(mark);
            int to = output.length();
            output.setSpan(style, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            output.removeSpan(mark);
        }
    }
}
