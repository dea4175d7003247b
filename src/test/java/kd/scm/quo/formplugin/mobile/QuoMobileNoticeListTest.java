package kd.scm.quo.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.quo.HostScript;

/** The per-tab filters of the mobile notice and bid lists. */
class QuoMobileNoticeListTest {

    @Test
    void eachTabKeepsTheRowsItsFilterSelects() {
        HostScript host = new HostScript("home.json");
        // The clock is fixed so that the "not past due" part of the filter selects the same
        // notices on every run.
        TimeServiceHelper.setNow(Timestamp.valueOf("2026-12-10 09:00:00"));
        // supplier side: biztype 1 / 3, audited, not past due, confirmed, open to all or to the user's supplier
        String quo = host.run("login 11\nopen quo_mobnoticelist activeTab=unreceipt mainappid=quo\nshow list\ntab tabap uncheck\nshow list");
        assertTrue(quo.contains("list quo_mobnoticelist: 1 rows\nlist[0] id=610 "), quo);
        assertTrue(quo.contains("list quo_mobnoticelist: 1 rows\nlist[0] id=611 "), quo);
        // purchaser side: no scope test, so GG-013 (for another supplier) is listed too
        String pur = host.run("close\nopen quo_mobnoticelist activeTab=unreceipt mainappid=pur\nshow list");
        assertTrue(pur.contains("list quo_mobnoticelist: 2 rows\nlist[0] id=610 ") && pur.contains("\nlist[1] id=612 "), pur);

        // a tab without rows shows the info panel instead of the list
        String empty = host.run("close\nlogin 12\nopen quo_mobnoticelist activeTab=uncheck mainappid=quo\nshow list\nshow flexinfo");
        assertTrue(empty.contains("list quo_mobnoticelist: 0 rows\nflexinfo = \n"), empty);
        // An empty tab hides the list control itself, not just its rows.
        assertTrue(!host.runner.currentView().isVisible("billlistap"));

        String bids = host.run("close\nopen quo_mobbidbilllist activeTab=noreceipt\nshow list\ntab tabap all\nshow list");
        // (?s) lets .* span newlines, so this checks both the row count and the id order 600, 601,
        // 602, 607.
        assertTrue(bids.matches("(?s).*: 4 rows\nlist\\[0\\] id=600 .*\nlist\\[1\\] id=601 .*\nlist\\[2\\] id=602 .*\nlist\\[3\\] id=607 .*"), bids);
        // The all tab drops the noreceipt filter and lists every bid bill, 8 rows.
        assertTrue(bids.contains("list quo_mobbidbilllist: 8 rows"), bids);
    }
}
