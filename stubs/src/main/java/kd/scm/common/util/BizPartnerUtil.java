// Replacement for the shared SCM library's kd.scm.common.util.BizPartnerUtil: the current user's business partners and their suppliers, read from stored base data.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Base data read: bos_bizpartneruser (user, bizpartner) links users to business partners;
 * bd_supplier (bizpartner, enable "1" enabled / "0" disabled, createorg) links a partner to its
 * suppliers; bos_org (parent) gives the organisation tree.
 */
public class BizPartnerUtil {

    private BizPartnerUtil() {
    }

    /** The current user's business-partner rows, each with a long field "bizpartner". */
    public static DynamicObjectCollection getBizPartners() {
        long userId = RequestContext.get().getCurrUserId();
        return QueryServiceHelper.query("bos_bizpartneruser", "id,bizpartner.id bizpartner",
                new QFilter[] {new QFilter("user", "=", userId)});
    }

    /** Ids of the current user's business partners, without repeats. */
    public static List<Long> getBizPartnerIds() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : getBizPartners()) {
            long id = row.getLong("bizpartner");
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Filter limiting the field "bizpartner" to the current user's business partners. */
    public static QFilter assembleQFilterBizPartner() {
        return new QFilter("bizpartner", "in", getBizPartnerIds());
    }

    /** Ids of the suppliers of the current user's business partners; empty, never null. */
    public static List<Long> getSupplierByUserOfBizPartner() {
        return new ArrayList<>(getSupplierWithEnableStatusByUserOfBizPartner().keySet());
    }

    /** Supplier id -> enable status (1 enabled, 0 not) for the current user's suppliers. */
    public static Map<Long, Integer> getSupplierWithEnableStatusByUserOfBizPartner() {
        Map<Long, Integer> result = new LinkedHashMap<>();
        for (DynamicObject row : querySuppliers()) {
            result.put(row.getLong("id"), parseStatus(row.getString("enable")));
        }
        return result;
    }

    /**
     * The current user's enabled suppliers that may quote to the purchasing organisation: those
     * created by that organisation or by one of its parent organisations. Empty, never null.
     */
    public static List<Long> getSupplierByUserAndOrgOfBizPartner(Long purOrgId) {
        List<Long> result = new ArrayList<>();
        List<Long> orgChain = getOrgAndParents(purOrgId);
        for (DynamicObject row : querySuppliers()) {
            if (parseStatus(row.getString("enable")) == 1 && orgChain.contains(row.getLong("createorg"))) {
                result.add(row.getLong("id"));
            }
        }
        return result;
    }

    private static List<DynamicObject> querySuppliers() {
        List<Long> partnerIds = getBizPartnerIds();
        if (partnerIds.isEmpty()) {
            return new ArrayList<>();
        }
        return QueryServiceHelper.query("bd_supplier", "id,enable,createorg.id createorg",
                new QFilter[] {new QFilter("bizpartner", "in", partnerIds)}, "id");
    }

    private static List<Long> getOrgAndParents(long orgId) {
        List<Long> chain = new ArrayList<>();
        long current = orgId;
        while (current != 0L && !chain.contains(current)) {
            chain.add(current);
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,parent.id parent",
                    new QFilter[] {new QFilter("id", "=", current)});
            current = org == null ? 0L : org.getLong("parent");
        }
        return chain;
    }

    private static int parseStatus(String enable) {
        return "1".equals(enable == null ? null : enable.trim()) ? 1 : 0;
    }
}
