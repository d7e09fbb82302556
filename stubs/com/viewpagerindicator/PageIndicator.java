// Stand-in for ViewPagerIndicator's PageIndicator (com.viewpagerindicator:library, served only as
// an apklib of sources): a view that shows which page of a ViewPager is shown.
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();
}
