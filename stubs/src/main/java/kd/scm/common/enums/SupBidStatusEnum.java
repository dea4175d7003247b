// Replacement for the shared SCM library's kd.scm.common.enums.SupBidStatusEnum: a supplier's qualification status on a bid bill (supquoentry.supentrystatus).
package kd.scm.common.enums;

public enum SupBidStatusEnum {
    /** 待资审 */
    BEEXAMINING("A"),
    /** 资审通过 */
    BEENEXAMINED("B"),
    /** 资审未通过 */
    HAVEREFUSED("C");

    private final String val;

    SupBidStatusEnum(String val) {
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
