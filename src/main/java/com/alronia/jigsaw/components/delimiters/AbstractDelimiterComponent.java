package com.alronia.jigsaw.components.delimiters;

import android.support.v7.widget.RecyclerView;

import com.alronia.jigsaw.components.base.AbstractComponent;

/**
 * A component that demarks another component.
 */
public abstract class AbstractDelimiterComponent<VH extends RecyclerView.ViewHolder> extends AbstractComponent<VH> {
}
