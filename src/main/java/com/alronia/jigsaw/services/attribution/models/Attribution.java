/*
 * Holds an attribution's text and link; NO_ATTRIBUTION is a shared instance whose text and link
 * are both null.
 */
package com.alronia.jigsaw.services.attribution.models;

import android.text.TextUtils;

public class Attribution {

    public static final Attribution NO_ATTRIBUTION = new Attribution();

    private String text;
    private String link;

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }

    /**
     * True only when both text and link are non-null and non-empty.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(text) && !TextUtils.isEmpty(link);
    }
}
