package com.alronia.jigsaw.services.actions;

import com.alronia.jigsaw.components.actions.AbstractActionComponent;
import com.alronia.jigsaw.services.actions.custom.ActionCustomization;
import com.alronia.jigsaw.services.actions.custom.ActionCustomizationCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Allows {@link com.alronia.jigsaw.components.actions.AbstractActionComponent}s to be customized by
 * apps.
 */
public class ActionCustomizer {
    private final Map<String, List<ActionCustomization>> customizationsByAction = new HashMap<>();

    /**
     * Customizations are grouped by action; within one action, list order is argument order.
     */
    public ActionCustomizer(ActionCustomization... customizations) {
        for (ActionCustomization customization : customizations) {
            // The first null ends registration, so any customizations after it are dropped.
            if (customization == null) {
                break;
            }

            final String action = customization.getAction();
            if (!customizationsByAction.containsKey(action)) {
                customizationsByAction.put(action, new ArrayList<ActionCustomization>());
            }

            customizationsByAction.get(action).add(customization);
        }
    }

    /**
     * Asynchronously customize an action item.
     *
     * The callback will be invoked with {@link ActionCustomizationCallback#onCustomized()} when
     * the customization is complete.
     *
     * @param item the action item to customize
     * @param callback notified when the item customization is complete.
     */
    public void customize(AbstractActionComponent.ActionItem item, ActionCustomizationCallback callback) {
        final String action = item.getParent().getAction();

        // If nothing matches, the callback is never invoked.
        if (customizationsByAction.containsKey(action)) {
            final String app = item.getAppId();

            // Only the first customization whose app matches runs; later ones for the same action
            // and app are never reached.
            for (ActionCustomization customization : customizationsByAction.get(action)) {
                if (customization.getApp().equals(app)) {
                    customization.customize(item, callback);
                    break;
                }
            }
        }
    }
}
