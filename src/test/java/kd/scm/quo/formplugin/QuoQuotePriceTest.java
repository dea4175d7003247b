package kd.scm.quo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/** The bid hall by line checks each row's quote with QuoQuotePrice (job J17). */
class QuoQuotePriceTest {

    /** A currquoentity row as the hall loads it: stored decimals carry the column's scale. */
    private static DynamicObject row(String price, String taxPrice, String taxRate) {
        DynamicObject hall = new DynamicObject(EntityMetadataCache.getDataEntityType("quo_bidhallbyentry"));
        DynamicObject row = hall.getDynamicObjectCollection("currquoentity").addNew();
        row.set("currprice", new BigDecimal(price).setScale(10));
        row.set("currtaxprice", new BigDecimal(taxPrice).setScale(10));
        row.set("currtaxrate", new BigDecimal(taxRate).setScale(10));
        return row;
    }

    @Test
    void checksZeroThenMinimumThenBasePriceInOrder() {
        DynamicObject row = row("100", "113", "13");
        QuoQuotePrice zero = new QuoQuotePrice(BigDecimal.ZERO, "1", new BigDecimal("50"), row);
        assertFalse(zero.isLegal());
        assertEquals("您的报价低于0无法提交。", zero.getErrorMessage());

        QuoQuotePrice belowMin = new QuoQuotePrice(new BigDecimal("40"), "1", new BigDecimal("50"), row);
        assertFalse(belowMin.isLegal());
        assertEquals("您的报价低于最低价无法提交。", belowMin.getErrorMessage());

        // tax-inclusive types compare with the row's tax price, the exclusive one with its price
        QuoQuotePrice overTaxPrice = new QuoQuotePrice(new BigDecimal("114"), "1", BigDecimal.ZERO, row);
        assertEquals("您的报价高于基准报价不能提交。", overTaxPrice.getErrorMessage());
        assertTrue(new QuoQuotePrice(new BigDecimal("113"), "3", BigDecimal.ZERO, row).isLegal());
        assertFalse(new QuoQuotePrice(new BigDecimal("101"), "2", BigDecimal.ZERO, row).isLegal());

        // a line open to larger quotes skips the base-price check
        QuoQuotePrice large = new QuoQuotePrice(new BigDecimal("500"), "1", BigDecimal.ZERO, row, true);
        assertTrue(large.isLegal());
        assertNull(large.getErrorMessage());

        QuoQuotePrice noRow = new QuoQuotePrice(new BigDecimal("10"), "1", BigDecimal.ZERO, null);
        assertFalse(noRow.isLegal());
        assertNull(noRow.getErrorMessage());
    }

    @Test
    void convertsPriceAndTaxPriceByTaxType() {
        DynamicObject row = row("1000", "1000", "13");
        QuoQuotePrice exTaxInclusive = new QuoQuotePrice(new BigDecimal("113"), "1", BigDecimal.ZERO, row);
        assertEquals(0, new BigDecimal("100").compareTo(exTaxInclusive.getPrice()));
        assertEquals(0, new BigDecimal("113").compareTo(exTaxInclusive.getTaxPrice()));
        assertTrue(exTaxInclusive.isIntax());

        QuoQuotePrice exTaxExclusive = new QuoQuotePrice(new BigDecimal("100"), "2", BigDecimal.ZERO, row);
        assertEquals(0, new BigDecimal("100").compareTo(exTaxExclusive.getPrice()));
        assertEquals(0, new BigDecimal("113").compareTo(exTaxExclusive.getTaxPrice()));
        assertFalse(exTaxExclusive.isIntax());

        QuoQuotePrice inTax = new QuoQuotePrice(new BigDecimal("100"), "3", BigDecimal.ZERO, row);
        assertEquals(0, new BigDecimal("87").compareTo(inTax.getPrice()));
        assertEquals(0, new BigDecimal("100").compareTo(inTax.getTaxPrice()));
    }
}
