/*
 * Stores grid settings (rows, columns, icon scale, label visibility, enabled flag and background
 * alpha) in a private SharedPreferences file, keeping desktop and dock values apart through key
 * prefixes. The constructor runs an upgrade step and then a one-time migration of legacy keys
 * before anything else reads the file. Getters fall back to defaults when a key is absent, and
 * getParamsForType and getStoredCellParams collect them into CellParams objects. setLayout writes
 * only changed values and, if anything changed, pushes the params into the launcher's device
 * profile, refreshes folder icons, forces a model reload and notifies observers.
 * refreshDeviceProfile runs the same sequence for both containers from the stored values.
 */
package com.belriza.simplesearchlauncher.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObservable;

import com.belriza.simplesearchlauncher.utils.UpgradeUtil;
import com.miletix.smartlauncher.CellParams;
import com.miletix.smartlauncher.DeviceProfile;
import com.miletix.smartlauncher.FolderIcon;
import com.miletix.smartlauncher.LauncherAppState;

import java.util.HashMap;
import java.util.Map;

public class LayoutSettingsManager {

    /**
     * The preference file name is the class's canonical name plus ".pref", and
     * getSharedPreferencesKey returns it.
     */
    private static final String ICON_PREF_NAME = LayoutSettingsManager.class.getCanonicalName() + ".pref";

    private SharedPreferences mSharedPreferences;

    /**
     * Observers registered here get notifyChanged after each reload or refresh.
     */
    private DataSetObservable mDataSetObservable;

    public LayoutSettingsManager(Context context) {
        mSharedPreferences = context.getSharedPreferences(ICON_PREF_NAME, Context.MODE_PRIVATE);
        UpgradeUtil.processUpgrade(mSharedPreferences, null, 0);
        mDataSetObservable = new DataSetObservable();
        migrateOldLayoutSettingsIfAny();
    }

    private void migrateOldLayoutSettingsIfAny() {
        // Old unprefixed row, col and scale keys are moved to the desktop keys and then removed.
        int desktopIconRow = mSharedPreferences.getInt("row", -1);
        int desktopIconCol = mSharedPreferences.getInt("col", -1);
        float desktopIconScale = mSharedPreferences.getFloat("scale", -1f);

        boolean contentChanged = false;
        // -1 is the getters' "not set" default for rows and columns, so a legacy value is copied
        // only when it exists and no desktop value is stored yet; e.g. legacy row 5 with no
        // "desktop_row" becomes desktop_row = 5.
        if (desktopIconRow != -1 && getRowCount(DeviceProfile.ParamType.WORKSPACE) == -1) {
            //migrate
            internalSetRowCount(DeviceProfile.ParamType.WORKSPACE, desktopIconRow);
            contentChanged = true;
        }
        if (desktopIconCol != -1 && getColCount(DeviceProfile.ParamType.WORKSPACE) == -1) {
            //migrate
            internalSetColCount(DeviceProfile.ParamType.WORKSPACE, desktopIconCol);
            contentChanged = true;
        }
        // Scale needs contains() because getScale returns 1.0 for a missing key, so the -1
        // sentinel cannot tell an unset scale from a set one.
        if (desktopIconScale != -1 && !mSharedPreferences.contains(getPrefixForType(DeviceProfile.ParamType.WORKSPACE) + "scale")) {
            //migrate
            internalSetScale(DeviceProfile.ParamType.WORKSPACE, desktopIconScale);
            contentChanged = true;
        }

        // All three legacy keys are removed together once any one of them was migrated; if nothing
        // was copied, they stay as they are.
        if (contentChanged) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.remove("row");
            editor.remove("col");
            editor.remove("scale");
            editor.apply();
        }
    }

    /**
     * Builds a new map with exactly two entries, desktop and dock, each read from storage at call
     * time.
     */
    public Map<DeviceProfile.ParamType, CellParams> getStoredCellParams () {
        Map<DeviceProfile.ParamType, CellParams> cellParamsMap = new HashMap<>();
        cellParamsMap.put(DeviceProfile.ParamType.WORKSPACE, getParamsForType(DeviceProfile.ParamType.WORKSPACE));
        cellParamsMap.put(DeviceProfile.ParamType.HOTSEAT, getParamsForType(DeviceProfile.ParamType.HOTSEAT));
        return cellParamsMap;
    }

    /**
     * Each field comes from its own preference read, so missing keys give the getters' defaults:
     * rows and columns -1, scale and alpha 1.0.
     */
    public CellParams getParamsForType(DeviceProfile.ParamType type){
        CellParams cellParams = new CellParams();
        cellParams.numColumns = getColCount(type);
        cellParams.numRows = getRowCount(type);
        cellParams.iconScale = getScale(type);
        cellParams.showLabels = getShowLabel(type);
        cellParams.enabled = getContainerEnabled(type);
        cellParams.backgroundAlpha = getBackgroundAlpha(type);
        return cellParams;
    }

    public void setLayout(Context context, DeviceProfile.ParamType type, CellParams params) {
        float newRow = params.numRows;
        float newCol = params.numColumns;
        float newScale = params.iconScale;
        boolean newShowLabel= params.showLabels;
        boolean newContainerEnabled = params.enabled;
        float newBackgroundAlpha = params.backgroundAlpha;
        boolean needReloadGrid = false;

        // Rows, columns and scale are written only when the new value differs and is positive, so
        // 0 or -1 keeps the stored value; e.g. stored rows 4 with numRows 5 writes 5 and marks a
        // reload, while numRows -1 writes nothing.
        if (getRowCount(type) != newRow && newRow > 0) {
            // The comparison above runs in float, and Math.round turns the value back into the int
            // that the preference holds.
            internalSetRowCount(type, Math.round(newRow));
            needReloadGrid = true;
        }
        if (getColCount(type) != newCol && newCol > 0) {
            internalSetColCount(type, Math.round(newCol));
            needReloadGrid = true;
        }
        if (getScale(type) != newScale && newScale > 0) {
            internalSetScale(type, newScale);
            needReloadGrid = true;
        }
        // The flags and alpha have no range check, so any value that differs is stored.
        if (getShowLabel(type) != newShowLabel) {
            internalSetShowLabel(type, newShowLabel);
            needReloadGrid = true;
        }
        if (getContainerEnabled(type) != newContainerEnabled) {
            internalSetContainerEnabled(type, newContainerEnabled);
            needReloadGrid = true;
        }
        if (getBackgroundAlpha(type) != newBackgroundAlpha) {
            internalSetBackgroundAlpha(type, newBackgroundAlpha);
            needReloadGrid = true;
        }

        // Nothing is reloaded when every value already matched storage; the params passed on are
        // the caller's object, not values re-read from storage.
        if (needReloadGrid) {
            reload(context, type, params);
        }
    }

    /**
     * The device profile gets the new params first, so the folder-icon refresh and the forced
     * model reload after it run against the updated profile; observers are notified last.
     */
    private void reload(Context context, DeviceProfile.ParamType type, CellParams params) {
        LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile().updateCellParams(context, type, params);
        FolderIcon.onDeviceProfileChanged();
        LauncherAppState.getInstance().getModel().forceReload();
        notifyDataChanged();
    }

    /**
     * Unlike setLayout, this compares and writes nothing: it pushes the stored desktop and dock
     * params without condition and then runs the same refresh sequence as reload.
     */
    public void refreshDeviceProfile(Context context) {
        DeviceProfile.ParamType type = DeviceProfile.ParamType.WORKSPACE;
        CellParams params = getParamsForType(type);
        LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile().updateCellParams(context, type, params);

        type = DeviceProfile.ParamType.HOTSEAT;
        params = getParamsForType(type);
        LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile().updateCellParams(context, type, params);

        FolderIcon.onDeviceProfileChanged();
        LauncherAppState.getInstance().getModel().forceReload();
        notifyDataChanged();
    }

    /**
     * -1 means no count is stored for this container.
     */
    public int getRowCount(DeviceProfile.ParamType type) {
        return mSharedPreferences.getInt(getPrefixForType(type) + "row", -1);
    }

    public int getColCount(DeviceProfile.ParamType type) {
        return mSharedPreferences.getInt(getPrefixForType(type) + "col", -1);
    }

    public float getScale(DeviceProfile.ParamType type) {
        return mSharedPreferences.getFloat(getPrefixForType(type) + "scale", 1.0f);
    }

    /**
     * With no stored value, labels are hidden in the dock and shown on the desktop.
     */
    public boolean getShowLabel(DeviceProfile.ParamType type) {
        boolean defValue;
        switch (type) {
            case HOTSEAT:
                defValue = false;
                break;
            default:
                defValue = true;
        }
        return mSharedPreferences.getBoolean(getPrefixForType(type) + "show_label", defValue);
    }

    /**
     * Same defaults as labels: the dock container is off unless set, the desktop one on.
     */
    public boolean getContainerEnabled(DeviceProfile.ParamType type) {
        boolean defValue;
        switch (type) {
            case HOTSEAT:
                defValue = false;
                break;
            default:
                defValue = true;
        }
        return mSharedPreferences.getBoolean(getPrefixForType(type) + "container_enabled", defValue);
    }

    public float getBackgroundAlpha(DeviceProfile.ParamType type) {
        return mSharedPreferences.getFloat(getPrefixForType(type) + "background_alpha", 1.0f);
    }




    /**
     * Each setter writes one prefixed key with apply, which updates the in-memory preferences at
     * once and saves to disk in the background, so a getter called right after already sees the
     * value.
     */
    private void internalSetRowCount(DeviceProfile.ParamType type, int row) {
        mSharedPreferences.edit().putInt(getPrefixForType(type) + "row", row).apply();
    }

    private void internalSetColCount(DeviceProfile.ParamType type, int col) {
        mSharedPreferences.edit().putInt(getPrefixForType(type) + "col", col).apply();
    }

    private void internalSetScale(DeviceProfile.ParamType type, float scale) {
        mSharedPreferences.edit().putFloat(getPrefixForType(type) + "scale", scale).apply();
    }

    private void internalSetShowLabel(DeviceProfile.ParamType type, boolean show) {
        mSharedPreferences.edit().putBoolean(getPrefixForType(type) + "show_label", show).apply();
    }

    private void internalSetContainerEnabled(DeviceProfile.ParamType type, boolean show) {
        mSharedPreferences.edit().putBoolean(getPrefixForType(type) + "container_enabled", show).apply();
    }

    private void internalSetBackgroundAlpha(DeviceProfile.ParamType type, float alpha) {
        mSharedPreferences.edit().putFloat(getPrefixForType(type) + "background_alpha", alpha).apply();
    }

    /**
     * The prefixes keep the two containers' keys apart, e.g. "dock_row" versus "desktop_row"; any
     * other ParamType throws, so every getter and setter works only for these two.
     */
    private String getPrefixForType(DeviceProfile.ParamType paramType) {
        switch (paramType) {
            case HOTSEAT:
                return "dock_";
            case WORKSPACE:
                return "desktop_";
            default:
                throw new UnsupportedOperationException();
        }
    }

    private void notifyDataChanged() {
        mDataSetObservable.notifyChanged();
    }

    /**
     * Static, so callers can name the preference file without an instance.
     */
    public static String getSharedPreferencesKey() {
        return ICON_PREF_NAME;
    }
}
