/*
 * Fixes the clock and lists bid bills as user 11. Only bills open to everyone or to the user's
 * supplier are listed, each with its supplier enrolment status. The refresh stores bid status B on
 * bill 501 and leaves 500 at A. Enrolling from 500 opens the enrol dialog with the bill's name.
 * The bid hall opens the whole hall for 502 and the per-entry hall for 503.
 */
package kd.scm.quo.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.quo.HostScript;

/** The bid bill list, its enrolment deadline, enrol and bid hall. */
class QuoBidBillListPluginTest {

    @Test
    void listsTheUsersBidBillsClosesPastEnrolmentAndOpensEnrolOrHall() {
        HostScript host = new HostScript("bidbill.json");
        // A fixed now makes the status that refresh derives from the bills' dates the same on
        // every run.
        TimeServiceHelper.setNow(Timestamp.valueOf("2026-06-01 10:00:00"));
        String shown = host.run("login 11\nlist quo_bidbill\nop refresh\nshow list");
        // open to all, or with the user's supplier; neither the unaudited JJ-006 nor JJ-007 (invites B only)
        assertTrue(shown.contains("list quo_bidbill: 5 rows") && !shown.contains("JJ-006") && !shown.contains("JJ-007"), shown);
        assertTrue(shown.matches("(?s).*id=502 [^\n]*supplierstatus=已报名\n.*"), shown);
        assertTrue(shown.matches("(?s).*id=501 [^\n]*bidstatus=B [^\n]*supplierstatus=未报名\n.*"), shown);
        // Reading sou_bidbill directly shows the list refresh persisted the new status, not only
        // displayed it.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(501L, "sou_bidbill", "bidstatus").getString("bidstatus"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(500L, "sou_bidbill", "bidstatus").getString("bidstatus"));

        assertTrue(host.run("select 500\nop enroll").contains("open quo_bidenroll bidBillId=500 bidName=轴承竞价（报名中）"));
        assertTrue(host.run("close\nselect 502\nop bidhall").contains("open quo_bidhall bidBillId=502"));
        // Each command starts with close, to leave the dialog the previous command opened.
        assertTrue(host.run("close\nselect 503\nop bidhall").contains("open quo_bidhallbyentry bidBillId=503"));
    }
}
