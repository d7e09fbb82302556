/*
 * Binds a dialog-style card into a recycled holder, with an optional image, text, subtext,
 * positive and negative buttons, a dismiss icon and a background. For each text, a literal string
 * takes priority over a string resource id, and an id of zero or less counts as unset. Buttons and
 * the dismiss icon become visible only when a listener is set. Each click listener is wrapped so
 * that the callback receives the whole item view rather than the tapped child. A background
 * resource takes priority over a Drawable.
 */
package com.alronia.jigsaw.components.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alronia.jigsaw.R;
import com.alronia.jigsaw.components.base.AbstractComponent;

public class DialogComponent extends AbstractComponent<DialogComponent.Holder> {
	public static class Holder extends RecyclerView.ViewHolder {
		public final ImageView image, dismiss;
		public final TextView text, subtext;
		public final Button positiveButton, negativeButton;
		public final View content;

		public Holder(View itemView) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.confab_image);
			dismiss = (ImageView) itemView.findViewById(R.id.confab_dismiss);
			text = (TextView) itemView.findViewById(R.id.confab_text);
			subtext = (TextView) itemView.findViewById(R.id.confab_subtext);
			positiveButton = (Button) itemView.findViewById(R.id.confab_positive_button);
			negativeButton = (Button) itemView.findViewById(R.id.confab_negative_button);
			content = itemView.findViewById(R.id.confab_content);
		}
	}

	/**
	 * positiveButtonText and negativeButtonText have no setters here, so only the resource ids can
	 * supply the button labels through this API.
	 */
	private String text, subtext, positiveButtonText, negativeButtonText;
	private transient Drawable background;
	private transient View.OnClickListener positiveButtonListener, negativeButtonListener, dismissListener;
	/**
	 * Resource ids; the default zero means unset, since bind checks each one for greater than
	 * zero.
	 */
	private transient int image, textResource, subtextResource, backgroundResource, positiveButtonTextResource,
			negativeButtonTextResource;

	/**
	 * Passes the item view to the delegate instead of the clicked child, so one handler can act on
	 * the whole card no matter which control was tapped.
	 */
	private static class DialogOnClickListener implements View.OnClickListener {
		private final View viewToReturn;
		private final View.OnClickListener delegate;

		public DialogOnClickListener(View viewToReturn, View.OnClickListener delegate) {
			this.viewToReturn = viewToReturn;
			this.delegate = delegate;
		}

		@Override
		public void onClick(View view) {
			delegate.onClick(viewToReturn);
		}
	}

	public DialogComponent setBackgroundResource(int backgroundResource) {
		this.backgroundResource = backgroundResource;
		return this;
	}

	public DialogComponent setImage(int image) {
		this.image = image;
		return this;
	}

	public DialogComponent setPositiveButtonListener(View.OnClickListener positiveButtonListener) {
		this.positiveButtonListener = positiveButtonListener;
		return this;
	}

	public DialogComponent setPositiveButtonTextResource(int positiveButtonTextResource) {
		this.positiveButtonTextResource = positiveButtonTextResource;
		return this;
	}

	public DialogComponent setSubtext(String subtext) {
		this.subtext = subtext;
		return this;
	}

	public DialogComponent setSubtextResource(int subtextResource) {
		this.subtextResource = subtextResource;
		return this;
	}

	public DialogComponent setTextResource(int textResource) {
		this.textResource = textResource;
		return this;
	}

	@Override
	public void bind(Context context, Holder holder) {
		// The image shows only for a positive resource id; otherwise it is hidden, so a recycled
		// holder does not keep an earlier image.
		if (image > 0) {
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setImageResource(image);
		} else {
			holder.image.setVisibility(View.GONE);
		}
		if (text != null) {
			bind(holder.text, text, View.VISIBLE);
		} else if (textResource > 0) {
			bind(holder.text, textResource, View.VISIBLE);
		}
		if (subtext != null) {
			bind(holder.subtext, subtext, View.VISIBLE);
		} else if (subtextResource > 0) {
			bind(holder.subtext, subtextResource, View.VISIBLE);
		}
		if (positiveButtonText != null) {
			bind(holder.positiveButton, positiveButtonText, View.GONE);
		} else if (positiveButtonTextResource > 0) {
			bind(holder.positiveButton, positiveButtonTextResource, View.GONE);
		}
		// The button is made visible only when it has a listener; binding a label alone does not
		// show it.
		if (positiveButtonListener != null) {
			holder.positiveButton.setVisibility(View.VISIBLE);
			holder.positiveButton.setOnClickListener(new DialogOnClickListener(holder.itemView, positiveButtonListener));
		}
		if (negativeButtonText != null) {
			bind(holder.negativeButton, negativeButtonText, View.GONE);
		} else if (negativeButtonTextResource > 0) {
			bind(holder.negativeButton, negativeButtonTextResource, View.GONE);
		}
		if (negativeButtonListener != null) {
			holder.negativeButton.setVisibility(View.VISIBLE);
			holder.negativeButton.setOnClickListener(new DialogOnClickListener(holder.itemView, negativeButtonListener));
		}

		if (dismissListener != null) {
			holder.dismiss.setVisibility(View.VISIBLE);
			holder.dismiss.setOnClickListener(new DialogOnClickListener(holder.itemView, dismissListener));
		}

		// A background resource wins when both it and a Drawable are set.
		if (backgroundResource > 0) {
			bindBackground(holder.content, backgroundResource);
		} else if (background != null) {
			bindBackground(holder.content, background);
		}
	}
}
