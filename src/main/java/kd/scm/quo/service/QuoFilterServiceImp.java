/*
 * Produces the notice list conditions for the current user's suppliers as separate filters, which
 * a caller applies together.
 */
package kd.scm.quo.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 供应商端列表过滤条件
 */
public class QuoFilterServiceImp implements IQuoFilterService {

    /**
     * 公告：已审核、已确认，发给全部供应商或当前用户的供应商
     */
    @Override
    public List<QFilter> getNoticeListFilter() {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        filters.add(new QFilter("cfmstatus", "=", "A"));
        // Scope "1" notices reach every supplier; scope "2" notices need one of the user's
        // suppliers on an entry row.
        filters.add(new QFilter("supscope", "=", "1").or(new QFilter("supscope", "=", "2")
                .and(new QFilter("entryentity.supplier", "in", BizPartnerUtil.getSupplierByUserOfBizPartner()))));
        return filters;
    }
}
