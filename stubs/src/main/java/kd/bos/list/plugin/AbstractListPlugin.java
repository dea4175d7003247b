// Stand-in for the host platform's kd.bos.list.plugin.AbstractListPlugin: base of bill list plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
