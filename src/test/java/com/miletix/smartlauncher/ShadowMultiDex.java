package com.miletix.smartlauncher;

import android.content.Context;
import android.support.multidex.MultiDex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: on a device of the SDK the app targets the runtime loads every dex file itself
 * and MultiDex.install does nothing. The JVM's java.vm.version makes the library try to extract
 * secondary dex files instead, so the host does what the device does.
 */
@Implements(MultiDex.class)
public class ShadowMultiDex {
    @Implementation
    protected static void install(Context context) {
    }
}
