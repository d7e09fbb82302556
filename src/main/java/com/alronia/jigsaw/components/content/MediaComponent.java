/*
 * Shows one image, sized from the available width and an aspect ratio chosen by ImageType, with an
 * optional overlay, video play button and attribution text. initialize injects the services and
 * builds the image from app, baseUrl, versions, attribution and rounded, so it must run before
 * bind. With a valid attribution and a video, a tap on the attribution text opens the attribution.
 * With a valid attribution and no video, a tap anywhere on the item does. Otherwise a tap on the
 * item opens the links, if there are any. A shown overlay adds a fixed offset to the item height.
 */
package com.alronia.jigsaw.components.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.R;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.listeners.DebouncingOnClickListener;
import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.attribution.ImageAttributionService;
import com.alronia.jigsaw.services.attribution.models.Attribution;
import com.alronia.jigsaw.services.images.models.EvieImage;
import com.alronia.jigsaw.services.links.LinkCallback;
import com.alronia.jigsaw.services.links.LinkRequest;
import com.alronia.jigsaw.services.links.LinkResolver;
import com.alronia.jigsaw.views.RichTextView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class MediaComponent extends AbstractComponent<MediaComponent.Holder> {
	public static class Holder extends RecyclerView.ViewHolder {
		public final SimpleDraweeView image, overlay, videoButton;
		public final RichTextView attribution;

		public Holder(View itemView) {
			super(itemView);
			image = (SimpleDraweeView) itemView.findViewById(R.id.media_image);
			overlay = (SimpleDraweeView) itemView.findViewById(R.id.media_overlay);
			videoButton = (SimpleDraweeView) itemView.findViewById(R.id.media_video_button);
			attribution = (RichTextView) itemView.findViewById(R.id.media_attribution);
		}
	}

	/**
	 * Each value is width divided by height; for example, poster at 0.667 makes a 300px-wide image
	 * 450px tall.
	 */
	public enum ImageType {
		icon(1),
		poster(0.667f),
		backdrop(2),
		splash(1.778f);

		public final float aspectRatio;

		ImageType(float aspectRatio) {
			this.aspectRatio = aspectRatio;
		}
	}

	private String app;
	@SerializedName("base_url")
	private String baseUrl;
	private List<String> links = Collections.emptyList();
	private List<String> versions = Collections.emptyList();
	private Attribution attribution = Attribution.NO_ATTRIBUTION;
	/**
	 * Not read from JSON; initialize builds it from the fields above.
	 */
	private transient EvieImage image;
	private EvieImage overlay;
	private boolean rounded;
	private ImageType type;
	@SerializedName("video_url")
	private String videoUrl;

	transient LinkResolver linkResolver;

	transient ImageAttributionService attributionService;

	transient AnalyticsService analyticsService;

	public MediaComponent setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
		return this;
	}

	public MediaComponent setOverlay(EvieImage overlay) {
		this.overlay = overlay;
		return this;
	}

	public MediaComponent setType(ImageType type) {
		this.type = type;
		return this;
	}

	@Override
	public void initialize(Jigsaw jigsaw) {
		super.initialize(jigsaw);
		jigsaw.inject(this);

		// Built after injection, from the serialized fields, and replaced on every initialize.
		image = new EvieImage()
				.setApp(app)
				.setBaseUrl(baseUrl)
				.setVersions(versions)
				.setAttribution(attribution)
				.setRounded(rounded);
	}

	@Override
	public void bind(Context context, Holder holder) {
		super.bind(context, holder);

		Point size = measure(context);
		bind(holder.image, image, View.VISIBLE, size.x, size.y);

		if (!TextUtils.isEmpty(videoUrl)) {
			holder.videoButton.setVisibility(View.VISIBLE);
			holder.videoButton.setOnClickListener(mPlayVideoListener);
			// The play button covers exactly the area of the image.
			holder.videoButton.getLayoutParams().width = size.x;
			holder.videoButton.getLayoutParams().height = size.y;
		} else {
            holder.videoButton.setVisibility(View.GONE);
        }

		if (image.getAttribution().isValid()) {
			if (!TextUtils.isEmpty(videoUrl)) {
				bind(holder.attribution, image.getAttribution().getText(), View.GONE);
				holder.attribution.setOnClickListener(mAttributionListener);
				// Clears any listener a recycled holder still carries, so only the attribution
				// text responds while a video is present.
				holder.itemView.setOnClickListener(null);
			} else {
				holder.attribution.setVisibility(View.GONE);
				holder.itemView.setOnClickListener(mAttributionListener);
			}
		} else {
			holder.attribution.setVisibility(View.GONE);
			if (links.size() > 0) {
				holder.itemView.setOnClickListener(mLinkClickListener);
			} else {
				holder.itemView.setOnClickListener(null);
			}
		}

		// When the overlay bind returns true, the item grows by the overlay offset beyond the
		// image height.
		if (bind(holder.overlay, overlay, View.GONE)) {
			holder.itemView.getLayoutParams().height = size.y + context.getResources()
					.getDimensionPixelSize(R.dimen.media_overlay_offset);
		}
	}

	@Override
	public Point measure(Context context) {
		Point size = super.measure(context);
		// Height follows width and aspect ratio, e.g. width 1080 with backdrop (2) gives 540. With
		// an inset, both sides of each dimension shrink: a 24px inset turns 1080x540 into
		// 1032x492.
		size.y = Math.round(size.x / type.aspectRatio);
		if (isInset()) {
			int inset = getInset(context);
			size.x -= inset * 2;
			size.y -= inset * 2;
		}
		return size;
	}

	@Override
	protected int getInset(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.three_quarter_spacing);
	}

	@Override
	protected void inset(Holder holder, int inset) {
		// Bottom padding stays zero, so the inset applies only to the top and the sides.
		holder.itemView.setPadding(inset, inset, inset, 0);
	}

	private final transient View.OnClickListener mLinkClickListener = new DebouncingOnClickListener() {
		@Override
		protected void click(final View view) {
			// After the links resolve to an intent, the tapped view is faded.
			linkResolver.resolve(view.getContext(), new LinkRequest(links).component(MediaComponent.this)
					.callback(new LinkCallback() {
						@Override
						public boolean onResolved(Intent intent) {
							fade(view);
							return true;
						}
					}));
		}
	};

	private final transient View.OnClickListener mPlayVideoListener = new DebouncingOnClickListener() {
		@Override
		public void click(View view) {
			// Records the video event, then opens videoUrl with a generic view intent that carries
			// a force_fullscreen extra for whichever app handles it.
			recordVideoEvent();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
			intent.putExtra("force_fullscreen",true);
			view.getContext().startActivity(intent);
		}
	};

	private final transient View.OnClickListener mAttributionListener = new DebouncingOnClickListener() {
		@Override
		protected void click(View view) {
			// Uses the image built in initialize, which carries this component's attribution.
			attributionService.showAttribution(view.getContext(), image);
		}
	};
}
