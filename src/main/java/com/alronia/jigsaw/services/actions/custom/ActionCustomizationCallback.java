/*
 * Customizations call this after each change to an item, possibly several times.
 */
package com.alronia.jigsaw.services.actions.custom;

public interface ActionCustomizationCallback {
    void onCustomized();
}
