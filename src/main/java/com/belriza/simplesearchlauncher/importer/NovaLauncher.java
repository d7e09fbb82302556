/*
 * Importer for the launcher whose package getPackageName returns, reading from a content provider
 * under getBaseContentUri. It picks the middle screen as the main one. For each loaded shortcut it
 * drops intents that use that launcher's own actions and tries to find a usable icon, clearing the
 * intent when none can be found.
 */
package com.belriza.simplesearchlauncher.importer;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.miletix.smartlauncher.ShortcutInfo;
import com.miletix.smartlauncher.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class NovaLauncher extends BaseLauncherImporter {

    @Override
    public final String getPackageName() {
        return "com.teslacoilsw.launcher";
    }

    @Override
    public long getMainScreenId(TreeMap<Integer, Long> importedScreens) {
        // Get the "middle" item in the map
        long mainScreenId;
        // The middle is taken in key order, and the lower middle for an even count: 4 screens give
        // index 1, and 5 give index 2. With no screens, 1 is returned.
        if (importedScreens != null && !importedScreens.isEmpty()) {
            List<Long> idList = new ArrayList<>(importedScreens.values());
            int mainIndex = (idList.size() - 1) / 2;
            mainScreenId = idList.get(mainIndex);
        } else {
            mainScreenId = 1;
        }
        return mainScreenId;
    }

    @Override
    protected void onLoadShortcutInfoFromCursor(ShortcutInfo shortcutInfo, Cursor cursor,
                                                Context context, CursorItemIndexes cursorItemIdxs) {
        if (shortcutInfo.intent != null) {
            if (shortcutInfo.getIntent() != null && shortcutInfo.getIntent().getAction() != null
                    && shortcutInfo.getIntent().getAction().startsWith("com.teslacoilsw.launcher.ACTION")) {
                // Nova's own actions can't be imported
                shortcutInfo.intent = null;
            } else {
                int iconType = cursor.getInt(cursorItemIdxs.iconTypeIndex);
                // The null check is made separately because a null column has no reliable integer
                // value; either case leads to the icon lookups below.
                boolean iconNull = cursor.isNull(cursorItemIdxs.iconTypeIndex);
                // Icon type 2 or unset: the icon resource column holds a component name
                if (iconType == 2 || iconNull) {
                    String iconResName = cursor.getString(cursorItemIdxs.iconResourceIndex);
                    ComponentName componentName = null;
                    if (iconResName != null) {
                        // unflattenFromString returns null for text not in package/class form.
                        // That leaves componentName null, and the method goes straight to the
                        // intent lookup.
                        componentName = ComponentName.unflattenFromString(iconResName);
                    }
                    if (componentName != null) {
                        try {
                            PackageManager packageManager = context.getPackageManager();
                            Drawable icon = packageManager.getActivityIcon(componentName);

                            shortcutInfo.mIcon = Utilities.createIconBitmap(icon, context);
                        } catch (PackageManager.NameNotFoundException e) {
                            // Do nothing
                        }
                    }
                    // Fallback: the icon of the activity that the shortcut's own intent resolves
                    // to.
                    if (shortcutInfo.mIcon == null) {
                        try {
                            PackageManager packageManager = context.getPackageManager();
                            Drawable icon = packageManager.getActivityIcon(shortcutInfo.intent);

                            shortcutInfo.mIcon = Utilities.createIconBitmap(icon, context);
                        } catch (PackageManager.NameNotFoundException e) {
                            // Do nothing
                        }
                    }

                    // A shortcut that still has no icon after both lookups loses its intent.
                    if (shortcutInfo.mIcon == null) {
                        shortcutInfo.intent = null;
                    }
                }
            }
        }
    }

    @Override
    protected final String getBaseContentUri() {
        return "content://com.teslacoilsw.launcher.settings/";
    }
}
