// Replacement for the shared SCM library's kd.scm.common.util.cal.CalImpl: line recalculation (prices, amount, tax, total) in one currency.
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.enums.TaxTypeEnum;

/**
 * Recalculates the focused row of an entry in the header currency. The header {@code taxtype} says
 * which price is typed in: "2" (tax outside the price, quoted without tax) uses {@code price}, "1"
 * (tax outside, quoted with tax) and "3" (tax inside the price) use {@code taxprice}. The other
 * price, then {@code amount}, {@code tax} and {@code taxamount} follow. {@code taxrate} is a percentage.
 */
public class CalImpl implements ICal {

    private static final String TAX_EXCLUDED = TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal();
    private static final String TAX_IN_PRICE = TaxTypeEnum.TAXSINPRICE_INTAX.getVal();
    private static final BigDecimal HUNDRED = CalConstant.BIGDECIMAL_ONEHUNDRED;
    private static final int DEFAULT_PRICE_PRECISION = 4;
    private static final int DEFAULT_AMOUNT_PRECISION = 2;

    /** Set while this calculator writes values, so the change events of its own writes are ignored. */
    private boolean calculating;

    @Override
    public void proChanged(IDataModel model, String entryKey, String propertyName) {
        if (calculating || !isCalField(propertyName)) {
            return;
        }
        int row = model.getEntryCurrentRowIndex(entryKey);
        if (row < 0 || row >= model.getEntryRowCount(entryKey)) {
            return;
        }
        DynamicObject line = model.getEntryRowEntity(entryKey, row);
        calculating = true;
        try {
            calLine(model, row, line, propertyName);
        } finally {
            calculating = false;
        }
    }

    /** The fields whose change moves the prices or amounts of a line. */
    protected boolean isCalField(String propertyName) {
        return "qty".equals(propertyName) || "price".equals(propertyName) || "taxprice".equals(propertyName)
                || "taxrate".equals(propertyName) || "taxrateid".equals(propertyName);
    }

    private void calLine(IDataModel model, int row, DynamicObject line, String propertyName) {
        if ("taxrateid".equals(propertyName)) {
            DynamicObject taxRateObj = line.getDynamicObject("taxrateid");
            BigDecimal rate = taxRateObj == null ? BigDecimal.ZERO : taxRateObj.getBigDecimal("taxrate");
            model.setValue("taxrate", rate, row);
        }
        String taxType = getTaxType(model);
        DynamicObject currency = getCurrency(model, line);
        int pricePrecision = precision(currency, "priceprecision", DEFAULT_PRICE_PRECISION);
        int amtPrecision = precision(currency, "amtprecision", DEFAULT_AMOUNT_PRECISION);
        BigDecimal rate = line.getBigDecimal("taxrate");

        // The typed price is the changed one; for any other change it is the one of the tax type.
        boolean fromPrice = "price".equals(propertyName)
                || (!"taxprice".equals(propertyName) && TAX_EXCLUDED.equals(taxType));
        BigDecimal price;
        BigDecimal taxPrice;
        if (fromPrice) {
            price = line.getBigDecimal("price");
            taxPrice = TAX_IN_PRICE.equals(taxType) ? priceToTaxPriceInPrice(price, rate, pricePrecision)
                    : CalculateUtils.calTaxPrice(price, rate, pricePrecision);
            model.setValue("taxprice", taxPrice, row);
        } else {
            taxPrice = line.getBigDecimal("taxprice");
            price = TAX_IN_PRICE.equals(taxType) ? CalculateUtils.calPriceIsPriceInTax(taxPrice, rate, pricePrecision)
                    : CalculateUtils.calPrice(taxPrice, rate, pricePrecision);
            model.setValue("price", price, row);
        }

        BigDecimal[] amounts = amounts(line.getBigDecimal("qty"), price, taxPrice, rate, taxType, amtPrecision);
        model.setValue("amount", amounts[0], row);
        model.setValue("tax", amounts[1], row);
        model.setValue("taxamount", amounts[2], row);
    }

    /** The header tax type. */
    private String getTaxType(IDataModel model) {
        return model.getDataEntity().getString("taxtype");
    }

    /** The currency whose precisions apply to the line: here the header currency {@code curr}. */
    protected DynamicObject getCurrency(IDataModel model, DynamicObject line) {
        return model.getDataEntity().getDynamicObject("curr");
    }

    /**
     * [amount, tax, taxamount] of a line, rounded to {@code amtPrecision}. Without tax in the quote
     * the amount is qty x price and the tax is added to it; with tax the total is qty x taxprice and
     * the tax is taken out of it (by the rate on top of the price, or inside it for type "3").
     */
    public static BigDecimal[] amounts(BigDecimal qty, BigDecimal price, BigDecimal taxPrice, BigDecimal rate, String taxType,
            int amtPrecision) {
        BigDecimal amount;
        BigDecimal tax;
        BigDecimal taxAmount;
        if (TAX_EXCLUDED.equals(taxType)) {
            amount = qty.multiply(price).setScale(amtPrecision, RoundingMode.HALF_UP);
            tax = amount.multiply(rate).divide(HUNDRED, amtPrecision, RoundingMode.HALF_UP);
            taxAmount = amount.add(tax);
        } else if (TAX_IN_PRICE.equals(taxType)) {
            taxAmount = qty.multiply(taxPrice).setScale(amtPrecision, RoundingMode.HALF_UP);
            tax = taxAmount.multiply(rate).divide(HUNDRED, amtPrecision, RoundingMode.HALF_UP);
            amount = taxAmount.subtract(tax);
        } else {
            taxAmount = qty.multiply(taxPrice).setScale(amtPrecision, RoundingMode.HALF_UP);
            amount = taxAmount.multiply(HUNDRED).divide(HUNDRED.add(rate), amtPrecision, RoundingMode.HALF_UP);
            tax = taxAmount.subtract(amount);
        }
        return new BigDecimal[] { amount, tax, taxAmount };
    }

    /** Inverse of the tax-in-price formula: taxPrice = price / (1 - rate / 100). */
    private static BigDecimal priceToTaxPriceInPrice(BigDecimal price, BigDecimal rate, int precision) {
        return price.multiply(HUNDRED).divide(HUNDRED.subtract(rate), precision, RoundingMode.HALF_UP);
    }

    private static int precision(DynamicObject currency, String key, int defaultPrecision) {
        return currency == null ? defaultPrecision : currency.getInt(key);
    }
}
