package kd.scm.quo.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.quo.HostScript;

/** The rules of verifyQuote behind quote and decline on the inquiry list, and the inquiries it hides. */
class QuoInquiryUtilTest {

    @Test
    void eachRefusalGivesItsMessage() {
        HostScript host = new HostScript("inquiry.json", "inquiry-actions.json");
        // Months are zero-based in GregorianCalendar, so 11 is December.
        TimeServiceHelper.setNow(new GregorianCalendar(2026, 11, 12).getTime());
        // XJ-015 is hidden from the user's supplier
        assertFalse(host.run("login 11\nlist quo_inquiry\nshow list").contains("XJ-015"));
        String[][] cases = {
            {"111", "询价单不是报价中状态，无法报价。"},          // bid already opened
            {"112", "已超过报价截止时间，无法报价。"},            // open to all, no row, end date passed
            {"113", "无当前询价方的报价权限，请联系询价方维护后再报价。"} // open to all but a later round, no row
        };
        for (String[] c : cases) {
            // The operation itself reports success. The refusal shows as a tip, and c[0] names the
            // failing case.
            assertEquals("op quote: success\ntip: " + c[1], host.run("select " + c[0] + "\nop quote").trim(), c[0]);
        }
        // open to all, first round, no row yet: may quote
        assertEquals("open quo_quotetool inquiryBillNo=XJ-001", host.run("select 100\nop quote").split("\n")[1]);
    }
}
