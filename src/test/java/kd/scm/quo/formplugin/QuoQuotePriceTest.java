package kd.scm.quo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/** The bid hall by line checks each row's quote with QuoQuotePrice. */
class QuoQuotePriceTest {

    /** A currquoentity row as the hall loads it: stored decimals carry the column's scale. */
    private static DynamicObject row(String price, String taxPrice, String taxRate) {
        // The row hangs off a fresh quo_bidhallbyentry object, and only the three price fields are
        // set.
        DynamicObject hall = new DynamicObject(EntityMetadataCache.getDataEntityType("quo_bidhallbyentry"));
        DynamicObject row = hall.getDynamicObjectCollection("currquoentity").addNew();
        row.set("currprice", new BigDecimal(price).setScale(10));
        row.set("currtaxprice", new BigDecimal(taxPrice).setScale(10));
        row.set("currtaxrate", new BigDecimal(taxRate).setScale(10));
        return row;
    }

    @Test
    void checksZeroThenMinimumThenBasePriceInOrder() {
        // Price 100, tax price 113 and a 13% rate.
        DynamicObject row = row("100", "113", "13");
        BigDecimal min = new BigDecimal("50");
        // Zero is refused before the minimum is looked at, and the minimum before the base.
        assertEquals("您的报价低于0无法提交。", new QuoQuotePrice(BigDecimal.ZERO, "1", min, row).getErrorMessage());
        assertEquals("您的报价低于最低价无法提交。", new QuoQuotePrice(new BigDecimal("40"), "1", min, row).getErrorMessage());
        // a tax-inclusive quote is held against the row's tax price, an exclusive one against its price
        assertEquals("您的报价高于基准报价不能提交。", new QuoQuotePrice(new BigDecimal("114"), "1", min, row, false).getErrorMessage());
        // Tax type 2 quotes without tax, so 101 is held against the price of 100.
        assertFalse(new QuoQuotePrice(new BigDecimal("101"), "2", min, row).isLegal());
        // a line open to larger quotes skips the base-price check
        assertTrue(new QuoQuotePrice(new BigDecimal("500"), "1", min, row, true).isLegal());
    }

    @Test
    void convertsTheQuoteByTaxType() {
        DynamicObject row = row("1000", "1000", "13");
        // 1 and 2: tax outside the price, quoted with or without it; 3: tax inside the price
        assertEquals(0, new BigDecimal("100").compareTo(new QuoQuotePrice(new BigDecimal("113"), "1", BigDecimal.ZERO, row).getPrice()));
        // 100 × 1.13 = 113.
        assertEquals(0, new BigDecimal("113").compareTo(new QuoQuotePrice(new BigDecimal("100"), "2", BigDecimal.ZERO, row).getTaxPrice()));
        // 100 × (1 - 0.13) = 87.
        assertEquals(0, new BigDecimal("87").compareTo(new QuoQuotePrice(new BigDecimal("100"), "3", BigDecimal.ZERO, row).getPrice()));
        // a rate kept as a whole percentage and a whole inclusive price still give four places
        row.set("currtaxrate", new BigDecimal("13"));
        // 100 / 1.13 = 88.49557…, kept to four places as 88.4956.
        assertEquals(new BigDecimal("88.4956"), new QuoQuotePrice(new BigDecimal("100"), "1", BigDecimal.ZERO, row).getPrice());
    }
}
