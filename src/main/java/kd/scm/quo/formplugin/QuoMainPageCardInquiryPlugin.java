/*
 * Limits a portal bill statistics card to records with supscope 1, or with supscope 2 where an
 * entry supplier is among the current user's business partner suppliers.
 */
package kd.scm.quo.formplugin;

import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BillStatsCardCustomFilter;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 获取过滤条件
 */
public class QuoMainPageCardInquiryPlugin extends BillStatsCardCustomFilter {
    @Override
    public QFilter getCustomFilter() {
        return new QFilter("supscope", "=", "1").or(new QFilter("supscope", "=", "2")
                .and(new QFilter("entryentity.supplier", "in", BizPartnerUtil.getSupplierByUserOfBizPartner())));
    }
}
