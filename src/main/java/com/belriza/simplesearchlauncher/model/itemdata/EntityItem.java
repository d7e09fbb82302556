/*
 * Base for a simple item, such as one line of a contact's details, that points back to a parent
 * entity and carries a label, an optional icon and a subtext with its own icon. Subtext can be set
 * directly or built from several parts joined with a middle dot.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import org.json.JSONObject;

/**
 * Search data representing a simple item that belongs to a parent entity
 */
public abstract class EntityItem extends SearchItemData {
    protected String subtext;
    protected int subtextIconResId;
    protected int iconResId;
    protected BaseEntityData parentEntity;

    EntityItem() { }

    public EntityItem(String labelText, String[] subtextArr, BaseEntityData parentEntity) {
        // Delegates with icon resource 0.
        this(0, labelText, subtextArr, parentEntity);
    }

    public EntityItem(int iconResId, String labelText, String[] subtextArr, BaseEntityData parentEntity) {
        setLabel(labelText);
        this.iconResId = iconResId;
        this.parentEntity = parentEntity;
        setSubtext(subtextArr);
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int resId) {
        this.iconResId = resId;
    }

    public String getSubtext() {
        return subtext;
    }

    public void setSubtext(String subtext) {
        this.subtext = subtext;
    }

    public void setSubtext(String[] subtextArr) {
        // Starts from "", so a null or empty array leaves an empty subtext; otherwise the parts
        // are joined with " · ", e.g. {"Mobile", "Work"} gives "Mobile · Work".
        this.subtext = "";
        if (subtextArr != null && subtextArr.length > 0) {
            this.subtext = subtextArr[0];
            for (int i = 1; i < subtextArr.length; i++) {
                this.subtext += " \u00B7 " + subtextArr[i];
            }
        }
    }

    public int getSubtextIconResId() {
        return subtextIconResId;
    }

    public void setSubtextIconResId(int resId) {
        this.subtextIconResId = resId;
    }

    public BaseEntityData getParentEntity() {
        return parentEntity;
    }

    public boolean isSearchable() {
        return true;
    }

    @Override
    public JSONObject getJson() {
        // Returns null, so these items provide no JSON.
        return null;
    }
}
