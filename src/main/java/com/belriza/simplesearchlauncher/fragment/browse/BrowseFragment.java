/*
 * Shows a paged, scrollable list of entities for one suggestion, which is passed in as arguments
 * and placed in a panel that slides up from the bottom of the screen. loadNextEntities asks
 * SuggestionEntityManager for the next page, using the count of entities already loaded as the
 * offset. A listener tagged with the current request number passes each reply to
 * planEntitiesListener, which ranks, sorts and removes duplicates before handleNewListElements
 * posts the list changes through Choreographer. The adapter subclass triggers the next page from
 * onBindViewHolder as rows near the end are bound. The order of calls matters: onAttach stores the
 * host listener, onCreate injects the managers and reads the arguments, onViewCreated binds the
 * views and springs, and only then does onActivityCreated request the first page.
 */
package com.belriza.simplesearchlauncher.fragment.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alronia.screen.TransparentLauncher;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.belriza.recyclerview.widget.RecyclerView;
import com.belriza.recyclerview.widget.SpringRecyclerView;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.api.LocationHandler;
import com.belriza.simplesearchlauncher.fragment.LauncherStackableFragment;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.itemdata.SuggestionEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.filters.BaseFilter;
import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;
import com.belriza.simplesearchlauncher.model.search.ItemsRankingHelper;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.utils.AlphaUtil;
import com.belriza.simplesearchlauncher.utils.Choreographer;
import com.belriza.simplesearchlauncher.view.SpringySearchView;
import com.belriza.simplesearchlauncher.view.WindowInsetPolicyFrameLayout;
import com.miletix.smartlauncher.LauncherApplication;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Base fragment used to populate a list of entities.
 * This fragment is meant to be extended by other fragments which implement {@link #createAdapter()}
 * and {@link #findLastVisibleItemPosition()}
 * <p/>
 * Activities containing this fragment MUST implement the {@link BrowseFragment.OnFragmentInteractionListener}
 * interface.
 */
public abstract class BrowseFragment extends LauncherStackableFragment {

  private static final String TAG = BrowseFragment.class.getSimpleName();
  public static final String PREFIX = BrowseFragment.class.getCanonicalName() + ".";
  /**
   * Argument keys read in onCreate: the text shown in the search bar and the serialized
   * SuggestionEntityData whose plan is browsed.
   */
  public static final String DESCRIPTION_KEY = PREFIX + "description";
  public static final String DATA_KEY = PREFIX + "data";

  /**
   * Rebound tension and friction pairs; the faster config keeps the same tension with less
   * friction and is used only for the exit slide.
   */
  protected static final SpringConfig RUBBERBANDING_CONFIG = new SpringConfig(500.0, 50.0);
  protected static final SpringConfig FASTER_RUBBERBANDING_CONFIG = new SpringConfig(500.0, 40.0);
  /**
   * Added to the inset spring just before the entrance slide and removed at rest, so it reports
   * animationEnded once per entrance; runExitAnimation also removes it in case the exit starts
   * first.
   */
  private final SpringListener mEntranceSpringListener = new SimpleSpringListener() {
    @Override
    public void onSpringAtRest(Spring spring) {
      spring.removeListener(this);
      mChoreographer.animationEnded();
    }
  };
  /**
   * Themed context built in onAttach and used for the toasts shown on an empty first page.
   */
  protected Context mWrappedContext;

  private BrowseFragment.OnFragmentInteractionListener mOnFragmentInteractionListener;

  private View mContentView;
  private WindowInsetPolicyFrameLayout mInsetContainer;
  private View mCompositeBackground;
  private ColorDrawable mBackgroundWashDrawable;

  // Search View
  private View mNavBarBackground;
  private SpringySearchView mSearchView;

  // Recycler View
  protected SpringRecyclerView mRecyclerView;
  /**
   * Drives the vertical translation of the whole panel for the entrance and exit; isTransitioning
   * reads its rest state.
   */
  private Spring mInsetContainerSpringY;
  private Spring mRecyclerSpringY;
  /**
   * Content height measured at the first global layout; stays 0 until then, which is why the wash
   * listener checks it before dividing.
   */
  private int mTotalSpringDistance;
  private GestureDetectorCompat mGestureDetector;
  /**
   * Minimum downward fling speed in pixels per second, set in onCreate as 1500 times the screen
   * density, for example 3000 at density 2.
   */
  private int mFlingThresholdVelocity;
  private int mOverscrollDragThreshold;

  private String mDescription;
  protected int mViewWidth;
  protected int mViewHeight;

  /**
   * Runs during field initialization, before any subclass constructor body or subclass field
   * initializer, so createAdapter implementations cannot rely on their own fields yet.
   */
  private BrowseAdapter mAdapter = createAdapter();

  /**
   * Set on the first delivery and never cleared, unlike mHasLoadedData, which applyFilter resets.
   */
  protected boolean mHasLoadedDataOnce = false;
  protected boolean mNoMoreItems = false;

  protected BaseFilter mFilter;

  /**
   * Backing rows for the adapter, without the header and footer; holds ten placeholder rows until
   * the first page arrives.
   */
  private List<ListItem> mItemList = new ArrayList<>(10);
  /**
   * Allows one request in flight; cleared when a batch is applied, on error, and by applyFilter.
   */
  private boolean isLoadingItems = false;
  /**
   * Raised by applyFilter so that replies to requests made before the filter changed are dropped
   * by the wrapper in loadNextEntities.
   */
  private volatile int mRequestGeneration = 0;

  /**
   * Set by the inject call in onCreate; neither manager may be used before that call.
   */
  SuggestionEntityManager mSuggestionEntityManager;
  SearchConfigManager mSearchConfigManager;

  /**
   * False while placeholders are shown; handleItemClick ignores taps and getEntityCount returns 0
   * until it is true.
   */
  private boolean mHasLoadedData = false;

  private SuggestionEntityData mSuggestionEntityData;

  /**
   * Shared sequencer: list updates go through postNonAnimation, slides go through
   * postAnimationStart, and each slide reports animationEnded when it comes to rest.
   */
  private Choreographer mChoreographer = Choreographer.getInstance();

  /**
   * Handed to adapters through getOnItemClickListener so that row views route taps to
   * handleItemClick.
   */
  private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      handleItemClick(v);
    }
  };

  private SpringSystem mSpringSystem;
  private final Spring mSpringScale;

  {
    // Instance initializer; it runs before the constructor body, so mSpringScale exists before
    // focusFragment or unfocusFragment can be called.
    mSpringSystem = SpringSystem.create();
    mSpringScale = mSpringSystem.createSpring();

    // Full size is 1; unfocusFragment drives it toward 0.92.
    mSpringScale.setCurrentValue(1);
    mSpringScale.setSpringConfig(RUBBERBANDING_CONFIG);
    mSpringScale.addListener(new SimpleSpringListener() {
      @Override
      public void onSpringUpdate(Spring spring) {
        // mContentView is null until onViewCreated, so spring updates before then change nothing.
        if (mContentView != null) {
          mContentView.setScaleY((float) spring.getCurrentValue());
          mContentView.setScaleX((float) spring.getCurrentValue());

        }
      }
    });
  }

  /**
   * Hook called after a failed page request; it is a no-op here.
   */
  protected void onPlanError() {
  }

  /**
   * Must be implemented by the host activity, which onAttach enforces with a cast.
   */
  public interface OnFragmentInteractionListener {
    public void onBrowseQuery(CharSequence query);

    public void showEntityData(BaseEntityData item);

    Rect getSearchBarBounds();
  }

  /**
   * Reached only through the generation-checked wrapper built in loadNextEntities, never
   * registered directly.
   */
  private final SuggestionEntityManager.OnPlanEntitiesReceivedListener planEntitiesListener = new SuggestionEntityManager.OnPlanEntitiesReceivedListener() {

    @Override
    public void onPlanEntitiesReceived(List<BaseEntityData> list, int totalSize, String plan) {
      //noinspection ConstantConditions
      if (getActivity() == null) {
        // user has escaped the fragment before results came in, ignore result
        return;
      }

      // Replies for another plan, or with a null list, are ignored.
      if (null != plan && plan.equals(mSuggestionEntityData.getPlan()) && null != list) {
        List<ListItem> cleanedList = new ArrayList<>(list.size());
        // Ranking and sorting work in place on the received list before duplicates are filtered,
        // so cleanedList keeps the ranked order.
        ItemsRankingHelper.updateListItemsRankingScore(list, mSearchConfigManager);
        ItemsRankingHelper.sortListByRankingScore(list);

        for (BaseEntityData entity : list) {
          ListItem listItem = new ListItem(entity);
          // make sure item does not already exist
          if (!mItemList.contains(listItem)) {
            cleanedList.add(new ListItem(entity));
          }
        }

        // TODO: this logic could live in handleNewListElements
        if (!mHasLoadedData && cleanedList.size() == 0 && getActivity() != null) {
          // Handle the null query case.
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // An empty first page shows a different message depending on whether a location is
              // available; the toast is posted to the UI thread.
              Location location = getCurrentLocation();
              if (location == null) {
                Toast.makeText(mWrappedContext, R.string.no_location_msg, Toast.LENGTH_LONG).show();
              } else {
                Toast.makeText(mWrappedContext, R.string.no_results_found_msg, Toast.LENGTH_LONG).show();
              }
            }
          });
        }

        // Called even for an empty batch, so the placeholders are removed and the end of the list
        // is marked.
        handleNewListElements(cleanedList, false, totalSize);
      }
    }

    @Override
    public void onPlanEntitiesError(String plan) {
      // Clearing the flag lets a later row bind retry the request through loadNextEntities.
      Log.w(TAG, "Error retrieving more entities from plan: " + plan);
      isLoadingItems = false;
      onPlanError();
    }
  };

  /**
   * Applies a batch of rows; isAd batches are inserted near the visible rows instead of appended,
   * and never end the paging. All changes run later on the Choreographer, so the checks are made
   * when the runnable runs.
   */
  public void handleNewListElements(final List<ListItem> items, final boolean isAd, final int totalAvailable) {
    Activity activity = getActivity();
    if (activity != null) {
      // Post to the choreographer as non-animation work
      Runnable r = new Runnable() {
        @Override
        public void run() {
          // The fragment may have been detached between posting and running.
          if (BrowseFragment.this.getActivity() != null) {
            boolean initialLoad = !mHasLoadedData;

            mHasLoadedData = true;
            mHasLoadedDataOnce = true;
            isLoadingItems = false;
            // Rebinds the header rows, which may depend on whether data has loaded.
            mAdapter.notifyItemRangeChanged(0, getHeaderItemCount());
            if (initialLoad) {
              int posStart = getHeaderItemCount();
              // Before the first load the list holds the ten placeholder rows from
              // initEntityItemsList. Example: 1 header and 4 results give oldSize 10, 4 rows
              // changed from position 1, and 6 rows removed from position 5.
              int oldSize = mItemList.size();
              int sizeChanged = Math.min(oldSize, items.size());
              mItemList.clear();
              mItemList.addAll(items);
              mAdapter.notifyItemRangeChanged(posStart, sizeChanged);
              if (oldSize > items.size()) {
                // Items were 'removed'
                mAdapter.notifyItemRangeRemoved(posStart + sizeChanged, oldSize - sizeChanged);
              } else if (items.size() > oldSize) {
                // Items were 'added'
                mAdapter.notifyItemRangeInserted(posStart + sizeChanged, items.size() - oldSize);
              }
              onInitialLoad();
            } else if (items.size() > 0) {
              // A page appends after the existing rows; for example, with 20 rows and 1 header the
              // 5 new rows are inserted at adapter positions 21 through 25.
              if (!isAd) {
                // Typical hit-the-server case
                int posStart = mItemList.size() + getHeaderItemCount();
                int itemCount = items.size();
                mItemList.addAll(items);
                mAdapter.notifyItemRangeInserted(posStart, itemCount);
              } else {
                // findLastVisibleItemPosition is used as a list index here; the batch goes five
                // rows further on and is clamped to the end. Example: last visible 7 and 30 rows
                // gives index 12 and adapter position 13.
                int posStart = Math.min(findLastVisibleItemPosition() + 5, mItemList.size());
                mItemList.addAll(posStart, items);
                mAdapter.notifyItemRangeInserted(posStart + getHeaderItemCount(), items.size());
              }
            }

            if (items.size() > 0) {
              onItemsLoaded(items);
            }

            // The end is reached when a normal batch is empty or the reported total is at most the
            // number of real entities loaded.
            if (!isAd && (items.size() == 0 || totalAvailable <= getEntityCount())) {
              mAdapter.notifyNoMoreItems();
              // notifyNoMoreItems runs first, so the footer count is already 0 and getItemCount()
              // points at the old footer slot. Example: 1 header and 20 rows give 22 rows before
              // and 21 after, so position 21, the former footer, is removed.
              mAdapter.notifyItemRemoved(mAdapter.getItemCount() - getFooterItemCount());
            }
          }
        }
      };
      mChoreographer.postNonAnimation(r);
    }
  }

  /**
   * A loading footer row is shown until no more items are expected.
   */
  protected int getFooterItemCount() {
    return mNoMoreItems ? 0 : 1;
  }

  /**
   * One header row ahead of mItemList; every adapter position is offset by this count.
   */
  protected int getHeaderItemCount() {
    return 1;
  }

  /**
   * Paging offset sent with each request. Placeholder rows also hold a non-null entity, so the
   * mHasLoadedData check is what keeps them from being counted.
   */
  private int getEntityCount() {
    int count = 0;
    if (mHasLoadedData) {
      for (ListItem listItem : mItemList) {
        if (listItem.baseEntityData != null) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Hook that receives only the newly added batch, after the adapter has been told about it.
   */
  protected void onItemsLoaded(List<ListItem> cleanedList) {

  }

  /**
   * Returns the index within mItemList, without the header offset, or -1 if absent; item must not
   * be null.
   */
  protected int getItemPosition(BaseEntityData item) {
    for (int i = 0; i < mItemList.size(); ++i) {
      ListItem listItem = mItemList.get(i);
      if (item.equals(listItem.baseEntityData)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Empty public constructor so the framework can recreate the fragment; all inputs come from the
   * arguments.
   */
  public BrowseFragment() {

  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // This is here because the ContextThemeWrapper needs a context.
    mWrappedContext = new ContextThemeWrapper(activity, com.alronia.jigsaw.R.style.Theme_AppCompat_Light_DarkActionBar);
    try {
      // Rethrows with a message naming the interface the host must implement.
      mOnFragmentInteractionListener = (BrowseFragment.OnFragmentInteractionListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement " + OnFragmentInteractionListener.class.getName());
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must run before the next lines, which use the injected managers.
    LauncherApplication.getInjector(getActivity()).getLauncherAppComponent().inject(this);

    // The arguments are required; reading them when they are absent fails here.
    mDescription = getArguments().getString(BrowseFragment.DESCRIPTION_KEY);
    mSuggestionEntityData = (SuggestionEntityData) getArguments().getSerializable(DATA_KEY);
    mSuggestionEntityManager.prepareToDisplayEntity(mSuggestionEntityData);

    // Placeholders let the list show rows before the first reply arrives.
    initEntityItemsList();

    float density = getActivity().getResources().getDisplayMetrics().density;
    mFlingThresholdVelocity = (int) (1500 * density);

    mOverscrollDragThreshold = getActivity().getResources().getDimensionPixelSize(R.dimen.entity_overscroll_exit_drag_distance);

    mGestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Fires onOverFling only for a fast downward fling while the list is pulled past its top
        // (negative scroll position) and no slide is running; it always reports the fling as
        // handled.
        if (!isTransitioning() && null != mRecyclerView && mRecyclerView.getCurrentScrollPositionY() < 0 && velocityY > mFlingThresholdVelocity) {
          onOverFling();
        }
        return true;
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.fragment_browse, container, false);
    return v;
  }

  @Override
  public void onViewCreated(View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // From here on the scale spring can resize the content view.
    mContentView = view;

    mInsetContainer = (WindowInsetPolicyFrameLayout) mContentView.findViewById(R.id.inset_container);
    mRecyclerView = (SpringRecyclerView) mContentView.findViewById(R.id.recycler_view);
    mNavBarBackground = mContentView.findViewById(R.id.nav_bar_background);
    mSearchView = (SpringySearchView) mContentView.findViewById(R.id.qsb_search);
    mInsetContainerSpringY = createSpringYForView(mInsetContainer);
    mCompositeBackground = mContentView.findViewById(R.id.composite_background);
    View backgroundWashView = mContentView.findViewById(R.id.background_wash);
    if (null != backgroundWashView) {
      // The wash starts opaque black; one of the two branches below sets its real alpha.
      mBackgroundWashDrawable = new ColorDrawable(Color.argb(255, 0, 0, 0));
      backgroundWashView.setBackground(mBackgroundWashDrawable);
      if (null == mCompositeBackground) {
        // if the composite background wasn't loaded, we'll present a solid background wash that fades out as we swipe
        mBackgroundWashDrawable.setAlpha(0);
        // Without the composite background, the wash alpha follows the panel position through
        // invalidateBackgroundWashAlpha.
        mInsetContainerSpringY.addListener(new SimpleSpringListener() {
          @Override
          public void onSpringUpdate(Spring spring) {
            if (null != mBackgroundWashDrawable && 0 != mTotalSpringDistance) {
              invalidateBackgroundWashAlpha();
            }
          }
        });
      } else {
        // if the composite background WAS loaded, we'll present a faint background wash over it that is static
        mBackgroundWashDrawable.setAlpha(AlphaUtil.floatToIntAlpha(0.3f));
      }
    }
    mSearchView.applyFactor(0, false, 0);
    mSearchView.setQuery(mDescription, false);

    EditText editText = (EditText) mSearchView.findViewById(com.alronia.jigsaw.R.id.search_src_text);
    // The text field takes no focus, so tapping it opens no keyboard; the click either starts
    // TransparentLauncher or hands a new query to the host.
    editText.setFocusable(false);
    editText.setOnClickListener(null);
    editText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // In widget mode a tap starts a separate activity with no transition; otherwise the host
        // receives a null query and this panel slides away.
        if (getResources().getBoolean(R.bool.widget_enabled)) {
          Intent launchIntent = new Intent(getContext(),
                  TransparentLauncher.class);
          launchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

          startActivity(launchIntent);

        } else {
          mOnFragmentInteractionListener.onBrowseQuery(null);
          runExitAnimation();
        }
      }
    });

    // The search icon is turned into a back button that runs the exit slide.
    ImageView imageView = (ImageView) mSearchView.findViewById(com.alronia.jigsaw.R.id.search_mag_icon);
    imageView.setImageResource(R.drawable.homescreen_back_btn);
    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        runExitAnimation();
        AnalyticsHandler.getInstance().logEvent("ev_browse_view_back_arrow", null);
      }
    });

    final ImageView endButton = (ImageView) mSearchView.findViewById(com.alronia.jigsaw.R.id.search_close_btn);
    endButton.setImageDrawable(null); // remove the 'clear query' button because we don't model interactions that way.
    endButton.setOnClickListener(null); // in case we keep the endButton around after all.
    View endButtonProxy = mContentView.findViewById(R.id.qsb_end_button_proxy);
    endButtonProxy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        endButton.performClick();
      }
    });
    // Places this search bar exactly over the host's bar and starts the list right below it, at
    // the bar's bottom edge.
    if (mOnFragmentInteractionListener != null) {
      Rect bounds = mOnFragmentInteractionListener.getSearchBarBounds();
      View qsb = mContentView.findViewById(R.id.qsb);
      ViewGroup.MarginLayoutParams qsbLp = (ViewGroup.MarginLayoutParams) qsb.getLayoutParams();
      qsbLp.height = bounds.height();
      qsbLp.width = bounds.width();
      qsbLp.topMargin = bounds.top;

      ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mRecyclerView.getLayoutParams();
      lp.topMargin = bounds.bottom;
      mRecyclerView.setLayoutParams(lp);
    }

    // Returning true consumes touches while the panel slides; otherwise the list scrolls normally
    // and the gesture detector looks for flings.
    mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // touches are consumed while transitioning
        boolean shouldCancelEvent = true;
        if (!isTransitioning()) {
          shouldCancelEvent = false;
          // On release, a drag past the top by more than mOverscrollDragThreshold exits; the
          // gesture detector then never sees this release.
          if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float translationY = mRecyclerView.getCurrentScrollPositionY();
            // Example: with a 200 px threshold, a release at scroll position -250 calls
            // onOverFling, while -150 goes on to the fling check.
            if (translationY < 0 && Math.abs(mRecyclerView.getCurrentScrollPositionY()) > mOverscrollDragThreshold) {
              onOverFling();
            } else {
              mGestureDetector.onTouchEvent(event);
            }
          } else {
            mGestureDetector.onTouchEvent(event);
          }
        }

        return shouldCancelEvent;
      }
    });

    // Created after the inset spring; subclasses read it through getRecyclerSpringY.
    mRecyclerSpringY = createSpringYForView(mRecyclerView);

    ViewTreeObserver vto = mContentView.getViewTreeObserver();
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Removed first so the setup below runs only once, on the first layout.
        mContentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The adapter is attached only after layout, so the first rows bind after sizes are known.
        mRecyclerView.setAdapter(mAdapter);

        mTotalSpringDistance = mContentView.getHeight();
        // The bottom padding of the inset container is taken as the navigation bar height.
        int navBarHeight = mInsetContainer.getPaddingBottom();
        if (navBarHeight != 0) {
          ViewGroup.LayoutParams nblp = mNavBarBackground.getLayoutParams();
          nblp.height = navBarHeight;
          mNavBarBackground.setLayoutParams(nblp);
        }
        // The entrance slide runs only on a fresh create; after a state restore the nav bar
        // background is simply shown.
        if (null == savedInstanceState) {
          Runnable r = new Runnable() {
            @Override
            public void run() {
              // Translation and spring value are both set to the full height before the end value
              // changes, so the slide starts off screen rather than jumping.
              mInsetContainer.setTranslationY(mTotalSpringDistance); // make it off-screen
              mInsetContainerSpringY.addListener(mEntranceSpringListener);
              mInsetContainerSpringY.setCurrentValue(mTotalSpringDistance);
              mInsetContainerSpringY.setEndValue(0); // slide it on screen

              // Fades in the search view when there is no composite background, otherwise fades in
              // the background itself.
              if (null == mCompositeBackground) {
                mSearchView.setAlpha(0);
                mSearchView.animate().alpha(1).withLayer();
              } else {
                mCompositeBackground.setAlpha(0);
                mCompositeBackground.animate().alpha(1).withLayer(); // fade it in
              }

              int navBarHeight = mInsetContainer.getPaddingBottom();
              if (navBarHeight != 0) {
                mNavBarBackground.setVisibility(View.VISIBLE);
                mNavBarBackground.setAlpha(0);
                mNavBarBackground.animate().alpha(1).withLayer();
              }

            }
          };
          mChoreographer.postAnimationStart(r);
        } else {
          mNavBarBackground.setVisibility(View.VISIBLE);
        }
      }
    });

    mNavBarBackground.post(new Runnable() {
      @Override
      public void run() {
      }
    });
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Requests the first page; onCreate has already set the suggestion data and the managers.
    loadNextEntities();
  }

  protected void applyFilter(BaseFilter filter) {
    // Resets the list and paging state so that getEntityCount returns 0 and the next request
    // starts from offset 0.
    mItemList.clear();
    mHasLoadedData = false;
    mNoMoreItems = false;
    mAdapter.notifyDataSetChanged();
    mFilter = filter;
    if (null != mRecyclerView) {
      mRecyclerView.scrollToPosition(0);
    }
    // Raising the generation drops any reply still pending for the old filter, and clearing the
    // flag lets loadNextEntities send a new request at once.
    mRequestGeneration++;
    isLoadingItems = false;
    loadNextEntities();
    // Placeholders are refilled after the request is sent; they stay until the new reply replaces
    // them.
    initEntityItemsList();

  }

  protected void handleItemClick(View v) {
    // User may move on before data is updated
    if (hasLoadedData()) {
      // This is an adapter position, so header and footer rows map to a null item through getItem
      // and are ignored.
      int index = mRecyclerView.getChildAdapterPosition(v);
      if (index != RecyclerView.NO_POSITION) {
        BaseEntityData item = null;
        ListItem listItem = mAdapter.getItem(index);
        if (null != listItem) {
          item = listItem.baseEntityData;
        }
        if (null != item) {
          mOnFragmentInteractionListener.showEntityData(item);
        }
      }
    }
  }

  protected void onInitialLoad() {

  }

  protected void invalidateBackgroundWashAlpha() {
    if (mBackgroundWashDrawable != null) {
      // Fraction of the slide completed: 0 off screen and 1 fully shown. Example: height 2000 and
      // value 500 give 0.75, so the wash sits at 0.225 of full opacity.
      float alphaFactor = 1 - (float) (mInsetContainerSpringY.getCurrentValue() / mTotalSpringDistance);
      alphaFactor = AlphaUtil.limitAlpha(alphaFactor);
      mBackgroundWashDrawable.setAlpha(AlphaUtil.floatToIntAlpha(0.3f * alphaFactor));
    }
  }

  protected final BaseFilter getFilter() {
    return mFilter;
  }

  protected void onOverFling() {
    // Subclasses should override in order to handle overflings leading to exits.
  }

  /**
   * Called from a field initializer; see mAdapter.
   */
  protected abstract BrowseAdapter createAdapter();

  /**
   * Used only to place ad batches relative to the visible rows.
   */
  protected abstract int findLastVisibleItemPosition();

  protected final WindowInsetPolicyFrameLayout getInsetContainer() {
    return mInsetContainer;
  }

  protected final SpringySearchView getSearchView() {
    return mSearchView;
  }

  protected final SpringRecyclerView getRecyclerView() {
    return mRecyclerView;
  }

  protected final SpringSystem getSpringSystem() {
    return mSpringSystem;
  }

  protected final Spring getRecyclerSpringY() {
    return mRecyclerSpringY;
  }

  protected final int getTotalSpringDistance() {
    return mTotalSpringDistance;
  }


  public View.OnClickListener getOnItemClickListener() {
    return mOnItemClickListener;
  }

  /**
   * True during entrance and exit slides; the inset spring exists only after onViewCreated.
   */
  public final boolean isTransitioning() {
    return !mInsetContainerSpringY.isAtRest();
  }

  public final boolean hasLoadedData() {
    return mHasLoadedData;
  }

  @Override
  public boolean isDataEquals(Object data) {
    // Two suggestions match when their item types and item ids are equal, regardless of object
    // identity.
    if (data == null || !(data instanceof SuggestionEntityData) || mSuggestionEntityData == null) {
      return false;
    }
    SuggestionEntityData other = (SuggestionEntityData) data;
    return mSuggestionEntityData.getItemType() == other.getItemType() &&
            TextUtils.equals(mSuggestionEntityData.getItemId(), other.getItemId());
  }


  public OnFragmentInteractionListener getOnFragmentInteractionListener() {
    return mOnFragmentInteractionListener;
  }

  protected final void loadNextEntitiesIfNeeded(int position) {
    // Prefetches when a row within the last four adapter positions is bound. Example: 22 rows, so
    // binding position 18 or later requests more.
    if (position >= mAdapter.getItemCount() - 4 && !mNoMoreItems) {
      loadNextEntities();
    }
  }

  protected void loadNextEntities() {
    // A request already in flight makes this a no-op.
    if (!isLoadingItems) {
      isLoadingItems = true;
      // Captured so the wrapper can compare against the generation current when the reply arrives.
      final int requestGeneration = mRequestGeneration;
      SuggestionEntityManager.OnPlanEntitiesReceivedListener listener = new SuggestionEntityManager.OnPlanEntitiesReceivedListener() {
        @Override
        public void onPlanEntitiesReceived(List<BaseEntityData> list, int totalSize, String plan) {
          if (requestGeneration == mRequestGeneration) {
            planEntitiesListener.onPlanEntitiesReceived(list, totalSize, plan);
          }
        }

        @Override
        public void onPlanEntitiesError(String plan) {
          if (requestGeneration == mRequestGeneration) {
            planEntitiesListener.onPlanEntitiesError(plan);
          }
        }
      };
      // The offset is the count of real entities loaded; the filter may be null.
      mSuggestionEntityManager.searchPlanEntities(mSuggestionEntityData, mFilter, getEntityCount(), listener, getCurrentLocation());
    }
  }

  protected Location getCurrentLocation() {
    return LocationHandler.getInstance().getCurrentLocation();
  }

  @Override
  public final void runExitAnimation() {
    // The host is told about the close before any animation.
    notifyFragmentWillRequestClose();
    // Widget mode closes at once with no slide.
    if (getResources().getBoolean(R.bool.widget_enabled)) {
      notifyFragmentRequestClose();
    } else {
      Runnable r = new Runnable() {
        @Override
        public void run() {
          // Uses the faster config for the exit slide.
          mInsetContainerSpringY.setSpringConfig(FASTER_RUBBERBANDING_CONFIG);
          // Keeps the entrance listener from also reporting animationEnded if the entrance was
          // still running.
          mInsetContainerSpringY.removeListener(mEntranceSpringListener);
          mInsetContainerSpringY.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
              // Fraction of the slide left: displacement from the end value divided by the end
              // value (the full height). Example: height 2000 and value 500 give 1500 / 2000 =
              // 0.75, so the content alpha is 0.75 and the nav bar receives 1.5.
              double distance = spring.getCurrentDisplacementDistance();
              double endValue = spring.getEndValue();
              float factor = (float) (distance / endValue);
              mNavBarBackground.setAlpha(factor * 2f);
              mContentView.setAlpha(factor);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
              // The close request is made only once the panel is fully off screen.
              notifyFragmentRequestClose();
              mChoreographer.animationEnded();
            }
          });
          // The end value is the full height, so the panel slides down and out.
          mInsetContainerSpringY.setEndValue(mTotalSpringDistance);
        }
      };

      mChoreographer.postAnimationStart(r);
    }
  }

  protected Spring createSpringYForView(View view) {
    // Every vertical spring shares this setup: no overshoot, rest thresholds of 1, and whole-pixel
    // translation of the given view.
    Spring spring = mSpringSystem.createSpring();
    spring.setSpringConfig(RUBBERBANDING_CONFIG);
    spring.setOvershootClampingEnabled(true);
    spring.setRestDisplacementThreshold(1);
    spring.setRestSpeedThreshold(1);
    spring.addListener(new SimpleSpringListener() {
      @Override
      public void onSpringUpdate(Spring spring) {
        if (null != view) {
          // translation is kept to whole pixels
          view.setTranslationY((int) spring.getCurrentValue());
        }
        // Forces rest when within one unit of the end, so isTransitioning turns false without
        // waiting for the last fraction of a pixel.
        if (spring.getCurrentDisplacementDistance() < 1) {
          spring.setAtRest();
        }
      }
    });
    return spring;
  }

  /**
   * Placeholder entity with an empty description and no type, id or JSON, used only for pre-load
   * rows.
   */
  private class DummyItem extends BaseEntityData {

    public DummyItem(String itemDescription) {
      super(itemDescription);
    }

    @Override
    public SearchConfigManager.SearchItemType getItemType() {
      return null;
    }

    @Override
    public String getItemId() {
      return null;
    }

    @Override
    public boolean isSearchable() {
      return false;
    }

    @Override
    public void handleAction(SearchItemData.ActionType actionType, Activity activity) {

    }

    @Override
    public JSONObject getJson() {
      return null;
    }
  }

  /**
   * Clears the list and adds exactly ten placeholder rows.
   */
  private void initEntityItemsList() {
    mItemList.clear();
    for (int i = 0; i < 10; i++) {
      mItemList.add(new ListItem(new DummyItem("")));
    }
  }

  @Override
  public void focusFragment(boolean animate) {
    // Back to full size, animated or set directly and put at rest.
    scaleFrontSearch(true);
    if (animate) {
      mSpringScale.setEndValue(1);
    } else {
      mSpringScale.setCurrentValue(1);
      mSpringScale.setAtRest();
    }
  }

  @Override
  public void unfocusFragment(boolean animate) {
    scaleBackSearch(true);
    // An unfocused panel shrinks to 92 percent.
    float scaleFactor = 1 - 0.08f;
    if (animate) {
      mSpringScale.setEndValue(scaleFactor);
    } else {
      mSpringScale.setCurrentValue(scaleFactor);
      mSpringScale.setAtRest();
    }
  }

  @Override
  public void onPushLauncherStackedAppearance(LauncherStackableFragment.OnFragmentInteractionListener activity) {
    // Hides the host's own list while this panel is on the stack; popping it shows the list again.
    activity.hideRecyclerView(true);
  }

  @Override
  public void onPopLauncherStackedAppearance(FragmentActivity activity, boolean animate) {
    if (activity instanceof LauncherStackableFragment.OnFragmentInteractionListener) {
      LauncherStackableFragment.OnFragmentInteractionListener launcherActivity =
              (LauncherStackableFragment.OnFragmentInteractionListener) activity;
      launcherActivity.showRecyclerView(animate);
    }
  }

  @Override
  public void onStackableFragmentResult(int requestCode, int resultCode, Intent data) {
    // Only request code 100 with RESULT_OK is handled; data must then hold a serialized BaseFilter
    // under "apply_filter_key".
    if (requestCode == 100 && resultCode == FragmentActivity.RESULT_OK) {
      BaseFilter af = (BaseFilter) data.getSerializableExtra("apply_filter_key");
      applyFilter(af);
    }
  }

  /**
   * Adapter layout: header rows, then mItemList, then the footer row while more may load.
   */
  protected abstract class BrowseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SpringRecyclerView.SpringItemPositioner {

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // Subclasses that override this must call it to keep paging.
      loadNextEntitiesIfNeeded(position);
    }

    @Override
    public int getItemCount() {
      // Example: 10 placeholders, 1 header and a footer give 12 rows.
      return mItemList.size() + getHeaderItemCount() + getFooterItemCount();
    }

    @Override
    public boolean hasUniformViewHeight() {
      return false;
    }

    public ListItem getItem(int position) {
      // Converts an adapter position to a list row; positions in the header or footer return null.
      // Example: position 3 with one header gives mItemList.get(2).
      ListItem item = position - getHeaderItemCount() >= 0 && position - getHeaderItemCount() < mItemList.size() ? mItemList.get(position - getHeaderItemCount()) : null;
      return item;
    }

    /**
     * Sets the shared flag, which removes the footer from getItemCount.
     */
    public void notifyNoMoreItems() {
      mNoMoreItems = true;
    }
  }

  /**
   * Row wrapper whose equality and hash follow the wrapped entity, which the duplicate check
   * relies on.
   */
  public static class ListItem {
    final BaseEntityData baseEntityData;

    public ListItem(BaseEntityData baseEntityData) {
      this.baseEntityData = baseEntityData;
    }

    @Override
    public boolean equals(Object o) {
      // A ListItem is never equal to any other type.
      if (!(o instanceof ListItem)) {
        return false;
      }
      ListItem other = (ListItem) o;
      return Objects.equals(baseEntityData, other.baseEntityData);
    }

    @Override
    public int hashCode() {
      // A null entity hashes to 0, matching equals for two null entities.
      return baseEntityData != null ? baseEntityData.hashCode() : 0;
    }
  }

}
