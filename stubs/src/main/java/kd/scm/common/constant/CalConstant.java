// Replacement for the shared SCM library's kd.scm.common.constant.CalConstant: constants of price calculation.
package kd.scm.common.constant;

import java.math.BigDecimal;

public class CalConstant {
    public static final BigDecimal BIGDECIMAL_ONEHUNDRED = new BigDecimal(100);

    private CalConstant() {
    }
}
