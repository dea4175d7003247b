// Replacement for the shared SCM library's kd.scm.common.util.BillPushAssistUtil: pushes an inquiry with the typed prices to a stored quote.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.cal.CalculateUtils;

public class BillPushAssistUtil {

    private static final String ENTRY = "materialentry";
    private static final String SUP_ENTRY = "entryentity";
    /** Header fields never copied from the source bill. */
    private static final Set<String> HEAD_SKIP = new HashSet<>(Arrays.asList("id", "billno", "billstatus", "bizstatus",
            "billdate", "auditdate", "supplier", "bizpartner", "contacter", "origin", "inquiryno", "supplierstatus"));
    /** Line fields never copied from the source row or the price map. */
    private static final Set<String> ROW_SKIP = new HashSet<>(Arrays.asList("id", "seq", "billno", "entryid", "srcentryid",
            "newestturns", "entrystatus"));

    private BillPushAssistUtil() {
    }

    /**
     * Creates and saves a target bill (a quote) for the supplier supplierMap.get("supplier") (when
     * none is given: the current user's first supplier that may quote to the source bill's org) from
     * the source bill (an inquiry) numbered billNo. Only the source lines whose id is a key of
     * priceMaps become lines; each takes the source line's fields, then the price map's values
     * (price, taxprice, taxrate, taxrateid, qty, note, quotecurr, exrate, ...); the other price
     * and the amounts are computed by the tax type. Earlier lines of the supplier for the same source lines get entry status "B",
     * and the supplier's row on the source bill is marked quoted in the current round.
     *
     * @return billNo -> id (Long) of the new bill, or billNo -> message (String) when nothing was pushed
     */
    public static Map<String, Object> pushBill(String billNo, String srcEntity, String targetEntity,
            Map<Long, Map<String, Object>> priceMaps, Map<String, Long> supplierMap) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject src = BusinessDataServiceHelper.loadSingle(srcEntity, allFields(srcEntity),
                new QFilter[] {new QFilter("billno", "=", billNo)});
        if (src == null) {
            result.put(billNo, ResManager.loadKDString("源单不存在。", "BillPushAssistUtil_0", "scm-quo-formplugin"));
            return result;
        }
        Long supplierId = supplierMap == null ? null : supplierMap.get("supplier");
        if ((supplierId == null || supplierId == 0L) && has(src, "org")) {
            List<Long> orgSuppliers = BizPartnerUtil.getSupplierByUserAndOrgOfBizPartner(src.getLong("org_id"));
            supplierId = orgSuppliers.isEmpty() ? null : orgSuppliers.get(0);
        }
        if (supplierId == null || supplierId == 0L) {
            result.put(billNo, ResManager.loadKDString("请选择报价供应商。", "BillPushAssistUtil_1", "scm-quo-formplugin"));
            return result;
        }
        if (priceMaps == null || priceMaps.isEmpty()) {
            result.put(billNo, ResManager.loadKDString("没有可报价的明细。", "BillPushAssistUtil_2", "scm-quo-formplugin"));
            return result;
        }
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier", "id,bizpartner");
        if (supplier == null) {
            result.put(billNo, ResManager.loadKDString("报价供应商不存在。", "BillPushAssistUtil_3", "scm-quo-formplugin"));
            return result;
        }

        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        DynamicObjectType targetType = target.getDataEntityType();
        for (IDataEntityProperty p : targetType.getProperties()) {
            String name = p.getName();
            if (!HEAD_SKIP.contains(name) && ((DynamicProperty) p).getItemType() == null && has(src, name)) {
                target.set(name, src.get(name));
            }
        }
        String turns = has(src, "turns") ? src.getString("turns") : "";
        Date now = TimeServiceHelper.now();
        setIfPresent(target, "billno", nextBillNo(targetEntity, billNo));
        setIfPresent(target, "billstatus", "A");
        setIfPresent(target, "billdate", now);
        setIfPresent(target, "inquiryno", billNo);
        setIfPresent(target, "origin", "1");
        setIfPresent(target, "supplier", supplierId);
        setIfPresent(target, "bizpartner", supplier.get("bizpartner"));
        if (has(target, "turnscount")) {
            target.set("turnscount", parseInt(turns));
        }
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
            String srcEntryId = has(srcRow, "srcentryid") ? srcRow.getString("srcentryid") : "";
            if (srcEntryId == null || srcEntryId.trim().isEmpty()) {
                srcEntryId = String.valueOf(srcRow.getLong("id"));
            }
            srcEntryIds.add(srcEntryId);
            setIfPresent(row, "srcentryid", srcEntryId);
            setIfPresent(row, "newestturns", turns);
            setIfPresent(row, "entrystatus", BillEntryStatusEnum.COMMON.getVal());
            applyPrices(row, prices);
            calAmounts(row, target, prices.containsKey("taxtype") || !has(target, "taxtype") ? prices.get("taxtype") : target.get("taxtype"));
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

    /** Sets the price map's values that are fields of the line (x_id sets reference x unless x itself is given). */
    private static void applyPrices(DynamicObject row, Map<String, Object> prices) {
        for (Map.Entry<String, Object> e : prices.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            if (ROW_SKIP.contains(key)) {
                continue;
            }
            if (has(row, key)) {
                if (value != null || !"qty".equals(key)) {
                    row.set(key, value);
                }
            } else if (key.endsWith("_id")) {
                String base = key.substring(0, key.length() - 3);
                if (row.getDataEntityType().getProperty(base) instanceof BasedataProp && prices.get(base) == null) {
                    row.set(key, value);
                }
            }
        }
    }

    /**
     * The price not typed, from the typed one and the tax rate (percent) by tax type: "1"
     * price = taxprice / (1 + rate), "3" price = taxprice x (1 - rate), "2" taxprice = price x
     * (1 + rate), at the currency's price precision; then amount = qty x price, taxamount = qty x
     * taxprice, tax = taxamount - amount, at its amount precision.
     */
    private static void calAmounts(DynamicObject row, DynamicObject bill, Object taxType) {
        if (!has(row, "qty") || !has(row, "price") || !has(row, "taxprice")) {
            return;
        }
        DynamicObject curr = has(row, "quotecurr") ? row.getDynamicObject("quotecurr") : null;
        if (curr == null && has(bill, "curr")) {
            curr = bill.getDynamicObject("curr");
        }
        int precision = curr == null ? 2 : curr.getInt("amtprecision");
        int pricePrecision = curr == null ? 2 : curr.getInt("priceprecision");
        BigDecimal rate = has(row, "taxrate") ? nz(row.getBigDecimal("taxrate")) : BigDecimal.ZERO;
        String type = taxType == null ? "" : taxType.toString();
        if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(type)) {
            row.set("taxprice", CalculateUtils.calTaxPrice(nz(row.getBigDecimal("price")), rate, pricePrecision));
        } else if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(type)) {
            row.set("price", CalculateUtils.calPrice(nz(row.getBigDecimal("taxprice")), rate, pricePrecision));
        } else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(type)) {
            row.set("price", CalculateUtils.calPriceIsPriceInTax(nz(row.getBigDecimal("taxprice")), rate, pricePrecision));
        }
        BigDecimal qty = nz(row.getBigDecimal("qty"));
        BigDecimal amount = qty.multiply(nz(row.getBigDecimal("price"))).setScale(precision, RoundingMode.HALF_UP);
        BigDecimal taxAmount = qty.multiply(nz(row.getBigDecimal("taxprice"))).setScale(precision, RoundingMode.HALF_UP);
        setIfPresent(row, "amount", amount);
        setIfPresent(row, "taxamount", taxAmount);
        setIfPresent(row, "tax", taxAmount.subtract(amount));
    }

    /** Lines of the supplier's earlier bills for the same source bill and source lines are no longer the newest ("B"). */
    private static void markOlderLines(String targetEntity, String billNo, Long supplierId, Set<String> srcEntryIds) {
        DynamicObject[] olders = BusinessDataServiceHelper.load(targetEntity, allFields(targetEntity),
                new QFilter[] {new QFilter("inquiryno", "=", billNo), new QFilter("supplier", "=", supplierId)});
        if (olders == null) {
            return;
        }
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
        if (!has(src, SUP_ENTRY)) {
            return;
        }
        DynamicObjectCollection rows = src.getDynamicObjectCollection(SUP_ENTRY);
        DynamicObject supRow = null;
        for (DynamicObject row : rows) {
            if (has(row, "supplier") && row.getLong("supplier_id") == supplierId) {
                supRow = row;
                break;
            }
        }
        if (supRow == null) {
            supRow = rows.addNew();
            setIfPresent(supRow, "supplier", supplierId);
            if (has(src, "enddate")) {
                setIfPresent(supRow, "deadline", src.getDate("enddate"));
            }
        }
        setIfPresent(supRow, "supentrystatus", "A");
        setIfPresent(supRow, "entryturns", turns);
        setIfPresent(supRow, "quoter", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {src});
    }

    /** The contact: the current user's partner-user row of the partner, or the user, by what the field refers to. */
    private static void setContacter(DynamicObject target, long bizPartnerId) {
        IDataEntityProperty p = target.getDataEntityType().getProperty("contacter");
        if (!(p instanceof BasedataProp)) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        String refEntity = ((BasedataProp) p).getBaseEntityId();
        if ("bos_user".equals(refEntity)) {
            target.set("contacter", userId);
        } else if ("bos_bizpartneruser".equals(refEntity)) {
            DynamicObject link = QueryServiceHelper.queryOne("bos_bizpartneruser", "id",
                    new QFilter[] {new QFilter("user", "=", userId), new QFilter("bizpartner", "=", bizPartnerId)});
            if (link != null) {
                target.set("contacter", link.getLong("id"));
            }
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

    private static void setIfPresent(DynamicObject obj, String name, Object value) {
        if (has(obj, name)) {
            obj.set(name, value);
        }
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
