// Stand-in for the host platform's kd.bos.ext.form.control.CountDown: a countdown (seconds) that ends on the runner's tick.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
    private final List<CountDownListener> listeners = new ArrayList<>();
    private int duration;
    private boolean paused;

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    public void setDuration(int seconds) {
        duration = seconds;
        paused = false;
    }

    public int getDuration() {
        return duration;
    }

    public void pause() {
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    /** The time runs out. */
    public void end() {
        duration = 0;
        for (CountDownListener l : new ArrayList<>(listeners)) {
            l.onCountDownEnd(new CountDownEvent(this));
        }
    }
}
