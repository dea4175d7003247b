package kd.scm.quo.formplugin;

import static kd.scm.quo.formplugin.QuoBidHallPluginTest.bill;
import static kd.scm.quo.formplugin.QuoBidHallPluginTest.change;
import static kd.scm.quo.formplugin.QuoBidHallPluginTest.hall;
import static kd.scm.quo.formplugin.QuoBidHallPluginTest.lastQuote;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.quo.HostScript;

/** The bid hall by line (bill 801 of bidhall.json: two lines, tax included, step 5 yuan). */
class QuoBidHallByEntryPluginTest {

    @Test
    void quotesALineAndShowsItsRanking() {
        // The hall opens at 10:30 of the test day, while bill 801 is still being bid.
        HostScript host = hall("10:30:00");
        String shown = host.run("login 11\nopen quo_bidhallbyentry bidBillId=801\nshow labels\nshow currquoentity");
        assertTrue(shown.contains("label quotemode = 按行项目") && shown.contains("label taxtype = 价外税-含税报价")
                && shown.contains("label reducetype = 按金额(¥)"), shown);
        // Before any quote currmyprice is 0 and the line shows its base tax price of 113.
        assertTrue(shown.matches("(?s).*currquoentity\\[0\\] .*currrowid=8021 .*quoteprice=113 currmyprice=0\n.*"), shown);
        assertTrue(shown.matches("(?s).*currquoentity\\[1\\] .*currmaterialnametext=轴承B .*quoteprice=226 .*"), shown);

        shown = host.run("cell currquoentity reduce 0\nshow quoteprice\nop commit\nshow currquoentity\nshow pastquoentity");
        // One 5-yuan step from 113 gives 108. The commit then stores it and ranks the supplier
        // first on that line.
        assertTrue(shown.startsWith("quoteprice = 108\nop commit: success\n"), shown);
        assertTrue(shown.matches("(?s).*currquoentity\\[0\\] .*quoteprice=108 currranking=第1位 currmyprice=108\n.*"), shown);
        assertTrue(shown.contains("pastquoentity: 1 rows"), shown);
        DynamicObject q = lastQuote(801L, 1);
        assertEquals(301L, q.getLong("quotesupplier_id"));
        assertEquals(8021L, q.getLong("materialrowid"));
        assertEquals(new BigDecimal("108"), q.getBigDecimal("quotetaxprice").setScale(0));
        // 1080 is 108 times the line's quantity of 10.
        assertEquals(new BigDecimal("1080"), q.getBigDecimal("quoteamount").setScale(0));

        // a refused quote leaves the price the user stepped to on another line through the next refresh
        shown = host.run("cell currquoentity reduce 0\nset quoteprice 0 1\ncell currquoentity quoteprice 1\nop commit\n"
                + "tick autorefresh_cd\nshow currquoentity");
        assertTrue(shown.contains("message: 您的报价低于0无法提交。") && shown.matches("(?s).*currquoentity\\[0\\] .*quoteprice=103 .*"), shown);
    }

    @Test
    void refusesAZeroPriceAndMovesToEvaluatingWhenTimeIsUp() {
        HostScript host = hall("10:30:00");
        host.run("login 11\nopen quo_bidhallbyentry bidBillId=801");
        String shown = host.run("set quoteprice 0 1\ncell currquoentity quoteprice 1\nop commit");
        assertTrue(shown.endsWith("message: 您的报价低于0无法提交。\n"), shown);

        TimeServiceHelper.setNow(Timestamp.valueOf("2026-05-01 11:00:00"));
        // The first tick after 11:00 disables the commit button. A commit then still answers
        // success but only reports the end.
        shown = host.run("tick countdownap\nshow tblcommit\nop commit\ntick countdownap\nshow bidstatus");
        assertTrue(shown.startsWith("tblcommit =  (disabled)\nop commit: success\nmessage: 项目已被采购方暂停/结束/终止"), shown);
        assertTrue(shown.endsWith("bidstatus = 当前状态：评标中\n"), shown);
        assertEquals("H", bill(801L).getString("bidstatus"));
        // Neither the refused zero price nor the late commit stored a quote.
        assertEquals(0, bill(801L).getDynamicObjectCollection("quoentry").size());
        // a bill the buyer terminated stays terminated
        change(801L, "bidstatus", "G");
        host.run("op commit");
        assertEquals("G", bill(801L).getString("bidstatus"));
    }

    @Test
    void stepsByPercentageOrByAmountInTheQuoteCurrencyPrecision() {
        HostScript host = hall("10:30:00");
        change(801L, "reducetype", "A");
        // 5% of the tax price 113
        String shown = host.run("login 11\nopen quo_bidhallbyentry bidBillId=801\ncell currquoentity reduce 0\nshow quoteprice");
        // 5% of 113 is 5.65, so one step gives 107.35.
        assertTrue(shown.endsWith("quoteprice = 107.35\n"), shown);
        change(801L, "reducetype", "B");
        change(801L, "reducepct", new BigDecimal("0.001"));
        shown = host.run("close\nopen quo_bidhallbyentry bidBillId=801\ncell currquoentity reduce 0\nshow quoteprice");
        // A step of 0.001 is lost at the currency's precision, so the price stays 113 and only a
        // tip shows.
        assertTrue(shown.endsWith("tip: 因精度影响报价未变动，请确认对应币种精度。\nquoteprice = 113\n"), shown);
        // by total: 150 yuan a step
        change(800L, "reducetype", "B");
        change(800L, "reducepct", new BigDecimal("150"));
        // 10000 less one 150-yuan step is 9850.
        assertTrue(host.run("close\nopen quo_bidhall bidBillId=800\nop reduce\nshow becommitquo").endsWith("becommitquo = 9850\n"));
    }
}
