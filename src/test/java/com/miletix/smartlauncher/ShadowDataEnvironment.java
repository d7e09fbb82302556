package com.miletix.smartlauncher;

import android.content.pm.ApplicationInfo;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Host stand-in: on a device an app's data folder is data/&lt;package&gt; below
 * Environment.getDataDirectory(), while Robolectric keeps it in a temporary folder of its own.
 * The host's data directory is a temporary folder too, whose data/&lt;package&gt; links to the app's
 * data folder, so paths below the data directory reach the app's files as on a device.
 */
@Implements(Environment.class)
public class ShadowDataEnvironment extends ShadowEnvironment {
    @Implementation
    protected static File getDataDirectory() {
        Path root = RuntimeEnvironment.getTempDirectory().createIfNotExists("android-data");
        ApplicationInfo app = RuntimeEnvironment.getApplication().getApplicationInfo();
        Path data = root.resolve("data").resolve(app.packageName);
        try {
            if (!Files.exists(data, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectories(data.getParent());
                Files.createSymbolicLink(data, Paths.get(app.dataDir));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return root.toFile();
    }
}
