// Replacement for the shared SCM library's kd.scm.common.util.AppHomepageUtil: redraws the home page's card grid.
package kd.scm.common.util;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.TimeServiceHelper;

public class AppHomepageUtil {

    private AppHomepageUtil() {
    }

    /** Redraws the home page (its card grid container) and notes when in the page cache. */
    public static void refreshGridContainer(IFormView view, IPageCache pageCache) {
        pageCache.put("gridcontainer_refreshtime", String.valueOf(TimeServiceHelper.now().getTime()));
        view.updateView();
    }
}
