/*
 * Renders an action row in one of two layouts. When getPreferredItem returns an item, the row
 * shows that single action with its own tap behavior; when it returns null, the row shows a
 * summary with up to four item icons, and the summary opens a bottom dialog listing every action.
 * bind clears the holder's container and inflates one layout. bindSingle or bindMultiple then
 * wires the listeners and asks items to resolve, and the component is invalidated when results
 * arrive. The inner ActionDialog places delimiters between actions and lets the user star one
 * action as preferred through the preference store. It also records select, unselect and close
 * analytics.
 */
package com.alronia.jigsaw.components.actions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.R;
import com.alronia.jigsaw.components.actions.holders.MultipleActionViewHolder;
import com.alronia.jigsaw.components.actions.holders.SingleActionViewHolder;
import com.alronia.jigsaw.components.delimiters.HorizontalDelimiterComponent;
import com.alronia.jigsaw.services.actions.ActionCustomizer;
import com.alronia.jigsaw.services.actions.ActionPreferenceStore;
import com.alronia.jigsaw.services.actions.custom.ActionCustomizationCallback;
import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.analytics.models.AnalyticsData;
import com.alronia.jigsaw.services.analytics.models.CloseMethod;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

/**
 * An action row that shows the preferred action, or an overview of all actions that opens a
 * dialog for choosing one - the complement of the single-button {@link ActionButtonComponent}.
 */
public class ActionRowComponent extends AbstractActionComponent<ActionRowComponent.Holder> {

    /**
     * These transient services are skipped by Java serialization and are filled only by
     * initialize.
     */
    @Inject transient ActionPreferenceStore preferences;
    @Inject transient ActionCustomizer customizer;
    @Inject transient AnalyticsService analyticsService;
    
    /**
     * Adapter for the icon strip in the multiple-actions layout. It reads getItems() on every
     * call, so it reflects the current list rather than a copy.
     */
    private final transient BaseAdapter multiconListAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // We only show a maximum of 4 items, even if there are more than four actions
            return Math.min(getItems().size(), 4);
        }

        @Override
        public Object getItem(int position) {
            return getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            // All positions report id 0, so ids cannot tell the items apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            // A recycled view is reused as it is and only a missing one is inflated. The cast
            // below expects the inflated root to be a SimpleDraweeView.
            if(convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.v2_subcomponent_action_multiple_icon, parent, false);
            }

            SimpleDraweeView draweeView = (SimpleDraweeView) convertView;
            ActionItem item = getItems().get(position);
            bind(draweeView, item.getIcon());

            return convertView;
        }
    };

    @Override
    public void initialize(Jigsaw jigsaw) {
        super.initialize(jigsaw);
        jigsaw.inject(this);
    }

    @Override
    public void bind(Context context, Holder holder) {
        // The superclass binding runs first, before the container is rebuilt.
        super.bind(context, holder);

        ViewGroup container = holder.container;
        LayoutInflater inflater = LayoutInflater.from(context);

        // A non-null preferred item selects the single-action layout, and null selects the
        // multiple-actions layout.
        ActionItem item = getPreferredItem();

        // Old children are removed so that rebinding a recycled holder leaves exactly one layout
        // in the container.
        container.removeAllViews();
        container.addView(item != null ?
            bindSingle(item, new SingleActionViewHolder(inflater.inflate(R.layout.v2_subcomponent_action_single, container, false))) :
            bindMultiple(new MultipleActionViewHolder(inflater.inflate(R.layout.v2_subcomponent_action_multiple, container, false)))
        );
    }

    private View bindSingle(final ActionItem item, SingleActionViewHolder holder) {
        Context context = holder.itemView.getContext();

        // The component's own icon, when set, takes precedence over the item's icon.
        if(getIcon() != null) {
            bind(holder.icon, getIcon());
        }
        else {
            bind(holder.icon, item.getIcon());
        }

        bind(holder.title, getTitle(), View.GONE);
        bind(holder.description, item.getPermittedDescription(), View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordExecuteEvent(item);
                item.execute(v.getContext());
            }
        });
        holder.itemView.setOnLongClickListener(item.getListenerToShortcut());

        // With more than one item, the main button becomes a more-options control that opens the
        // dialog: with 3 items it is visible. With a single item there is nothing to choose, so
        // the button is hidden.
        if(getItems().size() > 1) {
            holder.mainButton.setImageResource(R.drawable.more_options_icon);
            holder.mainButton.setOnClickListener(makeOpenActionDialogListener(context));
            holder.mainButton.setVisibility(View.VISIBLE);

            // The inset comes from resources and is applied equally to all four sides.
            int padding = context.getResources().getDimensionPixelSize(R.dimen.action_row_more_options_inset);
            holder.mainButton.setPadding(padding, padding, padding, padding);
        }
        else {
            holder.mainButton.setVisibility(View.GONE);
        }

        // The custom button appears only for items that have one. Its tap starts the item's own
        // intent instead of executing the action.
        if (item.hasCustomButton()) {
            holder.customButton.setVisibility(View.VISIBLE);
            holder.customButton.setImageResource(item.getCustomButtonResource());
            holder.customButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.getContext().startActivity(item.getCustomButtonIntent());
                }
            });
        } else {
            holder.customButton.setVisibility(View.GONE);
        }

        // Resolution and customization may complete later. Each callback invalidates the component
        // after the item's data has changed.
        item.resolve(new ActionItem.ResolvedCallback() {
            @Override
            public void onResolved() {
                ActionRowComponent.this.invalidate();
            }
        });

        customizer.customize(item, new ActionCustomizationCallback() {
            @Override
            public void onCustomized() {
                ActionRowComponent.this.invalidate();
            }
        });

        return holder.itemView;
    }

    /**
     * Builds the summary row. A tap anywhere on it opens the action dialog, and every item is
     * asked to resolve.
     */
    private View bindMultiple(MultipleActionViewHolder holder) {
        Context context = holder.itemView.getContext();

        bind(holder.title, getTitle(), View.GONE);
        bind(holder.description, getDescription(), View.GONE);

        holder.itemView.setOnClickListener(makeOpenActionDialogListener(context));
        // The long-press listener is cleared because this row stands for several items and has no
        // single shortcut.
        holder.itemView.setOnLongClickListener(null);

        // Without a component icon, the row shows the strip of item icons, and tapping any icon
        // opens the same dialog. When an icon is set, the strip is hidden and that icon is shown
        // instead.
        if(getIcon() == null) {
            holder.multicon.setAdapter(multiconListAdapter);
            holder.multicon.setOnItemClickListener(makeOpenActionDialogAdapterListener(context));
            holder.icon.setVisibility(View.GONE);
        }
        else {
            bind(holder.icon, getIcon(), View.GONE);
            holder.multicon.setVisibility(View.GONE);
        }

        // One shared callback is handed to every item, so each item that resolves triggers its own
        // invalidate.
        ActionItem.ResolvedCallback resolveCallback = new ActionItem.ResolvedCallback() {
            @Override
            public void onResolved() {
                ActionRowComponent.this.invalidate();
            }
        };

        for(ActionItem item : getItems()) {
            item.resolve(resolveCallback);
        }

        return holder.itemView;
    }

    public static class Holder extends RecyclerView.ViewHolder {

        public final ViewGroup container;

        public Holder(View view) {
            super(view);
            // The item view itself is the container that bind fills.
            container = (ViewGroup) view;
        }

    }

    /**
     * The clicked position and id are ignored, so tapping any icon opens the full dialog.
     */
    private AdapterView.OnItemClickListener makeOpenActionDialogAdapterListener(final Context context) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                new ActionDialog(context).show();
            }
        };
    }

    private View.OnClickListener makeOpenActionDialogListener(final Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ActionDialog(context).show();
            }
        };
    }

    private void recordExecuteEvent(ActionItem item) {
        AnalyticsData analytics = getAnalytics();
        if(analytics != null) {
            analyticsService.recordActionRowExecuteEvent(analytics, getAction(), item.getAppId(), item.getAppName());
        }
    }

    /**
     * Bottom-anchored dialog that lists every action. It keeps track of how it was closed in
     * mCloseMethod, and the dismiss listener reports that value.
     */
    private class ActionDialog extends Dialog {

        /**
         * Starts as HARDWARE_TOUCH. A touch that the base Dialog handles (a cancelling touch
         * outside the window) switches it to EMPTY_SPACE_TOUCH, and a star selection switches it
         * to VIEW_TOUCH. The value current at dismissal is the one recorded.
         */
        private CloseMethod mCloseMethod = CloseMethod.HARDWARE_TOUCH;

        ActionDialog(Context context) {
            super(context, R.style.ActionDialog);
        }

        /**
         * The holder whose star is currently filled. At most one holder is starred at a time
         * because prefer unstars the previous one first.
         */
        private SingleActionViewHolder mPreferredItemHolder;
        private RecyclerView.Adapter mItemsAdapter;

        @Override
        protected void onCreate(Bundle savedInstanceBundle) {
            // The view is inflated with a null parent because the dialog has no root yet, and the
            // window gets its size and position afterwards.
            View view = getLayoutInflater().inflate(R.layout.v2_subcomponent_action_dialog, null);

            RecyclerView itemsView = (RecyclerView) view.findViewById(R.id.action_dialog_items);

            mItemsAdapter = getDialogItemsAdapter();
            itemsView.setAdapter(mItemsAdapter);

            setContentView(view);

            Window window = getWindow();
            // Pins the window to the bottom edge at full width, with its height fitting the list.
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Close analytics are recorded on every dismissal, whatever triggered it.
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    recordCloseEvent();
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if(super.onTouchEvent(event)) {
                mCloseMethod = CloseMethod.EMPTY_SPACE_TOUCH;
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        protected void onStop() {
            super.onStop();
            // The component is invalidated because the preferred item may have changed while the
            // dialog was open.
            ActionRowComponent.this.invalidate();
        }

        private RecyclerView.Adapter<RecyclerView.ViewHolder> getDialogItemsAdapter() {
            return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    LayoutInflater inflater = getLayoutInflater();
                    RecyclerView.ViewHolder viewHolder = null;
                    // View type 0 is a delimiter and type 1 is an action, matching
                    // getItemViewType.
                    switch(viewType) {
                        case 0:
                            viewHolder = new HorizontalDelimiterComponent.Holder(inflater.inflate(R.layout.v2_component_horizontal_delimiter, parent, false));
                            break;
                        case 1:
                            viewHolder = new SingleActionViewHolder(inflater.inflate(R.layout.v2_subcomponent_action_single, parent, false));
                            break;
                        default:
                            throw new IllegalStateException("Invalid action dialog view type: " + viewType);
                    }
                    return viewHolder;
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    if(holder instanceof HorizontalDelimiterComponent.Holder) {
                        // Delimiters need no binding
                    }
                    else {
                        SingleActionViewHolder actionHolder = (SingleActionViewHolder) holder;
                        // Actions sit at even positions, so position / 2 gives the item index:
                        // position 4 maps to item 2.
                        ActionItem item = getItems().get(position / 2);
                        bindDialogItem(item, actionHolder);
                    }
                }

                // Even positions hold actions, odd positions hold delimiters between them
                @Override
                public int getItemViewType(int position) {
                    return position % 2 == 0 ? 1 : 0;
                }

                @Override
                public int getItemCount() {
                    // n actions need n - 1 delimiters between them. For example, 3 items give 5
                    // rows, with actions at positions 0, 2 and 4.
                    return getItems().size() * 2 - 1;
                }
            };
        }

        private void bindDialogItem(final ActionItem item, final SingleActionViewHolder holder) {
            // The action key is read once, so the star listener saves and clears the preference
            // under the same key.
            final String action = getAction();

            bind(holder.icon, item.getIcon());
            bind(holder.title, item.getTitle(), View.GONE);
            bind(holder.description, item.getPermittedDescription(), View.GONE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordExecuteEvent(item);
                    item.execute(v.getContext());
                }
            });
            holder.itemView.setOnLongClickListener(item.getListenerToShortcut());

            // A preferred item's holder becomes the starred one, and every other item shows the
            // outline star.
            if(item.isPreferred()) {
                prefer(holder);
            }
            else {
                holder.mainButton.setImageResource(R.drawable.star_outline);
            }

            Context context = getContext();
            int padding = context.getResources().getDimensionPixelSize(R.dimen.action_row_star_inset);
            // The star inset is read from resources and applied equally to all four sides.
            holder.mainButton.setPadding(padding, padding, padding, padding);

            holder.mainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The star toggles. Tapping it on the preferred item unstars that item and
                    // clears the preference. Tapping it on any other item stars that item, saves
                    // it as preferred, and closes the dialog after a short delay.
                    if(item.isPreferred()) {
                        unprefer();
                        preferences.clear(action);
                        recordUnselectEvent();
                    }
                    else {
                        prefer(holder);
                        preferences.save(action, item.getPreferenceValue());
                        recordSelectEvent(item);
                        // The one-shot Timer fires after 100 ms and cancels itself so that its
                        // thread ends. It then dismisses with VIEW_TOUCH, so the close event
                        // reports the star tap.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                dismiss(CloseMethod.VIEW_TOUCH);
                            }
                        }, 100);
                    }
                }
            });

            if (item.hasCustomButton()) {
                holder.customButton.setVisibility(View.VISIBLE);
                holder.customButton.setImageResource(item.getCustomButtonResource());
                holder.customButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.getContext().startActivity(item.getCustomButtonIntent());
                    }
                });
            } else {
                holder.customButton.setVisibility(View.GONE);
            }

            // An update rebinds the whole item through this same method. The rebind is posted
            // through the component instead of running directly inside the callbacks.
            final Runnable uiUpdate = new Runnable() {
                @Override
                public void run() {
                    bindDialogItem(item, holder);
                }
            };

            item.resolve(new ActionItem.ResolvedCallback() {
                @Override
                public void onResolved() {
                    ActionRowComponent.this.post(uiUpdate);
                }
            });

            customizer.customize(item, new ActionCustomizationCallback() {
                @Override
                public void onCustomized() {
                    ActionRowComponent.this.post(uiUpdate);
                }
            });
        }

        /**
         * Unstars the previous holder first, so only one row is starred.
         */
        private void prefer(SingleActionViewHolder holder) {
            unprefer();
            mPreferredItemHolder = holder;
            mPreferredItemHolder.mainButton.setImageResource(R.drawable.star);
        }

        /**
         * Does nothing when no holder is starred.
         */
        private void unprefer() {
            if(mPreferredItemHolder != null) {
                mPreferredItemHolder.mainButton.setImageResource(R.drawable.star_outline);
                mPreferredItemHolder = null;
            }
        }
        private void recordSelectEvent(ActionItem item) {
            AnalyticsData analytics = getAnalytics();
            if(analytics != null) {
                analyticsService.recordActionDialogSelectEvent(analytics, getAction(), item.getAppId(), item.getAppName());
            }
        }

        private void recordUnselectEvent() {
            AnalyticsData analytics = getAnalytics();
            if(analytics != null) {
                analyticsService.recordActionDialogUnselectEvent(analytics, getAction());
            }
        }

        private void recordCloseEvent() {
            AnalyticsData analytics = getAnalytics();
            if(analytics != null) {
                analyticsService.recordActionDialogCloseEvent(analytics, mCloseMethod);
            }
        }

        /**
         * Sets the close method before dismissing so that the dismiss listener reports it.
         */
        private void dismiss(CloseMethod method) {
            mCloseMethod = method;
            dismiss();
        }
    }
}
