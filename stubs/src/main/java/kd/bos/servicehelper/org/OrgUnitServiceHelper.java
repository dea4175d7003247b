// Stand-in for the host platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: company of an org from the stored bos_org rows.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.store.Store;
import kd.bos.store.Values;

public class OrgUnitServiceHelper {

    /**
     * The company of an org: the org itself or the first ancestor (field {@code parent}) whose {@code iscompany} is
     * true. Keys "id", "number", "name"; an empty map when there is none.
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId) {
        Map<String, Object> result = new HashMap<>();
        String table = Store.tableOf("bos_org");
        long id = orgId;
        while (id != 0L) {
            Map<String, Object> org = Store.get().getRow(table, id);
            if (org == null) {
                break;
            }
            if (Values.toBoolean(org.get("iscompany"))) {
                result.put("id", id);
                result.put("number", org.get("number"));
                result.put("name", org.get("name"));
                break;
            }
            id = Values.toLong(org.get("parent"));
        }
        return result;
    }
}
