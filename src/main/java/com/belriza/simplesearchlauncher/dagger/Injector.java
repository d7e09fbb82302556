package com.belriza.simplesearchlauncher.dagger;

/**
 * Gives access to the launcher's component. The Application implements it, and callers reach it
 * through BaseApplication.getInjector(Context).
 */
public interface Injector {
    LauncherAppComponent getLauncherAppComponent();
}
