// Stand-in for the host platform's kd.bos.form.IPageCache: string cache of one open page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    Map<String, String> getAll();

    void put(String key, String value);

    void remove(String key);
}
