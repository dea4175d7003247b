// Replacement for the shared SCM library's kd.scm.common.util.ExchangeHelper: exchange rates read from the stored rate rows (bd_exrate).
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Rows of bd_exrate: org (the company whose table it is), sourcecurr, targetcurr, rate (one unit
 * of sourcecurr is rate units of targetcurr), effectdate.
 */
public class ExchangeHelper {

    private ExchangeHelper() {
    }

    /**
     * Rate that turns an amount in the quote currency into the settlement currency
     * (settlement amount = quote amount x rate), from the company's newest effective row; the
     * inverse of a row in the other direction also serves. 1 for the same currency, null when no
     * row is found.
     */
    public static BigDecimal getExChangeRateByOrg(Long settCurrId, Long quoteCurrId, Long companyOrgId) {
        if (settCurrId.equals(quoteCurrId)) {
            return BigDecimal.ONE;
        }
        BigDecimal direct = findRate(quoteCurrId, settCurrId, companyOrgId);
        if (direct != null) {
            return direct;
        }
        BigDecimal reverse = findRate(settCurrId, quoteCurrId, companyOrgId);
        if (reverse != null) {
            return BigDecimal.ONE.divide(reverse, 10, RoundingMode.HALF_UP);
        }
        return null;
    }

    private static BigDecimal findRate(Long sourceCurr, Long targetCurr, Long orgId) {
        Date now = TimeServiceHelper.now();
        QFilter filter = new QFilter("sourcecurr", "=", sourceCurr);
        filter.and("targetcurr", "=", targetCurr);
        filter.and("effectdate", "<=", now);
        filter.and("org", "=", orgId);
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate", "rate,effectdate",
                new QFilter[] {filter}, "effectdate desc");
        for (DynamicObject row : rows) {
            BigDecimal rate = row.getBigDecimal("rate");
            if (rate != null && rate.signum() > 0) {
                return rate;
            }
        }
        return null;
    }
}
