/*
 * Links string keys, component classes, layout resource ids and view holder factories so that a
 * key can be resolved to a component class, a component instance to its layout, and a layout to a
 * RecyclerView holder. All three lookup tables are filled once in the static initializer through
 * register and are only read afterward, by the three public lookup methods. The chain runs key to
 * class through typeForKey, instance to layout through layoutForComponent, and layout plus
 * inflated view to holder through holderForLayout. A class must be registered with its layout
 * before either of the last two lookups can succeed for it.
 */
package com.alronia.jigsaw.internal;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alronia.jigsaw.R;
import com.alronia.jigsaw.components.actions.ActionButtonComponent;
import com.alronia.jigsaw.components.actions.ActionRowComponent;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.components.containers.AbstractListComponent;
import com.alronia.jigsaw.components.containers.CardComponent;
import com.alronia.jigsaw.components.containers.CarouselComponent;
import com.alronia.jigsaw.components.containers.ColumnComponent;
import com.alronia.jigsaw.components.containers.EmptyComponent;
import com.alronia.jigsaw.components.containers.ExpandableComponent;
import com.alronia.jigsaw.components.containers.GridComponent;
import com.alronia.jigsaw.components.containers.HorizontalListComponent;
import com.alronia.jigsaw.components.containers.RowComponent;
import com.alronia.jigsaw.components.containers.StackComponent;
import com.alronia.jigsaw.components.containers.VerticalListComponent;
import com.alronia.jigsaw.components.content.DetailsComponent;
import com.alronia.jigsaw.components.content.DialogComponent;
import com.alronia.jigsaw.components.content.MediaComponent;
import com.alronia.jigsaw.components.content.slots.AbstractSlotComponent;
import com.alronia.jigsaw.components.content.slots.LocalSlotComponent;
import com.alronia.jigsaw.components.content.slots.RemoteSlotComponent;
import com.alronia.jigsaw.components.delimiters.HorizontalDelimiterComponent;
import com.alronia.jigsaw.components.delimiters.VerticalDelimiterComponent;
import com.alronia.jigsaw.components.integrations.evie.predictions.PredictionsComponent;
import com.alronia.jigsaw.components.integrations.flipboard.NewsComponent;
import com.alronia.jigsaw.components.integrations.millennialmedia.AbstractAdComponent;
import com.alronia.jigsaw.components.integrations.millennialmedia.AolAdComponent;
import com.alronia.jigsaw.components.integrations.millennialmedia.VerizonAdComponent;
import com.alronia.jigsaw.components.navigation.BackComponent;
import com.alronia.jigsaw.components.navigation.ButtonComponent;
import com.alronia.jigsaw.components.navigation.SearchBarComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static state and methods; every registration runs when the class is first
 * initialized, before any lookup can return.
 */
public final class Library {

  /**
   * ===============================================================================================
   * Mapping
   * ===============================================================================================
   */

  private static final Map<String, Class<? extends AbstractComponent>> TYPE_FOR_KEY = new HashMap<>();
  /**
   * Keyed by layout id rather than by class, so two classes sharing a layout share one factory
   * entry, and whichever registers last owns it.
   */
  private static final Map<Integer, ViewHolderFactory> FACTORY_FOR_LAYOUT = new HashMap<>();

  /**
   * Keyed by exact runtime class, because layoutForComponent looks up getClass(); a subclass of a
   * registered type finds no entry.
   */
  private static final Map<Class<? extends AbstractComponent>, Integer> LAYOUT_FOR_TYPE = new HashMap<>();

  static {
    // Media is filed under four keys. For example, typeForKey("poster") yields MediaComponent,
    // whose layout is v2_component_media, whose factory builds a MediaComponent.Holder.
    register(MediaComponent.class, R.layout.v2_component_media, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new MediaComponent.Holder(view);
      }
    }, "icon", "poster", "backdrop", "splash");
    register(DetailsComponent.class, R.layout.v2_component_details, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new DetailsComponent.Holder(view);
      }
    }, "details");
    // "grid_card" resolves to CardComponent, not GridComponent; only "grid" reaches GridComponent.
    register(CardComponent.class, R.layout.v2_component_card, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new CardComponent.Holder(view);
      }
    }, "icon_card", "poster_card", "backdrop_card", "splash_card", "grid_card");
    // The three list types each have their own layout but build the same
    // AbstractListComponent.Holder, so the layout id, not the holder class, is what tells them
    // apart.
    register(HorizontalListComponent.class, R.layout.v2_component_horizontal_list,
      new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new AbstractListComponent.Holder(view);
      }
    }, "horizontal_list");
    register(VerticalListComponent.class, R.layout.v2_component_vertical_list, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new AbstractListComponent.Holder(view);
      }
    }, "vertical_list");
    register(GridComponent.class, R.layout.v2_component_grid, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new AbstractListComponent.Holder(view);
      }
    }, "grid");
    register(CarouselComponent.class, R.layout.v2_component_carousel, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new CarouselComponent.Holder(view);
      }
    }, "carousel");
    register(DialogComponent.class, R.layout.v2_component_dialog, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new DialogComponent.Holder(view);
      }
    }, "dialog");
    register(StackComponent.class, R.layout.v2_component_stack, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new StackComponent.Holder(view);
      }
    }, "stack");
    register(SearchBarComponent.class, R.layout.v2_component_search_bar, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new SearchBarComponent.Holder(view);
      }
    }, "search_bar");
    // Both ad types build AbstractAdComponent.Holder but keep separate layouts, so each still gets
    // its own factory entry.
    register(AolAdComponent.class, R.layout.v2_component_ad_aol, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new AbstractAdComponent.Holder(view);
      }
    }, "ad_aol");
    register(VerizonAdComponent.class, R.layout.v2_component_ad_verizon, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new AbstractAdComponent.Holder(view);
      }
    }, "ad_verizon");
    register(EmptyComponent.class, R.layout.v2_component_empty, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new EmptyComponent.Holder(view);
      }
    }, "empty");

    register(HorizontalDelimiterComponent.class, R.layout.v2_component_horizontal_delimiter,
        new ViewHolderFactory() {
          public RecyclerView.ViewHolder create(final View view) {
            return new HorizontalDelimiterComponent.Holder(view);
          }
        }, "horizontal_delimiter");
    register(VerticalDelimiterComponent.class, R.layout.v2_component_vertical_delimiter,
        new ViewHolderFactory() {
          public RecyclerView.ViewHolder create(final View view) {
            return new VerticalDelimiterComponent.Holder(view);
          }
        }, "vertical_delimiter");

    // The key "action" maps to ActionRowComponent, while "action_button" maps to
    // ActionButtonComponent.
    register(ActionRowComponent.class, R.layout.v2_component_action_row, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new ActionRowComponent.Holder(view);
      }
    }, "action");
    register(ButtonComponent.class, R.layout.v2_component_button, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new ButtonComponent.Holder(view);
      }
    }, "button");
    register(BackComponent.class, R.layout.v2_component_back, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new BackComponent.Holder(view);
      }
    }, "back");
    register(ActionButtonComponent.class, R.layout.v2_component_action_button, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new ActionButtonComponent.Holder(view);
      }
    }, "action_button");

    register(RowComponent.class, R.layout.v2_component_row, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new RowComponent.Holder(view);
      }
    }, "row");
    register(ColumnComponent.class, R.layout.v2_component_column, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new ColumnComponent.Holder(view);
      }
    }, "column");
    register(ExpandableComponent.class, R.layout.v2_component_expandable, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new ExpandableComponent.Holder(view);
      }
    }, "expandable");

    // RemoteSlotComponent and LocalSlotComponent register the same layout id, so the next call
    // replaces this factory in FACTORY_FOR_LAYOUT. Both factories build
    // AbstractSlotComponent.Holder, so holderForLayout returns the same kind of holder either way.
    register(RemoteSlotComponent.class, R.layout.v2_component_slot, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new AbstractSlotComponent.Holder(view);
      }
    }, "slot");
    // No keys are passed, so the varargs array is empty and the loop in register adds nothing.
    // typeForKey never returns LocalSlotComponent, but layoutForComponent still finds
    // v2_component_slot for its instances.
    register(LocalSlotComponent.class, R.layout.v2_component_slot, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new AbstractSlotComponent.Holder(view);
      }
    });
    register(NewsComponent.class, R.layout.v2_component_news, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new NewsComponent.Holder(view);
      }
    }, "news");
    register(PredictionsComponent.class, R.layout.v2_component_predictions, new ViewHolderFactory() {
      public RecyclerView.ViewHolder create(final View view) {
        return new PredictionsComponent.Holder(view);
      }
    }, "predictions");
  }

  /**
   * Returns null for a key that was never registered, and for a null key, so callers must check
   * the result. Matching is exact and case-sensitive, so "Grid" finds nothing.
   */
  public static Class<? extends AbstractComponent> typeForKey(final String p_key) {
    return TYPE_FOR_KEY.get(p_key);
  }

  /**
   * For an unregistered layout id, get returns null and the create call throws
   * NullPointerException. Each call builds a new holder around the given view.
   */
  public static RecyclerView.ViewHolder holderForLayout(final int p_layout,
                                                        final View p_view) {
    return FACTORY_FOR_LAYOUT.get(p_layout).create(p_view);
  }

  /**
   * The stored Integer is auto-unboxed to int, so an unregistered class throws
   * NullPointerException rather than returning a default; a null p_model also throws, at getClass.
   */
  public static int layoutForComponent(final AbstractComponent<?> p_model) {
    return LAYOUT_FOR_TYPE.get(p_model.getClass());
  }

  /**
   * Handles registration of a component.
   * @param p_type
   *  The component class.
   * @param p_layout
   *  The layout resource for the component.
   * @param p_factory
   *  The view holder factory for the component layout.
   * @param p_name
   *  The keys the component type is registered under.
   */
  private static void register(final Class<? extends AbstractComponent> p_type,
                               final int p_layout,
                               final ViewHolderFactory p_factory,
                               String... p_name) {
    // Every put replaces any earlier entry under the same key, so a repeated class, layout or name
    // points to the latest registration, and nothing reports the clash.
    LAYOUT_FOR_TYPE.put(p_type, p_layout);
    FACTORY_FOR_LAYOUT.put(p_layout, p_factory);
    // Each name maps to the same class; with no names, only the layout and factory entries are
    // added.
    for (final String name : p_name) {
      TYPE_FOR_KEY.put(name, p_type);
    }
  }

  /**
   * A single abstract method lets each registration pass an anonymous subclass that builds the
   * right holder type for an inflated view of that layout.
   */
  private static abstract class ViewHolderFactory {
    public abstract RecyclerView.ViewHolder create(View p_view);
  }

}
