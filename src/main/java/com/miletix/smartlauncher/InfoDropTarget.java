/*
 * Accepts a dragged launcher item only when its component belongs to a package the local apps
 * manager contains. On drop, it asks the launcher-apps compat layer to show that component's
 * details for the item's user. While a drag hovers over it, the view marks itself selected, and it
 * reports its hit rectangle in drag-layer coordinates. Reporting that rectangle needs setLauncher
 * to have been called first.
 */
package com.miletix.smartlauncher;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.miletix.smartlauncher.compat.LauncherAppsCompat;

import javax.inject.Inject;

/**
 * The "App info" target of the bar that replaces the search bar during a drag: an installed app
 * (or a shortcut of one) dropped here opens its system details page.
 */
public class InfoDropTarget extends TextView implements DropTarget {

    @Inject
    LocalAppsManager localAppsManager;

    private Launcher mLauncher;

    public InfoDropTarget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection runs in the constructor, so localAppsManager is set before any acceptDrop can
        // use it.
        LauncherApplication.getInjector(context).getLauncherAppComponent().inject(this);
    }

    void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    private static ComponentName getComponent(ItemInfo info) {
        // An AppInfo carries its component directly; any other item derives it from its intent,
        // which yields null for items with no intent, and acceptDrop then refuses them.
        return info instanceof AppInfo ? ((AppInfo) info).componentName : info.getTargetComponent();
    }

    @Override
    public boolean isDropEnabled() {
        // isShown is true only while this view and every ancestor are visible, so drops are taken
        // only while the target's bar is on screen.
        return isShown();
    }

    @Override
    public boolean acceptDrop(DragObject d) {
        ComponentName component = getComponent(d.dragInfo);
        return component != null && localAppsManager.containsPackage(component.getPackageName());
    }

    @Override
    public void onDrop(DragObject d) {
        LauncherAppsCompat.getInstance(getContext()).showAppDetailsForProfile(getComponent(d.dragInfo),
                d.dragInfo.user);
    }

    @Override
    public void onDragEnter(DragObject d) {
        setSelected(true);
    }

    @Override
    public void onDragOver(DragObject d) {
    }

    @Override
    public void onDragExit(DragObject d) {
        setSelected(false);
    }

    @Override
    public void getHitRectRelativeToDragLayer(Rect outRect) {
        mLauncher.getDragLayer().getDescendantRectRelativeToSelf(this, outRect);
    }
}
