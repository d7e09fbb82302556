/*
 * Listener type for FlipboardNewsStore that fixes the payload to a list of FlipboardItem.
 */
package com.alronia.jigsaw.services.integrations.flipboard;

import com.alronia.jigsaw.services.stores.StoreListener;

import flipboard.seneca.model.FlipboardItem;

import java.util.List;

public interface FlipboardNewsStoreListener extends StoreListener<List<FlipboardItem>> { }
