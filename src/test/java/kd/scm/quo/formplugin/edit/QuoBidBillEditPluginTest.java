/*
 * Runs as user 12 on bill 502: the status tab shows, the supplier entries show only that user's
 * row, and the bid hall is refused because the qualification review failed. On bill 506, enrolling
 * and confirming fills that row's enrolling user and sets its status to B, and a second enrolment
 * is refused. User 11 on bill 503 gets the per-entry bid hall.
 */
package kd.scm.quo.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scm.quo.HostScript;

/** The bid bill view: status tab, the user's own rows, enrol and bid hall. */
class QuoBidBillEditPluginTest {

    @Test
    void showsStatusTabAndOwnRowsEnrolsAndChecksTheHall() {
        HostScript host = new HostScript("bidbill.json");
        String shown = host.run("login 12\nopen quo_bidbill 502\nshow status_tabap\nshow supquoentry\nop bidhall");
        assertTrue(shown.contains("status_tabap = dtab\nsupquoentry: 1 rows\nsupquoentry[0] id=5023 seq=1 entrysupplier=乙供应商(302)"), shown);
        assertTrue(shown.contains("message: 资审未通过无法进入竞价大厅。"), shown);

        // The second enroll comes last, so its refusal must be the final line of the transcript.
        shown = host.run("close\nopen quo_bidbill 506\nop enroll\nop confirm\nshow supquoentry\nop enroll");
        assertTrue(shown.contains("op enroll: success\nopen quo_bidenroll bidBillId=506"), shown);
        assertTrue(shown.matches("(?s).*supquoentry\\[0\\] id=5062 [^\n]*supenroll=乙用户\\(12\\) [^\n]*supentrystatus=B.*"), shown);
        assertTrue(shown.endsWith("message: 您已报名，无需再次报名。\n"), shown);

        assertTrue(host.run("close\nlogin 11\nopen quo_bidbill 503\nop bidhall").contains("open quo_bidhallbyentry bidBillId=503"));
    }
}
