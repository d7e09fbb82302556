/*
 * Base for items that launch an app, holding the package and activity that identify it plus store
 * details such as rating, rating count, installations and descriptions. The item id is derived
 * from the package and activity names on first request and then cached. Setting the label also
 * sets the lowercased search string. Custom serialization writes every field, including the cached
 * id, and reads them back in the same order.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import android.text.TextUtils;

import java.io.IOException;

/**
 * BaseAppData represents a generic data object for launching an app.
 */
public abstract class BaseAppData extends SearchItemData {
    protected String activityName;

    protected String packageName;

    protected boolean isBrowserViewAction;

    protected String fullName;

    protected float rating;

    protected long numRatings;

    protected long installations;

    protected String description;

    protected String shortDescription;

    private String itemId;

    private int versionCode;

    BaseAppData() {
        // Constructor for deserialization. Not intended to be called during app code.
    }

    /**
     * A null or empty launcherActivityName falls back to the package name, so getItemId has a
     * non-null activity to hash whenever packageName is non-null.
     */
    public BaseAppData(String packageName, String launcherActivityName) {
        this.packageName = packageName;

        // Use the package name as the activity name if one is not specified.
        this.activityName = !TextUtils.isEmpty(launcherActivityName) ? launcherActivityName : packageName;
    }

    /**
     * Example: a package and an activity both named abc each hash to 96354, so the id is
     * 96354_96354. Once computed, the value is kept and also serialized, so later changes to
     * packageName or activityName do not change it.
     */
    public String getItemId() {
        if(itemId == null) {
            itemId = Math.abs(packageName.hashCode()) + "_" + Math.abs(activityName.hashCode());
        }

        return itemId;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isBrowserViewAction() { return isBrowserViewAction; }

    public float getRating() {
        return rating;
    }

    public long getNumRatings() {
        return numRatings;
    }

    public String getDescription() {
        return description;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * The label must be non-null, since it is lowercased to become the search string.
     */
    @Override
    public synchronized void setLabel(String label) {
        super.setLabel(label);
        setSearchString(label.toLowerCase(), true);
    }

    public synchronized void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public synchronized void setRating(float rating) {
        this.rating = rating;
    }

    public synchronized void setNumRatings(long numRatings) {
        this.numRatings = numRatings;
    }

    public synchronized void setDescription(String description)
    {
        this.description = description;
    }

    public synchronized void setShortDescription(String shortDescription)
    {
        this.shortDescription = shortDescription;
    }

    public synchronized void setVersionCode(int versionCode)
    {
        this.versionCode = versionCode;
    }

    /**
     * Order must match readObject field for field. The boolean is written as a single byte, 1 for
     * true and 0 for false, and read back as true for any non-zero byte.
     */
    private synchronized void writeObject(java.io.ObjectOutputStream out) throws IOException {
        out.writeObject(activityName);
        out.writeObject(packageName);
        out.writeByte(isBrowserViewAction ? 1 : 0);
        out.writeObject(fullName);
        out.writeFloat(rating);
        out.writeLong(numRatings);
        out.writeLong(installations);
        out.writeObject(description);
        out.writeObject(shortDescription);
        out.writeObject(itemId);
        out.writeInt(versionCode);
    }

    private synchronized void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        activityName = (String) in.readObject();
        packageName = (String) in.readObject();
        isBrowserViewAction = in.readByte() != 0;
        fullName = (String) in.readObject();
        rating = in.readFloat();
        numRatings = in.readLong();
        installations = in.readLong();
        description = (String) in.readObject();
        shortDescription = (String) in.readObject();
        itemId = (String) in.readObject();
        versionCode = in.readInt();
    }
}
