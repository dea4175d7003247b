/*
 * Adds the notice filters from QuoFilterServiceImp to the notice list query. It also guards the
 * bill number hyperlink. On a click it loads the selected bill's status from quo_notice and
 * cancels opening unless that status is C.
 */
package kd.scm.quo.formplugin.list;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.quo.service.IQuoFilterService;
import kd.scm.quo.service.QuoFilterServiceImp;

public class QuoNoticeListPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // This is the event's own filter list, so the added filters join the ones the parent
        // already set.
        List<QFilter> qFilters = e.getQFilters();

        IQuoFilterService srv = new QuoFilterServiceImp();
        qFilters.addAll(srv.getNoticeListFilter());
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the billno link is checked; clicks on other link fields pass through untouched.
        if (StringUtils.equals("billno", args.getHyperLinkClickEvent().getFieldName())) {
            BillList list = this.getView().getControl("billlistap");
            Object primaryKeyValue = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            String status = queryStatus(primaryKeyValue);
            // A missing bill yields null and is blocked like any other status. The compare ignores
            // case, so C or c opens, while A shows the error and cancels.
            if (status == null || !status.equalsIgnoreCase("C")) {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("您当前无此单据查看权限。", "QuoNoticeListPlugin_0", "scm-quo-formplugin",
                                        new Object[0]));
                args.setCancel(true);
            }
        }
    }

    private String queryStatus(Object billId) {
        // Loads only the billstatus field of the quo_notice bill with this id and returns null
        // when none is found.
        QFilter qFilter = new QFilter("id", "=", billId);

        DynamicObject quoNotice = BusinessDataServiceHelper.loadSingle("quo_notice", "billstatus",
                new QFilter[] {qFilter});
        return quoNotice == null ? null : quoNotice.getString("billstatus");
    }

}
