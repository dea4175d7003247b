// Replacement for the shared SCM library's kd.scm.common.util.OrgUtil: organisations the current user may view.
package kd.scm.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgUtil {

    /** Permission item "view" checked on the module's entities. */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    private OrgUtil() {
    }

    /** Organisations on which the current user may view entityKey; null when the user may view all. */
    public static List<Long> getAllPurViewPermissionOrgs(String entityKey) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null,
                entityKey, VIEW_PERM_ITEM);
        if (result.hasAllOrgPerm()) {
            return null;
        }
        return result.getHasPermOrgs();
    }
}
