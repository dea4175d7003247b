// Stand-in for the host platform's kd.bos.ext.form.control.events.CountDownListener: hears a countdown end.
package kd.bos.ext.form.control.events;

public interface CountDownListener {
    void onCountDownEnd(CountDownEvent evt);
}
