// Replacement for the shared SCM library's kd.scm.common.util.SouBidHallUtil: remaining bidding time and ordering of bid quotes.
package kd.scm.common.util;

import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BidStatusEnum;

public class SouBidHallUtil {

    private SouBidHallUtil() {
    }

    /**
     * Remaining bidding time of a bid bill in milliseconds, never negative. Without a snapshot
     * it is opendate + bidtime minutes - now. With a snapshot (bidrestoftime, taken at pausetime
     * by a pause or a delay) it is the snapshot itself while the bill is paused, and the snapshot
     * minus the time since pausetime otherwise.
     */
    public static long getRestOfTime(DynamicObject bidBill) {
        long now = TimeServiceHelper.now().getTime();
        long snapshot = has(bidBill, "bidrestoftime") ? bidBill.getLong("bidrestoftime") : 0L;
        Date pauseTime = has(bidBill, "pausetime") ? bidBill.getDate("pausetime") : null;
        long rest;
        if (snapshot > 0L && pauseTime != null) {
            if (BidStatusEnum.PAUSED.getVal().equals(bidBill.getString("bidstatus"))) {
                rest = snapshot;
            } else {
                rest = snapshot - (now - pauseTime.getTime());
            }
        } else {
            Date openDate = bidBill.getDate("opendate");
            if (openDate == null) {
                return 0L;
            }
            rest = openDate.getTime() + bidBill.getLong("bidtime") * 60L * 1000L - now;
        }
        return Math.max(rest, 0L);
    }

    /** Sorts quote rows in place by quotedate: direction -1 newest first, otherwise oldest first; rows without a date go last. */
    public static void sortByQuoteDate(DynamicObjectCollection quoteRows, int direction) {
        Comparator<DynamicObject> byDate = (a, b) -> {
            Date da = a.getDate("quotedate");
            Date db = b.getDate("quotedate");
            if (da == null || db == null) {
                return da == null ? (db == null ? 0 : 1) : -1;
            }
            return direction < 0 ? db.compareTo(da) : da.compareTo(db);
        };
        quoteRows.sort(byDate);
    }

    private static boolean has(DynamicObject obj, String property) {
        return obj.getDataEntityType().getProperties().containsKey(property);
    }
}
