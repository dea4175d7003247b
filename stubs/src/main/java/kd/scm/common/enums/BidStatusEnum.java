// Replacement for the shared SCM library's kd.scm.common.enums.BidStatusEnum: bid bill status codes (bidstatus) with display names.
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BidStatusEnum {
    ENROLMENT("A", "报名中", "BidStatusEnum_0"),
    DEADLINE("B", "报名截止", "BidStatusEnum_1"),
    BEENEXAMINED("C", "已资审", "BidStatusEnum_2"),
    BIDDING("D", "竞价中", "BidStatusEnum_3"),
    PAUSED("E", "已暂停", "BidStatusEnum_4"),
    END("F", "竞价结束", "BidStatusEnum_5"),
    TERMINATED("G", "项目已终止", "BidStatusEnum_6"),
    EVALUATING("H", "评标中", "BidStatusEnum_7"),
    CONFIRMED("I", "已定标", "BidStatusEnum_8");

    private final String val;
    private final String name;
    private final String resKey;

    BidStatusEnum(String val, String name, String resKey) {
        this.val = val;
        this.name = name;
        this.resKey = resKey;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "scm-quo-formplugin");
    }

    /** The constant with this value, or null for an unknown value. */
    public static BidStatusEnum fromVal(String val) {
        for (BidStatusEnum e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return null;
    }
}
