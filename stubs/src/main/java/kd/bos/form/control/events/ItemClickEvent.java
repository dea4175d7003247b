// Stand-in for the host platform's kd.bos.form.control.events.ItemClickEvent: a toolbar item was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String operationKey;

    public ItemClickEvent(Object source, String operationKey) {
        super(source);
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
