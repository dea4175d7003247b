// Stand-in for the host platform's kd.bos.form.MessageBoxOptions: the buttons of a confirmation.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
