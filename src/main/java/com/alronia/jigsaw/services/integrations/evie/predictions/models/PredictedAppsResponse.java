/*
 * Body of the /predict reply, holding the predicted apps, with a getter, equals, hashCode and
 * toString generated by Lombok.
 */
package com.alronia.jigsaw.services.integrations.evie.predictions.models;

import com.alronia.jigsaw.services.apps.MaybeApp;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class PredictedAppsResponse {

    private List<MaybeApp> predictions = Collections.emptyList();

}
