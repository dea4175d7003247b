// Stand-in for the host platform's kd.bos.form.MessageBoxResult: the answer to a confirmation.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, Cancel
}
