package com.belriza.simplesearchlauncher.jigsaw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alronia.screen.PlanHelper;
import com.belriza.simplesearchlauncher.activity.CardActivity;
import com.belriza.simplesearchlauncher.model.itemdata.SuggestionEntityData;

/**
 * Listens for broadcasts sent by an activity in a Jigsaw card. These events happen when a certain
 * action needs to occur at the system level (i.e. outside of the card's context).
 */
public abstract class AbstractJigsawEventReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, final Intent intent) {
    final String action = intent.getAction();
    // A broadcast without an action would throw on this String switch. Unmatched actions are
    // ignored, which lets subclasses delegate their leftovers here.
    switch (action) {
      case "com.alronia.jigsaw.HANDLE_PLACES": {
        final String label =
            intent.getStringExtra("com.alronia.jigsaw.HANDLE_PLACES.label");
        final String plan =
            intent.getStringExtra("com.alronia.jigsaw.HANDLE_PLACES.plan");

        startPlacesActivity(context, label, plan);
        break;
      }
      default:
        // Do nothing.
    }
  }

  /**
   * Launches an activity for displaying additional places information.
   *
   * @param context
   *    The context.
   * @param label
   *    The label of the places to browse.
   * @param plan
   *    The plan used to build the browse intent.
   */
  private static void startPlacesActivity(
      final Context context,
      final String label,
      final String plan) {
    final Intent intent = PlanHelper.getBrowseIntent(
        SuggestionEntityData.SubEntityType.PLACE,
        plan,
        label);
    // Pins the browse intent to CardActivity in this app's own package instead of letting it
    // resolve elsewhere.
    intent.setClassName(context.getPackageName(), CardActivity.class.getCanonicalName());
    // NEW_TASK is required when starting from a receiver's context; CLEAR_TASK discards any
    // existing task for the activity, so the places view starts fresh.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    context.startActivity(intent);
  }
}
