// Stand-in for the host platform's kd.bos.form.control.EntryGrid: the grid of an entry (rows of the model), with selection and clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.FormDataModel;

public class EntryGrid extends Control {
    private final List<CellClickListener> cellListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public String getEntryKey() {
        return getKey();
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public void addCellClickListener(CellClickListener listener) {
        cellListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        linkListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int row, boolean clearOthers) {
        if (clearOthers) {
            selectRows(row);
            return;
        }
        int[] rows = new int[selectRows.length + 1];
        System.arraycopy(selectRows, 0, rows, 0, selectRows.length);
        rows[selectRows.length] = row;
        selectRows(rows, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        ((FormDataModel) getModel()).setEntryCurrentRowIndex(getKey(), focusRow);
    }

    /** The user clicks a row. */
    public void clickRow(int row) {
        selectRows(row);
        for (RowClickEventListener l : new ArrayList<>(rowListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** The user clicks a cell. */
    public void clickCell(String fieldKey, int row) {
        selectRows(row);
        for (CellClickListener l : new ArrayList<>(cellListeners)) {
            l.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }

    /** The user clicks a hyperlink cell. */
    public void clickHyperLink(String fieldName, int row) {
        selectRows(row);
        for (HyperLinkClickListener l : new ArrayList<>(linkListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
