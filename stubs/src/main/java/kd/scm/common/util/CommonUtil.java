// Replacement for the shared SCM library's kd.scm.common.util.CommonUtil: number conversion and the server's base URL.
package kd.scm.common.util;

import java.math.BigDecimal;

public class CommonUtil {

    /** System property holding the server's base URL. */
    private static final String DOMAIN_URL_PROPERTY = "kd.domain.url";

    private CommonUtil() {
    }

    /** The value as a BigDecimal; ZERO for null, blank, "null" or text that is not a number. */
    public static BigDecimal getBigDecimalPro(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        if (text.isEmpty() || "null".equalsIgnoreCase(text)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** The server's base URL (setting kd.domain.url) without trailing slashes. */
    public static String getDomainUrlWidthouSlash() {
        String url = System.getProperty(DOMAIN_URL_PROPERTY, "http://localhost:8080/ierp").trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
