/*
 * Listener type for PredictiveAppsStore that fixes the payload to PredictiveAppStoreAction, so
 * callers need not repeat the generic type.
 */
package com.alronia.jigsaw.services.integrations.evie.predictions;

import com.alronia.jigsaw.services.integrations.evie.predictions.models.PredictiveAppStoreAction;
import com.alronia.jigsaw.services.stores.StoreListener;

public interface PredictiveAppsStoreListener extends StoreListener<PredictiveAppStoreAction> { }
