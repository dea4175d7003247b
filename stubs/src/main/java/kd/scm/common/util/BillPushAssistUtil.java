// Replacement for the shared SCM library's kd.scm.common.util.BillPushAssistUtil: pushes an inquiry with the typed prices to a stored quote.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.cal.CalImpl;
import kd.scm.common.util.cal.CalculateUtils;

public class BillPushAssistUtil {

    private static final String ENTRY = "materialentry";
    private static final String SUP_ENTRY = "entryentity";
    /** Line fields never copied from the source row or the price map. */
    private static final Set<String> ROW_SKIP = new HashSet<>(Arrays.asList("id", "seq", "srcentryid", "newestturns",
            "entrystatus"));

    private BillPushAssistUtil() {
    }

    /**
     * Creates and saves a target bill (a quote) for the supplier supplierMap.get("supplier") (when
     * none is given: the current user's first supplier that may quote to the source bill's org) from
     * the source bill (an inquiry) numbered billNo, with the source's header fields of the same name.
     * Only the source lines whose id is a key of priceMaps become lines; each takes the source line's
     * fields, then the price map's values (price, taxprice, taxrate, taxrateid, qty, quotecurr, exrate,
     * ...); the other price and the amounts are computed by the price map's tax type. Earlier lines of
     * the supplier for the same source lines get entry status "B", and the supplier's row on the
     * source bill is marked quoted in the current round.
     *
     * @return billNo -> id (Long) of the new bill, or billNo -> message (String) when nothing was pushed
     */
    public static Map<String, Object> pushBill(String billNo, String srcEntity, String targetEntity,
            Map<Long, Map<String, Object>> priceMaps, Map<String, Long> supplierMap) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject src = BusinessDataServiceHelper.loadSingle(srcEntity, allFields(srcEntity),
                new QFilter[] {new QFilter("billno", "=", billNo)});
        Long supplierId = supplierMap.get("supplier");
        if (supplierId == null || supplierId == 0L) {
            List<Long> orgSuppliers = BizPartnerUtil.getSupplierByUserAndOrgOfBizPartner(src.getLong("org_id"));
            supplierId = orgSuppliers.isEmpty() ? null : orgSuppliers.get(0);
        }
        if (supplierId == null || supplierId == 0L) {
            result.put(billNo, ResManager.loadKDString("请选择报价供应商。", "BillPushAssistUtil_1", "scm-quo-formplugin"));
            return result;
        }
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier", "id,bizpartner");

        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        DynamicObjectType targetType = target.getDataEntityType();
        for (IDataEntityProperty p : targetType.getProperties()) {
            String name = p.getName();
            if (!"id".equals(name) && ((DynamicProperty) p).getItemType() == null && has(src, name)) {
                target.set(name, src.get(name));
            }
        }
        String turns = src.getString("turns");
        Date now = TimeServiceHelper.now();
        target.set("billno", nextBillNo(targetEntity, billNo));
        target.set("billstatus", "A");
        target.set("billdate", now);
        target.set("inquiryno", billNo);
        target.set("origin", "1");
        target.set("supplier", supplierId);
        target.set("bizpartner", supplier.get("bizpartner"));
        target.set("turnscount", turns);
        setContacter(target, supplier.getLong("bizpartner_id"));

        DynamicObjectCollection targetRows = target.getDynamicObjectCollection(ENTRY);
        Set<String> srcEntryIds = new HashSet<>();
        for (DynamicObject srcRow : src.getDynamicObjectCollection(ENTRY)) {
            Map<String, Object> prices = priceMaps.get(srcRow.getLong("id"));
            if (prices == null) {
                continue;
            }
            DynamicObject row = targetRows.addNew();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                String name = p.getName();
                if (!ROW_SKIP.contains(name) && ((DynamicProperty) p).getItemType() == null && has(srcRow, name)) {
                    row.set(name, srcRow.get(name));
                }
            }
            String srcEntryId = srcRow.getString("srcentryid");
            if (srcEntryId == null || srcEntryId.trim().isEmpty()) {
                srcEntryId = String.valueOf(srcRow.getLong("id"));
            }
            srcEntryIds.add(srcEntryId);
            row.set("srcentryid", srcEntryId);
            row.set("newestturns", turns);
            row.set("entrystatus", BillEntryStatusEnum.COMMON.getVal());
            applyPrices(row, prices);
            calAmounts(row, target, (String) prices.get("taxtype"));
        }
        if (targetRows.isEmpty()) {
            result.put(billNo, ResManager.loadKDString("没有可报价的明细。", "BillPushAssistUtil_2", "scm-quo-formplugin"));
            return result;
        }

        markOlderLines(targetEntity, billNo, supplierId, srcEntryIds);
        SaveServiceHelper.save(new DynamicObject[] {target});
        markSupplierQuoted(src, supplierId, turns);
        result.put(billNo, Long.valueOf(String.valueOf(target.getPkValue())));
        return result;
    }

    /** Sets the price map's values that are fields of the line. */
    private static void applyPrices(DynamicObject row, Map<String, Object> prices) {
        for (Map.Entry<String, Object> e : prices.entrySet()) {
            if (!ROW_SKIP.contains(e.getKey()) && has(row, e.getKey())) {
                row.set(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * The price not typed, from the typed one and the tax rate (percent) by tax type: "1"
     * price = taxprice / (1 + rate), "3" price = taxprice x (1 - rate), "2" taxprice = price x
     * (1 + rate), at the currency's price precision; then the amounts as the quote form computes
     * them ({@link CalImpl#amounts}), at its amount precision.
     */
    private static void calAmounts(DynamicObject row, DynamicObject bill, String taxType) {
        DynamicObject curr = row.getDynamicObject("quotecurr");
        if (curr == null) {
            curr = bill.getDynamicObject("curr");
        }
        int precision = curr == null ? 2 : curr.getInt("amtprecision");
        int pricePrecision = curr == null ? 2 : curr.getInt("priceprecision");
        BigDecimal rate = row.getBigDecimal("taxrate");
        if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
            row.set("taxprice", CalculateUtils.calTaxPrice(row.getBigDecimal("price"), rate, pricePrecision));
        } else if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
            row.set("price", CalculateUtils.calPrice(row.getBigDecimal("taxprice"), rate, pricePrecision));
        } else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
            row.set("price", CalculateUtils.calPriceIsPriceInTax(row.getBigDecimal("taxprice"), rate, pricePrecision));
        }
        BigDecimal[] amounts = CalImpl.amounts(row.getBigDecimal("qty"), row.getBigDecimal("price"),
                row.getBigDecimal("taxprice"), rate, taxType, precision);
        row.set("amount", amounts[0]);
        row.set("tax", amounts[1]);
        row.set("taxamount", amounts[2]);
    }

    /** Lines of the supplier's earlier bills for the same source bill and source lines are no longer the newest ("B"). */
    private static void markOlderLines(String targetEntity, String billNo, Long supplierId, Set<String> srcEntryIds) {
        DynamicObject[] olders = BusinessDataServiceHelper.load(targetEntity, allFields(targetEntity),
                new QFilter[] {new QFilter("inquiryno", "=", billNo), new QFilter("supplier", "=", supplierId)});
        for (DynamicObject older : olders) {
            boolean changed = false;
            for (DynamicObject line : older.getDynamicObjectCollection(ENTRY)) {
                if (srcEntryIds.contains(line.getString("srcentryid"))
                        && BillEntryStatusEnum.COMMON.getVal().equals(line.getString("entrystatus"))) {
                    line.set("entrystatus", "B");
                    changed = true;
                }
            }
            if (changed) {
                SaveServiceHelper.save(new DynamicObject[] {older});
            }
        }
    }

    /**
     * The supplier's row on the source bill: status "A" (quoted) in this round, by the current
     * user; added when missing, with the bill's end date as its deadline.
     */
    private static void markSupplierQuoted(DynamicObject src, Long supplierId, String turns) {
        DynamicObjectCollection rows = src.getDynamicObjectCollection(SUP_ENTRY);
        DynamicObject supRow = null;
        for (DynamicObject row : rows) {
            if (row.getLong("supplier_id") == supplierId) {
                supRow = row;
                break;
            }
        }
        if (supRow == null) {
            supRow = rows.addNew();
            supRow.set("supplier", supplierId);
            supRow.set("deadline", src.getDate("enddate"));
        }
        supRow.set("supentrystatus", "A");
        supRow.set("entryturns", turns);
        supRow.set("quoter", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {src});
    }

    /** The contact: the current user's partner-user row of the partner, when there is one. */
    private static void setContacter(DynamicObject target, long bizPartnerId) {
        DynamicObject link = QueryServiceHelper.queryOne("bos_bizpartneruser", "id", new QFilter[] {
                new QFilter("user", "=", RequestContext.get().getCurrUserId()), new QFilter("bizpartner", "=", bizPartnerId)});
        if (link != null) {
            target.set("contacter", link.getLong("id"));
        }
    }

    /** "<source bill no>-<n>", n counting the target bills of that source bill. */
    private static String nextBillNo(String targetEntity, String srcBillNo) {
        int count = QueryServiceHelper.query(targetEntity, "id", new QFilter[] {new QFilter("inquiryno", "=", srcBillNo)})
                .size();
        return String.format("%s-%03d", srcBillNo, count + 1);
    }

    /** Header fields and the fields of every entry of the entity. */
    private static String allFields(String entityKey) {
        String fields = DynamicObjectUtil.getSelectfields(entityKey, false);
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entityKey).getProperties()) {
            if (p instanceof EntryProp) {
                fields = DynamicObjectUtil.getEntrySelectfields(fields, entityKey, p.getName(), false);
            }
        }
        return fields;
    }

    private static boolean has(DynamicObject obj, String name) {
        return obj.getDataEntityType().getProperty(name) != null;
    }
}
