/*
 * Card view of quo_inquiry bills. initialize sets the inherited filter to audited bills that also
 * match the to-do filter from QuoInquiryServiceImp. refreshCard applies that filter to the
 * billlistap list and registers a listener that passes each page of rows to
 * QuoCommonUtil.setInquiryStatus before packaging. It then refreshes the list.
 */
package kd.scm.quo.formplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.parent.ScmCardTplPlugin;
import kd.scm.quo.common.QuoCommonUtil;
import kd.scm.quo.service.QuoInquiryServiceImp;

/**
 * 要报价单卡片展示
 */
public class QuoInquiryCardPlugin extends ScmCardTplPlugin {
    @Override
    public void initialize() {
        super.initialize();
        pageKey = "quo_inquiry";
        qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        QuoInquiryServiceImp quoInquiryServiceImp = new QuoInquiryServiceImp();
        QFilter inquiryTodoFilter = quoInquiryServiceImp.getInquiryTodoFilter();
        qFilter.and(inquiryTodoFilter);
    }

    protected void refreshCard(Map<String, String> allConfigMap) {
        BillList billList = (BillList) this.getControl("billlistap");
        // When no filter is set, the list is neither filtered, hooked nor refreshed here.
        if (this.qFilter != null) {
            billList.setFilter(this.qFilter);
            billList.addBeforePackageDataListener(new BeforePackageDataListener() {
                @Override
                public void beforePackageData(BeforePackageDataEvent beforePackageDataEvent) {
                    DynamicObjectCollection rows = beforePackageDataEvent.getPageData();
                    // A null page of data is passed over without calling setInquiryStatus.
                    if (rows != null) {
                        QuoCommonUtil.setInquiryStatus(rows);
                    }
                }
            });
            billList.refresh();
        }
    }
}
