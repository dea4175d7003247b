// Replacement for the shared SCM library's kd.scm.common.util.DateUtil: date formatting, parsing and month arithmetic.
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_PATTERN = "yyyy-MM-dd";

    private DateUtil() {
    }

    /** The end of the given day as text, "yyyy-MM-dd 23:59:59". */
    public static String getFormatEndDate(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(DATE_PATTERN).format(date) + " 23:59:59";
    }

    /**
     * Parses text with the pattern; with a null pattern "yyyy-MM-dd HH:mm:ss" is tried, then
     * "yyyy-MM-dd". Null for blank or unparseable text.
     */
    public static Date string2date(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String[] patterns = pattern == null ? new String[] {DATE_TIME_PATTERN, DATE_PATTERN} : new String[] {pattern};
        for (String p : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(p);
                format.setLenient(false);
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /** The date as text in the pattern ("yyyy-MM-dd HH:mm:ss" when null); "" for a null date. */
    public static String date2str(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern == null ? DATE_TIME_PATTERN : pattern).format(date);
    }

    /**
     * The first day of the month that lies the given number of months before the date, as
     * "yyyy-MM-dd HH:mm:ss" (e.g. 2026-08-20 and 5 give "2026-03-01 00:00:00").
     */
    public static String getPreviousSomeMonthStingDate(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date == null ? new Date() : date);
        cal.add(Calendar.MONTH, -months);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(cal.getTime());
    }
}
