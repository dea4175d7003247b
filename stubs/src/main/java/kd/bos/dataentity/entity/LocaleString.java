// Stand-in for the host platform's kd.bos.dataentity.entity.LocaleString: a multilingual text (one language here).
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public String getLocaleValue_zh_CN() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
