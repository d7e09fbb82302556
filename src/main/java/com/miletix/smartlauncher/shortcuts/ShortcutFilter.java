package com.miletix.smartlauncher.shortcuts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Chooses which of an app's shortcuts the popup shows, and in what order.
 */
public class ShortcutFilter {

    /** The popup shows at most this many shortcuts. */
    public static final int MAX_SHORTCUTS = 4;

    /**
     * Manifest shortcuts come before dynamic ones, each by rank. When there are more than
     * MAX_SHORTCUTS, manifest shortcuts are kept first, then dynamic ones fill the rest; disabled
     * shortcuts are dropped.
     */
    public static List<DeepShortcutInfoCompat> sortAndFilterShortcuts(List<DeepShortcutInfoCompat> shortcuts) {
        List<DeepShortcutInfoCompat> sorted = new ArrayList<>();
        for (DeepShortcutInfoCompat s : shortcuts) {
            if (s.isEnabled()) {
                sorted.add(s);
            }
        }
        Collections.sort(sorted, new Comparator<DeepShortcutInfoCompat>() {
            @Override
            public int compare(DeepShortcutInfoCompat a, DeepShortcutInfoCompat b) {
                if (a.isDeclaredInManifest() && !b.isDeclaredInManifest()) {
                    return -1;
                }
                if (!a.isDeclaredInManifest() && b.isDeclaredInManifest()) {
                    return 1;
                }
                return Integer.compare(a.getRank(), b.getRank());
            }
        });
        if (sorted.size() > MAX_SHORTCUTS) {
            return new ArrayList<>(sorted.subList(0, MAX_SHORTCUTS));
        }
        return sorted;
    }
}
