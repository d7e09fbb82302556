/*
 * Callback through which a store delivers each published action, including the cached one.
 */
package com.alronia.jigsaw.services.stores;

public interface StoreListener<A> {
    void onAction(A action);
}
