// Stand-in for the host platform's kd.bos.servicehelper.TimeServiceHelper: the clock (settable for tests).
package kd.bos.servicehelper;

import java.util.Calendar;
import java.util.Date;

public class TimeServiceHelper {

    private static volatile Date fixedNow;

    /** The current time: the time set by setNow, else the real clock. */
    public static Date now() {
        Date fixed = fixedNow;
        return fixed == null ? new Date() : new Date(fixed.getTime());
    }

    /** Today at 00:00:00. */
    public static Date today() {
        Calendar c = Calendar.getInstance();
        c.setTime(now());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Stand-in only: fixes the clock; null returns to the real clock. */
    public static void setNow(Date now) {
        fixedNow = now == null ? null : new Date(now.getTime());
    }
}
