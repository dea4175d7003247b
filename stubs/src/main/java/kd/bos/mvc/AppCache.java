// Stand-in for the host platform's application cache: one string map (a page cache) for the whole process.
package kd.bos.mvc;

import kd.bos.form.plugin.IAppCache;
import kd.bos.mvc.form.PageCache;

public final class AppCache extends PageCache implements IAppCache {
    private static final AppCache INSTANCE = new AppCache();

    public static AppCache get() {
        return INSTANCE;
    }
}
