/*
 * Represents a divider row in the search list: it has a fixed id and the LIST_SEPARATOR type,
 * produces no JSON, is excluded from search, and ignores every action.
 */
package com.belriza.simplesearchlauncher.adapter;

import android.app.Activity;

import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import org.json.JSONObject;

public class ListSeparator extends SearchItemData {

	private static final String ITEM_ID = "__list_separator__";

	@Override
	public SearchConfigManager.SearchItemType getItemType() {
		return SearchConfigManager.SearchItemType.LIST_SEPARATOR;
	}

	@Override
	public String getItemId() {
		return ITEM_ID;
	}

	@Override
	public JSONObject getJson() {
		return null;
	}

	@Override
	public boolean isSearchable() {
		return false;
	}

	/**
	 * Nothing happens on any action, including a click.
	 */
	@Override
	public void handleAction(ActionType action, Activity parent) {
	}
}
