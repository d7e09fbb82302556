package com.miletix.smartlauncher;

/**
 * The process's Application, named in the manifest. All start-up work is in BaseApplication.
 */
public class LauncherApplication extends BaseApplication {
}
