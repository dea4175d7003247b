// Replacement for the shared SCM library's kd.scm.common.util.cal.MultCurrencyCalImpl: line recalculation in the row's quote currency, and the line total.
package kd.scm.common.util.cal;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Like {@link CalImpl}, but the line is priced in its own quote currency ({@code quotecurr}, at the
 * rate {@code exrate} to the settlement currency): that currency's precisions round the prices and
 * amounts, and a change of quote currency or rate recalculates the line as well.
 */
public class MultCurrencyCalImpl extends CalImpl {

    @Override
    protected boolean isCalField(String propertyName) {
        return super.isCalField(propertyName) || "quotecurr".equals(propertyName) || "exrate".equals(propertyName);
    }

    @Override
    protected DynamicObject getCurrency(IDataModel model, DynamicObject line) {
        DynamicObject quoteCurr = line.getDynamicObject("quotecurr");
        return quoteCurr != null ? quoteCurr : super.getCurrency(model, line);
    }

    /**
     * The line total with tax of {@code row}, from its {@code qty<tag>}, {@code price<tag>},
     * {@code taxprice<tag>} and {@code taxrate<tag>} (a percentage), rounded to {@code amtPrecision}.
     */
    public static BigDecimal calAmount(DynamicObject row, String taxType, String tag, int amtPrecision) {
        return amounts(row.getBigDecimal("qty" + tag), row.getBigDecimal("price" + tag),
                row.getBigDecimal("taxprice" + tag), row.getBigDecimal("taxrate" + tag), taxType, amtPrecision)[2];
    }
}
