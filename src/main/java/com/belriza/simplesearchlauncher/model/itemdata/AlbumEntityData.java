/*
 * Holds album details for a music entity, set through synchronized setters. The artist text
 * arrives as a JSON-style array and is turned into a comma-separated list. Custom serialization
 * writes the four fields and reads them back in the same order.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import java.io.IOException;

/**
 * AlbumEntityData represents a music data album item.
 */
public class AlbumEntityData extends MusicEntityData {
    private String byArtist;
    private String datePublished;
    private String numTracks;
    private String publisher;

    AlbumEntityData() {
        // Constructor for deserialization. Not intended to be called during app code.
    }

    public AlbumEntityData(String subtext, String entityId) {
        super(subtext, entityId);
    }

    @Override
    public SearchConfigManager.SearchItemType getItemType() {
        return SearchConfigManager.SearchItemType.ENTITY_ALBUM;
    }

    public String getByArtist() {
        return byArtist;
    }

    /**
     * Requires a non-null argument, since replaceAll is called on it. Example: ["A","B"] loses its
     * opening [" to give A","B"]. Then "," becomes a comma and space, giving A, B"]. Then the
     * closing "] is removed, leaving A, B. Text without these marks is kept unchanged.
     */
    public synchronized void setByArtist(String byArtist) {

        // Strip the JSON array formatting from the artist list.
        byArtist = byArtist.replaceAll("\\[\"", "");
        byArtist = byArtist.replaceAll("\",\"", ", ");
        byArtist = byArtist.replaceAll("\"\\]", "");
        this.byArtist = byArtist;
    }

    public synchronized void setDatePublished(String datePublished) {
        this.datePublished = datePublished;
    }

    public synchronized void setNumTracks(String numTracks) {
        this.numTracks = numTracks;
    }

    public synchronized void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    /**
     * Fields are read back by position, so this order must stay in step with readObject.
     */
    private synchronized void writeObject(java.io.ObjectOutputStream out) throws IOException {
        out.writeObject(byArtist);
        out.writeObject(datePublished);
        out.writeObject(numTracks);
        out.writeObject(publisher);
    }

    private synchronized void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        byArtist = (String) in.readObject();
        datePublished = (String) in.readObject();
        numTracks = (String) in.readObject();
        publisher = (String) in.readObject();
    }
}
