package com.alronia.jigsaw.listeners;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.alronia.jigsaw.JigsawActivity;
import com.alronia.jigsaw.services.analytics.models.CloseMethod;

/**
 * Create an OnClickListener for any view which is wrapped by an {@link JigsawActivity} that will
 * finish the {@link JigsawActivity} when clicked.
 */
public final class FinishingOnClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        Context context = view.getContext();

        // Tested before the plain Activity case so the close method is passed on. Any other
        // context leaves the click with no effect.
        if (context instanceof JigsawActivity) {
            ((JigsawActivity) context).finish(CloseMethod.VIEW_TOUCH);
        } else if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
