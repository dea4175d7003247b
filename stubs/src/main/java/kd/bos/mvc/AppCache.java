// Stand-in for the host platform's application cache: one string map for the whole process.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.plugin.IAppCache;

public final class AppCache implements IAppCache {
    private static final AppCache INSTANCE = new AppCache();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static AppCache get() {
        return INSTANCE;
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }
}
