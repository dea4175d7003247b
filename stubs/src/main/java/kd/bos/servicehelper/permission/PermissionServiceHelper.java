// Stand-in for the host platform's kd.bos.servicehelper.permission.PermissionServiceHelper: org permissions read from stored rows.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.store.Store;
import kd.bos.store.Values;

/**
 * Permission data is the host table perm_userorg (rows {"user": userId, "org": orgId}). A user with no row there has
 * permission on every enabled org of bos_org (field "enable" true or "1"; a row without the field counts as enabled).
 * The app, entity and permission item are not distinguished.
 */
public class PermissionServiceHelper {

    public static final String TABLE = "perm_userorg";

    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (Map<String, Object> row : Store.get().rows(TABLE)) {
            if (Values.toLong(row.get("user")) == userId && !orgs.contains(Values.toLong(row.get("org")))) {
                orgs.add(Values.toLong(row.get("org")));
            }
        }
        if (orgs.isEmpty()) {
            for (Map<String, Object> org : Store.get().rows(Store.tableOf("bos_org"))) {
                if (!org.containsKey("enable") || Values.toBoolean(org.get("enable"))) {
                    orgs.add(Values.toLong(org.get("id")));
                }
            }
        }
        return orgs;
    }

    /** The same org list; hasAllOrgPerm when it holds every stored org. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        final List<Long> orgs = getAllPermissionOrgs(userId, appId, entity, permItem);
        final List<Long> all = new ArrayList<>();
        for (Map<String, Object> org : Store.get().rows(Store.tableOf("bos_org"))) {
            all.add(Values.toLong(org.get("id")));
        }
        return new HasPermOrgResult() {
            @Override
            public List<Long> getHasPermOrgs() {
                return orgs;
            }

            @Override
            public boolean hasAllOrgPerm() {
                return orgs.containsAll(all);
            }
        };
    }
}
