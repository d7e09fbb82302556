/*
 * Pairs an activity with a user as a value fit for use as a map key. Equality compares both fields
 * and treats two nulls as equal. The hash is computed once from the same two fields.
 */
package com.miletix.smartlauncher.util;

import android.content.ComponentName;

import com.miletix.smartlauncher.compat.UserHandleCompat;

import java.util.Arrays;

/**
 * Identifies an activity of a given user: the key under which per-app data (such as deep
 * shortcut ids) is looked up.
 */
public class ComponentKey {

    public final ComponentName componentName;
    public final UserHandleCompat user;

    /**
     * Computed once; both fields are final, so the hash stays consistent with equals.
     */
    private final int mHashCode;

    public ComponentKey(ComponentName componentName, UserHandleCompat user) {
        this.componentName = componentName;
        this.user = user;
        // Hashing the pair as an array lets either field be null without throwing.
        mHashCode = Arrays.hashCode(new Object[] {componentName, user});
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ComponentKey)) {
            return false;
        }
        ComponentKey other = (ComponentKey) o;
        return (componentName == null ? other.componentName == null : componentName.equals(other.componentName))
                && (user == null ? other.user == null : user.equals(other.user));
    }

    @Override
    public String toString() {
        // A null activity prints as null; otherwise the flattened component name is printed, then
        // # and the user.
        return (componentName == null ? "null" : componentName.flattenToString()) + "#" + user;
    }
}
