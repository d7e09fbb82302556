package com.alronia.jigsaw.services.actions;

/**
 * Allows apps using Jigsaw to record the preferences of users for different apps to handle a
 * given action.
 *
 * See {@link com.alronia.jigsaw.components.actions.AbstractActionComponent}
 * and {@link com.alronia.jigsaw.components.actions.AbstractActionComponent.ActionItem}.
 */
public interface ActionPreferenceStore {
    /**
     * Save a user's preference for a given action.
     * @param action     the action from {@link com.alronia.jigsaw.components.actions.AbstractActionComponent#getAction()})
     * @param preference the package name of the app for Jigsaw to use when the user invokes this action
     */
    void save(String action, String preference);

    /**
     * Fetch a user's stored preference for an action.
     * @param action the action to fetch the preference for
     * @return the stored preference; this should return null if the user doesn't yet have a preference
     *         for this action
     */
    String get(String action);

    /**
     * Inform the app that the user no longer prefers a app that previously existed or is now
     * associated to a given action. The app will be presented with a dialog next time the
     * action is invoked.
     *
     * @param action the action to clear the preference of.
     */
    void clear(String action);
}
