package kd.scm.quo.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.quo.HostScript;
import kd.scm.quo.service.QuoInquiryServiceImp;

/** The rules of verifyQuote / verifyUnQuote behind quote and decline on the inquiry list. */
class QuoInquiryUtilTest {

    @Test
    void eachRefusalGivesItsMessageForQuoteAndDecline() {
        HostScript host = new HostScript("inquiry.json", "inquiry-actions.json");
        TimeServiceHelper.setNow(new GregorianCalendar(2026, 11, 12).getTime());
        host.run("login 11\nlist quo_inquiry");
        String late = "已超过报价截止时间，无法报价。";
        String noRight = "无当前询价方的报价权限，请联系询价方维护后再报价。";
        String[][] cases = {
            {"110", late},                          // own row's deadline passed
            {"111", "询价单不是报价中状态，无法报价。"}, // bid already opened
            {"112", late},                          // open to all, no row, end date passed
            {"113", noRight}                        // open to all but a later round, no row
        };
        for (String[] c : cases) {
            assertEquals("op quote: success\ntip: " + c[1], host.run("select " + c[0] + "\nop quote").trim(), c[0]);
            assertEquals("op unquote: success\nerror: " + c[1], host.run("op unquote").trim(), c[0]);
        }
        // open to all, first round, no row yet: may quote
        assertEquals("open quo_quotetool inquiryBillNo=XJ-001", host.run("select 100\nop quote").split("\n")[1]);

        QuoInquiryServiceImp service = new QuoInquiryServiceImp();
        Map<String, Object> hidden = service.verifyUnQuote(114L);
        assertEquals("false", hidden.get("succed"));
        assertEquals(noRight, hidden.get("message"));
        assertEquals("询价单不存在，可能已被删除。", service.verifyUnQuote(999L).get("message"));
    }
}
