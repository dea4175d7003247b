// Replacement for the shared SCM library's kd.scm.common.util.ValidateMatchUtil: checks typed text.
package kd.scm.common.util;

import java.util.regex.Pattern;

public class ValidateMatchUtil {

    private static final Pattern DECIMAL = Pattern.compile("\\d+(\\.\\d+)?");

    private ValidateMatchUtil() {
    }

    /** True for a plain non-negative decimal number such as "12" or "12.50"; false for signs, spaces, letters or other characters. */
    public static boolean isDouble(String text) {
        return DECIMAL.matcher(text).matches();
    }
}
