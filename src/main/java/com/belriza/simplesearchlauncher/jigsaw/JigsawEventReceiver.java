/*
 * Handles the Jigsaw broadcast actions that need the launcher itself: search, streaming an app,
 * all apps, settings and the terms of service page. Each handled action starts an activity with
 * FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a receiver's
 * non-activity context. Any other action, including HANDLE_PLACES, is passed to the base receiver.
 */
package com.belriza.simplesearchlauncher.jigsaw;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belriza.simplesearchlauncher.settings.SettingsActivity;
import com.belriza.simplesearchlauncher.utils.LaunchUtil;
import com.miletix.smartlauncher.Launcher;
import com.zenui.theme.launcher.asus.R;

public class JigsawEventReceiver extends AbstractJigsawEventReceiver {

  @Override
  public void onReceive(final Context context, final Intent intent) {
    final String action = intent.getAction();
    // HANDLE_PLACES and unknown actions go to the base receiver.
    switch (action) {
      case "com.alronia.jigsaw.HANDLE_SEARCH":
        startSearchActivity(context);
        break;
      case "com.alronia.jigsaw.HANDLE_STREAM":
        // A missing package extra arrives as null, which startStreamApp ignores.
        startStreamApp(context, intent.getStringExtra("com.alronia.jigsaw.HANDLE_STREAM.package"));
        break;
      case "com.alronia.jigsaw.HANDLE_ALL_APPS": {
        // Launcher opens its drawer for this action.
        Intent allApps = new Intent(action);
        allApps.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The new intent reuses the received action string, and setClass aims it explicitly at
        // this app's Launcher.
        allApps.setClass(context, Launcher.class);
        context.startActivity(allApps);
        break;
      }
      case "com.alronia.jigsaw.HANDLE_SETTINGS": {
        Intent settings = new Intent(context, SettingsActivity.class);
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(settings);
        break;
      }
      case "com.alronia.jigsaw.HANDLE_TERMS_OF_SERVICE": {
        // The terms URL comes from a string resource and is opened through
        // LaunchUtil.startActivitySafely rather than a direct startActivity call.
        Intent terms = new Intent(Intent.ACTION_VIEW,
            Uri.parse(context.getString(R.string.terms_of_service_url)));
        terms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LaunchUtil.startActivitySafely(context, terms);
        break;
      }
      default:
        super.onReceive(context, intent);
    }
  }

  /**
   * Opens the streamed app: its launch activity when installed, else its store page.
   */
  private static void startStreamApp(final Context context, final String packageName) {
    if (packageName == null) {
      return;
    }
    // getLaunchIntentForPackage returns null when the package has no launchable activity, for
    // example when it is not installed. In that case the market details URI for the package is
    // used instead.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
    if (intent == null) {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    LaunchUtil.startActivitySafely(context, intent);
  }

  /**
   * Launches an activity for performing a search.
   *
   * @param context
   *    The context.
   */
  private static void startSearchActivity(final Context context) {
    // ACTION_ASSIST is aimed explicitly at Launcher through setClass, so it is not resolved
    // against other assist handlers.
    Intent intent = new Intent(Intent.ACTION_ASSIST);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setClass(context, Launcher.class);
    context.startActivity(intent);
  }
}
