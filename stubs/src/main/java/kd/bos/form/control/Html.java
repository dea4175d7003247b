// Stand-in for the host platform's kd.bos.form.control.Html: a block of HTML content.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public String getContent() {
        return content;
    }

    public void setConent(String content) {
        this.content = content;
    }
}
