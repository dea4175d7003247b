package kd.scm.quo.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scm.quo.HostScript;

/** The line recalculation of the quote bill (CalImpl) for each tax type, from either price. */
class QuoCoreEditPluginTest {

    private static void assertLine(HostScript host, String commands, String expected) {
        String shown = host.run(commands + "\nshow materialentry");
        assertTrue(shown.split("\n")[1].startsWith("materialentry[0] id=5002 ") && shown.split("\n")[1].contains(expected), shown);
    }

    @Test
    void recalculatesByTaxTypeFromPriceOrTaxPrice() {
        HostScript host = new HostScript("quote.json");
        // Every edit below targets entry 5002, qty 10. With tax outside, 30 × 10 = 300, 13% of
        // that is 39, and the total is 339.
        host.run("login 11\nopen quo_quote 500");
        // 1: tax outside the price, quoted with tax (from the tax price: QuoQuoteEditTest)
        assertLine(host, "set price 30 0", "qty=10 price=30 taxprice=33.9 taxrateid=13%(1) taxrate=13 amount=300 tax=39 taxamount=339");
        // 2: tax outside the price, quoted without tax
        assertLine(host, "set taxtype 2\nset price 20 0", "price=20 taxprice=22.6 taxrateid=13%(1) taxrate=13 amount=200 tax=26 taxamount=226");
        // 3: tax inside the price
        assertLine(host, "set taxtype 3\nset taxprice 20 0", "price=17.4 taxprice=20 taxrateid=13%(1) taxrate=13 amount=174 tax=26 taxamount=200");
        // With tax inside, the amount is the tax amount less its rate. 8.7 × 10 = 87, which is 87%
        // of 100, so the tax price is 10. At 6%, 100 stays and the amount drops to 94.
        assertLine(host, "set price 8.7 0", "price=8.7 taxprice=10 taxrateid=13%(1) taxrate=13 amount=87 tax=13 taxamount=100");
        // a new tax rate brings its rate and recalculates from the price of the tax type
        assertLine(host, "set taxrateid 2 0", "price=9.4 taxprice=10 taxrateid=6%(2) taxrate=6 amount=94 tax=6 taxamount=100");
    }
}
