// Replacement for the shared SCM library's kd.scm.common.util.cal.CalculateUtils: price and tax-price conversions with the rate as a percentage.
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The three price conversions of the tax types, as in QuoQuotePrice, with {@code rate} a percentage
 * (13 means 13%) and the result rounded half up to {@code precision} decimals.
 */
public class CalculateUtils {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** Tax outside the price, quoted with tax: price = taxPrice / (1 + rate / 100). */
    public static BigDecimal calPrice(BigDecimal taxPrice, BigDecimal rate, int precision) {
        BigDecimal r = nvl(rate);
        // taxPrice * 100 / (100 + rate) keeps the division exact up to the final rounding.
        return nvl(taxPrice).multiply(HUNDRED).divide(HUNDRED.add(r), precision, RoundingMode.HALF_UP);
    }

    /** Tax inside the price, quoted with tax: price = taxPrice * (1 - rate / 100). */
    public static BigDecimal calPriceIsPriceInTax(BigDecimal taxPrice, BigDecimal rate, int precision) {
        BigDecimal r = nvl(rate);
        return nvl(taxPrice).multiply(HUNDRED.subtract(r)).divide(HUNDRED, precision, RoundingMode.HALF_UP);
    }

    /** Tax outside the price, quoted without tax: taxPrice = price * (1 + rate / 100). */
    public static BigDecimal calTaxPrice(BigDecimal price, BigDecimal rate, int precision) {
        BigDecimal r = nvl(rate);
        return nvl(price).multiply(HUNDRED.add(r)).divide(HUNDRED, precision, RoundingMode.HALF_UP);
    }

    static BigDecimal nvl(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
