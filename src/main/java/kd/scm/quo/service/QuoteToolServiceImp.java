/*
 * Checks a new bid price against a ceiling, the base price and the supplier's previous price, and
 * returns a result code.
 */
package kd.scm.quo.service;

import java.math.BigDecimal;

/**
 * 竞价报价校验
 */
public class QuoteToolServiceImp implements IQuoteToolService {

    /**
     * A new price equal to or above this value is rejected with 4.
     */
    public static final BigDecimal MAX_QUOTE_PRICE = new BigDecimal("9999999999999");

    @Override
    public int validateQuoteTrend(BigDecimal[] prices, String quotationtrend, String islargebase) {
        BigDecimal newPrice = prices[0];
        BigDecimal myPrice = prices[1];
        BigDecimal basePrice = prices[2];
        // A missing new price passes unchecked.
        if (newPrice == null) {
            return 2;
        }
        if (newPrice.compareTo(MAX_QUOTE_PRICE) >= 0) {
            return 4;
        }
        // 允许高于基准价时不校验基准价
        if (!"true".equals(islargebase) && basePrice != null && newPrice.compareTo(basePrice) > 0) {
            return 3;
        }
        if (myPrice != null) {
            // 2：报价不能高于上一轮；其他：报价不能低于上一轮
            int compare = newPrice.compareTo(myPrice);
            // With trend "2", a previous price of 100 and a new price of 105 give 1; with any
            // other trend, a new price of 95 gives 1. An equal price passes either way.
            if ("2".equals(quotationtrend) ? compare > 0 : compare < 0) {
                return 1;
            }
        }
        return 2;
    }
}
