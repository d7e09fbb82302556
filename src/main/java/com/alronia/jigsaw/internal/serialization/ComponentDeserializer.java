/*
 * Gson deserializer that picks the concrete AbstractComponent class from the JSON object's "type"
 * value via Library.typeForKey, then hands the same JSON back to the context to deserialize as
 * that class. When the input is not an object, has no "type" key, has a non-primitive type, or has
 * a type with no registered class, it logs an error and returns a shared EmptyComponent instead of
 * throwing.
 */
package com.alronia.jigsaw.internal.serialization;

import android.util.Log;

import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.components.containers.EmptyComponent;
import com.alronia.jigsaw.internal.Library;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Uses the string type field in a block of JSON to find the correct {@link AbstractComponent}
 * class to deserialize into.
 */
public class ComponentDeserializer implements JsonDeserializer<AbstractComponent> {
    private static final String TAG = ComponentDeserializer.class.getSimpleName();
    /**
     * One instance is returned for every malformed input, so all such results are the same object.
     */
    private static final EmptyComponent PLACEHOLDER = new EmptyComponent();

    public static final ComponentDeserializer INSTANCE = new ComponentDeserializer();

    /**
     * The private constructor leaves INSTANCE as the only instance.
     */
    private ComponentDeserializer() {}

    @Override
    public AbstractComponent deserialize(JsonElement json, Type typeOfT,
                                         JsonDeserializationContext context) throws JsonParseException {
        if (!json.isJsonObject()) {
            Log.e(TAG, "Component is not a JSON object.");
            return PLACEHOLDER;
        }

        final JsonObject object = json.getAsJsonObject();
        if (!object.has("type")) {
            Log.e(TAG, "Component has no 'type' key.");
            return PLACEHOLDER;
        }

        final JsonElement typeElement = object.get("type");
        // A JSON null value passes the has() check but fails here. A number passes and is read as
        // its string form, so 5 becomes "5".
        if (!typeElement.isJsonPrimitive()) {
            Log.e(TAG, "Component type is not a primitive.");
            return PLACEHOLDER;
        }

        final String type = typeElement.getAsString();
        final Class<? extends AbstractComponent> cmp = Library.typeForKey(type);
        if (cmp == null) {
            Log.e(TAG, "Unknown component type: " + type);
            return PLACEHOLDER;
        }

        // The whole object, type key included, goes to the context with the concrete class in
        // place of AbstractComponent.
        return context.deserialize(json, cmp);
    }
}
