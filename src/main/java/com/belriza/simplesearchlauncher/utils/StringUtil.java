/*
 * String helpers for search and display. Text is split into words, tested for letters, digits,
 * phone-number shape, camel case and English stop words, and normalised by stripping accents.
 * Search input becomes either a URL to open or an encoded web search query. Numbers, ratings and
 * percentages are formatted with DecimalFormat patterns that drop trailing zeros, and names are
 * reduced to up to two initials.
 */
package com.belriza.simplesearchlauncher.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class StringUtil {

    private static final String[] ENGLISH_STOP_WORDS = {
            "a", "an", "and", "are", "as", "at", "be", "but", "by", "for", "if", "in",
            "into", "is", "it", "no", "not", "of", "on", "or", "such", "that", "the",
            "their", "then", "there", "these", "they", "this", "to", "was", "will",
            "with"
    };
    /**
     * Lower-cased stop words used as a set for the case-insensitive lookup in isStopWord.
     */
    private static final Map<String, Boolean> ENGLISH_STOP_WORDS_MAP = new HashMap<>();
    static {
        for (String stopWord : ENGLISH_STOP_WORDS) {
            ENGLISH_STOP_WORDS_MAP.put(stopWord.toLowerCase(), true);
        }
    }

    /**
     * Sums the lengths of the words that hold an ASCII letter: "ab1 23 c" gives ab1 (3) plus c
     * (1), which is 4, while "23" is skipped.
     */
    public static int getLengthWordsWithLetter(String string) {
        int length = 0;
        if (string != null && !string.isEmpty()) {
            List<String> wordsList = getWordsList(string);
            for (String word : wordsList) {
                if (word != null && !word.isEmpty()) {
                    if (containsLetter(word)) {
                        length += word.length();
                    }
                }
            }
        }
        return length;
    }

    /**
     * The whole string must match: an optional country code, an optional bracket or separator,
     * three digits not starting with 0, another such group, then four digits, so "(555) 123-4567"
     * and "555-123-4567" both pass.
     */
    public static boolean looksLikePhoneNumber(String string) {
        boolean isPhoneNumber = false;
        String pattern = "(\\+?\\d{1,3})?(\\s)?([-.\\(])?(\\s)?[1-9]\\d{2}([-.\\)"
                + "])?(\\s)?[1-9]\\d{2}([-.\\s])?\\d{4}";
        if (string != null && !string.isEmpty()) {
            isPhoneNumber = string.matches(pattern);
        }
        return isPhoneNumber;
    }

    public static String getWebSearchUrl(String searchTerm) {
        String webSearchString = null;
        if (searchTerm != null && !searchTerm.isEmpty()) {
            boolean looksLikeURL = Patterns.WEB_URL.matcher(searchTerm).matches();
            String lowerSearchTerm = searchTerm.toLowerCase();
            if (looksLikeURL && (lowerSearchTerm.startsWith("http://") ||
                    lowerSearchTerm.startsWith("https://"))) {
                webSearchString = searchTerm;
            } else if (looksLikeURL && !lowerSearchTerm.startsWith("rtsp://")) {
                webSearchString = "http://" + searchTerm;
            } else {
                try {
                    // The term is URL-encoded as UTF-8, so "cat pics" is sent as cat+pics.
                    webSearchString = "http://www.google.com/search?q=" + URLEncoder.encode
                            (searchTerm, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        }
        return webSearchString;
    }

    public static boolean isDigitOnly(String str) {
        // Only ASCII digits count, and the + quantifier makes the empty string return false.
        return str.matches("^[0-9]+$");
    }

    public static boolean containsLetter(String str) {
        // Only ASCII letters count, so a word made of accented or non-Latin letters returns false.
        return str.matches(".*[a-zA-Z]+.*");
    }

    public static List<String> getWordsList(String input) {
        List<String> wordsList = new ArrayList<>();
        if (input != null && !input.isEmpty()) {
            // The character class splits on whitespace, '-', '_', ',', '.', '(' and ')', so
            // "foo-bar_baz (x)" gives foo, bar, baz and x; a leading delimiter's empty piece is
            // dropped below.
            String[] wordsArray = input.split("[(\\s)(\\-)(\\_)(\\,)(\\.)]+");
            for (String word : wordsArray) {
                if (word != null && !word.isEmpty()) {
                    wordsList.add(word);
                }
            }
        }
        return wordsList;
    }

    public static String normalizeString(String orig) {
        // NFD splits accented letters into a base letter plus combining marks, which the pattern
        // then removes, and apostrophes are dropped too, so "Café l'été" becomes "Cafe lete".
        String nfdNormalizedString = Normalizer.normalize(orig, Normalizer.Form.NFD);
        Pattern nonLatinPattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return nonLatinPattern.matcher(nfdNormalizedString).replaceAll("").replaceAll("'", "");
    }

    /**
     * "#.#" keeps at most one decimal and drops a trailing zero, so 4.0 of 5 gives "4/5" and 4.5
     * gives "4.5/5"; the decimal separator follows the default locale.
     */
    public static String getFormattedRating(float rating, int maxValue) {
        StringBuffer decFormatter = new StringBuffer("#.#");
        DecimalFormat formatter = new DecimalFormat(decFormatter.toString());
        return formatter.format(rating) + "/" + maxValue;
    }

    public static String getFormattedRatingPercent(float rating, int maxValue) {
        StringBuffer decFormatter = new StringBuffer("#.#");
        DecimalFormat formatter = new DecimalFormat(decFormatter.toString());
        // A rating of 3.5 out of 5 gives 70, formatted as "70%"; a maxValue of 0 divides by zero
        // in float arithmetic.
        float calculatedPercent = (rating / maxValue) * 100;
        return formatter.format(calculatedPercent) + "%";
    }

    /**
     * Allows up to decimalDigitsCount optional decimals, so 2 builds "#.##" and formats 3.14159 as
     * "3.14".
     */
    public static String getFormattedDecimalNumber(float number, int decimalDigitsCount) {
        StringBuffer decFormatter = new StringBuffer("#.");
        for (int i = 0; i < decimalDigitsCount; ++i) {
            decFormatter.append("#");
        }
        DecimalFormat formatter = new DecimalFormat(decFormatter.toString());
        return formatter.format(number);
    }

    /**
     * Takes the first letter of each whitespace-separated word, upper-cased, and stops after two,
     * so "mary ann smith" gives "MA"; words without a letter add nothing, so "123 bob" gives "B".
     */
    public static String getInitials(String name) {
        String[] words = name.split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            String firstLetter = getFirstLetter(word);
            if (firstLetter != null) {
                builder.append(firstLetter);
            }
            if (builder.length() > 1) {
                break;
            }
        }
        return builder.toString();
    }

    private static String getFirstLetter(String word) {
        String result = null;
        for (int i = 0; i < word.length(); ++i) {
            char c = word.charAt(i);
            if (Character.isLetter(c)) {
                result = String.valueOf(Character.toUpperCase(c));
                break;
            }
        }
        return result;
    }

    /**
     * The comparisons are strict, so 1000 stays "1000", 1500 gives "1.5K", 2500000 gives "2.5M"
     * and exactly 1000000 gives "1000K"; negative numbers are printed as they are.
     */
    public static String getFormattedNumber(long number) {
        String result;
        if (number > 1000000) {
            double millions = number / 1000000.0;
            result = new DecimalFormat("#.#").format(millions) + "M";
        } else if (number > 1000) {
            double thousands = number / 1000.0;
            result = new DecimalFormat("#.#").format(thousands) + "K";
        } else {
            result = Long.toString(number);
        }

        return result;
    }

    /**
     * Splits before every upper-case letter that follows a lower-case one, so "WhiteHouseTour"
     * gives White, House and Tour; input with no such boundary, or shorter than two characters,
     * gives null rather than an empty list.
     */
    public static List<String> findCamelCaseWords(String input) {
        List<String> result = null;

        // Need at least two characters to have CamelCase
        if(input != null && input.length() > 1) {
            List<Integer> splitIndices = null;

            // Leading capitalization is not checked, so WhiteHouse is CamelCase
            // whereas Whitehouse is considered a single word.
            for(int i = 0; i < input.length(); i++) {
                if(i > 0) {
                    if (Character.isUpperCase(input.charAt(i)) && Character.isLowerCase(input.charAt(i-1))) {
                        if(splitIndices == null) {
                            splitIndices = new ArrayList<>();
                        }
                        splitIndices.add(i);
                    }
                }
            }

            if(splitIndices != null) {
                result = new ArrayList<>();
                int offset = 0;
                int end = 0;

                for(int splitIndex : splitIndices) {
                    end = splitIndex;
                    result.add(input.substring(offset, end));
                    offset = end;
                }

                // The last piece runs from the final split index to the end of the input.
                result.add(input.substring(end));
            }
        }

        return result;
    }

    /**
     * Only implemented for English locale. Otherwise returns false.
     * TODO: Improve to handle multiple languages
     */
    public static boolean isStopWord(String input) {
        // The && is evaluated before the ?:, so the map lookup happens only for non-empty input
        // under a default locale whose language starts with "en".
        return !TextUtils.isEmpty(input) && Locale.getDefault().getLanguage().startsWith("en") ?
                ENGLISH_STOP_WORDS_MAP.containsKey(input.toLowerCase()) : false;
    }

    /**
     * <p>Checks if a CharSequence is empty ("") or null.</p>
     *
     * <pre>
     * StringUtil.isEmpty(null)      = true
     * StringUtil.isEmpty("")        = true
     * StringUtil.isEmpty(" ")       = false
     * StringUtil.isEmpty("bob")     = false
     * StringUtil.isEmpty("  bob  ") = false
     * </pre>
     *
     * @param cs  the CharSequence to check, may be null
     * @return {@code true} if the CharSequence is empty or null
     */
    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

}
