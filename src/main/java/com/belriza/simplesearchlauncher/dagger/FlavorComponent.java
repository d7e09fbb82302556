/*
 * Declares inject overloads for the flavor-dependent targets: the info drop target, the
 * change-icon screen, and the icon pack, dock and desktop settings fragments.
 */
package com.belriza.simplesearchlauncher.dagger;

import com.belriza.simplesearchlauncher.appoptions.ChangeIconFragment;
import com.belriza.simplesearchlauncher.settings.DesktopSettingsFragment;
import com.belriza.simplesearchlauncher.settings.DockSettingsFragment;
import com.belriza.simplesearchlauncher.settings.IconPackSettingsFragment;
import com.miletix.smartlauncher.InfoDropTarget;

/**
 * Injection targets of the build flavor dependent components.
 */
public interface FlavorComponent {

	void inject( InfoDropTarget target );
	void inject( ChangeIconFragment target );
	void inject( IconPackSettingsFragment target );
	void inject( DockSettingsFragment target );
	void inject( DesktopSettingsFragment desktopSettingsFragment );
}
