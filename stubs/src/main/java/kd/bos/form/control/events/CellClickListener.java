// Stand-in for the host platform's kd.bos.form.control.events.CellClickListener: hears grid cell clicks.
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent evt);

    void cellDoubleClick(CellClickEvent evt);
}
