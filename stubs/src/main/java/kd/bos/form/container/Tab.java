// Stand-in for the host platform's kd.bos.form.container.Tab: tab pages, one active, with select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String pageKey) {
        currentTab = pageKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The user selects a tab page. */
    public void select(String pageKey) {
        currentTab = pageKey;
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, pageKey));
        }
    }
}
