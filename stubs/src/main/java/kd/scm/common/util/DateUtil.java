// Replacement for the shared SCM library's kd.scm.common.util.DateUtil: date formatting, parsing and month arithmetic.
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private DateUtil() {
    }

    /** The end of the given day as text, "yyyy-MM-dd 23:59:59". */
    public static String getFormatEndDate(Date date) {
        return new SimpleDateFormat(DATE_PATTERN).format(date) + " 23:59:59";
    }

    /**
     * Parses text as "yyyy-MM-dd HH:mm:ss", else as "yyyy-MM-dd" (the pattern is passed as null by
     * every caller). Null for unparseable text.
     */
    public static Date string2date(String text, String pattern) {
        for (String p : new String[] {DATE_TIME_PATTERN, DATE_PATTERN}) {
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

    /** The date as text in the pattern. */
    public static String date2str(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The first day of the month that lies the given number of months before the date, as
     * "yyyy-MM-dd HH:mm:ss" (e.g. 2026-08-20 and 5 give "2026-03-01 00:00:00").
     */
    public static String getPreviousSomeMonthStingDate(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, -months);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(cal.getTime());
    }
}
