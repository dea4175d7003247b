// Stand-in for the host platform's client session: the open forms (top = last opened), pending confirmation, printed output.
package kd.bos.mvc;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDefinition;
import kd.bos.mvc.form.FormView;

public class HostSession {
    private final PrintStream out;
    private final List<FormView> views = new ArrayList<>();
    private final List<Runnable> clientEvents = new ArrayList<>();
    private FormView confirmView;
    private String confirmId;

    public HostSession(PrintStream out) {
        this.out = out;
    }

    /** Client reports of the current request, run once it is over. */
    public void later(Runnable event) {
        clientEvents.add(event);
    }

    public void runLater() {
        while (!clientEvents.isEmpty()) {
            clientEvents.remove(0).run();
        }
    }

    public void print(String line) {
        out.println(line);
    }

    /** The form most recently opened and not closed, or null. */
    public FormView top() {
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /** Opens the form of param (a ListShowParameter opens the list of its bill form) over parent. */
    public FormView open(FormShowParameter param, FormView parent) {
        FormDefinition def;
        StringBuilder line = new StringBuilder("open ");
        if (param instanceof ListShowParameter) {
            String billFormId = ((ListShowParameter) param).getBillFormId();
            def = FormDefinition.load(billFormId).listDefinition();
            line.append("list ").append(billFormId);
            if (!((ListShowParameter) param).getListFilterParameter().getAllFilters().isEmpty()) {
                line.append(" filter=").append(((ListShowParameter) param).getListFilterParameter().getAllFilters());
            }
        } else {
            def = FormDefinition.load(param.getFormId());
            line.append(param.getFormId());
            if (param instanceof BillShowParameter && ((BillShowParameter) param).getPkId() != null) {
                line.append(" pk=").append(((BillShowParameter) param).getPkId());
            }
        }
        if (param.getStatus() != null) {
            line.append(" status=").append(param.getStatus());
        }
        for (Map.Entry<String, Object> e : param.getCustomParams().entrySet()) {
            line.append(' ').append(e.getKey()).append('=').append(e.getValue());
        }
        print(line.toString());
        FormView view = new FormView(this, def, param, parent);
        views.add(view);
        view.open();
        return view;
    }

    /** A form closed: it leaves the stack. */
    public void closed(FormView view) {
        views.remove(view);
        print("close " + (view.getDefinition().isList() ? "list " : "") + view.getFormId() + (view.getReturnData() == null ? "" : " return=" + view.getReturnData()));
    }

    /** A confirmation (OK / Cancel) waits for the runner's answer. */
    public void confirm(FormView view, String msg, ConfirmCallBackListener listener) {
        confirmView = view;
        confirmId = listener.getCallBackId();
        print("confirm: " + msg);
    }

    /** The runner's answer to the pending confirmation. */
    public void answer(boolean yes) {
        if (confirmView == null) {
            print("error: no confirmation is waiting");
            return;
        }
        FormView view = confirmView;
        String id = confirmId;
        confirmView = null;
        view.confirmAnswered(id, yes ? MessageBoxResult.Yes : MessageBoxResult.Cancel);
    }
}
