/*
 * Renders a card of text items, with an optional icon and poster image, into a recycled
 * RecyclerView holder. On each bind, every Detail is inflated through its DetailType. The
 * DetailType applies a text style and then a composed processor that trims the bottom margin by
 * the font descent and sets line spacing from the component's Spacing. bind then adds the
 * Spacing's gap, the gravity and the text. Items with an attribution are shortened after their
 * first layout so that an ellipsis and the attribution fit in the allowed lines. initialize must
 * run before bind, because it injects the preference store and the services that bind and the
 * click listeners use.
 */
package com.alronia.jigsaw.components.content;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.R;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.listeners.DebouncingOnClickListener;
import com.alronia.jigsaw.services.actions.ActionPreferenceStore;
import com.alronia.jigsaw.services.attribution.ImageAttributionService;
import com.alronia.jigsaw.services.images.models.EvieImage;
import com.alronia.jigsaw.services.links.LinkRequest;
import com.alronia.jigsaw.services.links.LinkResolver;
import com.alronia.jigsaw.views.RichTextView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Presents one or more items of text content.
 */
public class DetailsComponent extends AbstractComponent<DetailsComponent.Holder> {
	/**
	 * Adjusts a freshly inflated item view before its text is set, and may read settings of the
	 * owning component, such as its spacing.
	 */
	private static interface DetailProcessor {
		void process(Context context, RichTextView textView, DetailsComponent details);
	}

	private static final DetailProcessor DESCENT_IGNORANT_PROCESSOR = new DescentIgnorantDetailProcessor();

	private static final DetailProcessor LINE_SPACING_PROCESSOR = new LineSpacingDetailProcessor();

	/**
	 * Runs the descent trim first and then the line spacing; all four DetailType values use this
	 * composite.
	 */
	private static final DetailProcessor ALL_PROCESSORS = new ComposedDetailProcessor(
			DESCENT_IGNORANT_PROCESSOR, LINE_SPACING_PROCESSOR);

	/**
	 * Looks up the item container and both image views once per inflated row, so each later bind
	 * reuses them.
	 */
	public static class Holder extends RecyclerView.ViewHolder {
		public final LinearLayout items;
		public final SimpleDraweeView icon, poster;

		public Holder(View itemView) {
			super(itemView);
			items = (LinearLayout) itemView.findViewById(R.id.details_items);
			icon = (SimpleDraweeView) itemView.findViewById(R.id.details_icon);
			poster = (SimpleDraweeView) itemView.findViewById(R.id.details_poster);
		}
	}

	/**
	 * One text entry; the setters return this so calls can be chained, while action, attribution
	 * and options have no setters here.
	 */
	public static class Detail {
		private String action;
		private String attribution;
		private String text;
		private DetailType type = DetailType.content;
        /**
         * Maximum visible lines; bindWithAttribution treats lines - 1 as the index of the last
         * visible layout line, so the value is expected to be at least one.
         */
        private Integer lines = 1;
		private Alignment alignment = Alignment.left;
		/**
		 * Maps a stored preference value to replacement text; it is empty by default, so
		 * resolveText then falls back to text.
		 */
		private Map<String, String> options = Collections.emptyMap();

        public Detail setAlignment(Alignment alignment) {
            this.alignment = alignment;
            return this;
        }

        public Detail setLines(Integer lines) {
            this.lines = lines;
            return this;
        }

        public Detail setText(String text) {
			this.text = text;
			return this;
		}

		public Detail setType(DetailType type) {
			this.type = type;
			return this;
		}

		/**
		 * Looks up the stored choice for action and returns the matching option if it is
		 * non-empty. For example, with action "a", a stored value "x" and options {x: "Hi"}, it
		 * returns "Hi"; a missing or empty option returns text instead. Without an action, the
		 * store is never consulted.
		 */
		public String resolveText(ActionPreferenceStore store) {
			if (action != null) {
				String key = store.get(action);
				String value = options.get(key);
				if (!TextUtils.isEmpty(value)) {
					return value;
				}
			}
			return text;
		}
	}

	public enum Alignment {
		left(Gravity.LEFT), center(Gravity.CENTER), right(Gravity.RIGHT);

		private final int value;

		Alignment(int value) {
			this.value = value;
		}
	}

	/**
	 * Pairs a dimension for the gap below each item with one for extra line spacing; both are
	 * resolved to pixels on each call.
	 */
	public enum Spacing {
		normal(R.dimen.details_normal_view_spacing, R.dimen.details_normal_line_spacing),
		text(R.dimen.details_text_only_view_spacing, R.dimen.details_text_only_line_spacing),
		wide(R.dimen.details_wide_view_spacing, R.dimen.details_wide_line_spacing);

		private final int mViewSpacing, mLineSpacing;

		Spacing(int viewSpacing, int lineSpacing) {
			mViewSpacing = viewSpacing;
			mLineSpacing = lineSpacing;
		}

		public int getViewSpacing(Context context) {
			return context.getResources().getDimensionPixelSize(mViewSpacing);
		}

		public int getLineSpacing(Context context) {
			return context.getResources().getDimensionPixelSize(mLineSpacing);
		}
	}

	public enum DetailType {
		big_title(R.style.TextBigTitle, ALL_PROCESSORS),
		title(R.style.TextTitle, ALL_PROCESSORS),
		subtitle(R.style.TextSubtitle, ALL_PROCESSORS),
		content(R.style.TextContent, ALL_PROCESSORS);

		private final int mStyle;
		private final DetailProcessor mProcessor;

		DetailType(int style, DetailProcessor processor) {
			mStyle = style;
			mProcessor = processor;
		}

		/**
		 * Inflates against the parent with attachToRoot false. This gives the view layout params
		 * of the parent's type, which the processors and bind cast to MarginLayoutParams, while
		 * the caller still chooses when to add the view.
		 */
		public RichTextView inflate(Context context, ViewGroup parent, DetailsComponent details) {
			LayoutInflater inflater = LayoutInflater.from(context);
			RichTextView item = (RichTextView) inflater.inflate(R.layout.v2_subcomponent_details_item, parent, false);

			// The style must be applied before the processor runs, because the descent trim reads
			// the paint's font metrics.
			item.setTextAppearance(context, mStyle);
			mProcessor.process(context, item, details);

			return item;
		}
	}

	private EvieImage icon;
	private EvieImage poster;
	/**
	 * Empty by default, so bind hides the container instead of iterating over null.
	 */
	private List<Detail> items = Collections.emptyList();
	private List<String> links = Collections.emptyList();
    private Spacing spacing = Spacing.normal;

	/**
	 * Set by injection during initialize; transient, so both Java serialization and Gson skip it.
	 */
	transient LinkResolver linkResolver;

	transient ActionPreferenceStore actionPreferenceStore;

	transient ImageAttributionService attributionService;

	public DetailsComponent setItems(List<Detail> items) {
		this.items = items;
		return this;
	}

	public DetailsComponent setSpacing(Spacing spacing) {
		this.spacing = spacing;
		return this;
	}

    @Override
	public void initialize(Jigsaw jigsaw) {
		super.initialize(jigsaw);
		jigsaw.inject(this);
	}

	/**
	 * Truncation waits for the first global layout, because line counts and offsets exist only
	 * after layout. The method first binds the full text plus a non-breaking space and the
	 * attribution. If that runs past lines, it measures "… attribution" and steps back from the
	 * end of the last allowed line until that much width is freed. It then moves the cut to an
	 * earlier space when one exists, and sets the shortened markup followed by the ellipsis and
	 * the attribution.
	 */
	public void bindWithAttribution(final RichTextView view, final int lines, final String html, final String attribution) {
		ViewTreeObserver vto = view.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				ViewTreeObserver vto = view.getViewTreeObserver();
				// The listener removes itself at once so that it runs only for the first layout;
				// the new text set below triggers further layouts that would otherwise repeat the
				// truncation.
				vto.removeOnGlobalLayoutListener(this);
				bind(view, html + "&nbsp;" + attribution, View.GONE);

				if (view.getLineCount() > lines) {
					Paint paint = view.getPaint();
					// Layout offsets count rendered characters, so the measuring and the word cut
					// use the rendered text, and markupIndex finds the same place in the markup.
					String text = Html.fromHtml(html).toString();
					String lineText = text;
					final String ellipsis = Html.fromHtml("&#8230; " + attribution).toString();

					// Buffer for per-character widths, first sized at twice the ellipsis length;
					// the loop below doubles it whenever the measured range could outgrow it.
					float[] width = new float[ellipsis.length() * 2];
					float ellipsisWidth = sumWidths(width, paint.getTextWidths(ellipsis, width));
					lineText += ellipsis;

					// Offset just past the last character allowed to stay visible.
					int lineEnd = view.getLayout().getLineEnd(lines - 1);
					int textMaxWidth = lineEnd - 1;

					// step back from the end of the last visible line until the ellipsis fits
					while (sumWidths(width, paint.getTextWidths(lineText.substring(textMaxWidth, lineEnd), width)) < ellipsisWidth) {
						// Each step adds one more character to the measured range. If the ellipsis
						// is 30px wide and the trailing characters are 8px each, the loop stops
						// once the range holds four of them (32px).
						textMaxWidth--;
						if (width.length < lineEnd - textMaxWidth) {
							width = new float[width.length * 2];
						}
					}
					// Prefers a word boundary by cutting at the last space before the measured
					// point; if there is no space, or it is at index 0, the character-level cut
					// stands.
					int lastWhitespaceIndex = text.substring(0, textMaxWidth).lastIndexOf(' ');
					if (lastWhitespaceIndex > 0) {
						textMaxWidth = lastWhitespaceIndex;
					}
					// textMaxWidth counts rendered characters, so markupIndex converts it to an
					// offset in html before the markup is cut.
					view.setRichText(html.substring(0, markupIndex(html, textMaxWidth)) + "&#8230; " + attribution);
				}
			}
		});
	}

	/**
	 * The index in the markup where its first visibleLength rendered characters end: a tag renders
	 * none and an entity one, so the cut never falls inside either.
	 */
	private static int markupIndex(String html, int visibleLength) {
		int i = 0;
		while (i < html.length() && visibleLength > 0) {
			char c = html.charAt(i);
			// The end is the closing '>' for a tag, the closing ';' for an entity, and the
			// character itself otherwise; a '<' with no closing '>' counts as one visible
			// character.
			int end = c == '<' ? html.indexOf('>', i) : c == '&' ? html.indexOf(';', i) : i;
			if (c != '<' || end < 0) {
				visibleLength--;
			}
			// Skips past the whole tag or entity, and Math.max moves i on by one when end is -1 or
			// equal to i. For example, "a<b>c" with visibleLength 2 counts 'a' (i=1), skips "<b>"
			// (i=4), counts 'c' (i=5) and returns 5.
			i = Math.max(end, i) + 1;
		}
		return i;
	}

	/**
	 * Adds only the first count entries, which is the count getTextWidths returned, so leftover
	 * entries from earlier, longer measurements are ignored.
	 */
	private static float sumWidths(float[] widths, int count) {
		float total = 0;
		for (int i = 0; i < count; i++) {
			total += widths[i];
		}
		return total;
	}

	@Override
	public void bind(Context context, Holder holder) {
		super.bind(context, holder);

		bind(holder.icon, icon, View.GONE);
		bind(holder.poster, poster, View.GONE);

		if (items.size() > 0) {
			float viewSpacing = spacing.getViewSpacing(context);
			// A recycled holder still holds the item views from its previous binding, so they are
			// removed before the new ones are added.
			holder.items.removeAllViews();

			for (Detail item : items) {
				RichTextView view = item.type.inflate(context, holder.items, this);
                view.setGravity(item.alignment.value);
				// Links take the item's own text color instead of the theme's link color.
				view.setLinkTextColor(view.getCurrentTextColor());
				// set view spacing
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
				// Adds the spacing gap on top of the margin that the descent trim already reduced;
				// the compound assignment truncates the float gap to an int.
				params.bottomMargin += viewSpacing;
				// set content
				String html = item.resolveText(actionPreferenceStore);
				// Items without an attribution rely on the view's built-in end ellipsis;
				// attributed items need manual truncation so the attribution stays visible after
				// the cut.
				if (TextUtils.isEmpty(item.attribution)) {
					view.setMaxLines(item.lines);
					view.setEllipsize(TextUtils.TruncateAt.END);
					bind(view, html, View.GONE);
				} else {
					bindWithAttribution(view, item.lines, html, item.attribution);
				}
				holder.items.addView(view);
			}
			holder.items.setVisibility(View.VISIBLE);
		} else {
			holder.items.setVisibility(View.GONE);
		}

		// The listener is set or cleared on each bind, since holders are reused.
		if (poster != null && poster.getAttribution().isValid()) {
			holder.poster.setOnClickListener(mAttributionListener);
		} else {
			holder.poster.setOnClickListener(null);
			// Passing null to setOnClickListener leaves the view clickable, so clickable is turned
			// off explicitly.
			holder.poster.setClickable(false);
		}

		if (links.size() > 0) {
			holder.itemView.setOnClickListener(mLinksListener);
		} else {
			holder.itemView.setOnClickListener(null);
			holder.itemView.setClickable(false);
		}
	}

	private final transient View.OnClickListener mLinksListener = new DebouncingOnClickListener() {
		@Override
		protected void click(View view) {
			// Opens the component's links through the injected resolver and passes this component
			// along with the request.
			linkResolver.resolve(view.getContext(), new LinkRequest(links).component(DetailsComponent.this));
		}
	};

	private final transient View.OnClickListener mAttributionListener = new DebouncingOnClickListener() {
		@Override
		protected void click(View view) {
			attributionService.showAttribution(view.getContext(), poster);
		}
	};

	private static final class DescentIgnorantDetailProcessor implements DetailProcessor {
		@Override
		public void process(Context context, RichTextView textView, DetailsComponent details) {
			Paint.FontMetrics fontMetrics = textView.getPaint().getFontMetrics();
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
			// Pulls the next view up by the font descent, which is positive below the baseline, so
			// spacing is measured from the baseline instead of the glyph bottom.
			layoutParams.bottomMargin -= fontMetrics.descent;
		}
	}

	private static final class LineSpacingDetailProcessor implements DetailProcessor {
		@Override
		public void process(Context context, RichTextView textView, DetailsComponent details) {
			// Adds the component's line spacing as extra pixels with a multiplier of 1; it is read
			// at inflate time.
			textView.setLineSpacing(details.spacing.getLineSpacing(context), 1);
		}
	}

	private static final class ComposedDetailProcessor implements DetailProcessor {
		private final DetailProcessor[] processors;

		public ComposedDetailProcessor(DetailProcessor... processors) {
			this.processors = processors;
		}

		@Override
		public void process(Context context, RichTextView textView, DetailsComponent details) {
			for (DetailProcessor processor : processors) {
				processor.process(context, textView, details);
			}
		}
	}
}
