/*
 * Abstract base for music search results. It adds a string item id to the base entity data, and
 * subclasses supply the item type. updateFrom copies the id, and it is the only field this class
 * writes to the serialized stream.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import android.app.Activity;

import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;

public abstract class MusicEntityData extends BaseEntityData {
    protected String itemId;

    MusicEntityData() {
        // Used for Java serialization
    }

    protected MusicEntityData(String name, String id) {
        super(name);
        itemId = id;
    }

    @Override
    public abstract SearchConfigManager.SearchItemType getItemType();

    @Override
    public String getItemId() {
        return itemId;
    }

    /**
     * A CLICK records usage with addToRecentItems set to true before the base class handles the
     * action; other actions go straight to the base.
     */
    @Override
    public void handleAction(SearchItemData.ActionType actionType, Activity activity) {
        if (actionType == SearchItemData.ActionType.CLICK) {
            recordAccess(true);
        }
        // Continue with rest of handling
        super.handleAction(actionType, activity);
    }

    @Override
    public JSONObject getJson() {
        return sourceData;
    }

    @Override
    public String getName() {
        return label;
    }

    /**
     * A null source is ignored. Base fields are copied before the id, and only this instance is
     * locked, not src.
     */
    public synchronized void updateFrom(MusicEntityData src) {
        if (src == null)
            return;
        super.updateFrom(src);
        itemId = src.itemId;
    }

    /**
     * Overriding Serializable methods in order to serialize/deserialize entity specific fields
     */
    private synchronized void writeObject(ObjectOutputStream out)
            throws IOException {
        out.writeObject(itemId);
    }

    private synchronized void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Must stay in step with writeObject, which writes just the id as a single object.
        itemId = (String)in.readObject();
    }
}
