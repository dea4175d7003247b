// Stand-in for the host platform's kd.bos.ext.form.control.events.CountDownEvent: a countdown reached its end.
package kd.bos.ext.form.control.events;

import java.util.EventObject;

public class CountDownEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public CountDownEvent(Object source) {
        super(source);
    }
}
