/*
 * Configures the bid bill card board to show quo_bidbill records that are audited and also match
 * the to-do filter from QuoBidbillServiceImp, stored in the inherited pageKey and qFilter fields.
 */
package kd.scm.quo.formplugin;

import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.parent.ScmCardTplPlugin;
import kd.scm.quo.service.QuoBidbillServiceImp;

/**
 * desc: 报价竞价看板插件类
 * name：QuoBidbillCardPlugin
 */
public class QuoBidbillCardPlugin extends ScmCardTplPlugin {
    @Override
    public void initialize() {
        super.initialize();
        pageKey = "quo_bidbill";
        qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        QuoBidbillServiceImp quoBidbillServiceImp = new QuoBidbillServiceImp();
        QFilter bidbillTodoFilter = quoBidbillServiceImp.getBidbillTodoFilter();
        qFilter.and(bidbillTodoFilter);
    }
}
