/*
 * Shows a news card whose content comes from a Flipboard news store. `initialize` must run first:
 * it injects the store and the analytics service, then registers this component as the store's
 * listener. `resume` asks the store to refresh, and `onAction` keeps the delivered list and calls
 * `invalidate` so that `bind` rebuilds the card. Each bind draws one of three states from `items`:
 * a placeholder while it is null, an error with retry when it is empty, or article rows otherwise.
 * Clicks open the Flipboard app when it has a launch intent, fall back to a Custom Tab or the Play
 * Store otherwise, and then record analytics.
 */
package com.alronia.jigsaw.components.integrations.flipboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.R;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.components.delimiters.HorizontalDelimiterComponent;
import com.alronia.jigsaw.listeners.DebouncingOnClickListener;
import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.analytics.models.AnalyticsData;
import com.alronia.jigsaw.services.analytics.models.NewsAnalyticsData;
import com.alronia.jigsaw.services.integrations.flipboard.FlipboardNewsStore;
import com.alronia.jigsaw.services.integrations.flipboard.FlipboardNewsStoreListener;
import com.facebook.drawee.view.SimpleDraweeView;

import flipboard.seneca.Seneca;
import flipboard.seneca.model.Author;
import flipboard.seneca.model.FlipboardItem;
import flipboard.seneca.model.Image;

import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

public class NewsComponent extends AbstractComponent<NewsComponent.Holder> implements
        FlipboardNewsStoreListener {

    /**
     * Opened by the header listener when the Flipboard package has no launch intent.
     */
    private static final Uri FLIPBOARD_PLAY_STORE_URI =
            Uri.parse(String.format("market://details?id=%s", "flipboard.app"));
    private static final Uri FLIPBOARD_DIGEST_URI =
            Uri.parse("https://flipboard.com/@news/the-daily-edition-3adc9613z");

    /**
     * Upper limit on rows shown, counting the lead article; with the defaults a card holds one big
     * article plus up to two normal ones.
     */
    private int articles = 3;
    /**
     * When true, the first item is drawn with the big-article layout and width from `measure`.
     */
    private boolean lead = true;

    @Inject
    transient FlipboardNewsStore flipboard;
    @Inject
    transient AnalyticsService analyticsService;

    /**
     * Has three states that `bind` tells apart: null means not yet delivered or a retry is
     * pending, empty shows the error state, and non-empty shows articles; if the component is
     * serialized this field is not kept, so it returns as null.
     */
    private transient List<FlipboardItem> items;

    @Override
    public void initialize(Jigsaw jigsaw) {
        super.initialize(jigsaw);
        Timber.d("initialize");
        // Must come before `listen` because `flipboard` stays null until injection sets it.
        jigsaw.inject(this);
        flipboard.listen(this);
    }

    @Override
    public boolean ready() {
        // Always true, because the placeholder state covers the time before data arrives.
        return true;
    }

    @Override
    public void bind(Context context, Holder holder) {
        super.bind(context, holder);
        // Every state rebuilds the article rows from scratch; without this, rebinding a reused
        // holder would keep adding rows to the old ones.
        holder.articles.removeAllViews();
        if (items == null) {
            bindPlaceholder(context, holder);
        } else if (items.isEmpty()) {
            bindError(context, holder);
        } else {
            bindNews(context, holder);
        }
    }

    /**
     * Skeleton rows: an optional empty big article and exactly two empty normal rows with an inset
     * delimiter between them, whatever `articles` is set to.
     */
    private void bindPlaceholder(Context context, Holder holder) {
        Timber.d("bindPlaceholder");
        holder.icon.setVisibility(View.GONE);
        holder.progress.setVisibility(View.VISIBLE);
        holder.articles.setVisibility(View.VISIBLE);
        holder.errorMessages.setVisibility(View.GONE);
        holder.viewAll.setVisibility(View.GONE);
        holder.viewAllPlaceholder.setVisibility(View.VISIBLE);
        // Clears header listeners that a previous news-state bind on this same holder may have
        // set.
        holder.title.setOnClickListener(null);
        holder.icon.setOnClickListener(null);
        LayoutInflater inflater = LayoutInflater.from(context);
        if (lead) {
            holder.articles.addView(inflater.inflate(R.layout.v2_subcomponent_news_big_article_empty, holder.articles, false));
        }
        AbstractComponent delimiter = new HorizontalDelimiterComponent().setInset(true);
        holder.articles.addView(inflater.inflate(R.layout.v2_subcomponent_news_article_empty, holder.articles, false));
        delimiter.inflate(context, holder.articles);
        holder.articles.addView(inflater.inflate(R.layout.v2_subcomponent_news_article_empty, holder.articles, false));
    }

    private void bindError(Context context, Holder holder) {
        Timber.d("bindError");
        holder.icon.setVisibility(View.VISIBLE);
        holder.progress.setVisibility(View.GONE);
        holder.articles.setVisibility(View.GONE);
        holder.errorMessages.setVisibility(View.VISIBLE);
        holder.viewAll.setVisibility(View.GONE);
        holder.viewAllPlaceholder.setVisibility(View.GONE);
        holder.title.setOnClickListener(null);
        holder.icon.setOnClickListener(null);
        // Retry sets `items` to null so the next bind shows the placeholder, asks the store for a
        // forced refresh, and rebinds.
        holder.retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsComponent.this.items = null;
                flipboard.refresh(true);
                invalidate();
            }
        });
    }

    private void bindNews(Context context, Holder holder) {
        Timber.d("bindNews");
        holder.icon.setVisibility(View.VISIBLE);
        holder.progress.setVisibility(View.GONE);
        holder.articles.setVisibility(View.VISIBLE);
        holder.errorMessages.setVisibility(View.GONE);
        holder.viewAll.setVisibility(View.VISIBLE);
        holder.viewAll.setOnClickListener(mOpenFlipboardDigestListener);
        holder.viewAllPlaceholder.setVisibility(View.GONE);
        holder.icon.setOnClickListener(mOpenFlipboardListener);
        holder.title.setOnClickListener(mOpenFlipboardListener);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Index of the first item drawn as a normal row; it becomes 1 when the lead takes item 0.
        int start = 0;
        if (lead) {
            // Safe because `bind` only calls this method when `items` is non-empty.
            FlipboardItem item = items.get(start);
            holder.articles.addView(bindBigArticle(inflater.inflate(R.layout.v2_subcomponent_news_big_article, holder.articles, false),
                    item, makeArticleListener(start, item)));
            start++;
        }
        AbstractComponent delimiter = new HorizontalDelimiterComponent().setInset(true);
        // Worked example: with `articles` 3, `lead` true and 5 items, item 0 is the big row, items
        // 1 and 2 are normal rows, and one delimiter sits between them. With a single item the
        // loop does not run, and no delimiter is ever placed after the lead.
        for (int i = start; i < Math.min(articles, items.size()); i++) {
            FlipboardItem item = items.get(i);
            holder.articles.addView(bindNormalArticle(inflater.inflate(R.layout.v2_subcomponent_news_article, holder.articles, false),
                    item, makeArticleListener(i, item)));
            // A delimiter is added only when another shown row exists after index i.
            if (i + 1 < Math.min(articles, items.size())) {
                // The same delimiter component inflates a new view on each call.
                delimiter.inflate(context, holder.articles);
            }
        }
    }

    /**
     * Uses the x value of the Point from `measure` as the image width.
     */
    private View bindBigArticle(View view, FlipboardItem item, View.OnClickListener listener) {
        Point dimensions = measure(view.getContext());
        return bindArticle(view, item, dimensions.x, listener);
    }

    private View bindNormalArticle(View view, FlipboardItem item, View.OnClickListener listener) {
        // -1 is the sentinel that makes `bindArticle` take the width from the image view's layout
        // params.
        return bindArticle(view, item, -1, listener);
    }

    private View bindArticle(View view, FlipboardItem item, int width, View.OnClickListener listener) {
        ArticleHolder holder = new ArticleHolder(view);
        int imageWidth = (width == -1) ? holder.image.getLayoutParams().width : width;
        bind(holder.image, new FlipboardImage(item.getImage()), 0, imageWidth);
        bind(holder.title, item.getTitle(), View.GONE);
        Author author = item.getAuthor();
        // A missing author leaves the subtitle text null rather than failing.
        bind(holder.subtitle, author != null ? author.getName() : null, View.GONE);
        if (listener != null) {
            view.setOnClickListener(listener);
        }
        // Called on every bind of a row, so each rebind reports the item as displayed again.
        Seneca.INSTANCE.itemDisplayed(item);
        return view;
    }

    /**
     * `index` is the item's position in `items`, including the lead at 0, and is sent to
     * analytics.
     */
    private View.OnClickListener makeArticleListener(final int index, final FlipboardItem item) {
        return new OnFlipboardClickListener() {
            @Override
            protected void click(View v) {
                // The app-or-browser dispatch runs first and analytics is recorded after it, on
                // every click that reaches `click`.
                super.click(v);
                recordNewsEvent(item, index);
            }

            @Override
            protected void onClickWithFlipboard(View v) {
                Seneca.INSTANCE.openItem(item);
            }

            @Override
            protected void onClickWithoutFlipboard(View v) {
                // Without the app, the item's internal id is parsed as a URI and opened in a
                // Custom Tab that shows the page title.
                Intent intent = new CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .build()
                        .intent
                        .setData(Uri.parse(item.getInternalId$seneca_release()));
                // Needed for Android to start an activity from a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            }
        };
    }

    /**
     * Shared by the header icon and title in the news state; it starts Flipboard's launcher
     * activity or sends the user to the Play Store.
     */
    private final transient View.OnClickListener mOpenFlipboardListener = new OnFlipboardClickListener() {

        @Override
        protected void click(View v) {
            super.click(v);
            recordNewsOpenAppEvent();
        }

        @Override
        protected void onClickWithFlipboard(View v) {
            Intent intent = new Intent(Intent.ACTION_MAIN)
                    .setPackage("flipboard.app")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addCategory(Intent.CATEGORY_LAUNCHER);
            v.getContext().startActivity(intent);
        }

        @Override
        protected void onClickWithoutFlipboard(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(FLIPBOARD_PLAY_STORE_URI)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            v.getContext().startActivity(intent);
        }
    };

    /**
     * Used by the view-all control; it opens the digest URI inside the Flipboard app when present,
     * otherwise in a Custom Tab.
     */
    private final transient View.OnClickListener mOpenFlipboardDigestListener = new OnFlipboardClickListener() {

        @Override
        protected void click(View v) {
            super.click(v);
            recordNewsOpenDigestEvent();
        }

        @Override
        protected void onClickWithFlipboard(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(FLIPBOARD_DIGEST_URI)
                    .setPackage("flipboard.app")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            v.getContext().startActivity(intent);
        }

        @Override
        protected void onClickWithoutFlipboard(View v) {
            Intent intent = new CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .build()
                    .intent
                    .setData(FLIPBOARD_DIGEST_URI)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            v.getContext().startActivity(intent);
        }
    };

    /**
     * The installed check runs on every click, so installing or removing Flipboard changes the
     * action without any rebind.
     */
    private static abstract class OnFlipboardClickListener extends DebouncingOnClickListener {

        @Override
        protected void click(View v) {
            Context context = v.getContext();
            // A null launch intent for the package is taken to mean Flipboard is not available.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("flipboard.app");
            if (intent != null) {
                onClickWithFlipboard(v);
            } else {
                onClickWithoutFlipboard(v);
            }
        }

        protected abstract void onClickWithFlipboard(View v);

        protected abstract void onClickWithoutFlipboard(View v);
    }

    @Override
    public void resume() {
        super.resume();
        // Called without the force flag, unlike the retry action.
        flipboard.refresh();
    }

    @Override
    public void onAction(List<FlipboardItem> action) {
        // An empty result never replaces articles already shown. For example, if 5 items are
        // showing and a refresh delivers an empty list, they stay; if the current list is null or
        // empty, any result is accepted and the card rebinds.
        if (!action.isEmpty() || this.items == null || this.items.isEmpty()) {
            this.items = action;
            invalidate();
        }
    }

    /**
     * Header views plus the container that holds the dynamically added article rows.
     */
    public static class Holder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final ProgressBar progress;
        final TextView title;
        final View viewAll;
        final View viewAllPlaceholder;
        final LinearLayout articles;
        final LinearLayout errorMessages;
        final TextView retry;

        public Holder(final View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.news_header_icon);
            progress = (ProgressBar) itemView.findViewById(R.id.news_header_progress);
            title = (TextView) itemView.findViewById(R.id.news_header_title);
            viewAll = itemView.findViewById(R.id.news_header_view_all);
            viewAllPlaceholder = itemView.findViewById(R.id.news_header_view_all_placeholder);
            articles = (LinearLayout) itemView.findViewById(R.id.news_articles);
            errorMessages = (LinearLayout) itemView.findViewById(R.id.error_messages);
            retry = (TextView) itemView.findViewById(R.id.retry);
        }
    }

    private static class ArticleHolder extends RecyclerView.ViewHolder {

        final SimpleDraweeView image;
        final TextView title;
        final TextView subtitle;

        ArticleHolder(View view) {
            super(view);
            image = (SimpleDraweeView) view.findViewById(R.id.news_article_image);
            title = (TextView) view.findViewById(R.id.news_article_title);
            subtitle = (TextView) view.findViewById(R.id.news_article_subtitle);
        }
    }

    /**
     * Adapts a Flipboard image, which may be null, to the app's image interface.
     */
    private static class FlipboardImage implements com.alronia.jigsaw.services.images.models.Image {

        private final flipboard.seneca.model.Image source;

        public FlipboardImage(flipboard.seneca.model.Image source) {
            this.source = source;
        }

        @Override
        public String getUrl(int width) {
            if (source == null) {
                // No image
                return null;
            }
            // Returns the first alternate in list order that is strictly wider than `width`, not
            // necessarily the narrowest. For example, with `width` 400 and alternates of 300, 600
            // and 1200, it returns the 600 URL; an alternate of exactly 400 is skipped. If none is
            // wider, the source URL is used.
            List<flipboard.seneca.model.Image> alternates = source.getAlternates();
            if (alternates != null) {
                for (flipboard.seneca.model.Image alternate : alternates) {
                    if (alternate.getWidth() > width) {
                        return alternate.getUrl();
                    }
                }
            }
            return source.getUrl();
        }

        @Override
        public boolean isRounded() {
            return false;
        }

        @Override
        public String getApp() {
            return null;
        }
    }

    /**
     * Does nothing when `getAnalytics()` returns null; a missing image or author becomes a null
     * field in the event.
     */
    private void recordNewsEvent(FlipboardItem item, int index) {
        AnalyticsData data = getAnalytics();
        if (data != null) {
            flipboard.seneca.model.Image image = item.getImage();
            String imageUrl = (image != null) ? image.getUrl() : null;
            Author author = item.getAuthor();
            String name = (author != null) ? author.getName() : null;
            analyticsService.recordNewsEvent(data, NewsAnalyticsData.builder()
                    .index(index)
                    .title(item.getTitle())
                    .author(name)
                    .url(item.getInternalId$seneca_release())
                    .imageUrl(imageUrl)
                    .dateCreated(item.getDateCreated())
                    .build());
        }
    }

    /**
     * Like the other recorders, this is skipped when no analytics data is attached.
     */
    private void recordNewsOpenAppEvent() {
        AnalyticsData data = getAnalytics();
        if (data != null) {
            analyticsService.recordNewsOpenAppEvent(data);
        }
    }

    private void recordNewsOpenDigestEvent() {
        AnalyticsData data = getAnalytics();
        if (data != null) {
            analyticsService.recordNewsOpenDigestEvent(data);
        }
    }
}
