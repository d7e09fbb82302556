package com.miletix.smartlauncher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Looks up views by the text they show, for the tests. */
public final class TestViews {

    private TestViews() {
    }

    /** The first text view in the tree, depth first, that shows exactly the text; null if none does. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
