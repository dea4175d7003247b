/*
 * Builds the inquiry visibility filters and to-do groups, and backs the decline check. getFilters
 * decides which inquiries the user's suppliers see. getInquiryTodoInfos loads those inquiries with
 * INQUIRY_FIELDS and sorts them by QuoInquiryUtil.getSupplierStatus, and getInquiryTodoFilter
 * reuses two of its groups. verifyUnQuote runs the same check as quoting, verifyQuote.
 */
package kd.scm.quo.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.quo.common.QuoCommonUtil;
import kd.scm.quo.common.QuoInquiryUtil;

/**
 * 询价单服务：供应商可见的询价单、待办和不报价校验
 */
public class QuoInquiryServiceImp implements IQuoInquiryService {

    /**
     * 当前用户供应商可见的询价单：已审核，全量询价或定向到其供应商，且询价方未隐藏
     */
    public List<QFilter> getFilters() {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        // The keys are the user's suppliers; the values are their enable status, and the value 1
        // is what is checked below.
        Map<Long, Integer> supplierMap = BizPartnerUtil.getSupplierWithEnableStatusByUserOfBizPartner();
        Set<Long> suppliers = new HashSet<>(supplierMap.keySet());
        // 没有启用的供应商时，只显示列有其供应商的询价单
        if (supplierMap.containsValue(1)) {
            filters.add(new QFilter("supscope", "=", "1")
                    .or(new QFilter("supscope", "=", "2").and(new QFilter("entryentity.supplier", "in", suppliers))));
        } else {
            filters.add(new QFilter("entryentity.supplier", "in", suppliers));
        }
        Set<Long> hiddenIds = new HashSet<>();
        // This second query finds inquiries where one of the user's suppliers has a row with
        // canshow false; the aliases flatten the entry fields into plain columns.
        for (DynamicObject row : QueryServiceHelper.query("quo_inquiry",
                "id,entryentity.supplier supplier,entryentity.canshow canshow",
                new QFilter[] { new QFilter("entryentity.supplier", "in", suppliers) })) {
            // The query gives one result per entry row, so rows of other suppliers on the same
            // inquiry are dropped here. For example, an inquiry with supplier 301 hidden and
            // supplier 302 shown is hidden from a user who has only 301.
            if (suppliers.contains(row.getLong("supplier")) && !row.getBoolean("canshow")) {
                hiddenIds.add(row.getLong("id"));
            }
        }
        // The not-in condition is added only when something is hidden.
        if (!hiddenIds.isEmpty()) {
            filters.add(new QFilter("id", "not in", hiddenIds));
        }
        return filters;
    }

    /**
     * 要报价卡片：仍可报价（待报价和本轮已报价未截止）的询价单
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public QFilter getInquiryTodoFilter() {
        // This loads and classifies every visible inquiry again, then drops the ids3 group.
        Map<String, Set> infos = getInquiryTodoInfos();
        Set<Long> ids = new HashSet<>(infos.get("ids1"));
        ids.addAll(infos.get("ids2"));
        return new QFilter("id", "in", ids);
    }

    /**
     * 待办：ids1 待报价，ids2 本轮已报价未截止，ids3 已开标（未选择不报价）
     */
    @SuppressWarnings("rawtypes")
    public Map<String, Set> getInquiryTodoInfos() {
        Set<Long> ids1 = new HashSet<>();
        Set<Long> ids2 = new HashSet<>();
        Set<Long> ids3 = new HashSet<>();
        DynamicObject[] bills = BusinessDataServiceHelper.load("quo_inquiry", QuoInquiryUtil.INQUIRY_FIELDS,
                getFilters().toArray(new QFilter[0]));
        for (DynamicObject bill : bills) {
            Long id = QuoCommonUtil.getId(bill);
            String status = QuoInquiryUtil.getSupplierStatus(bill);
            if ("A".equals(status)) {
                ids1.add(id);
            } else if ("B".equals(status)) {
                ids2.add(id);
            } else if (BizStatusEnum.OPENEDTHEBID.getVal().equals(bill.getString("bizstatus")) && !"C".equals(status)) {
                ids3.add(id);
            }
        }
        Map<String, Set> result = new HashMap<>(3);
        result.put("ids1", ids1);
        result.put("ids2", ids2);
        result.put("ids3", ids3);
        return result;
    }

    @Override
    public Map<String, Object> verifyUnQuote(Object inquiryPk) {
        // The bill is loaded with INQUIRY_FIELDS because checkQuote reads them.
        return QuoInquiryUtil.verifyQuote(
                BusinessDataServiceHelper.loadSingle(inquiryPk, "quo_inquiry", QuoInquiryUtil.INQUIRY_FIELDS));
    }
}
