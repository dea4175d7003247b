// Replacement for the shared SCM library's kd.scm.common.enums.BillStatusEnum: the bill status values the code compares ("C" audited).
package kd.scm.common.enums;

public enum BillStatusEnum {
    AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
