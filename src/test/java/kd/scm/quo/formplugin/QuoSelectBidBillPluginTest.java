/*
 * Checks the bid-project picker for two supplier users. It covers which bids are listed, and in
 * what order. It also covers the checks run when a bill-number link is followed: each either
 * refuses with a message or opens the hall form that matches the bid's kind, by line or by total.
 */
package kd.scm.quo.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scm.quo.HostScript;

/** Picking a bid project and entering its hall. */
class QuoSelectBidBillPluginTest {

    @Test
    void listsTheUsersProjectsAndChecksEachBeforeTheHall() {
        HostScript host = new HostScript("bidbill.json");
        // User 12 follows all three links, and each is refused for its own reason, in row order:
        // not enrolled, deposit unpaid, qualification failed.
        String shown = host.run("login 12\nopen quo_itemselect\nshow entryentity\nlink billno 0\nlink billno 1\nlink billno 2");
        // not in enrolment, with B's supplier; newest opening first
        assertTrue(shown.contains("entryentity: 3 rows\n"
                + "entryentity[0] id=0 seq=1 billno=JJ-005 billname=轴承竞价（已终止） opendate=2026-01-04 09:00:00 bidstatus=项目已终止 bidbillid=504\n"
                + "entryentity[1] id=0 seq=2 billno=JJ-004 billname=轴承竞价（按行） opendate=2026-01-03 09:00:00 bidstatus=竞价中 bidbillid=503\n"
                + "entryentity[2] id=0 seq=3 billno=JJ-003 billname=轴承竞价（按总额） opendate=2026-01-02 09:00:00 bidstatus=竞价中 bidbillid=502\n"
                + "message: 您尚未报名参与该项目的竞价，请到“竞价查询”中进行报名。\n"
                + "message: 很遗憾，未缴纳保证金无法进入竞价大厅。\n"
                + "message: 资审未通过无法进入竞价大厅。\n"), shown);

        // For user 11, row 1, the by-line bid 503, opens the by-line hall.
        shown = host.run("close\nlogin 11\nopen quo_itemselect\nlink billno 1");
        assertTrue(shown.contains("open quo_bidhallbyentry bidBillId=503"), shown);
        // Row 2, the by-total bid 502, opens the total hall.
        assertTrue(host.run("close\nlink billno 2").contains("open quo_bidhall bidBillId=502"));
    }
}
