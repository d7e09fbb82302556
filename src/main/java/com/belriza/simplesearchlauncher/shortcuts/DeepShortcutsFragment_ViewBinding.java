/*
 * Assigns DeepShortcutsFragment's two ButterKnife fields from the inflated view, then clears them
 * on unbind. The constructor fails if either view id is missing or the container is not a
 * LinearLayout.
 */
package com.belriza.simplesearchlauncher.shortcuts;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenui.theme.launcher.asus.R;

public class DeepShortcutsFragment_ViewBinding<T extends DeepShortcutsFragment> implements Unbinder {
  protected T target;

  public DeepShortcutsFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mBackgroundWash = Utils.findRequiredView(source, R.id.background_wash, "field 'mBackgroundWash'");
    target.mShortcutContainer = Utils.findRequiredViewAsType(source, R.id.deep_shortcuts_container, "field 'mShortcutContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the target is cleared after the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mBackgroundWash = null;
    target.mShortcutContainer = null;

    this.target = null;
  }
}
