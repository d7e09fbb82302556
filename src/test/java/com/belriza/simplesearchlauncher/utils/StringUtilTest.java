/*
 * Checks StringUtil's phone-number test and initials against sample strings.
 */
package com.belriza.simplesearchlauncher.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

    @Test
    public void typedPhoneNumberIsRecognisedForTheCallResult() {
        assertTrue(StringUtil.looksLikePhoneNumber("+1 (555) 234-5678"));
        assertTrue(StringUtil.looksLikePhoneNumber("5552345678"));
        // Ten digits starting with 0 are rejected, while the same length starting with 5 is
        // accepted.
        assertFalse(StringUtil.looksLikePhoneNumber("0552345678"));
        assertFalse(StringUtil.looksLikePhoneNumber("pizza 555"));
    }

    @Test
    public void initialsTakeTheFirstLettersOfTwoWords() {
        // Only the first two words count: "big red apple" gives "BR".
        assertEquals("BR", StringUtil.getInitials("big red apple"));
        // Leading spaces are skipped, and a word starting with a digit adds no letter: "  4 apple"
        // gives "A".
        assertEquals("A", StringUtil.getInitials("  4 apple"));
    }
}
