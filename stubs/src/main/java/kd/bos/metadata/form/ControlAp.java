// Stand-in for the host platform's kd.bos.metadata.form.ControlAp: design-time description of a control (key and caption).
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    private String key;
    private LocaleString name;

    public ControlAp(String key, LocaleString name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
