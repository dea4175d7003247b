// Replacement for the shared SCM library's kd.scm.common.parent.ScmCardTplPlugin: home-page card listing the bills of pageKey filtered by qFilter.
package kd.scm.common.parent;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.OpenFormUtil;

/**
 * Card of the home page: the list control {@code billlistap} shows the bills of {@link #pageKey}
 * that match {@link #qFilter}; clicking the list opens its selected bill for viewing in
 * {@link #showType}. Subclasses set the three fields in {@code initialize()} after calling super; this
 * base reads them only in later events.
 */
public class ScmCardTplPlugin extends AbstractFormPlugin {

    private static final String BILLLIST = "billlistap";

    /** The entity the card lists and opens. */
    protected String pageKey;
    /** The rows of the card. */
    protected QFilter qFilter;
    /** How a clicked bill is opened. */
    protected ShowType showType;

    @Override
    public void initialize() {
        super.initialize();
        showType = ShowType.MainNewTabPage;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BILLLIST);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BillList billList = this.getControl(BILLLIST);
        billList.setBillFormId(pageKey);
        // The stand-in's cards have no settings of their own.
        refreshCard(new HashMap<String, String>());
    }

    /** Shows the rows of {@link #qFilter} in {@code billlistap}. */
    protected void refreshCard(Map<String, String> allConfigMap) {
        BillList billList = this.getControl(BILLLIST);
        billList.setFilter(qFilter);
        billList.refresh();
    }

    /** A click on the card's list opens its selected bill for viewing. */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        ListSelectedRow row = ((BillList) evt.getSource()).getCurrentSelectedRowInfo();
        if (row != null) {
            OpenFormUtil.openBillPage(this.getView(), pageKey, row.getPrimaryKeyValue(), BillOperationStatus.VIEW,
                    showType, null, null);
        }
    }
}
