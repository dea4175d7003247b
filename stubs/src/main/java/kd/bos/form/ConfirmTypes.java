// Stand-in for the host platform's kd.bos.form.ConfirmTypes: the kind of a confirmation.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
