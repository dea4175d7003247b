// Stand-in for the host platform's kd.bos.form.control.RichTextEditor: rich text shown on a form.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
