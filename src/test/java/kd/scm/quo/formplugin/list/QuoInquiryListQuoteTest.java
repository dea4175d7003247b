/*
 * Shares one setup: inquiry data plus its actions, a fixed clock, user 11 and the inquiry list.
 * Quote opens the quote tool filled with the inquiry's lines, or gives a tip once the deadline has
 * passed. Unquote asks for confirmation, and "no" changes nothing. "Yes" sets the supplier entry
 * to F and voids, as C, that supplier's quote lines on the inquiry only; a repeat is refused.
 * Quick quote creates a new quote for each inquiry. It is refused for two selected rows, and fails
 * when no supplier of the user may quote.
 */
package kd.scm.quo.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.quo.HostScript;

/** The inquiry list's quote, decline (unquote) and quick quote. */
class QuoInquiryListQuoteTest {

    private static HostScript host() {
        HostScript host = new HostScript("inquiry.json", "inquiry-actions.json");
        // GregorianCalendar months start at zero, so 11 is December and now is 2026-12-12.
        TimeServiceHelper.setNow(new GregorianCalendar(2026, 11, 12).getTime());
        host.run("login 11\nlist quo_inquiry");
        return host;
    }

    private static String stored(String entity, String field, long id) {
        // The field is aliased to f so any path, including an entry field, reads the same way;
        // queryOne yields one row, so for entry fields only one entry's value is checked.
        return QueryServiceHelper.queryOne(entity, field + " f", new QFilter[] {new QFilter("id", "=", id)}).getString("f");
    }

    @Test
    void quoteOpensTheQuoteToolWithTheInquiryOrTipsWhenPastDeadline() {
        HostScript host = host();
        String shown = host.run("select 101\nop quote\nshow detail_entryentity\nclose");
        assertTrue(shown.contains("open quo_quotetool inquiryBillNo=XJ-002"), shown);
        assertTrue(shown.contains("billno=XJ-002 entryid=1011"), shown);

        String late = host.run("select 110\nop quote");
        // Exact equality after trim shows that no quote tool opened after the tip.
        assertEquals("op quote: success\ntip: 已超过报价截止时间，无法报价。", late.trim());
    }

    @Test
    void unquoteDeclinesAfterConfirmationAndVoidsTheSuppliersQuotes() {
        HostScript host = host();
        String no = host.run("select 101\nop unquote\nanswer no");
        assertTrue(no.contains("confirm: 此操作代表不参与项目，如已有报价将作废，请谨慎处理。"), no);
        // An empty status after "no" shows the confirmation left the inquiry untouched.
        assertEquals("", stored("quo_inquiry", "entryentity.supentrystatus", 101));

        String yes = host.run("op unquote\nanswer yes\nshow list");
        assertTrue(yes.contains("success: 不报价成功。"), yes);
        assertTrue(yes.matches("(?s).*id=101 billno=XJ-002[^\n]*supplierstatus=不报价.*"), yes);
        assertEquals("F", stored("quo_inquiry", "entryentity.supentrystatus", 101));
        assertEquals("C", stored("quo_quote", "materialentry.entrystatus", 500));
        // the supplier's quote on another inquiry stays
        assertEquals("A", stored("quo_quote", "materialentry.entrystatus", 501));

        // A third unquote on the declined inquiry is refused with an error.
        assertEquals("op unquote: success\nerror: 您已选择不报价。", host.run("op unquote").trim());
    }

    @Test
    void quickQuoteCreatesTheSuppliersOwnQuoteOfTheOneSelectedInquiry() {
        HostScript host = host();
        long first = quickQuote(host, "100");
        long second = quickQuote(host, "101");
        // Distinct ids show each quick quote made its own bill rather than reusing one.
        assertTrue(first != second);
        DynamicObject line = QueryServiceHelper.queryOne("quo_quote", "billno,inquiryno,supplier.id s,materialentry.material m,"
                + "materialentry.qty q", new QFilter[] {new QFilter("id", "=", first)});
        assertEquals("XJ-001", line.getString("inquiryno"));
        assertEquals(301L, line.getLong("s"));
        assertEquals(1L, line.getLong("m"));
        // The quantity is read from the first returned material line and compared as an integer,
        // 10.
        assertEquals(10, line.getBigDecimal("q").intValue());
        assertEquals("XJ-002", stored("quo_quote", "inquiryno", second));
        String quotes = host.run("list quo_quote\nshow list\nclose");
        assertTrue(quotes.contains("id=" + first + " ") && quotes.contains("id=" + second + " "), quotes);

        // declining the inquiry voids the quick quote's lines
        host.run("select 101\nop unquote\nanswer yes");
        // Only the quote on the declined inquiry 101 is voided; the one on 100 stays A.
        assertEquals("C", stored("quo_quote", "materialentry.entrystatus", second));
        assertEquals("A", stored("quo_quote", "materialentry.entrystatus", first));

        String two = host.run("select 100 101\nop quikquote");
        // With two rows selected the operation is cancelled before any quote opens.
        assertTrue(two.contains("op quikquote: cancelled") && !two.contains("open quo_quote"), two);
        // no supplier of the user may quote to the inquiry's org
        String none = host.run("select 120\nop quikquote");
        assertEquals("op quikquote: failed, 请选择报价供应商。", none.trim());
    }

    private static long quickQuote(HostScript host, String inquiryId) {
        String shown = host.run("select " + inquiryId + "\nop quikquote\nclose");
        // The new bill's pk is taken from the "open quo_quote pk=N status=EDIT" line, so the quote
        // must open in edit mode.
        Matcher m = Pattern.compile("open quo_quote pk=(\\d+) status=EDIT").matcher(shown);
        assertTrue(shown.contains("op quikquote: success") && m.find(), shown);
        return Long.parseLong(m.group(1));
    }
}
