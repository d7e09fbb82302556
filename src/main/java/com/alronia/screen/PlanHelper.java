/*
 * Builds a view-entity intent for a plan. The plan string becomes the id "_plan_" + plan, which is
 * used both as the last path segment of a content URI under a fixed authority and inside the
 * SuggestionEntityData extra, together with the title, the given sub-entity type and a fixed -1.
 */
package com.alronia.screen;

import android.content.Intent;
import android.net.Uri;

import com.belriza.simplesearchlauncher.model.itemdata.SuggestionEntityData;

public class PlanHelper {
    public static Intent getBrowseIntent(final SuggestionEntityData.SubEntityType pType,
                                         final String pPlan,
                                         final String pTitle) {
        final Intent tIntent = new Intent("com.belriza.ACTION_VIEW_ENTITY");
        final String tID = "_plan_" + pPlan;
        final Uri.Builder tUriBuilder = new Uri.Builder();
        tUriBuilder.scheme("content");
        tUriBuilder.authority("com.belriza");
        tUriBuilder.appendPath("suggestion");
        tUriBuilder.appendPath(tID);
        tIntent.setData(tUriBuilder.build());
        tIntent.putExtra("EXTRA_ENTITY",
            new SuggestionEntityData(
                pTitle,
                tID,
                -1,
                pPlan,
                pType
            )
        );
        return tIntent;
    }
}
