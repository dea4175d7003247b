// Stand-in for the host platform's open style of a show parameter: show type and target container.
package kd.bos.form;

/** Pure UI: the runner opens every form the same way. */
public class OpenStyle {

    public void setShowType(ShowType showType) {
    }

    public void setTargetKey(String targetKey) {
    }
}
