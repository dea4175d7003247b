/*
 * Looks up the latest quoted prices from the current user's suppliers for the given inquiry
 * numbers, keeping one price map per source entry id for the quoting tool to fill in.
 */
package kd.scm.quo.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 报价助手自动填充价格：取当前用户供应商最近一次报价的税率、单价、含税单价、报价币别和汇率
 */
public class QuoteAutoFillServiceImp implements IQuoteAutoFillService {

    /**
     * These names serve as both the select aliases and the keys of each price map, so changing
     * this list changes the keys that callers read.
     */
    private static final String[] PRICE_FIELDS = { "taxrateid", "taxrate", "price", "taxprice", "quotecurr", "exrate" };

    @Override
    public Map<String, Map<String, Object>> getPriceInfoMap(List<String> inquiryBillNos) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        QFilter filter = new QFilter("inquiryno", "in", inquiryBillNos);
        filter.and("supplier", "in", BizPartnerUtil.getSupplierByUserOfBizPartner());
        // Only material entries in the common status are read.
        filter.and("materialentry.entrystatus", "=", BillEntryStatusEnum.COMMON.getVal());
        StringBuilder selectFields = new StringBuilder("id,materialentry.srcentryid srcentryid");
        for (String field : PRICE_FIELDS) {
            // For example, "taxrate" appends ",materialentry.taxrate taxrate", so the column can
            // be read by its bare name.
            selectFields.append(",materialentry.").append(field).append(' ').append(field);
        }
        // 最新的报价在前，每个询价行只取第一条
        for (DynamicObject row : QueryServiceHelper.query("quo_quote", selectFields.toString(), new QFilter[] { filter },
                "billdate desc,id desc")) {
            String srcEntryId = row.getString("srcentryid");
            // Because the order is newest first, the first row seen for a source entry is kept.
            // For example, if entry 88 was quoted on two dates, the later date wins; ties on
            // billdate go to the higher id.
            if (result.containsKey(srcEntryId)) {
                continue;
            }
            Map<String, Object> priceInfo = new HashMap<>(PRICE_FIELDS.length);
            for (String field : PRICE_FIELDS) {
                priceInfo.put(field, row.get(field));
            }
            result.put(srcEntryId, priceInfo);
        }
        return result;
    }
}
