/*
 * Binds a titled container whose first child sits in an always-visible row, while the remaining
 * children go into a second row that starts hidden. On each bind the holder's rows are emptied and
 * refilled from getItems(), and then a footer is chosen. A non-empty linkTitle shows a link text;
 * otherwise an expand/collapse button appears when there are two or more children. The link click
 * goes through the LinkResolver that initialize() injects, so initialize must run before any link
 * can be clicked.
 */
package com.alronia.jigsaw.components.containers;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.R;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.services.links.LinkRequest;
import com.alronia.jigsaw.services.links.LinkResolver;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Content container which shows only first content element while remaining are hidden.
 * There is a toggle to show remaining items.
 * - Many content providers & no link title => first shows on start, others toggled
 * - One content provider & no link title => first as-is with hidden toggle
 * - Link title set => link title visible, toggle hidden.
 */
public class ExpandableComponent extends AbstractContainerComponent<ExpandableComponent.Holder> {

    @SuppressWarnings("unused")
    public static class Holder extends RecyclerView.ViewHolder {

        public final TextView title;
        public final ImageButton toggleButton;
        public final TextView linkText;
        public final LinearLayout contentFirstRow;
        public final LinearLayout contentOtherRows;

        public Holder(@NonNull View itemView) {
            super(itemView);

            // Each view is looked up once per holder, and the inflated layout must contain these
            // ids with these view types or the casts fail.
            title = (TextView) itemView.findViewById(R.id.title);
            toggleButton = (ImageButton) itemView.findViewById(R.id.toggle);
            linkText = (TextView) itemView.findViewById(R.id.link);
            contentFirstRow = (LinearLayout) itemView.findViewById(R.id.content_first_row);
            contentOtherRows = (LinearLayout) itemView.findViewById(R.id.content_other_rows);
        }
    }

    /**
     * Container title.
     */
    private String title;

    /**
     * Potentially empty - hide toggle and provide link button text.
     */
    @SerializedName("link_title")
    private String linkTitle;

    /**
     * Links resolved when the link text is clicked.
     */
    private List<String> links = Collections.emptyList();

    @Inject
    transient LinkResolver mLinkResolver;

    /**
     * One listener is shared by every bind. It wraps the whole links list in a single LinkRequest
     * tagged with this component, and relies on mLinkResolver having been injected already.
     */
    private transient View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mLinkResolver.resolve(
                v.getContext(),
                new LinkRequest(links)
                    .component(ExpandableComponent.this)
            );
        }
    };

    @Override
    public void initialize(@NonNull Jigsaw jigsaw) {
        super.initialize(jigsaw);
        // This fills mLinkResolver after the base initialization; until then the link listener has
        // no resolver to call.
        jigsaw.inject(this);
    }

    @Override
    @CallSuper
    public void bind(@NonNull Context context, @NonNull final Holder holder) {
        holder.title.setText(title);
        // Emptying both rows first stops a recycled holder from keeping the children of a previous
        // bind.
        holder.contentFirstRow.removeAllViews();
        holder.contentOtherRows.removeAllViews();

        // bind items
        List<AbstractComponent<?>> items = getItems();

        //noinspection ConstantConditions
        if (!TextUtils.isEmpty(linkTitle)) {
            // With a link title the toggle is hidden and unhooked, so any children after the first
            // stay in the hidden row with no way to reveal them.
            holder.toggleButton.setVisibility(View.GONE);
            holder.toggleButton.setOnClickListener(null);
            holder.linkText.setVisibility(View.VISIBLE);
            holder.linkText.setText(linkTitle);
            holder.linkText.setOnClickListener(mOnClickListener);
        } else {
            holder.linkText.setVisibility(View.GONE);
            holder.linkText.setText(null);
            // With zero or one child there is nothing to reveal; a single child lands in the first
            // row and the second row stays empty.
            if (items.size() <= 1) {
                holder.toggleButton.setVisibility(View.GONE);
                holder.toggleButton.setOnClickListener(null);
            } else {
                holder.toggleButton.setVisibility(View.VISIBLE);
                // A new listener is made for each bind and captures this holder. It flips the
                // second row's visibility and swaps the icon, so the icon always shows the next
                // action.
                holder.toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (holder.contentOtherRows.getVisibility() == View.GONE) {
                            holder.toggleButton.setImageResource(R.drawable.rot_expandable_collapse);
                            holder.contentOtherRows.setVisibility(View.VISIBLE);
                        } else {
                            holder.toggleButton.setImageResource(R.drawable.rot_expandable_expand);
                            holder.contentOtherRows.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }

        for (int i = 0;i < items.size();i++) {
            AbstractComponent<?> component = items.get(i);
            // Index 0 goes to the visible row. For example, three children put one in the first
            // row and two in the hidden row.
            if (i == 0) {
                component.inflate(context, holder.contentFirstRow);
            } else {
                component.inflate(context, holder.contentOtherRows);
            }
        }

        // hide other rows if any
        holder.contentOtherRows.setVisibility(View.GONE);
        // Resetting visibility and icon after filling the rows makes every bind start collapsed,
        // whatever state a recycled holder was left in.
        holder.toggleButton.setImageResource(R.drawable.rot_expandable_expand);
    }

}
