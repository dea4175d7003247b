// Stand-in for the host platform's kd.bos.entity.datamodel.events.LoadDataEventArgs: a form loads a stored object.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class LoadDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object pkId;

    public LoadDataEventArgs(Object source, Object pkId) {
        super(source);
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }
}
