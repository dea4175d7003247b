// Stand-in for the host platform's kd.bos.entity.list.events.BeforePackageDataListener: hears list rows before they are shown.
package kd.bos.entity.list.events;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;

public interface BeforePackageDataListener {
    void beforePackageData(BeforePackageDataEvent e);
}
