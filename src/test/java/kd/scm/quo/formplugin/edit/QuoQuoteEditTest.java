package kd.scm.quo.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.quo.HostScript;

/** The quote bill shows its lines by round, recalculates them, and is submitted and audited. */
class QuoQuoteEditTest {

    /**
     * Returns null once the quote is deleted, which the delete test relies on.
     */
    private static DynamicObject stored(long id) {
        return QueryServiceHelper.queryOne("quo_quote", "billstatus", new QFilter[] {new QFilter("id", "=", id)});
    }

    @Test
    void showsLinesByRoundRecalculatesAndIsSubmittedAndAudited() {
        HostScript host = new HostScript("quote.json");
        String shown = host.run("login 11\nopen quo_quote 500\nset qty 20 0\nshow materialentry\nf7 contacter\nop submit\nop audit");
        // the newest round first; the changed line recalculated; only the user's partner's contacts offered
        assertTrue(shown.matches("(?s).*\\[0\\] id=5002 .*qty=20 price=10 taxprice=11.3 taxrateid=13%\\(1\\) taxrate=13 "
                + "amount=200 tax=26 taxamount=226 .*\\[1\\] id=5003 .*\\[2\\] id=5001 .*\nf7 contacter: \\(401\\)\n"
                + "op submit: success\n.*op audit: success\n"), shown);
        // Audit leaves the stored status at C.
        assertEquals("C", stored(500).getString("billstatus"));
    }

    @Test
    void refusesSupersededLinesAndDeletesASavedQuote() {
        // Submit and unaudit on 501 are each refused with a tip after a refresh. The saved-only
        // 500 can be deleted.
        HostScript host = new HostScript("quote.json");
        // 501 is audited and holds a line superseded by a newer quote (entry status B); 500 is only saved
        assertEquals(String.join("\n", "open quo_quote pk=501",
                "tip: 当前报价单物料明细分录存在异常状态，请检查是否已经有新的报价信息。", "op refresh: success", "op submit: cancelled",
                "op refresh: success", "tip: 非本次最新报价，不允许反审核。", "open quo_quote pk=500", "op delete: success", ""),
                host.run("login 11\nopen quo_quote 501\nop submit\nclick unaudit\nopen quo_quote 500\nop delete"));
        // The refused unaudit leaves 501 audited.
        assertEquals("C", stored(501).getString("billstatus"));
        assertNull(stored(500));
    }
}
