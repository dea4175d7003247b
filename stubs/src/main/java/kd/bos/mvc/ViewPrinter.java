// Stand-in for the host platform's client display: prints what the runner's `show` asks for (fields, entries, list rows, labels, controls).
package kd.bos.mvc;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

public class ViewPrinter {
    private final HostSession session;

    public ViewPrinter(HostSession session) {
        this.session = session;
    }

    /** Prints the form (what null), "list", "labels", an entry, a control or a field. */
    public void show(FormView view, String what) {
        FormDataModel model = (FormDataModel) view.getModel();
        if (what == null && view.getDefinition().isList()) {
            show(view, "list");
        } else if (what == null) {
            session.print("form " + view.getFormId() + " status=" + view.getStatus());
            printObject(view.getFormId(), model.getDataEntity());
        } else if ("list".equals(what)) {
            List<DynamicObject> rows = ((BillList) view.getControl("billlistap")).getRows();
            session.print("list " + view.getFormId() + ": " + rows.size() + " rows");
            for (int i = 0; i < rows.size(); i++) {
                printObject("list[" + i + "]", rows.get(i));
            }
        } else if ("labels".equals(what)) {
            for (Control c : view.getControls().values()) {
                if (c instanceof Label || c instanceof Html || c instanceof RichTextEditor) {
                    session.print("label " + c.getKey() + " = " + format(text(c)));
                }
            }
        } else if (model.getDataEntityType().getAllEntities().containsKey(what) && !what.equals(view.getFormId())) {
            List<DynamicObject> rows = model.getEntryEntity(what);
            session.print(what + ": " + rows.size() + " rows");
            for (int i = 0; i < rows.size(); i++) {
                printObject(what + "[" + i + "]", rows.get(i));
            }
        } else if (view.getDefinition().getControls().containsKey(what)) {
            Control c = view.getControl(what);
            if (c instanceof TreeView) {
                for (TreeNode n : ((TreeView) c).getNodes()) {
                    session.print(what + " node " + n.getId() + " " + n.getText() + " parent=" + n.getParentId()
                            + (n.getId().equals(((TreeView) c).getFocusNodeId()) ? " (focus)" : ""));
                }
            } else if (c instanceof CountDown) {
                session.print(what + " = " + ((CountDown) c).getDuration() + (((CountDown) c).isPaused() ? " paused" : ""));
            } else if (c instanceof Tab) {
                session.print(what + " = " + ((Tab) c).getCurrentTab());
            } else {
                session.print(what + " = " + format(text(c)) + (view.isVisible(what) ? "" : " (hidden)")
                        + (view.isEnabled(what) ? "" : " (disabled)"));
            }
        } else {
            session.print(what + " = " + format(model.getValue(what)));
        }
    }

    private static Object text(Control c) {
        return c instanceof Label ? ((Label) c).getText() : c instanceof Html ? ((Html) c).getContent()
                : c instanceof RichTextEditor ? ((RichTextEditor) c).getText()
                : c instanceof AttachmentPanel ? ((AttachmentPanel) c).getData() : null;
    }

    private void printObject(String title, DynamicObject obj) {
        StringBuilder line = new StringBuilder(title);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (((DynamicProperty) p).getItemType() == null) {
                String v = format(obj.get(p.getName()));
                if (!v.isEmpty()) {
                    line.append(' ').append(p.getName()).append('=').append(v);
                }
            }
        }
        session.print(line.toString());
    }

    /** How a value is printed: base data as name(id), numbers plain, dates yyyy-MM-dd HH:mm:ss. */
    public static String format(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            String name = o.getDataEntityType().getProperty("name") != null ? format(o.get("name"))
                    : o.getDataEntityType().getProperty("number") != null ? format(o.get("number")) : "";
            return name + "(" + o.getPkValue() + ")";
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                items.add(format(row.getDataEntityType().getProperty("fbasedataid") != null ? row.get("fbasedataid") : row));
            }
            return items.toString();
        }
        if (v instanceof LocaleString) {
            return String.valueOf(((LocaleString) v).getLocaleValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() == 0 ? "0" : ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return String.valueOf(v);
    }
}
