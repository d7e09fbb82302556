package com.belriza.simplesearchlauncher.allapps;

import android.content.Context;
import android.icu.text.Normalizer2;

import java.util.Locale;

/**
 * Names the alphabetical section an app label falls in: its first letter without accents, upper
 * case, in the device's locale; labels that start with anything else go under "#".
 */
public class AlphabeticalAppsSectionsHelper {
    private static final String MISC_SECTION = "#";

    private final Locale mLocale;
    private final Normalizer2 mNormalizer = Normalizer2.getNFDInstance();

    public AlphabeticalAppsSectionsHelper(Context context) {
        mLocale = context.getResources().getConfiguration().getLocales().get(0);
    }

    public String getSectionName(String label) {
        if (label == null) {
            return MISC_SECTION;
        }
        String trimmed = label.trim();
        if (trimmed.isEmpty()) {
            return MISC_SECTION;
        }
        int first = trimmed.codePointAt(0);
        if (!Character.isLetter(first)) {
            return MISC_SECTION;
        }
        // Decompose and keep the base letter only, so "É" files under "E".
        String base = mNormalizer.normalize(new String(Character.toChars(first)));
        return base.substring(0, Character.charCount(base.codePointAt(0))).toUpperCase(mLocale);
    }
}
