// Stand-in for the host platform's kd.bos.form.control.AttachmentPanel: the attachments shown on a form.
package kd.bos.form.control;

public class AttachmentPanel extends Control {
    private Object data;

    public Object getData() {
        return data;
    }

    public void bindData(Object data) {
        this.data = data;
    }
}
