/*
 * Holds a folder's open flag and its list of shortcuts, and passes each change on to the
 * registered FolderListener objects. add and remove change contents first, then call onAdd or
 * onRemove on each listener, then call itemsChanged, which calls onItemsChanged on each listener.
 * setTitle calls only onTitleChanged. Every notifying loop walks a copy of the listener list, so a
 * listener may add or remove listeners inside its callback without upsetting the loop.
 */
package com.miletix.smartlauncher;

import java.util.ArrayList;

/**
 * A folder on the desktop or hotseat and the shortcuts it holds; listeners hear of each change.
 */
public class FolderInfo extends ItemInfo {

    public interface FolderListener {
        void onAdd(ShortcutInfo item);
        void onRemove(ShortcutInfo item);
        void onTitleChanged(CharSequence title);
        void onItemsChanged();
    }

    /** Whether the folder is open. */
    public boolean opened;

    /** The folder's contents, in rank order. */
    public ArrayList<ShortcutInfo> contents = new ArrayList<>();

    private final ArrayList<FolderListener> mListeners = new ArrayList<>();

    public FolderInfo() {
        // Every folder starts with the folder item type, so callers need not set it.
        itemType = LauncherSettings.Favorites.ITEM_TYPE_FOLDER;
    }

    public void add(ShortcutInfo item) {
        contents.add(item);
        for (FolderListener listener : new ArrayList<>(mListeners)) {
            listener.onAdd(item);
        }
        itemsChanged();
    }

    public void remove(ShortcutInfo item) {
        // ArrayList.remove returns false for an item not in contents, and the listeners are still
        // told of the removal.
        contents.remove(item);
        for (FolderListener listener : new ArrayList<>(mListeners)) {
            listener.onRemove(item);
        }
        itemsChanged();
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        for (FolderListener listener : new ArrayList<>(mListeners)) {
            listener.onTitleChanged(title);
        }
    }

    public void addListener(FolderListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(FolderListener listener) {
        mListeners.remove(listener);
    }

    public void itemsChanged() {
        for (FolderListener listener : new ArrayList<>(mListeners)) {
            listener.onItemsChanged();
        }
    }
}
