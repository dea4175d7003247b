// Stand-in for the host platform's kd.bos.list.plugin.IListPlugin: what a bill list asks of its plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;

public interface IListPlugin {
    void setFilter(SetFilterEvent e);

    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    default void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    default void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
