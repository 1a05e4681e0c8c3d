/*
 * Converts text between Cyrillic and Latin with paired lookup tables. cyr2lat and lat2cyr each
 * pass one pair of tables into convert. At each position, convert takes the first table entry that
 * matches, so the order of the entries decides between overlapping spellings. Matching is
 * case-sensitive.
 */
package com.ixdalio.radiocent.impl.utils;

/**
 * Russian transliteration of lower-case text; characters outside the tables are kept as they are.
 */
public class Translit {

    private static final String[] CYR = {"а", "б", "в", "г", "д", "е", "ё", "ж", "з", "и", "й", "к", "л", "м",
            "н", "о", "п", "р", "с", "т", "у", "ф", "х", "ц", "ч", "ш", "щ", "ъ", "ы", "ь", "э", "ю", "я"};

    /**
     * Uses the same index as CYR. The hard and soft signs map to "", so they disappear from the
     * output.
     */
    private static final String[] CYR_TO_LAT = {"a", "b", "v", "g", "d", "e", "yo", "zh", "z", "i", "y", "k", "l", "m",
            "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"};

    // Longer letter groups come first, so "shch" is read before "sh" and "sh" before "s".
    private static final String[] LAT = {"shch", "sch", "zh", "kh", "ts", "ch", "sh", "yu", "ya", "yo", "ju", "ja",
            "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
            "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};

    /**
     * Uses the same index as LAT. Several spellings fold into one letter, so a round trip can
     * change the text. For example, cyr2lat("й") gives "y", which lat2cyr turns into "ы".
     */
    private static final String[] LAT_TO_CYR = {"щ", "щ", "ж", "х", "ц", "ч", "ш", "ю", "я", "ё", "ю", "я",
            "а", "б", "к", "д", "е", "ф", "г", "х", "и", "дж", "к", "л", "м",
            "н", "о", "п", "к", "р", "с", "т", "у", "в", "в", "кс", "ы", "з"};

    public static String lat2cyr(String text) {
        return convert(text, LAT, LAT_TO_CYR);
    }

    public static String cyr2lat(String text) {
        return convert(text, CYR, CYR_TO_LAT);
    }

    private static String convert(String text, String[] from, String[] to) {
        // The doubled capacity is only a size hint. One letter can grow into up to four, and the
        // builder expands when it needs to.
        StringBuilder result = new StringBuilder(text.length() * 2);
        int pos = 0;
        while (pos < text.length()) {
            int match = -1;
            // Stops at the first hit in table order. For example, "shchi" matches "shch" at 0 and
            // gives "щ", then "i" gives "и", so the result is "щи".
            for (int i = 0; i < from.length && match == -1; i++) {
                if (text.startsWith(from[i], pos)) {
                    match = i;
                }
            }
            if (match == -1) {
                // An unmatched character is copied as it is. An empty text returns "", and a null
                // text throws when its length is read.
                result.append(text.charAt(pos));
                pos++;
            } else {
                result.append(to[match]);
                pos += from[match].length();
            }
        }
        return result.toString();
    }
}
