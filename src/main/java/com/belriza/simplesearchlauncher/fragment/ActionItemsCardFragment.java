/*
 * Shows a card listing the app links that can carry out one action, stacked above a parent entity
 * card. getInstance packs the action into both the arguments and a result intent, and onAttach
 * requires the host activity to act as the interaction listener. In onCreate, the listener's
 * entity manager supplies the default and exclusive items, and the click listeners are built
 * there. The nested adapter places the link list between an empty top spacer, sized to push the
 * rows to the bottom of the view, and a zero-height footer, so adapter positions run one ahead of
 * list indexes. Tapping a row launches it, the more button sets or clears the default and sets
 * RESULT_OK, and tapping a spacer dismisses the card; after the first layout a tutorial popover
 * appears once repeat usage reaches three.
 */
package com.belriza.simplesearchlauncher.fragment;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.alronia.jigsaw.R;
import com.belriza.recyclerview.widget.RecyclerView;
import com.belriza.simplesearchlauncher.adapter.ListItemViewHolder;
import com.belriza.simplesearchlauncher.adapter.SearchResultItemViewBuilder;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.model.itemdata.ActionEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.AppLinkData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.managers.BaseEntityManager;
import com.belriza.simplesearchlauncher.model.managers.UserProfileManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.belriza.simplesearchlauncher.view.OldEmptyViewHolder;
import com.belriza.simplesearchlauncher.view.TutorialPopover;

import java.util.ArrayList;
import java.util.List;

/**
 * A Fragment that lists all of the Entity Items that are associated with an Actoin
 */
public class ActionItemsCardFragment extends RecyclerViewCardFragment {

	private static final String TAG = ActionItemsCardFragment.class.getSimpleName();

	/**
	 * Keys built on this are namespaced by the class's canonical name, so ACTION_ITEM_KEY is that
	 * name followed by ".action_item".
	 */
	public static final String PREFIX = ActionItemsCardFragment.class.getCanonicalName() + ".";

	/**
	 * The action is stored under this key both in the arguments Bundle and in the result Intent.
	 */
	public static final String ACTION_ITEM_KEY = PREFIX + "action_item";

	private AppLinksAdapter mAdapter;

	private ActionEntityItem mActionEntity;

	/**
	 * Filled in onCreate either with a single exclusive default or with all of the action's links;
	 * the adapter reads it with an offset of one for the top spacer.
	 */
	private List<AppLinkData> mActionAppLinks;

	private View.OnClickListener mItemOnClickListener;

	private View.OnClickListener mEmptyItemOnClickListener;

	private SearchResultItemViewBuilder mSearchResultItemViewBuilder;

	private TutorialPopover mTutorialPopover;

	private View.OnClickListener mSetDefaultOnClickListener;
	private View.OnClickListener mUnsetDefaultOnClickListener;

	/**
	 * Fixed in onCreate; onBindViewHolder compares each row with it via equals to choose between
	 * the toggled and plain star.
	 */
	private AppLinkData mDefaultActionItem;

	private android.view.View.OnLongClickListener mItemOnLongClick;

	/**
	 * Needed by the long-press listener to drag a shortcut; comes from setParentEntityCardFragment
	 * or, failing that, from the stack parent found in onCreate.
	 */
	private EntityCardFragment mParentEntityCardFragment;

	private EntityCardFragment.OnFragmentInteractionListener mFragmentInteractionListener;

	/**
	 * The adapter creates spacer views and row holders with this context, so they take the light
	 * AppCompat theme rather than the activity's own.
	 */
	protected ContextWrapper mWrappedContext;

	/**
	 * Factory method to generate an instance of the fragment based on an ActionEntityItem
	 */
	public static ActionItemsCardFragment getInstance(ActionEntityItem actionEntityItem) {
		ActionItemsCardFragment fragment = new ActionItemsCardFragment();

		Bundle args = new Bundle();
		args.putSerializable(ACTION_ITEM_KEY, actionEntityItem);

		fragment.setArguments(args);

		// The result carries the same action, so the receiver can tell which action's default may
		// have changed.
		Intent resultIntent = new Intent();
		resultIntent.putExtra(ACTION_ITEM_KEY, actionEntityItem);
		fragment.setResultIntent(resultIntent);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// onAttach runs before onCreate, so this context and the listener below are in place
		// before the adapter is built there.
		mWrappedContext = new ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light);

		try {
			mFragmentInteractionListener = (EntityCardFragment.OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement " + EntityCardFragment.OnFragmentInteractionListener.class.getCanonicalName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action is read only from the arguments, so the fragment has to be created through
		// getInstance.
		mActionEntity = (ActionEntityItem) getArguments().getSerializable(ACTION_ITEM_KEY);

		mActionAppLinks = new ArrayList<>();
		mAdapter = new AppLinksAdapter();

		// The list becomes a single item only when the manager exists, the action is APP-exclusive
		// and an exclusive default is returned; every other path leaves it empty for the fallback
		// below.
		if(mFragmentInteractionListener != null) {
			BaseEntityManager manager =
					mFragmentInteractionListener.getEntityManager(mActionEntity.getParentEntity());
			if(manager != null) {
				mDefaultActionItem = manager.getDefaultItemForAction(mActionEntity);

				if(mActionEntity.getExclusiveType() == ActionEntityItem.ExclusiveType.APP) {
					AppLinkData exclusiveItem = manager.getDefaultExclusiveItem(mActionEntity);
					if(exclusiveItem != null) {
						mActionAppLinks.add(exclusiveItem);
					}
				}
			}
		}

		// Fallback to every link of the action, e.g. an APP-exclusive action with exclusive
		// default X shows just [X], but without one it shows all its links.
		if(mActionAppLinks.size() == 0) {
			mActionAppLinks.addAll(mActionEntity.getAppLinks());
		}

		// If we have a parent EntityCardFragment, hold on to it
		if(mParentEntityCardFragment == null) {
			// Looked up only when setParentEntityCardFragment has not already supplied a parent,
			// and kept only if that parent is an EntityCardFragment.
			LauncherStackableFragment fragment = getStackParentFragment();
			if(fragment != null && fragment instanceof EntityCardFragment) {
				mParentEntityCardFragment = (EntityCardFragment) fragment;
			}
		}

		// To dismiss the fragment if an empty space at either end is tapped
		mEmptyItemOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				runExitAnimation();

				// Analytics
				AnalyticsHandler.getInstance().logEvent(
						"ev_card_action_subcard_dismissed",
						new AnalyticsHandler.EventProp()
								.add("action_type", "empty_space_tap"));
			}
		};

		// View.OnClickListener for list items
		mItemOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The adapter position includes the top spacer; getItem subtracts one. NO_POSITION
				// comes back for a view no longer bound, and then nothing happens.
				int position = mRecyclerView.getChildAdapterPosition(view);
				if (position != RecyclerView.NO_POSITION) {
					AppLinkData appLink = mAdapter.getItem(position);
					appLink.handleAction(SearchItemData.ActionType.CLICK, getActivity(), 100);

					// Repeat usage is counted only while the user has never set a default; the
					// layout listener in onViewCreated reads this count to decide on the tutorial
					// popover.
					if(mFragmentInteractionListener != null && !UserProfileManager.getInstance().hasSetDefaultAction()) {
						BaseEntityManager entityManager = mFragmentInteractionListener.getEntityManager(mActionEntity.getParentEntity());
						entityManager.recordRepeatActionUsage(mActionEntity, appLink);
					}

					// Analytics
					AnalyticsHandler.EventProp eventProp = AnalyticsHandler.generateAppLaunchProperties(getActivity(), appLink.getIntent(getContext()), "entity_card")
							.add("app_type", appLink.getAppEntityItem().getAppType().toString())
							.add("app_name", appLink.getAppEntityItem().getAppName())
							.add("is_default_action_item", false);

					AnalyticsHandler.getInstance().logEvent("ev_card_item_tap_detail", eventProp);

					AnalyticsHandler.getInstance().logEvent("ev_app_launch", eventProp);
				}
			}
		};

		// OnClickListener for the more button
		mSetDefaultOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Acts only when the view's tag is a view holder with a valid adapter position;
				// the same check guards the unset listener.
				Object holder = view.getTag();

				if (holder != null && holder instanceof RecyclerView.ViewHolder) {
					ListItemViewHolder listItemViewHolder = (ListItemViewHolder) holder;
					int position = listItemViewHolder.getAdapterPosition();

					if(position != RecyclerView.NO_POSITION) {
						// Set the item specified as the default
						AppLinkData appLinkData = mAdapter.getItem(position);

						if(mFragmentInteractionListener != null) {
							BaseEntityManager entityManager = mFragmentInteractionListener.getEntityManager(mActionEntity.getParentEntity());
							// After persisting the default, the star swaps to its toggled drawable
							// and to the unset listener, so a further tap on it clears the
							// default.
							entityManager.setDefaultItemForAction(mActionEntity, appLinkData);

							// Analytics
							AnalyticsHandler.getInstance().logEvent(
									"ev_card_set_action_default_item",
									new AnalyticsHandler.EventProp()
											.add("action_type", mActionEntity.getActionType())
											.add("app_type", appLinkData.getAppEntityItem().getAppType().toString())
											.add("app_name", appLinkData.getAppEntityItem().getAppName())
							);
						}

						listItemViewHolder.setMoreButton(com.zenui.theme.launcher.asus.R.drawable.set_as_default_star_toggled, listItemViewHolder, mUnsetDefaultOnClickListener);

						// RESULT_OK tells the receiver of the result intent that the default
						// changed, and the card then closes itself.
						setResultCode(Activity.RESULT_OK);

						runExitAnimation();

						// Analytics
						AnalyticsHandler.getInstance().logEvent(
								"ev_card_action_subcard_dismissed",
								new AnalyticsHandler.EventProp().add("action_type", "set_default"));
					}
				}
			}
		};

		// Clears the action's default and restores the plain star with the set listener; unlike
		// setting, it keeps the card open but still reports RESULT_OK.
		mUnsetDefaultOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Object holder = view.getTag();

				if (holder != null && holder instanceof RecyclerView.ViewHolder) {
					ListItemViewHolder listItemViewHolder = (ListItemViewHolder) holder;
					int position = listItemViewHolder.getAdapterPosition();

					if(position != RecyclerView.NO_POSITION) {
						// Clear the default item
						if(mFragmentInteractionListener != null) {
							BaseEntityManager entityManager = mFragmentInteractionListener.getEntityManager(mActionEntity.getParentEntity());
							entityManager.clearDefaultItemForAction(mActionEntity);

							// Analytics
							AnalyticsHandler.getInstance().logEvent(
									"ev_card_unset_action_default_item",
									new AnalyticsHandler.EventProp().add("action_type", mActionEntity.getActionType()));
						}

						// Set the star to unset state
						listItemViewHolder.setMoreButton(com.zenui.theme.launcher.asus.R.drawable.set_as_default_star, listItemViewHolder, mSetDefaultOnClickListener);
						setResultCode(Activity.RESULT_OK);
					}
				}
			}
		};

		mItemOnLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				int position = mRecyclerView.getChildAdapterPosition(view);
				// Returns true, consuming the long press, only for a bound row whose shortcut the
				// parent card accepted for dragging.
				return position != RecyclerView.NO_POSITION
						&& mParentEntityCardFragment.dragShortcutToHome(mAdapter.getItem(position));
			}
		};
	}

	@Override
	public void onViewCreated(final View view, final Bundle args) {
		super.onViewCreated(view, args);

		// In order to know how many rows have been drawn initially we need to wait for the view layout
		// to occur. Once a global layout happens we should remove the OnGlobalLayoutListener as it
		// will be registered again if the layout changes
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the body runs once per registration, after the first layout has
				// given the views real sizes.
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				if (mFragmentInteractionListener != null && !UserProfileManager.getInstance().hasSetDefaultAction()) {
					BaseEntityManager manager = mFragmentInteractionListener.getEntityManager(mActionEntity.getParentEntity());
					int timesRepeat = manager.getRepeatActionUsageCount(mActionEntity);

					// 3 is an arbitrary number, we need to make sure the user has actually tried hitting
					// the more button, so we ask them if they have done so a few times.
					if (timesRepeat >= 3) {
						TutorialPopover.Builder builder = new TutorialPopover.Builder(getActivity(), mContentView);
						builder.setHeaderText(com.zenui.theme.launcher.asus.R.string.default_tutorial_header);
						builder.setMainText(com.zenui.theme.launcher.asus.R.string.default_tutorial_body);

						Resources resources = getActivity().getResources();
						int width = resources.getDisplayMetrics().widthPixels;
						int padding = resources.getDimensionPixelSize(com.zenui.theme.launcher.asus.R.dimen.spacer);
						int itemHeight = mAdapter.getItemViewHeightForPosition(mAdapter.EMPTY_SPACE_TOP_POSITION);
						int y = getTopInset() + itemHeight + padding;
						// Anchored near the right edge just below the top spacer, e.g. width 1080,
						// spacer padding 16, top inset 60 and spacer height 800 give (1064, 876).
						Point p = new Point(width - ((int) padding), y);
						builder.setCoord(p);
						mTutorialPopover = builder.build();
						mTutorialPopover.show();
					}
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Make sure to clean up the popover
		if(mTutorialPopover != null) {
			// Nulled after dismissal so that a later onFragmentWillClose or onDestroy does not
			// dismiss it a second time.
			mTutorialPopover.dismiss();
			mTutorialPopover = null;
		}
	}

	@Override
	protected void onFragmentWillClose() {
		super.onFragmentWillClose();

		if(mTutorialPopover != null) {
			mTutorialPopover.dismiss();
			mTutorialPopover = null;
		}
	}

	public void setParentEntityCardFragment(EntityCardFragment parent) {
		mParentEntityCardFragment = parent;
	}

	@Override
	public AppLinksAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	protected float getMaxBackgroundWashAlpha() {
		// Caps the background wash alpha for this card at 0.7.
		return 0.7f;
	}

	@Override
	public void onPushLauncherStackedAppearance(LauncherStackableFragment.OnFragmentInteractionListener launcher) {
		// Pushing this card scales the search back; popping brings it to the front, but only when
		// the activity implements the stackable listener.
		launcher.scaleBackSearch(true);
	}

	@Override
	public void onPopLauncherStackedAppearance(FragmentActivity launcher, boolean animated) {
		if(launcher instanceof LauncherStackableFragment.OnFragmentInteractionListener) {
			((LauncherStackableFragment.OnFragmentInteractionListener) launcher).scaleFrontSearch(animated);
		}
	}

	/**
	 * Adapter class that handles supplying view holders for the entity list
	 */
	protected class AppLinksAdapter extends RecyclerViewCardFragment.Adapter {
		// Have several additional ViewTypes that are effectively just empty Views
		// The top View fills the space above the list items
		public final int EMPTY_SPACE_TOP_TYPE = SearchConfigManager.SearchItemType.values().length + 1;
		// The first position is the EMPTY_SPACE_TOP_TYPE one
		public final int EMPTY_SPACE_TOP_POSITION = 0;
		// 1 is added to the regular getItemCount() return because of EMPTY_SPACE_TOP_TYPE
		public final int ADDITIONAL_HEADER_VIEW_COUNT = 1;

		// The bottom View is an empty footer after the last item
		public final int EMPTY_SPACE_BOTTOM_TYPE = SearchConfigManager.SearchItemType.values().length + 2;
		// 1 is added to the regular getItemCount() return because of EMPTY_SPACE_BOTTOM_TYPE
		public final int ADDITIONAL_FOOTER_VIEW_COUNT = 1;

		private int mItemHeight;

		/**
		 * Built in onCreate, after onAttach has set the interaction listener whose managers are
		 * passed to the builder.
		 */
		public AppLinksAdapter() {
			super();

			// All three heights given to the builder use this value, and
			// getItemViewHeightForViewType returns it for real rows, so the spacer math matches
			// the rows drawn.
			mItemHeight = getActivity().getResources().getDimensionPixelSize(com.zenui.theme.launcher.asus.R.dimen.card_list_item_height);

			// Creates a SearchResultItemViewBuilder class that
			// supddorts all item types
			mSearchResultItemViewBuilder = new SearchResultItemViewBuilder(getActivity(), null,
					mFragmentInteractionListener.getLocalAppsManager(),
					mFragmentInteractionListener.getRemoteAppEntityManager(),
					mFragmentInteractionListener.getPlaceEntityManager(),
					mFragmentInteractionListener.getTvContentEntityManager(),
					mFragmentInteractionListener.getMusicEntityManager(),
					mFragmentInteractionListener.getSuggestionEntityManager(),
					mFragmentInteractionListener.getContactEntityManager(),
					mItemHeight,
					mItemHeight,
					mItemHeight);

			mSearchResultItemViewBuilder.setUseLightTheme(true);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
		{
			RecyclerView.ViewHolder vh;

			// If it is one of our empty padding views don't do the regular hookup
			if (viewType == EMPTY_SPACE_TOP_TYPE || viewType == EMPTY_SPACE_BOTTOM_TYPE) {
				// Spacers are plain Views whose height is computed when the holder is created; a
				// tap on one dismisses the card through mEmptyItemOnClickListener.
				View view = new View(mWrappedContext);
				ViewGroup.LayoutParams layoutParams = mLayoutManager.generateDefaultLayoutParams();
				layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				layoutParams.height = getItemViewHeightForViewType(viewType);

				view.setOnClickListener(mEmptyItemOnClickListener);
				view.setLayoutParams(layoutParams);
				vh = new OldEmptyViewHolder(view);
			} else { // For actual view types just use the current implementation for this
				vh = mSearchResultItemViewBuilder
						.createViewHolder(
								com.zenui.theme.launcher.asus.R.layout.search_list_item,
								viewGroup,
								mWrappedContext
						);
				vh.itemView.setOnClickListener(mItemOnClickListener);
				// Long-press dragging is wired only when the debug flag is on and the host
				// supports shortcut drag.
				if (DebugUtil.isShortcutDragEnabled()
						&& mFragmentInteractionListener.supportsShortcutDrag()) {
					vh.itemView.setOnLongClickListener(mItemOnLongClick);
				}
			}

			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			int itemViewType = getItemViewType(position);
			// Don't have to bind the empty view holders
			if (itemViewType == EMPTY_SPACE_TOP_TYPE || itemViewType == EMPTY_SPACE_BOTTOM_TYPE) {
				// Spacers carry no data, so there is nothing to bind.
				return;
			}

			ListItemViewHolder listItemViewHolder = (ListItemViewHolder) viewHolder;
			AppLinkData item = getItem(position);
			mSearchResultItemViewBuilder.bindViewHolder(viewHolder, item);
			viewHolder.itemView.setTag(item);

			// For exclusive actions, any row that is not the manager's exclusive default (compared
			// by reference) gets the action's exclusive default message as subtext.
			if(mActionEntity.getExclusiveType() != ActionEntityItem.ExclusiveType.NONE) {
				BaseEntityManager manager = mFragmentInteractionListener.getEntityManager(mActionEntity.getParentEntity());
				AppLinkData exclusiveItem = manager.getDefaultExclusiveItem(mActionEntity);
				if(exclusiveItem != null && exclusiveItem != item) {
					listItemViewHolder.setSubText(mActionEntity.getExclusiveDefaultMessage());
				}
			}

			// The star's drawable and listener both follow mDefaultActionItem, so the set listener
			// is attached only to non-default rows.
			if (item != null && item.equals(mDefaultActionItem)){
				listItemViewHolder.setMoreButton(com.zenui.theme.launcher.asus.R.drawable.set_as_default_star_toggled, viewHolder, mUnsetDefaultOnClickListener);
			} else {
				listItemViewHolder.setMoreButton(com.zenui.theme.launcher.asus.R.drawable.set_as_default_star, viewHolder, mSetDefaultOnClickListener);
			}

			// The last real row sits just above the footer, e.g. 3 links give a count of 5 and
			// rows at 1 to 3, so row 3 hides its divider.
			if (position == getItemCount() - ADDITIONAL_FOOTER_VIEW_COUNT - 1) { // One for padding below
				listItemViewHolder.setShowDivider(false);
			}
		}

		public AppLinkData getItem(int position) {
			// Adapter position 1 maps to list index 0; position 0 is the top spacer and must not
			// be passed here.
			return mActionAppLinks.get(position - 1); // Skip the top empty space
		}

		@Override
		public int getItemCount() {
			// Two extra positions wrap the links, so 3 links give a count of 5 and an empty list
			// still yields both spacers.
			return mActionAppLinks.size() + ADDITIONAL_HEADER_VIEW_COUNT + ADDITIONAL_FOOTER_VIEW_COUNT;
		}

		@Override
		public boolean isItemInBackground(int position) {
			final int viewType = getItemViewType(position);
			// Only real rows report being in the background; the two spacers do not.
			return viewType != EMPTY_SPACE_TOP_TYPE && viewType != EMPTY_SPACE_BOTTOM_TYPE;
		}

		@Override
		public boolean hasUniformViewHeight() { return false; }

		/**
		 * For items, can just use the search item type to get view type. For the empty View padding,
		 * will use the item types we have un-tapped
		 */
		@Override
		public int getItemViewType(int position) {
			// The spacer types, item type count plus 1 and plus 2, lie beyond every item type
			// ordinal, so they never collide, e.g. with 3 links, position 0 is the top type, 4 the
			// bottom type and 1 to 3 their items' ordinals.
			return position == EMPTY_SPACE_TOP_POSITION
					? EMPTY_SPACE_TOP_TYPE
					: position == getItemCount() - ADDITIONAL_FOOTER_VIEW_COUNT
					? EMPTY_SPACE_BOTTOM_TYPE
					: getItem(position).getItemType().ordinal();
		}

		@Override
		public int getItemViewHeightForPosition(int position) {
			return getItemViewHeightForViewType(getItemViewType(position));
		}

		public int getItemViewHeightForViewType(final int viewType) {
			if (viewType == EMPTY_SPACE_TOP_TYPE) {
				int topHeight = 0;
				// Sums the heights of the rows below the spacer, stopping once they fill the
				// RecyclerView, and the spacer takes the rest.
				final int layoutHeight = mRecyclerView.getHeight();
				for (int i = EMPTY_SPACE_TOP_POSITION + 1; i < getItemCount(); ++i) {
					final int viewHeight = getItemViewHeightForViewType(getItemViewType(i));
					topHeight += viewHeight;
					if (topHeight >= layoutHeight) {
						break;
					}
				}
				// E.g. height 1000 and 3 rows of 150 give 1000 - 450 = 550; with 10 rows the sum
				// stops at 1050, so the result is the corner radius. Before layout the height is
				// 0, so the first row already ends the loop and the corner radius is returned.
				return Math.max(getResources().getDimensionPixelSize(com.zenui.theme.launcher.asus.R.dimen.entity_corner_radius), layoutHeight - topHeight);
			} else if(viewType == EMPTY_SPACE_BOTTOM_TYPE) {
				// The footer only pads the count, so it takes no height.
				return 0;
			} else {
				return mItemHeight;
			}
		}
	}

}
