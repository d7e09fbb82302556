/*
 * Holds the views of one action row with a title, a rich-text description, a grid and an icon,
 * looking each up by id once so binding code reaches them through the final fields.
 */
package com.alronia.jigsaw.components.actions.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alronia.jigsaw.R;
import com.alronia.jigsaw.views.RichTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class MultipleActionViewHolder extends RecyclerView.ViewHolder {
    public final TextView title;
    public final RichTextView description;
    public final GridView multicon;
    public final SimpleDraweeView icon;

    public MultipleActionViewHolder(View itemView) {
        super(itemView);
        // If the inflated layout has no view with this id, the lookup returns null, the cast still
        // succeeds and the field stays null.
        title = (TextView) itemView.findViewById(R.id.action_title);
        description = (RichTextView) itemView.findViewById(R.id.action_description);
        multicon = (GridView) itemView.findViewById(R.id.action_multicon);
        icon = (SimpleDraweeView) itemView.findViewById(R.id.action_icon);
    }
}
