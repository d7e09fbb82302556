/*
 * Pages through a list of components. Each page's view is inflated only when the pager asks for
 * that position, and removed again when the pager discards the page. The inflated view doubles as
 * the page key.
 */
package com.alronia.jigsaw.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.alronia.jigsaw.components.base.AbstractComponent;

import java.util.List;

/**
 * Shows one component a page.
 */
public class ComponentPagerAdapter extends PagerAdapter {
    /**
     * Kept by reference, not copied, so the caller must tell the pager about any later change to
     * this list.
     */
    private final List<AbstractComponent<?>> mComponents;

    public ComponentPagerAdapter(List<AbstractComponent<?>> components) {
        mComponents = components;
    }

    @Override
    public int getCount() {
        return mComponents.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching, since an attached inflate returns the container itself.
        View view = mComponents.get(position).inflate(container.getContext(), container, false);
        // Must be added here because inflate did not attach it.
        container.addView(view);
        // The view itself is the key that destroyItem and isViewFromObject receive back.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast holds because instantiateItem returns only Views.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
