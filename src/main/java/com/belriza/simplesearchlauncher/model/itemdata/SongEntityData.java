package com.belriza.simplesearchlauncher.model.itemdata;

import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SongEntityData extends MusicEntityData {

	private String byArtist;
	private String datePublished;
	private String duration;

	SongEntityData() {
	    super();
	}

	public SongEntityData(String label, String id) {
		super(label, id);
	}

	@Override
	public SearchConfigManager.SearchItemType getItemType() {
		return SearchConfigManager.SearchItemType.ENTITY_SONG;
	}
	
	/**
     * By artist.
     *
     * @return the by artist
     */
    public String getByArtist() {
        return byArtist;
    }

    /**
     * Sets the by artist.
     *
     * @param byArtist the new by artist
     */
    public synchronized void setByArtist(String byArtist) {
    	// Turns JSON-array text into a plain list. For example, ["A","B"] becomes A, B. A null
    	// argument throws NullPointerException.
    	this.byArtist = byArtist.replaceAll("\\[\"", "").replaceAll("\",\"", ", ").replaceAll("\"\\]", "");
    }

    /**
     * Sets the Date published.
     *
     * @param datePublished the new Date published.
     */
    public synchronized void setDatePublished(String datePublished) {
        this.datePublished = datePublished;
    }

    /**
     * Sets the duration.
     *
     * @param duration the new duration
     */
    public synchronized void setDuration(String duration) {
        this.duration = duration;
    }

	/**
	 * Writes only this class's fields. readObject must read them back in the same order.
	 */
	private synchronized void writeObject(ObjectOutputStream oos)
	        throws IOException {
	    oos.writeObject(byArtist);
	    oos.writeObject(datePublished);
	    oos.writeObject(duration);
    }

    private synchronized void readObject(ObjectInputStream ois)
	        throws IOException, ClassNotFoundException {
	    byArtist = (String)ois.readObject();
	    datePublished = (String)ois.readObject();
	    duration = (String)ois.readObject();
    }
}
