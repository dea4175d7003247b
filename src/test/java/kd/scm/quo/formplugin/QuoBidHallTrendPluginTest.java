/*
 * Checks that a typed price is held against the bid's trend and base price as soon as it is set.
 * This is checked in both the by-line hall of bill 801 and the total hall of bill 800. A refused
 * value reports an error and puts the field back to its previous value. The hall, bill and change
 * helpers come from the total-hall test, so both classes share its fixture and clock.
 */
package kd.scm.quo.formplugin;

import static kd.scm.quo.formplugin.QuoBidHallPluginTest.bill;
import static kd.scm.quo.formplugin.QuoBidHallPluginTest.change;
import static kd.scm.quo.formplugin.QuoBidHallPluginTest.hall;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.quo.HostScript;

/** Each new price is checked against the bid's trend (here: not higher than the last round). */
class QuoBidHallTrendPluginTest {

    @Test
    void keepsALegalPriceAndPutsBackOneAgainstTheTrend() {
        HostScript host = hall("10:30:00");
        // The reduce on row 0 and the commit store a first round, whose price the trend check
        // compares against. Selecting row 0 lets the later set and show commands address it.
        host.run("login 11\nopen quo_bidhallbyentry bidBillId=801\ncell currquoentity reduce 0\nop commit\nrow currquoentity 0");
        assertEquals("quoteprice = 105\n", host.run("set quoteprice 105 0\nshow quoteprice"));
        assertEquals("error: 您的报价不能高于上一轮报价，请您重新报价。\nquoteprice = 105\n",
                host.run("set quoteprice 110 0\nshow quoteprice"));
        // 120 is above the base price, so the base-price message comes back instead of the trend
        // one.
        assertEquals("error: 您的报价高于基准报价。\nquoteprice = 105\n", host.run("set quoteprice 120 0\nshow quoteprice"));

        host.run("close\nopen quo_bidhall bidBillId=800");
        assertEquals("error: 您的报价高于基准报价。\nbecommitquo = 10000\n", host.run("set becommitquo 12000\nshow becommitquo"));
        // replaceAll drops everything before the last becommitquo output, so only the value after
        // the commit is compared.
        assertEquals("becommitquo = 9000\n", host.run("set becommitquo 9000\nop commit\nshow becommitquo").replaceAll("(?s).*\n(?=becommitquo)", ""));
        // After 9000 is committed, 9500 breaks the not-higher trend and the field falls back to
        // 9000.
        assertEquals("error: 您的报价不能高于上一轮报价，请您重新报价。\nbecommitquo = 9000\n",
                host.run("set becommitquo 9500\nshow becommitquo"));
    }

    @Test
    void notLowerTrendAndPricesOpenAboveTheBaseStillHaveAMaximum() {
        HostScript host = hall("10:30:00");
        // Trend 1 turns the rule into not lower than the last round. Marking the first line
        // islarge removes its base-price ceiling.
        change(801L, "quotationtrend", "1");
        DynamicObject lines = bill(801L);
        lines.getDynamicObjectCollection("entryentity").get(0).set("islarge", true);
        SaveServiceHelper.save(new DynamicObject[] {lines});
        host.run("login 11\nopen quo_bidhallbyentry bidBillId=801\ncell currquoentity quoteprice 0\nop commit\nrow currquoentity 0");
        // 113 is the price round 1 committed for this row, so the refused 100 falls back to it.
        assertEquals("error: 报价不能低于上一轮报价，请重新报价。\nquoteprice = 113\n", host.run("set quoteprice 100 0\nshow quoteprice"));
        assertEquals("quoteprice = 200\n", host.run("set quoteprice 200 0\nshow quoteprice"));
        // The boundary value itself is refused, so a quote must stay below 9999999999999 even
        // without a base ceiling.
        assertEquals("error: 报价高于9999999999999无法提交。\nquoteprice = 200\n",
                host.run("set quoteprice 9999999999999 0\nshow quoteprice"));

        change(800L, "islargebase", true);
        host.run("close\nopen quo_bidhall bidBillId=800");
        // With islargebase set, 20000, twice the base, is accepted in the total hall.
        assertEquals("becommitquo = 20000\n", host.run("set becommitquo 20000\nshow becommitquo"));
    }
}
