package com.belriza.simplesearchlauncher.utils;

import android.os.Trace;

/**
 * Marks sections of work in the system trace, so they show up in a systrace capture.
 */
public final class TraceUtil {

    /** Trace section names longer than this are rejected by the platform. */
    private static final int MAX_SECTION_NAME_LENGTH = 127;

    private TraceUtil() {}

    public static void beginSection(String sectionName) {
        Trace.beginSection(sectionName.length() > MAX_SECTION_NAME_LENGTH
                ? sectionName.substring(0, MAX_SECTION_NAME_LENGTH) : sectionName);
    }

    /** Ends the section most recently begun on this thread. */
    public static void endSection() {
        Trace.endSection();
    }
}
