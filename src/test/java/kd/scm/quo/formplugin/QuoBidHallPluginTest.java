/*
 * Drives the total-price bid hall of bill 800 through scripted host sessions, then checks both the
 * text the form renders and the bid bill as stored. The hall helper loads the fixture and fixes
 * the clock. The bill helper reloads the stored record, so assertions see what the plugin saved.
 * The change helper edits one stored field, standing in for the buyer acting outside the hall.
 * Within a test, each run continues on the form the earlier commands left open, so the order of
 * the commands matters.
 */
package kd.scm.quo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.quo.HostScript;

/** The bid hall by total (bill 800 of bidhall.json, 10:00 to 11:00, last 5 minutes add 3). */
class QuoBidHallPluginTest {

    /**
     * Loads the bidhall fixture, then fixes the shared clock. The argument is only the time of
     * day, so every scenario runs on the same day.
     */
    static HostScript hall(String time) {
        HostScript host = new HostScript("bidhall.json");
        TimeServiceHelper.setNow(Timestamp.valueOf("2026-05-01 " + time));
        return host;
    }

    /**
     * Reloads the bill from storage on every call, so a value read after a command reflects what
     * was saved.
     */
    static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "quo_bidbill", null);
    }

    /** The last of the bill's stored quotes, after checking how many there are. */
    static DynamicObject lastQuote(long id, int count) {
        // The count is asserted before a row is picked, so a refused commit that stored a row, or
        // one that stored none, fails here. Count must be at least 1, or get(count - 1) goes out
        // of range.
        DynamicObjectCollection quotes = bill(id).getDynamicObjectCollection("quoentry");
        assertEquals(count, quotes.size());
        return quotes.get(count - 1);
    }

    /**
     * Loads, sets and saves the stored bill. An open hall does not get the new value passed to it;
     * it only sees it when it reads the bill again, as on a refresh tick or a commit.
     */
    static void change(long id, String field, Object value) {
        DynamicObject bill = bill(id);
        bill.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    @Test
    void quotesInAnotherCurrencyAndShowsTheRanking() {
        // At 10:30 in a 10:00 to 11:00 hall, 30 minutes remain, which is what the hours, minutes
        // and seconds labels show.
        HostScript host = hall("10:30:00");
        String shown = host.run("login 11\nopen quo_bidhall bidBillId=800\nshow labels\nshow");
        assertTrue(shown.contains("label title = 钢材竞价(发起方：华东采购中心--供应商：甲供应商)\n"), shown);
        assertTrue(shown.contains("label hours = 0\nlabel minutes = 30\nlabel seconds = 0\n"), shown);
        assertTrue(shown.contains("label bidstatus = 当前状态：竞价中") && shown.contains("label reducetype = 按比例(%)")
                && shown.contains("label quotenum = （报价次数还剩2次）"), shown);
        // myamt is 0 because user 11 has not quoted yet, while currentamt shows the 9500 already
        // stored.
        assertTrue(shown.contains("becommitquo=10000 myamt=0 currentamt=9500"), shown);
        // Opening the hall signs the user in: the first supplier row gets signin set and the
        // user's id.
        DynamicObject signed = bill(800L).getDynamicObjectCollection("supquoentry").get(0);
        assertTrue(signed.getBoolean("signin"));
        assertEquals(11L, signed.getLong("signuser_id"));

        // 8 CNY a dollar: the amounts show in dollars, the 2% step of 10000 is 25 dollars
        shown = host.run("set currency 2\nshow\nshow newquotecurrsign\nop reduce\nop commit\nshow labels");
        // Worked: 10000 / 8 = 1250 and 9500 / 8 = 1187.5. The reduce step takes 2% of 10000, which
        // is 200 CNY or 25 dollars, so the commit stores 1250 - 25 = 1225.
        assertTrue(shown.contains("exchangerate=8 becommitquo=1250 myamt=0 currentamt=1187.5"), shown);
        assertTrue(shown.contains("newquotecurrsign = $"), shown);
        // One quote is used, and 9800 CNY is above the stored 9500, so the user ranks second.
        assertTrue(shown.contains("label quotenum = （报价次数还剩1次）\nlabel myorder = （当前排名第2位）"), shown);
        DynamicObject mine = lastQuote(800L, 2);
        assertEquals(301L, mine.getLong("quotesupplier_id"));
        assertEquals(2L, mine.getLong("quocurrency_id"));
        // The supplier's own amount stays in the quote currency (1225), while quoteamount is
        // converted back at the rate: 1225 × 8 = 9800.
        assertEquals(new BigDecimal("1225"), mine.getBigDecimal("quosuppamount").setScale(0));
        assertEquals(new BigDecimal("9800"), mine.getBigDecimal("quoteamount").setScale(0));
        assertEquals(0L, bill(800L).getLong("bidrestoftime")); // no delay before the last minutes

        // the other supplier quotes lower; the next refresh tick shows the newest price
        host.run("login 12\nopen quo_bidhall bidBillId=800\nset becommitquo 9000\nop commit\nclose\nlogin 11");
        // 9000 / 8 = 1125: the tick picks up the other supplier's lower quote and converts it into
        // the dollar currency still selected.
        assertTrue(host.run("tick autorefresh_cd\nshow currentamt").contains("currentamt = 1125"));
    }

    @Test
    void refusesQuotesOutsideTheRules() {
        HostScript host = hall("10:30:00");
        host.run("login 11\nopen quo_bidhall bidBillId=800");
        // 5000 is below the minimum price, so the hall refuses it with the below-minimum message.
        assertTrue(host.run("set becommitquo 5000\nop commit").contains("message: 您的报价低于最低价无法提交。"));
        // the ceiling: in dollars 1250.01 is 10000.08
        assertTrue(host.run("set currency 2\nset becommitquo 1250.01\nop commit")
                .contains("message: 您的报价高于基准报价不能提交。"));
        // Neither refused commit stored a row; only the one quote the fixture holds remains.
        lastQuote(800L, 1);

        // The two commits at 9000 and 8000 use up the two remaining quotes, leaving three stored,
        // so the 7000 commit is refused.
        String shown = host.run("set currency 1\nset becommitquo 9000\nop commit\nset becommitquo 8000\nop commit\n"
                + "set becommitquo 7000\nop commit");
        assertTrue(shown.endsWith("message: 您的剩余次数已经用完，无法再次报价了。\n"), shown);

        // One second past the end, a commit ends the bid instead: the commit button is disabled,
        // bidstatus becomes H and no row is added.
        TimeServiceHelper.setNow(Timestamp.valueOf("2026-05-01 11:00:01"));
        shown = host.run("op commit\nshow tblcommit");
        assertTrue(shown.contains("message: 项目已被采购方暂停/结束/终止，如有问题请与采购方沟通。\ntblcommit =  (disabled)"));
        assertEquals("H", bill(800L).getString("bidstatus"));
        lastQuote(800L, 3);
    }

    @Test
    void aQuoteInTheLastMinutesDelaysTheEndAndAPauseStopsTheClock() {
        // At 10:57:30 the hall is 150 seconds from its end, inside the last-5-minutes window.
        HostScript host = hall("10:57:30");
        String shown = host.run("login 11\nopen quo_bidhall bidBillId=800\nshow countdownap\nop commit\nshow labels");
        assertTrue(shown.contains("countdownap = 150\n"), shown);
        // The commit inside the window adds 3 minutes: 150 + 180 = 330 seconds, shown as 0 h 5 min
        // 30 s.
        assertTrue(shown.contains("label hours = 0\nlabel minutes = 5\nlabel seconds = 30\n"), shown);
        DynamicObject stored = bill(800L);
        // The 330 seconds are kept as 330000 ms, and pausetime records when that remainder was
        // taken.
        assertEquals(330000L, stored.getLong("bidrestoftime"));
        assertEquals(Timestamp.valueOf("2026-05-01 10:57:30").getTime(), stored.getDate("pausetime").getTime());

        TimeServiceHelper.setNow(Timestamp.valueOf("2026-05-01 10:58:30"));
        // One minute later the countdown reads 330 - 60 = 270.
        assertTrue(host.run("tick autorefresh_cd\nshow countdownap").contains("countdownap = 270\n"));
        // paused by the buyer: the time left is kept and the countdown stands
        change(800L, "bidstatus", "E");
        TimeServiceHelper.setNow(Timestamp.valueOf("2026-05-01 10:59:30"));
        shown = host.run("tick autorefresh_cd\nshow countdownap\nop commit");
        // Two minutes after the delay the countdown still shows the kept 330, not 210. The commit
        // operation itself runs, but the hall answers with the pause message.
        assertTrue(shown.contains("countdownap = 330 paused\nop commit: success\nmessage: 项目已被采购方暂停"), shown);
    }
}
