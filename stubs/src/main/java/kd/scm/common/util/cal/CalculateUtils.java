// Replacement for the shared SCM library's kd.scm.common.util.cal.CalculateUtils: price and tax-price conversions with the rate as a percentage.
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.scm.common.constant.CalConstant;

/**
 * The three price conversions of the tax types, as in QuoQuotePrice, with {@code rate} a percentage
 * (13 means 13%) and the result rounded half up to {@code precision} decimals.
 */
public class CalculateUtils {

    private static final BigDecimal HUNDRED = CalConstant.BIGDECIMAL_ONEHUNDRED;

    /** Tax outside the price, quoted with tax: price = taxPrice / (1 + rate / 100). */
    public static BigDecimal calPrice(BigDecimal taxPrice, BigDecimal rate, int precision) {
        // taxPrice * 100 / (100 + rate) keeps the division exact up to the final rounding.
        return taxPrice.multiply(HUNDRED).divide(HUNDRED.add(rate), precision, RoundingMode.HALF_UP);
    }

    /** Tax inside the price, quoted with tax: price = taxPrice * (1 - rate / 100). */
    public static BigDecimal calPriceIsPriceInTax(BigDecimal taxPrice, BigDecimal rate, int precision) {
        return taxPrice.multiply(HUNDRED.subtract(rate)).divide(HUNDRED, precision, RoundingMode.HALF_UP);
    }

    /** Tax outside the price, quoted without tax: taxPrice = price * (1 + rate / 100). */
    public static BigDecimal calTaxPrice(BigDecimal price, BigDecimal rate, int precision) {
        return price.multiply(HUNDRED.add(rate)).divide(HUNDRED, precision, RoundingMode.HALF_UP);
    }
}
