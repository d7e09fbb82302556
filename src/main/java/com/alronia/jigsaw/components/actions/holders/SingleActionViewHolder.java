/*
 * Keeps the title, description, icon and two button image views of a single-action row, found by
 * id once when the holder is built, so binders can set them directly.
 */
package com.alronia.jigsaw.components.actions.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alronia.jigsaw.R;
import com.alronia.jigsaw.views.RichTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class SingleActionViewHolder extends RecyclerView.ViewHolder {
    public final TextView title;
    public final RichTextView description;
    public final SimpleDraweeView icon;
    public final ImageView mainButton;
    public final ImageView customButton;

    public SingleActionViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.action_title);
        description = (RichTextView) itemView.findViewById(R.id.action_description);
        icon = (SimpleDraweeView) itemView.findViewById(R.id.action_icon);
        // Each cast assumes the view with that id has the named type; a mismatch throws
        // ClassCastException here, when the holder is created.
        mainButton = (ImageView) itemView.findViewById(R.id.action_button_main);
        customButton = (ImageView) itemView.findViewById(R.id.action_button_custom);
    }
}
