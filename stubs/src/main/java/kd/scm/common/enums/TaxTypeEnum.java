// Replacement for the shared SCM library's kd.scm.common.enums.TaxTypeEnum: tax types of a quote ("1", "3" tax included, "2" tax excluded) with names.
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum TaxTypeEnum {
    TAXSEXPRICE_INTAX("1", "价外税-含税报价", "TaxTypeEnum_0"),
    TAXSEXPRICE_EXTAX("2", "价外税-不含税报价", "TaxTypeEnum_1"),
    TAXSINPRICE_INTAX("3", "价内税-含税报价", "TaxTypeEnum_2");

    private final String val;
    private final String name;
    private final String resKey;

    TaxTypeEnum(String val, String name, String resKey) {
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
}
