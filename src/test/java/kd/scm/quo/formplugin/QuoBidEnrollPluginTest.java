/*
 * Tests bid enrolment through the host runner. A fresh store is loaded from bidbill.json, the
 * clock is fixed, and commands log in, select a bill and run enroll and confirm. Results are
 * checked in the printed output and by reloading the bill with bill(), which reads enrollnum and
 * the supplier rows.
 */
package kd.scm.quo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.quo.HostScript;

/** Enrolment in a bid, from the bid bill list. */
class QuoBidEnrollPluginTest {

    /**
     * Only the enrolment count and the supplier-row fields that the assertions read are loaded.
     */
    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "quo_bidbill",
                "id,enrollnum,supquoentry.entrysupplier,supquoentry.supenroll,supquoentry.supentrystatus,supquoentry.supenrolldate");
    }

    @Test
    void confirmStoresTheUsersSupplierRowAndCountsTheEnrolment() {
        HostScript host = new HostScript("bidbill.json");
        Timestamp now = Timestamp.valueOf("2026-06-01 10:00:00");
        // The fixed clock lets the stored supenrolldate be compared exactly with now.
        TimeServiceHelper.setNow(now);
        String shown = host.run("login 11\nlist quo_bidbill\nselect 500\nop enroll\nshow supplier\nop confirm");
        assertTrue(shown.contains("supplier = 甲供应商(301)\nmessage: 报名成功。\nclose quo_bidenroll"), shown);
        DynamicObject bill = bill(500L);
        // Bill 500 ends up with one enrolment and one row, which is the row the confirm added.
        assertEquals(1, bill.getInt("enrollnum"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("supquoentry");
        assertEquals(1, rows.size());
        assertEquals(301L, rows.get(0).getLong("entrysupplier_id"));
        assertEquals(11L, rows.get(0).getLong("supenroll_id"));
        // The new row holds the user's supplier 301, the logged-in user 11 as enroller, status A
        // and the fixed time.
        assertEquals("A", rows.get(0).getString("supentrystatus"));
        assertEquals(now.getTime(), rows.get(0).getDate("supenrolldate").getTime());

        // A second enroll by the same user on the same bill is refused.
        assertTrue(host.run("select 500\nop enroll").contains("message: 您已报名，无需再次报名。"));
    }

    @Test
    void enrolmentRules() {
        HostScript host = new HostScript("bidbill.json");
        TimeServiceHelper.setNow(Timestamp.valueOf("2026-06-01 10:00:00"));
        // invited supplier: its own row is filled, no second row; check type 3 needs no examination
        host.run("login 12\nlist quo_bidbill\nselect 506\nop enroll\nop confirm");
        DynamicObject bill = bill(506L);
        assertEquals(1, bill.getInt("enrollnum"));
        assertEquals(1, bill.getDynamicObjectCollection("supquoentry").size());
        assertEquals("B", bill.getDynamicObjectCollection("supquoentry").get(0).getString("supentrystatus"));
        // Bills 504 and 501 are refused when the enroll operation runs on the list.
        assertTrue(host.run("select 504\nop enroll").contains("error: 项目已终止，不允许报名。"));
        assertTrue(host.run("select 501\nop enroll").contains("error: 报名时间已过"));

        // A's supplier is not invited to 506: no supplier to enrol, nothing stored
        String shown = host.run("close\nlogin 11\nopen quo_bidenroll bidBillId=506\nop confirm");
        assertTrue(shown.contains("message: 企业名称不能为空。"), shown);
        assertEquals(1, bill(506L).getInt("enrollnum"));
        // Opening the enrol form directly by bidBillId runs the confirm checks on their own,
        // without the list's enroll operation.
        assertTrue(host.run("close\nopen quo_bidenroll bidBillId=505\nop confirm").contains("message: 竞价单不符合报名条件，请确认。"));
        assertTrue(host.run("close\nopen quo_bidenroll bidBillId=502\nop confirm").contains("message: 当前企业已经报名，无需再次报名。"));
        // Bill 502 keeps its count of 2 after the refused confirm.
        assertEquals(2, bill(502L).getInt("enrollnum"));
    }
}
