/*
 * Limits a portal bill statistics card to records with biztype 1, or with biztype 2 where a quote
 * entry supplier is among the current user's business partner suppliers.
 */
package kd.scm.quo.formplugin;

import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BillStatsCardCustomFilter;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 竞价公告(招标)过滤
 */
public class QuoMainPageCardBidBillPlugin extends BillStatsCardCustomFilter {
    @Override
    public QFilter getCustomFilter() {
        return new QFilter("biztype", "=", "1").or(new QFilter("biztype", "=", "2").and(new QFilter(
                "supquoentry.entrysupplier", "in", BizPartnerUtil.getSupplierByUserOfBizPartner())));
    }
}
