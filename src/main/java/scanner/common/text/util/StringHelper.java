package scanner.common.text.util;

import app.util.TextUtil;

/**
 * String helpers for file names; the builder helpers are TextUtil's.
 */
public class StringHelper extends TextUtil {

    public static String concat(String first, String second) {
        return first + second;
    }
}
