/*
 * Refreshes the grid container of the quotation home page each time its appmiantab tab is
 * selected.
 */
package kd.scm.quo.formplugin;

import java.util.EventObject;

import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.util.AppHomepageUtil;

/**
 * 询报价首页
 */
public class QuoMainpagePlugin extends AbstractFormPlugin implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is added at registration so that every later tab switch on _submaintab_
        // reaches tabSelected; there, any tab key other than appmiantab is ignored.
        Tab tab = this.getView().getControl("_submaintab_");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        if(event.getTabKey().equals("appmiantab")){
            AppHomepageUtil.refreshGridContainer(this.getView(),this.getPageCache());
        }
    }

}
