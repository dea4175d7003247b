// Stand-in for the host platform's kd.bos.form.control.events.TabSelectListener: hears tab page selection.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
