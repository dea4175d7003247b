// Stand-in for the host platform's kd.bos.form.control.events.RowClickEventListener: hears grid row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }

    void entryRowDoubleClick(RowClickEvent evt);
}
