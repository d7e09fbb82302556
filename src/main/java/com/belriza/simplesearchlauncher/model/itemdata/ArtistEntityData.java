/*
 * Holds musician details for a music entity: a description, a date of birth and a place of birth.
 * Each is set through a synchronized setter and stored as plain text. Custom serialization writes
 * the three fields and reads them back in the same order.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import java.io.IOException;

/**
 * ArtistEntityData represents a musician data object.
 */
public class ArtistEntityData extends MusicEntityData {
    private String description;

    private String dateOfBirth;

    private String placeOfBirth;

    ArtistEntityData() {
        // Constructor for deserialization. Not intended to be called during app code.
    }

    public ArtistEntityData(String subtext, String entityId) {
        super(subtext, entityId);
    }

    @Override
    public SearchConfigManager.SearchItemType getItemType() {
        return SearchConfigManager.SearchItemType.ENTITY_ARTIST;
    }

    public synchronized void setDateOfBirth(String date) {
        dateOfBirth = date;
    }

    public synchronized void setPlaceOfBirth(String placeOfBirth) {
        this.placeOfBirth = placeOfBirth;
    }

    public String getDescription() {
        return description;
    }

    public synchronized void setDescription(String description) {
        this.description = description;
    }

    /**
     * Fields are read back by position, so this order must stay in step with readObject. A new
     * field has to be added at the same place in both methods.
     */
    private synchronized void writeObject(java.io.ObjectOutputStream out) throws IOException {
        out.writeObject(description);
        out.writeObject(dateOfBirth);
        out.writeObject(placeOfBirth);
    }

    private synchronized void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        description = (String) in.readObject();
        dateOfBirth = (String) in.readObject();
        placeOfBirth = (String) in.readObject();
    }
}
