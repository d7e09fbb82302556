/*
 * Shows its children as pages of a pager, with an indicator tied to the pager. The pager's aspect
 * ratio comes from the first child's measured size.
 */
package com.alronia.jigsaw.components.containers;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alronia.jigsaw.R;
import com.alronia.jigsaw.adapters.ComponentPagerAdapter;
import com.alronia.jigsaw.views.AspectRatioViewPager;
import com.viewpagerindicator.PageIndicator;

public class CarouselComponent extends AbstractContainerComponent<CarouselComponent.Holder> {
    @Override
    public void bind(Context context, Holder holder) {
        super.bind(context, holder);

        // Needs at least one item, since get(0) throws on an empty list.
        Point size = getItems().get(0).measure(context);
        // A height of 0 means unknown and gives a ratio of 1; a 1080x540 size gives 2.0.
        holder.pager.setAspectRatio(size.y == 0 ? 1 : (float) size.x / size.y);
        holder.pager.setAdapter(new ComponentPagerAdapter(getItems()));
        holder.indicator.setViewPager(holder.pager);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final AspectRatioViewPager pager;
        public final PageIndicator indicator;

        public Holder(View itemView) {
            super(itemView);
            pager = (AspectRatioViewPager) itemView.findViewById(R.id.carousel_pager);
            indicator = (PageIndicator) itemView.findViewById(R.id.carousel_indicator);
        }
    }
}
