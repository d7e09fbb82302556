/*
 * Holds the views of one row in the search results list and fills, clears and resizes them for
 * whichever item is bound to it. One layout serves three kinds of row: a regular item element, a
 * separator and an expander, and setIsSeparator and setIsExpander choose which of these is
 * visible. resetView returns every view to an empty, hidden state, restores the regular height and
 * shows the regular element, so a reused holder starts clean; each setter then changes only the
 * views it names. Text setters hide their view when given no text, and icon images go through
 * DraweeHolder wrappers.
 */
package com.belriza.simplesearchlauncher.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.belriza.recyclerview.widget.RecyclerView;
import com.belriza.simplesearchlauncher.model.itemdata.AppLinkData;
import com.belriza.simplesearchlauncher.model.itemdata.IClickableAppEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.view.DraweeHolder;
import com.miletix.smartlauncher.fresco.HybridNetworkFetcher;
import com.zenui.theme.launcher.asus.R;

public class ListItemViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Chooses which icon slot on the second text line setSubtextIcon fills: BEGINNING_LINE fills
	 * the left container, and any other value fills the right one.
	 */
	public static enum SubtextIconPosition {
		BEGINNING_LINE,
		END_LINE
	}

	private Context context;

	private DraweeHolder icon;
	private TextView iconBadge;

	private ViewGroup multiIconContainer;
	/**
	 * Four grid slots, filled by index 0 to 3 through setMultiIcon and setMultiIconRemoteImage;
	 * once any slot is set, the grid is shown and the single icon is cleared.
	 */
	private DraweeHolder[] multiIcons;

	private TextView label1;
	private TextView label2;

	private View endPadder;

	private LinearLayout label2IconContainerLeft;
	private ImageView label2IconImageLeft;
	private TextView label2IconTextLeft;

	private LinearLayout label2IconContainerRight;
	private ImageView label2IconImageRight;
	private TextView label2IconTextRight;

	private SimpleDraweeView shortcutButton1;
	private SimpleDraweeView shortcutButton2;

	private ImageButton moreButton;

	private TextView debugRankingScore;

	private RelativeLayout listItemElement;
	private LinearLayout listSeparator;
	private RelativeLayout listExpander;

	private View listDivider;

	/**
	 * Row heights in pixels. Zero means unset: setRegularHeight and setReducedHeight then read the
	 * dimension resource on first use and keep the result here.
	 */
	private int regularHeight;
	private int reducedHeight;

	/**
	 * Item that the expander arrow forwards its clicks to; setExpanderItem only ever replaces it
	 * with a non-null value.
	 */
	private ListExpander listExpanderItem;

	public ListItemViewHolder(View itemView, Context context, int regularHeight, int reducedHeight) {
		super(itemView);

		this.context = context;

		this.icon = new DraweeHolder((SimpleDraweeView) itemView.findViewById(R.id.list_item_icon));
		this.iconBadge = (TextView) itemView.findViewById(R.id.list_item_icon_badge);
		this.multiIconContainer = (ViewGroup) itemView.findViewById(R.id.list_item_multi_icon);
		this.multiIcons = new DraweeHolder[4];
		this.multiIcons[0] = new DraweeHolder((SimpleDraweeView) this.multiIconContainer.findViewById(R.id.list_item_multi_icon_1));
		this.multiIcons[1] = new DraweeHolder((SimpleDraweeView) this.multiIconContainer.findViewById(R.id.list_item_multi_icon_2));
		this.multiIcons[2] = new DraweeHolder((SimpleDraweeView) this.multiIconContainer.findViewById(R.id.list_item_multi_icon_3));
		this.multiIcons[3] = new DraweeHolder((SimpleDraweeView) this.multiIconContainer.findViewById(R.id.list_item_multi_icon_4));
		this.label1 = (TextView) itemView.findViewById(R.id.list_item_line1);
		this.label2 = (TextView) itemView.findViewById(R.id.list_item_line2);

		this.label2IconContainerLeft = (LinearLayout) itemView.findViewById(R.id.line2_icon_container_left);
		this.label2IconImageLeft = (ImageView) itemView.findViewById(R.id.line2_icon_image_left);
		this.label2IconTextLeft = (TextView) itemView.findViewById(R.id.line2_icon_text_left);
		this.label2IconContainerRight = (LinearLayout) itemView.findViewById(R.id.line2_icon_container_right);
		this.label2IconImageRight = (ImageView) itemView.findViewById(R.id.line2_icon_image_right);
		this.label2IconTextRight = (TextView) itemView.findViewById(R.id.line2_icon_text_right);

		this.shortcutButton1 = (SimpleDraweeView) itemView.findViewById(R.id.shortcut_button_1);
		this.shortcutButton2 = (SimpleDraweeView) itemView.findViewById(R.id.shortcut_button_2);

		this.moreButton = (ImageButton) itemView.findViewById(R.id.more_button);

		this.endPadder = itemView.findViewById(com.alronia.jigsaw.R.id.end_padder);

		this.debugRankingScore = (TextView) itemView.findViewById(R.id.debug_ranking_score);
		this.listItemElement = (RelativeLayout) itemView.findViewById(R.id.list_item_element);
		this.listDivider = itemView.findViewById(R.id.list_divider);

		// A tap on the end padding is passed to the first visible button, checked in the order
		// more button, second shortcut, first shortcut; if none is visible the tap is dropped.
		this.endPadder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ListItemViewHolder.this.moreButton.getVisibility() == View.VISIBLE) {
					ListItemViewHolder.this.moreButton.performClick();
				} else if (ListItemViewHolder.this.shortcutButton2.getVisibility() == View.VISIBLE) {
					ListItemViewHolder.this.shortcutButton2.performClick();
				} else if (ListItemViewHolder.this.shortcutButton1.getVisibility() == View.VISIBLE) {
					ListItemViewHolder.this.shortcutButton1.performClick();
				}
			}
		});

		// The separator and expander containers are disabled and have all click and long-click
		// handling removed, so the containers never react themselves; the expander responds only
		// through its arrow below.
		this.listSeparator = (LinearLayout) itemView.findViewById(R.id.list_item_separator);
		this.listSeparator.setEnabled(false);
		this.listSeparator.setClickable(false);
		this.listSeparator.setLongClickable(false);
		this.listSeparator.setOnClickListener(null);
		this.listSeparator.setOnLongClickListener(null);

		this.listExpander = (RelativeLayout) itemView.findViewById(R.id.list_item_expand);
		this.listExpander.setEnabled(false);
		this.listExpander.setClickable(false);
		this.listExpander.setLongClickable(false);
		this.listExpander.setOnClickListener(null);
		this.listExpander.setOnLongClickListener(null);

		ImageView listExpanderArrow = (ImageView) this.listExpander.findViewById(R.id.expand_item_arrow);
		// listExpanderItem is read when the click happens, so the arrow follows whichever item was
		// stored last; with none stored the click is ignored, and the action receives a null
		// parent.
		listExpanderArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listExpanderItem != null) {
					listExpanderItem.handleAction(SearchItemData.ActionType.CLICK, null);
				}
			}
		});

		this.regularHeight = regularHeight;
		this.reducedHeight = reducedHeight;
	}

	/**
	 * Clears images, text and listeners and hides every optional view. The separator and expander
	 * calls at the end make the regular element visible again and hide both special containers.
	 */
	public void resetView() {
		icon.clearImage();
		iconBadge.setVisibility(View.GONE);
		multiIconContainer.setVisibility(View.GONE);
		multiIcons[0].clearImage();
		multiIcons[1].clearImage();
		multiIcons[2].clearImage();
		multiIcons[3].clearImage();

		label1.setText("");
		label1.setVisibility(View.GONE);
		label2.setText("");
		label2.setVisibility(View.GONE);

		label2IconImageLeft.setImageDrawable(null);
		label2IconTextLeft.setText("");
		label2IconContainerLeft.setVisibility(View.GONE);

		label2IconImageRight.setImageDrawable(null);
		label2IconTextRight.setText("");
		label2IconContainerRight.setVisibility(View.GONE);

		shortcutButton1.setImageDrawable(null);
		shortcutButton1.setVisibility(View.GONE);
		shortcutButton1.setOnClickListener(null);
		shortcutButton2.setImageDrawable(null);
		shortcutButton2.setVisibility(View.GONE);
		shortcutButton2.setOnClickListener(null);

		moreButton.setVisibility(View.GONE);
		moreButton.setOnClickListener(null);

		debugRankingScore.setText("");
		debugRankingScore.setVisibility(View.GONE);

		listDivider.setVisibility(View.GONE);

		// The height is set first; the two calls after it pass false, so they leave the layout
		// params alone and the regular height stands.
		setRegularHeight();
		setIsSeparator(false);
		setIsExpander(false);
		setExpanderItem(null);
	}

	public void setIcon(int resId) {
		icon.setImage(resId);
	}

	public void setIcon(Drawable imageDrawable) {
		icon.setImage(imageDrawable);
	}

	public void showIconBadge(String badgeText) {
		iconBadge.setText(badgeText);

		iconBadge.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears the image only; the visibility of the icon view is not changed here.
	 */
	public void hideIcon() {
		icon.clearImage();
	}

	private void showMultiIcon() {
		icon.clearImage();
		multiIconContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * An index outside 0 to 3 is ignored without error: for example, index 4 returns before the
	 * grid is shown.
	 */
	public void setMultiIcon(int index, int resId) {
		if (index >= multiIcons.length || index < 0) {
			return;
		}

		showMultiIcon();
		multiIcons[index].setImage(resId);
	}

	public void setIcon(Uri fileUri, Drawable placeholderImage) {
		icon.setImage(fileUri, placeholderImage);
	}

	public void setMultiIconRemoteImage(int index, Uri fileUri, Drawable placeholderImage) {
		if (index >= multiIcons.length || index < 0) {
			return;
		}

		showMultiIcon();
		multiIcons[index].setImage(fileUri, placeholderImage);
	}

	public void setMainText(String mainText) {
		setTextView(label1, mainText);
	}

	public void setSubText(String subText) {
		setTextView(label2, subText);
	}

	/**
	 * Any position other than BEGINNING_LINE, null included, goes to the right container. A
	 * container stays visible until resetView hides it.
	 */
	public void setSubtextIcon(int resId, String iconText, SubtextIconPosition position) {
		if (position == SubtextIconPosition.BEGINNING_LINE) {
			label2IconImageLeft.setImageResource(resId);
			label2IconTextLeft.setText(iconText);
			label2IconContainerLeft.setVisibility(View.VISIBLE);
		} else {
			label2IconImageRight.setImageResource(resId);
			label2IconTextRight.setText(iconText);
			label2IconContainerRight.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each button is filled on its own; a null data argument hides only that button.
	 */
	public void setShortcutButtons(
			LocalAppsManager localAppManager,
			AppLinkData shortcutData1,
			View.OnClickListener buttonClickListener1,
			AppLinkData shortcutData2,
			View.OnClickListener buttonClickListener2
	) {
		setShortcutButton(localAppManager, shortcutButton1, shortcutData1, buttonClickListener1);
		setShortcutButton(localAppManager, shortcutButton2, shortcutData2, buttonClickListener2);
	}

	/**
	 * resId and tag are used only when a listener is given; a null listener hides the button and
	 * clears its tag.
	 */
	public void setMoreButton(int resId, Object tag, View.OnClickListener moreButtonClickListener) {
		if (moreButtonClickListener != null) {
			moreButton.setImageResource(resId);
			moreButton.setOnClickListener(moreButtonClickListener);
			moreButton.setTag(tag);
			moreButton.setVisibility(View.VISIBLE);
		} else {
			moreButton.setOnClickListener(null);
			moreButton.setTag(null);
			moreButton.setVisibility(View.GONE);
		}
	}

	public void setDebugRankingScore(String debugRankingScore) {
		setTextView(this.debugRankingScore, debugRankingScore);
	}

	public void setShowDivider(boolean showDivider) {
		listDivider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
	}

	/**
	 * Turning the separator on also hides the expander and lets the row wrap its content. Turning
	 * it off restores visibility but not the height, so the caller must set the height again with
	 * setRegularHeight or setReducedHeight.
	 */
	public void setIsSeparator(boolean isSeparator) {
		listItemElement.setVisibility(isSeparator ? View.GONE : View.VISIBLE);
		listSeparator.setVisibility(isSeparator ? View.VISIBLE : View.GONE);
		if (isSeparator) {
			listExpander.setVisibility(View.GONE);

			ViewGroup.LayoutParams listItemLayout = itemView.getLayoutParams();
			listItemLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			listItemLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}

	/**
	 * Works the same way as setIsSeparator. Order matters: calling this with false after
	 * setIsSeparator(true) shows the regular element again while the separator is still visible,
	 * so the call that turns a mode on has to come last.
	 */
	public void setIsExpander(boolean isExpander) {
		listItemElement.setVisibility(isExpander ? View.GONE : View.VISIBLE);
		listExpander.setVisibility(isExpander ? View.VISIBLE : View.GONE);
		if (isExpander) {
			listSeparator.setVisibility(View.GONE);

			ViewGroup.LayoutParams listItemLayout = itemView.getLayoutParams();
			listItemLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			listItemLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}

	/**
	 * Gives the item the arrow and progress views inside the expander so that it can update them.
	 * A null argument is ignored, so the previous item stays stored.
	 */
	public void setExpanderItem(ListExpander listExpanderItem) {
		if (listExpanderItem != null) {
			this.listExpanderItem = listExpanderItem;
			if (listExpander != null) {
				listExpanderItem.setArrowView(listExpander.findViewById(R.id.expand_item_arrow));
				listExpanderItem.setProgressView(listExpander.findViewById(R.id.expand_item_progress));
			}
		}
	}

	/**
	 * The height resource is read only while the field is zero. For example, a holder built with
	 * regularHeight 0 reads search_list_item_height once, keeps it, and reuses it on later calls.
	 * The layout params are changed in place.
	 */
	public void setRegularHeight() {
		if (regularHeight == 0) {
			regularHeight = itemView.getResources().getDimensionPixelSize(R.dimen.search_list_item_height);
		}

		ViewGroup.LayoutParams listItemLayout = itemView.getLayoutParams();
		listItemLayout.height = regularHeight;
		listItemLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
	}

	public void setReducedHeight() {
		if (reducedHeight == 0) {
			reducedHeight = itemView.getResources().getDimensionPixelSize(R.dimen.search_list_item_reduced_height);
		}

		ViewGroup.LayoutParams listItemLayout = itemView.getLayoutParams();
		listItemLayout.height = reducedHeight;
		listItemLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
	}

	/**
	 * Null and empty strings both hide the view, so setSubText("") collapses the second line
	 * instead of leaving a blank one.
	 */
	private void setTextView(TextView textView, String stringValue) {
		if (stringValue == null || stringValue.isEmpty()) {
			textView.setText("");
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(stringValue);
			textView.setVisibility(View.VISIBLE);
		}
	}

	private void setShortcutButton(
			LocalAppsManager localAppManager,
			SimpleDraweeView shortcutButton,
			AppLinkData shortcutData,
			View.OnClickListener buttonClickListener
	) {
		// A positive resource id takes priority and becomes a URI with the "res" scheme whose path
		// is the id number. Otherwise the URI is built from the app entity's package name,
		// activity name and version code, so this branch relies on getAppEntityItem returning an
		// item.
		Uri iconUri = null;
		if (shortcutData != null) {
			// Look for res id first
			if (shortcutData.getIconResId() > 0) {
				iconUri = new Uri.Builder()
						.scheme("res")
						.path(String.valueOf(shortcutData.getIconResId()))
						.build();
			} else {
				IClickableAppEntityItem appData = shortcutData.getAppEntityItem();
				iconUri = HybridNetworkFetcher.getMagicResourceUri(
						appData.getAppPackageName(),
						appData.getAppActivityName(),
						appData.getAppVersionCode());
			}
		}
		// A URI is missing only when shortcutData is null. In that case the image is cleared and
		// the button hidden, but the tag and listener set earlier are left in place until
		// resetView clears the listener.
		if (iconUri != null) {
			shortcutButton.setImageURI(iconUri);
			shortcutButton.setTag(shortcutData);
			shortcutButton.setOnClickListener(buttonClickListener);
			shortcutButton.setVisibility(View.VISIBLE);
		} else {
			shortcutButton.setImageURI(iconUri);
			shortcutButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Styles the main line with the light text appearance and gives the sub line the light-theme
	 * color at half opacity; resetView does not undo any of this.
	 */
	public void setLightTheme() {
		int textColor = itemView.getContext().getResources().getColor(R.color.text_color_light_theme);
		int labelTextAppearance = R.style.LightAppTextAppearance;
		this.label1.setTextAppearance(this.label1.getContext(), labelTextAppearance);
		this.label2.setTextColor(textColor);
		this.label2.setAlpha(0.5f);
	}

}
