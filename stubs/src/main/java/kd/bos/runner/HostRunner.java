// Stand-in for the host platform's client: runs runner commands against the stand-in forms and prints what a user would see.
package kd.bos.runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.HostSession;
import kd.bos.mvc.ViewPrinter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.store.Store;

public class HostRunner {
    private final HostSession session;
    private File scriptDir;

    public HostRunner(PrintStream out) {
        this.session = new HostSession(out);
    }

    public static void main(String[] args) throws IOException {
        InputStream in = args.length > 0 ? new FileInputStream(args[0]) : System.in;
        HostRunner runner = new HostRunner(System.out);
        runner.scriptDir = args.length > 0 ? new File(args[0]).getAbsoluteFile().getParentFile() : null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            runner.run(reader);
        }
    }

    /** Runs one command, or several separated by new lines. */
    public void run(String commands) {
        run(new BufferedReader(new StringReader(commands)));
    }

    private void run(BufferedReader reader) {
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    execute(line.split("\\s+"));
                    session.runLater();
                } catch (RuntimeException e) {
                    session.print("exception: " + (e instanceof KDException ? e.getMessage() : e.toString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The top form: the one most recently opened and not closed. */
    public FormView currentView() {
        return session.top();
    }

    private void execute(String[] t) {
        FormView view = session.top();
        switch (t[0]) {
            case "login":
                RequestContext.get().setUserId(Long.parseLong(t[1]));
                return;
            case "data":
                Store.get().loadDataFile(file(t[1]));
                return;
            case "open":
                boolean hasPk = t.length > 2 && !t[2].contains("=");
                FormShowParameter p = hasPk ? new BillShowParameter() : new FormShowParameter();
                p.setFormId(t[1]);
                if (hasPk) {
                    ((BillShowParameter) p).setPkId(Long.valueOf(t[2]));
                }
                for (int i = hasPk ? 3 : 2; i < t.length; i++) {
                    p.setCustomParam(t[i].substring(0, t[i].indexOf('=')), t[i].substring(t[i].indexOf('=') + 1));
                }
                session.open(p, view);
                return;
            case "list":
                ListShowParameter lp = new ListShowParameter();
                lp.setBillFormId(t[1]);
                session.open(lp, null);
                return;
            case "answer":
                session.answer("yes".equalsIgnoreCase(t[1]));
                return;
            default:
                break;
        }
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        FormDataModel model = (FormDataModel) view.getModel();
        switch (t[0]) {
            case "select":
                if (!((BillList) view.getControl("billlistap")).select((Object[]) Arrays.copyOfRange(t, 1, t.length))) {
                    session.print("error: not in the list: " + String.join(" ", Arrays.copyOfRange(t, 1, t.length)));
                }
                break;
            case "set":
                boolean hasRow = t.length > 3 && t[t.length - 1].matches("\\d+") && model.entryOf(t[1]) != null;
                String value = String.join(" ", Arrays.copyOfRange(t, 2, hasRow ? t.length - 1 : t.length));
                if (hasRow) {
                    model.setValue(t[1], value.isEmpty() ? null : value, Integer.parseInt(t[t.length - 1]));
                } else {
                    model.setValue(t[1], value.isEmpty() ? null : value);
                }
                break;
            case "row":
                ((EntryGrid) view.getControl(t[1])).clickRow(Integer.parseInt(t[2]));
                break;
            case "cell":
                ((EntryGrid) view.getControl(t[1])).clickCell(t[2], Integer.parseInt(t[3]));
                break;
            case "click":
                view.click(t[1]);
                break;
            case "op":
                view.doOperation(t[1]);
                break;
            case "link":
                view.link(t[1], t.length > 2 ? Integer.parseInt(t[2]) : -1);
                break;
            case "tab":
                ((Tab) view.getControl(t[1])).select(t[2]);
                break;
            case "node":
                ((TreeView) view.getControl(t[1])).clickNode(t[2]);
                break;
            case "f7":
                for (DynamicObject choice : view.f7(t[1], t.length > 2 ? Integer.parseInt(t[2]) : -1)) {
                    session.print("f7 " + t[1] + ": " + ViewPrinter.format(choice));
                }
                break;
            case "upload":
                upload(view, t[1], file(t[2]));
                break;
            case "tick":
                ((CountDown) view.getControl(t[1])).end();
                break;
            case "close":
                view.close();
                break;
            case "show":
                new ViewPrinter(session).show(view, t.length > 1 ? t[1] : null);
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + t[0]);
        }
    }

    /** A file named in a command: as given, else next to the script. */
    private File file(String name) {
        File f = new File(name);
        return f.exists() || scriptDir == null ? f : new File(scriptDir, name);
    }

    private void upload(FormView view, String key, File file) {
        String url;
        try (InputStream in = new FileInputStream(file)) {
            url = FileServiceFactory.getAttachmentFileService().upload(file.getName(), in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (view.getModel().getDataEntityType().findProperty(key) instanceof AttachmentProp) {
            view.uploadAttachment(key, file.getName(), url, file.length());
            return;
        }
        for (Control c : new ArrayList<>(view.getControls().values())) {
            if (c instanceof Toolbar) {
                ((Toolbar) c).upload(key, new Object[] {url});
            }
        }
    }
}
