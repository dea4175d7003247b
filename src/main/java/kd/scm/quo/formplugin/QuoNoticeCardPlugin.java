/*
 * Sets up a card listing audited, confirmed bidding notices that open in a new window. The filter
 * admits notices with supscope 1, or notices with supscope 2 that list one of the current user's
 * business partner suppliers. It then narrows the result to the user's permitted organizations
 * unless the user holds permission on all organizations.
 */
package kd.scm.quo.formplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.parent.ScmCardTplPlugin;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 竞价公告(询价)
 */
public class QuoNoticeCardPlugin extends ScmCardTplPlugin {

    @Override
    public void initialize() {
        super.initialize();
        pageKey = "quo_notice";
        showType = ShowType.NewWindow;
        qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()).and(new QFilter("cfmstatus", "=", "A"))
            .and(new QFilter("supscope", "=", "2")
                .and(new QFilter("entryentity.supplier", "in", BizPartnerUtil.getSupplierByUserOfBizPartner()))
                .or(new QFilter("supscope", "=", "1")));
        HasPermOrgResult permOrgsResult =
            PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()), null,
                "quo_notice", "47150e89000000ac");

        // The organization condition is added only when permission is partial, so a user with
        // all-organization permission sees notices from every organization.
        if (!permOrgsResult.hasAllOrgPerm()) {
            List<Long> permOrgs = permOrgsResult.getHasPermOrgs();
            qFilter.and("org", "in", permOrgs);
        }

    }
}
