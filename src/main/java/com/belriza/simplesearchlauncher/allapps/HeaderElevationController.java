/*
 * Turns RecyclerView scroll events into a vertical scroll offset passed to onScroll. ControllerV16
 * maps that offset to the background alpha of a list of shadow views, which stops rising once the
 * list has scrolled a resource-defined distance.
 */
package com.belriza.simplesearchlauncher.allapps;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belriza.simplesearchlauncher.utils.AlphaUtil;
import com.zenui.theme.launcher.asus.R;

import java.util.List;

public abstract class HeaderElevationController extends RecyclerView.OnScrollListener {
  private int mCurrentY = 0;

  /**
   * Resets the controller.
   */
  public void reset() {
    mCurrentY = 0;
    onScroll(mCurrentY);
  }

  @Override
  public final void onScrolled(RecyclerView view, int dx, int dy) {
    // Reads the absolute offset from the view instead of summing dy, so the value does not depend
    // on accumulated deltas.
    mCurrentY = view.computeVerticalScrollOffset();
    onScroll(mCurrentY);
  }

  abstract void onScroll(int scrollY);

  /**
   * Controller that sets the alpha of the shadow views' backgrounds depending on how
   * much the view is scrolled.
   */
  public static class ControllerV16 extends HeaderElevationController {
    private final float mScrollToElevation;
    private final List<View> mShadowViews;

    public ControllerV16(Context context, List<View> shadowViews) {
      Resources res = context.getResources();
      mScrollToElevation = res.getDimension(R.dimen.all_apps_header_scroll_to_elevation);
      mShadowViews = shadowViews;
    }

    @Override
    public void onScroll(int scrollY) {
      // Caps progress at 1; with an 8px threshold, scrollY 4 gives 0.5 and scrollY 20 gives 1.
      // Every shadow view needs a background.
      float elevationPct = Math.min(scrollY, mScrollToElevation) / mScrollToElevation;
      for (View shadowView : mShadowViews) {
        shadowView.getBackground().setAlpha(AlphaUtil.floatToIntAlpha(
                AlphaUtil.limitAlpha(elevationPct)));
      }
    }
  }
}
