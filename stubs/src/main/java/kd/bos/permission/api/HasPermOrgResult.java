// Stand-in for the host platform's kd.bos.permission.api.HasPermOrgResult: the orgs a user has permission on.
package kd.bos.permission.api;

import java.util.List;

public interface HasPermOrgResult {

    List<Long> getHasPermOrgs();

    boolean hasAllOrgPerm();
}
