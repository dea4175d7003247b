// Replacement for the shared SCM library's kd.scm.common.enums.BizStatusEnum: business status of an inquiry (bizstatus); ENROLMENT and CONFIRMED equal BidStatusEnum's.
package kd.scm.common.enums;

public enum BizStatusEnum {
    /** 报价中 */
    ENROLMENT("A"),
    /** 已开标 */
    OPENEDTHEBID("J"),
    /** 已定标 */
    CONFIRMED("I");

    private final String val;

    BizStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    @Override
    public String toString() {
        return val;
    }
}
