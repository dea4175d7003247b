package kd.scm.quo.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.scm.quo.HostScript;

/** The quote list shows the user's partners' quotes and refuses to unaudit a superseded one. */
class QuoQuoteListTest {

    /**
     * Joins the row bill numbers in the order shown, so the assert also checks that order.
     */
    private static String billnos(String shown) {
        return Arrays.stream(shown.split("\n")).filter(line -> line.startsWith("list["))
                .map(line -> line.replaceAll(".* billno=(\\S+).*", "$1")).collect(Collectors.joining(" "));
    }

    @Test
    void listsOwnQuotesAndUnauditsOnlyNewestOnes() {
        HostScript host = new HostScript("quote.json");
        // origin 1 in any status, origin 2 only audited; another partner's quote not at all
        assertEquals("BJ-001 BJ-002 BJ-004", billnos(host.run("login 11\nlist quo_quote\nshow list")));

        // 501 is superseded and refused. 503 is the newest and unaudits.
        String refused = host.run("select 501\nclick unaudit");
        assertEquals("tip: 非本次最新报价，不允许反审核。", refused.trim());
        assertEquals("op unaudit: success", host.run("select 503\nclick unaudit").trim());
    }

    @Test
    void userWithoutEnabledSupplierSeesOnlyAuditedQuotes() {
        HostScript host = new HostScript("quote.json");
        // User 13 has no enabled supplier, so only the audited BJ-007 is listed.
        assertEquals("BJ-007", billnos(host.run("login 13\nlist quo_quote\nshow list")));
    }
}
