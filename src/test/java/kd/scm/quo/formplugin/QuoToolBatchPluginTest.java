/*
 * Drives the batch quote tool as supplier A's user: loading an inquiry's lines, typing prices and
 * currencies, quoting, and checking the stored result by query. tool loads the quotetool fixture,
 * fixes the clock and opens the tool, on one inquiry when a bill number is given. quoteLines reads
 * the stored quote lines for one filter in line order. In each test the commands run in sequence
 * on the same open tool form.
 */
package kd.scm.quo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.quo.HostScript;

/** The batch quote tool quotes the typed prices of an inquiry. */
class QuoToolBatchPluginTest {

    /** The tool opened (on an inquiry, if named) by supplier A's user on 2026-12-10. */
    static HostScript tool(String billNo) {
        HostScript host = new HostScript("quotetool.json");
        // GregorianCalendar counts months from 0, so 11 here is December.
        TimeServiceHelper.setNow(new GregorianCalendar(2026, 11, 10).getTime());
        // With a null billNo, the tool opens without an inquiry named.
        host.run("login 11\nopen quo_quotetool" + (billNo == null ? "" : " inquiryBillNo=" + billNo));
        return host;
    }

    static DynamicObjectCollection quoteLines(String filterField, Object value) {
        // The aliases src, taxprice and exrate are the names the assertions read. Ordering by
        // materialentry.seq keeps the lines in entry order.
        return QueryServiceHelper.query("quo_quote", "billno,materialentry.srcentryid src,materialentry.taxprice taxprice,"
                + "materialentry.exrate exrate", new QFilter[] {new QFilter(filterField, "=", value)}, "materialentry.seq");
    }

    @Test
    void storesAQuoteWithTheTypedPricesAndOpensIt() {
        HostScript host = tool("XJ-101");
        String shown = host.run("show treeviewap\nshow detail_entryentity");
        // The named inquiry is a top-level tree node and has the focus.
        assertTrue(shown.contains("treeviewap node XJ-101 XJ-101 parent=0 (focus)"), shown);
        assertTrue(shown.contains("detail_entryentity: 3 rows"), shown);
        // line 1 takes the prices of the supplier's last quote
        assertTrue(shown.matches("(?s).*\\[0\\][^\\n]*entryid=5001[^\\n]*price=8.85 taxprice=10 .*"), shown);
        // a line's bill number opens its inquiry
        assertTrue(host.run("link billno 1\nclose").startsWith("open quo_inquiry pk=500 status=VIEW"));

        // Row 0 gets 12, and row 1 gets 15 in currency 2, which fills in its rate of 7.1. Row 2
        // stays empty.
        shown = host.run("set taxprice 12 0\nset taxprice 15 1\nset quotecurr 2 1\nshow detail_entryentity");
        assertTrue(shown.contains("quotecurr=美元(2) exrate=7.1 "), shown);

        shown = host.run("op quote");
        // The empty third line only asks for confirmation rather than refusing.
        assertTrue(shown.contains("confirm: 我要报价页签数据存在为空，请确认是否继续？ | 我要报价页签：第3行含税单价为空"), shown);
        // Answering yes stores the quote and opens it for editing. The captured pk is used to
        // query its lines.
        Matcher opened = Pattern.compile("open quo_quote pk=(\\d+) status=EDIT").matcher(host.run("answer yes"));
        assertTrue(opened.find());

        DynamicObjectCollection lines = quoteLines("id", Long.valueOf(opened.group(1)));
        assertEquals("5001 12", lines.get(0).getString("src") + " " + lines.get(0).getBigDecimal("taxprice").stripTrailingZeros());
        // The dollar line stores the typed 15, with the rate 7.1 beside it.
        assertEquals("5002 15 7.1", lines.get(1).getString("src") + " " + lines.get(1).getBigDecimal("taxprice").stripTrailingZeros()
                + " " + lines.get(1).getBigDecimal("exrate").stripTrailingZeros());
        // Quoting sets supplier 301's status on the inquiry's row to A.
        assertEquals("A", QueryServiceHelper.queryOne("quo_inquiry", "entryentity.supentrystatus s",
                new QFilter[] {new QFilter("billno", "=", "XJ-101"), new QFilter("entryentity.supplier", "=", 301L)}).getString("s"));
    }

    @Test
    void refusesQuotesWithoutAValidPriceOrSupplier() {
        HostScript host = tool("XJ-101");
        String shown = host.run("set taxprice 0 0\nop quote");
        // A zero price on the only priced line leaves no valid quote.
        assertTrue(shown.contains("message: 请至少对一个商品进行有效报价。"), shown);
        shown = host.run("set taxprice 12 0\nset totalinquiry1 true\nop quote");
        // totalinquiry1 makes the whole inquiry mandatory, so the two empty lines block the quote
        // instead of asking for confirmation.
        assertTrue(shown.contains("询价单是整单询价，必须对全部商品进行报价。 | 我要报价页签：第2行含税单价为空\n第3行"), shown);
        shown = host.run("set org1 2\nop quote");
        // Switching org1 to 2 picks an inquiring side this supplier has no quoting right for, and
        // the operation is cancelled.
        assertTrue(shown.contains("tip: 无当前询价方的报价权限，请联系询价方维护后再报价。\nop quote: cancelled"), shown);
        // The query still returns one line for XJ-101, so none of the three refused tries stored a
        // quote.
        assertEquals(1, quoteLines("inquiryno", "XJ-101").size());
    }

    @Test
    void roundFilterTabsAndPriceHistory() {
        HostScript host = tool("XJ-102");
        // round 2: the line last asked in round 1 is hidden; the other shows round 1's price
        String shown = host.run("show detail_entryentity");
        assertTrue(shown.contains("detail_entryentity: 1 rows"), shown);
        assertTrue(shown.contains("entryid=5011") && shown.contains("taxprice=9 ") && shown.contains("latestprice=9 "), shown);
        shown = host.run("set isturnsfilter false\nop reload\nshow detail_entryentity");
        assertTrue(shown.contains("detail_entryentity: 2 rows") && shown.contains("entryid=5012"), shown);

        // Selecting row 1 fills its quote-history and recent-price tabs with one row each.
        shown = host.run("row detail_entryentity 1\nshow quoteprice_entry\nshow recentprice_entry");
        assertTrue(shown.contains("quoteprice_entry: 1 rows") && shown.contains("billno4=XJ-101-001"), shown);
        assertTrue(shown.contains("recentprice_entry: 1 rows") && shown.contains("billno3=PO-1"), shown);

        // quoted in round 1 only: not under "quoted", under "not quoted"
        assertTrue(host.run("tab tabap2 tabpageap6").contains("tip: 未查到相关数据。"));
        shown = host.run("tab tabap2 tabpageap5\nshow treeviewap");
        // XJ-102 appears under the tab for inquiries not quoted in the current round.
        assertTrue(shown.contains("询价单号（当前轮次未报价）") && shown.contains("node XJ-102 XJ-102 parent=0 (focus)"), shown);

        // round 3: the price of round 2, not round 1's
        shown = tool("XJ-103").run("show detail_entryentity");
        assertTrue(shown.contains("entryid=5031") && shown.contains("latestprice=10.5 "), shown);
    }
}
