// Replacement for the shared SCM library's kd.scm.common.enums.BillEntryStatusEnum: entry status of a quote line ("A" normal).
package kd.scm.common.enums;

public enum BillEntryStatusEnum {
    COMMON("A");

    private final String val;

    BillEntryStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
