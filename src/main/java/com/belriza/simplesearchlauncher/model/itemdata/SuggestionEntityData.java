/*
 * Holds a suggested entity, with its ID, plan, count and sub-entity type. A click records access,
 * adding it to recent items, before the base action runs. Its JSON is the raw source data itself.
 * Its own fields are serialized by hand, with the sub-entity type stored as an enum ordinal.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import android.app.Activity;

import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;

public class SuggestionEntityData extends BaseEntityData {
	private static final String TAG = SuggestionEntityData.class.getSimpleName();

	private String itemId;
	private String plan;
	private int count;

	private SubEntityType subEntityType;
	private int entityTypeIconResId;

	/**
	 * Instantiates a new suggestion entity data.
	 */
	SuggestionEntityData() {
		super();
	}

	/**
	 * entityTypeIconResId is not set here and stays 0 until setEntityTypeIconResId is called.
	 */
	public SuggestionEntityData(String label, String itemId, int count, String plan, SubEntityType subEntityType) {
		super(label);
		this.itemId = itemId;
		this.plan = plan;
		this.count = count;
		this.subEntityType = subEntityType;
	}

	@Override
	public SearchConfigManager.SearchItemType getItemType() {
		return SearchConfigManager.SearchItemType.ENTITY_SUGGESTION;
	}

	@Override
	public String getItemId() {
		return itemId;
	}

	public SubEntityType getSubEntityType() {
		return subEntityType;
	}

	public String getPlan() {
		return plan;
	}

	public int getCount() {
		return count;
	}

	public int getEntityTypeIconResId() {
		return entityTypeIconResId;
	}

	public void setEntityTypeIconResId(int entityTypeIconResId) {
		this.entityTypeIconResId = entityTypeIconResId;
	}

	/**
	 * Access is recorded for clicks before the base action runs; the base action runs for every
	 * action type.
	 */
	@Override
	public void handleAction(ActionType action, Activity activity) {
		if (action == ActionType.CLICK) {
			recordAccess(true);
		}
		super.handleAction(action, activity);
	}

	@Override
	public JSONObject getJson() {
		return sourceData;
	}

	/**
	 * Writes only this class's fields; readObject must read them in this exact order and with the
	 * same types.
	 */
	private synchronized void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(itemId);
		oos.writeObject(plan);
		oos.writeInt(count);
		// -1 marks a null sub-entity type; other values are ordinals.
		oos.writeInt(subEntityType == null ? -1 : subEntityType.ordinal());
		oos.writeInt(entityTypeIconResId);
	}

	private synchronized void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		itemId = (String) ois.readObject();
		plan = (String) ois.readObject();
		count = ois.readInt();
		int type = ois.readInt();
		// Ordinals map back by position, so reordering or inserting SubEntityType constants
		// changes what stored data decodes to.
		subEntityType = (type == -1) ? null : SubEntityType.values()[type];
		entityTypeIconResId = ois.readInt();
	}

	/**
	 * Each constant carries a lowercase type string, for example TV_SHOW maps to "tvshow".
	 */
	public enum SubEntityType {
		PLACE("place"),
		MOVIE("movie"),
		TV_SHOW("tvshow"),
		ARTIST("artist"),
		ALBUM("album"),
		SONG("song"),
		APP("app");

		String entityType;

		SubEntityType(String e) {
			entityType = e;
		}

		public String getEntityType() {
			return entityType;
		}
	}
}
