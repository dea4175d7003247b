// Stand-in for the host platform's kd.bos.form.container.Container: a panel holding other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    /** The controls inside, in the order of the form definition. */
    public List<Control> getItems() {
        return items;
    }
}
