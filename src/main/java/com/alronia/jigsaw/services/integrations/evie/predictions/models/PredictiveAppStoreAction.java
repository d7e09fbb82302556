/*
 * Payload that PredictiveAppsStore publishes, made of the resolved app list and an urgent flag.
 * Lombok @Data adds the constructor, getters and equality methods.
 */
package com.alronia.jigsaw.services.integrations.evie.predictions.models;

import com.alronia.jigsaw.services.apps.App;

import java.util.List;

import lombok.Data;

@Data
public class PredictiveAppStoreAction {

    private final List<App.Data> data;
    private final boolean urgent;

}
