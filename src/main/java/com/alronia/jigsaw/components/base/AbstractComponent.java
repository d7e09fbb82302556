/*
 * Base class for a UI component that inflates its own layout, binds its data into a
 * RecyclerView.ViewHolder and records analytics. initialize must run first, because it supplies
 * the analytics service and image resolver that the record methods and image binding use. inflate
 * gets the layout and holder from Library, calls proliferate and then bind. bind remembers the
 * holder and tags its view with this component, so invalidate can later rebind on the main thread,
 * but only while that view still shows this component. Components form a tree through parent, and
 * measure and getAnalytics fall back on it.
 */
package com.alronia.jigsaw.components.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.R;
import com.alronia.jigsaw.internal.Library;
import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.analytics.models.AnalyticsData;
import com.alronia.jigsaw.services.analytics.models.CloseMethod;
import com.alronia.jigsaw.services.images.ImageResolver;
import com.alronia.jigsaw.services.images.models.Image;
import com.alronia.jigsaw.views.RichTextView;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Stack;

public abstract class AbstractComponent<VH extends RecyclerView.ViewHolder> {
    /**
     * Shared default with no background and no fullscreen, so applyStyle changes nothing unless a
     * style is set.
     */
    private static final Style NO_STYLE = new Style();

    /**
     * Transient, so serialization skips it; it stays null until initialize runs.
     */
    private transient AnalyticsService analyticsService;
    private transient ImageResolver imageResolver;

    private AnalyticsData analytics;

    protected Style style = NO_STYLE;

    /**
     * Set by the containing component's proliferate; measure and getAnalytics walk up through it.
     */
    public transient AbstractComponent<?> parent;

    private boolean inset;

    /**
     * Views dimmed by fade, restored together by unfade.
     */
    private final transient Stack<View> mFadedViews = new Stack<>();
    /**
     * Bound to the main looper, so the posted rebind runs on the UI thread whichever thread calls
     * invalidate.
     */
    private final transient Handler mHandler = new Handler(Looper.getMainLooper());
    private transient VH mLastHolder;
    private final transient Runnable mBindTask = new Runnable() {
        @Override
        public void run() {
            // A RecyclerView may reuse the holder for another item; the tag check skips the rebind
            // when the view now belongs to a different component.
            if (mLastHolder != null && mLastHolder.itemView != null && mLastHolder.itemView.getTag(R.id.jigsaw_component) == AbstractComponent.this) {
                bind(mLastHolder.itemView.getContext(), mLastHolder);
            }
        }
    };
    
    /**
     * Called by inflate just before bind; empty here, while containers override it to set each
     * child's parent.
     */
    public void proliferate() {
    }

    public void initialize(Jigsaw jigsaw) {
        analyticsService = jigsaw.analyticsService();
        imageResolver = jigsaw.imageResolver();
    }

    /**
     * 是否准备完毕
     */
    public boolean ready() {
        // Plain components are always ready; containers count their ready children against a
        // minimum.
        return true;
    }

    /**
     * 绑定AbstractComponent的数据和ViewHolder的
     */
    public void bind(Context context, VH holder) {
        // Stored first so that a later invalidate can rebind into this holder.
        mLastHolder = holder;
        // 判断是否要设置inset
        if (isInset()) {
            inset(holder, getInset(context));
        }
        applyStyle(context, holder);
        // This keyed tag is what mBindTask compares against, to confirm the view still shows this
        // component.
        holder.itemView.setTag(R.id.jigsaw_component, this);
    }

    /**
     * 恢复
     */
    public void resume() {
        // Restores full alpha to every view that fade dimmed.
        unfade();
    }

    /**
     * 根据数据获得相应的View,如果附加viewGroop则加入到里面
     */
    public final View inflate(ViewGroup root) {
        return inflate(root.getContext(), root);
    }

    /**
     * 根据数据和Context获取相应的View
     */
    public final View inflate(Context context, ViewGroup root) {
        // With a null root, nothing is attached and the new view itself is returned.
        return inflate(context, root, root != null);
    }

    /**
     * 获得相应的View,如果附加root就加入到里面,如果不要就返回自己
     */
    public final View inflate(Context context, ViewGroup root, boolean attach) {
        int layout = Library.layoutForComponent(this);
        // The root supplies the layout params, but attachToRoot is false, so the view is added
        // below only when attach is true.
        View view = LayoutInflater.from(context).inflate(layout, root, false);
        // This unkeyed tag is separate from the keyed tag that bind sets.
        view.setTag(this);
        RecyclerView.ViewHolder holder = Library.holderForLayout(layout, view);
        proliferate();
        // The holder Library returns must be this component's VH type, or the subclass bind throws
        // ClassCastException.
        bind(context, (VH) holder);
        if (attach) {
            root.addView(view);
            // When attached, the caller gets the root back, not the new view.
            return root;
        }
        return view;
    }

    /**
     * 获取空间大小
     */
    public Point measure(Context context) {
        // Children report the size of the topmost ancestor; only that root queries the display.
        if (parent != null) {
            return parent.measure(context);
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Only the width is kept: a 1080x1920 display gives (1080, 0), and CarouselComponent
        // treats a y of 0 as unknown.
        size.y = 0;
        return size;
    }

    public boolean isInset() {
        return inset;
    }

    public AbstractComponent<VH> setInset(boolean inset) {
        this.inset = inset;
        return this;
    }

    protected void inset(VH holder, int inset) {
        // Uses the same value on all four sides and replaces any padding set by the layout.
        holder.itemView.setPadding(inset, inset, inset, inset);
    }

    protected int getInset(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.half_spacing);
    }

    public AbstractComponent<VH> setStyle(Style style) {
        this.style = style;
        return this;
    }

    protected void applyStyle(Context context, VH holder) {
        View view = holder.itemView;
        // Changes the view's existing layout params in place.
        if (style.fullscreen) {
            view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        if (style.background != null) {
            view.setBackgroundColor(style.background.getColor(context));
        }
    }

    protected void fade(View view) {
        // push returns the view, so it is recorded and dimmed to 45% alpha in one step.
        mFadedViews.push(view).setAlpha(0.45f);
    }

    protected void unfade() {
        while (!mFadedViews.empty()) {
            mFadedViews.pop().setAlpha(1);
        }
    }

    public void invalidate() {
        // Does nothing until bind has run once; otherwise the rebind is posted to run after the
        // current UI work.
        if (mLastHolder != null) {
            post(mBindTask);
        }
    }

    protected void post(Runnable uiUpdate) {
        mHandler.post(uiUpdate);
    }

    public AbstractComponent<VH> setAnalytics(AnalyticsData data) {
        this.analytics = data;
        return this;
    }

    public AnalyticsData getAnalytics() {
        // Walks up the parent chain to the first component with data, and returns null if none has
        // any.
        return analytics != null ? analytics : (parent != null ? parent.getAnalytics() : null);
    }

    public void recordOpenEvent() {
        AnalyticsData analytics = getAnalytics();
        if (analytics != null) {
            // analyticsService comes from initialize, so the record methods need initialize to
            // have run.
            analyticsService.recordOpenEvent(analytics);
        }
    }

    public void recordCloseEvent(CloseMethod method) {
        AnalyticsData analytics = getAnalytics();
        if (analytics != null) {
            analyticsService.recordCloseEvent(analytics, method);
        }
    }

    public void recordVideoEvent() {
        AnalyticsData analytics = getAnalytics();
        if (analytics != null) {
            analyticsService.recordVideoEvent(analytics);
        }
    }

    public void bind(RecyclerView view, RecyclerView.Adapter adapter, RecyclerView.LayoutManager manager) {
        view.setAdapter(adapter);
        view.setLayoutManager(manager);
        view.setVisibility(View.VISIBLE);
    }

    public void bindBackground(View view, int background) {
        Drawable drawable = view.getContext().getResources().getDrawable(background);
        bindBackground(view, drawable);
    }

    public void bindBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    public boolean bind(TextView view, int id, int empty) {
        String text = view.getContext().getResources().getString(id);
        return bind(view, text, empty);
    }

    /**
     * Returns whether the text is shown. A null text gets the caller's empty visibility, such as
     * View.GONE, while an empty string counts as text and is shown.
     */
    public boolean bind(TextView view, CharSequence text, int empty) {
        if (text != null) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
            return true;
        }
        else {
            view.setVisibility(empty);
            return false;
        }
    }

    public boolean bind(RichTextView view, String text, int empty) {
        // The view gets the component even when the text is null.
        view.setComponent(this);
        if (text != null) {
            view.setRichText(text);
            view.setVisibility(View.VISIBLE);
            return true;
        }
        else {
            view.setVisibility(empty);
            return false;
        }
    }

    public boolean bind(SimpleDraweeView view, Image image) {
        // Asks for the image at the view's current layout width.
        return bind(view, image, View.VISIBLE, view.getLayoutParams().width);
    }

    public boolean bind(SimpleDraweeView view, Image image, int empty) {
        return bind(view, image, empty, view.getLayoutParams().width);
    }

    public boolean bind(SimpleDraweeView view, Image image, int empty, int width, int height) {
        // Overwrites the view's layout size before resolving, so the image is fetched at the new
        // width.
        view.getLayoutParams().width = width;
        view.getLayoutParams().height = height;
        return bind(view, image, empty, width);
    }

    public boolean bind(SimpleDraweeView view, Image image, int empty, int width) {
        if (image == null) {
            view.setVisibility(empty);
            return false;
        }
        // The resolver picks the URI for this width; a null URI hides the view just like a null
        // image.
        Uri uri = imageResolver.resolve(image, width);
        if (uri == null) {
            view.setVisibility(empty);
            return false;
        }
        else if (uri.equals(view.getTag())) {
            view.setVisibility(View.VISIBLE);
            return true;
        }
        else {
            if (image.isRounded()) {
                RoundingParams rounded = new RoundingParams();
                rounded.setRoundAsCircle(true);
                rounded.setBorderColor(Color.WHITE);
                // The border is 4% of the width: a width of 200 px gives an 8 px border.
                rounded.setBorderWidth(0.04f * width);
                view.getHierarchy().setRoundingParams(rounded);
            }
            else {
                // Clears rounding left on a reused view by an earlier rounded image.
                view.getHierarchy().setRoundingParams(null);
            }

            int color = view.getResources().getColor(R.color.placeholder);
            // Placeholder color shown until the image arrives.
            view.setImageDrawable(new ColorDrawable(color));
            view.setVisibility(View.VISIBLE);
            view.setImageURI(uri);
            // Remembers the URI for the equality check on the next bind.
            view.setTag(uri);
            return true;
        }
    }

    public static class Style {
        /**
         * Null leaves the view's background untouched.
         */
        private BackgroundColor background;
        private boolean fullscreen;

        public Style setBackground(BackgroundColor color) {
            this.background = color;
            return this;
        }

        public Style setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
            return this;
        }
    }

    public enum BackgroundColor {
        light(R.color.white),
        gray(R.color.evie_bluish_gray),
        dark(R.color.black);

        private final int resource;

        BackgroundColor(int resource) {
            this.resource = resource;
        }

        public int getColor(Context context) {
            return context.getResources().getColor(resource);
        }
    }
}
