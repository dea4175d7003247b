// Stand-in for the host platform's kd.bos.list.plugin.AbstractListPlugin: base of bill list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
    }
}
