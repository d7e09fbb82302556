/*
 * Picks a deep-shortcut implementation by platform level: when Utilities.isNycMR1OrAbove() is true
 * it builds the NMr1 variant, otherwise the V variant.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.miletix.smartlauncher.Utilities;
import com.miletix.smartlauncher.shortcuts.DeepShortcutManager;
import com.miletix.smartlauncher.shortcuts.DeepShortcutManagerCompatV;
import com.miletix.smartlauncher.shortcuts.DeepShortcutManagerCompatVNMr1;

import dagger.Module;
import dagger.Provides;

@Module
public class DeepShortcutManagerModule {
    Context mContext;
    public DeepShortcutManagerModule(Context context) {
        mContext = context;
    }

    /**
     * Unlike the sibling modules, this keeps only the Context and builds a fresh
     * DeepShortcutManager on every call, so callers do not share one instance.
     */
    @Provides
    public DeepShortcutManager provideDeepShortcutManager() {
        return Utilities.isNycMR1OrAbove() ?
                new DeepShortcutManagerCompatVNMr1(mContext) :
                new DeepShortcutManagerCompatV(mContext);
    }
}
