package com.belriza.simplesearchlauncher.jigsaw;

import android.content.Context;
import android.content.Intent;

import com.miletix.smartlauncher.Launcher;

public class JigsawEventReceiver extends AbstractJigsawEventReceiver {

  @Override
  public void onReceive(final Context context, final Intent intent) {
    final String action = intent.getAction();
    // Only search is handled here; every other action, including HANDLE_PLACES, goes to the base
    // receiver.
    switch (action) {
      case "com.alronia.jigsaw.HANDLE_SEARCH":
        startSearchActivity(context);
        break;
      default:
        super.onReceive(context, intent);
    }
  }

  /**
   * Launches an activity for performing a search.
   *
   * @param context
   *    The context.
   */
  private static void startSearchActivity(final Context context) {
    // An assist intent aimed explicitly at Launcher. NEW_TASK is required because a receiver's
    // context is not an activity.
    Intent intent = new Intent(Intent.ACTION_ASSIST);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setClass(context, Launcher.class);
    context.startActivity(intent);
  }
}
