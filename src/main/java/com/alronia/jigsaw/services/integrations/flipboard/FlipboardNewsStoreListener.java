package com.alronia.jigsaw.services.integrations.flipboard;

import com.alronia.jigsaw.services.stores.StoreListener;

/**
 * Declares no members beyond those inherited from StoreListener.
 */
public interface FlipboardNewsStoreListener extends StoreListener { }
