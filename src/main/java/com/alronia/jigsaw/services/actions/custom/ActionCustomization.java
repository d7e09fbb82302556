package com.alronia.jigsaw.services.actions.custom;

import com.alronia.jigsaw.components.actions.AbstractActionComponent;

/**
 * Allows you to customize an {@link AbstractActionComponent} for a specific action type
 * and app.
 */
public interface ActionCustomization {
    /**
     * Get the action that this customization applies to.
     *
     * @return The customization action.
     */
    String getAction();

    /**
     * Get the app id that this customization applies to.
     *
     * @return The customization app id.
     */
    String getApp();

    /**
     * An implementation may invoke the callback more than once per item, for example once
     * immediately and again after an asynchronous lookup.
     */
    void customize(AbstractActionComponent.ActionItem item,
                   ActionCustomizationCallback callback);
}
