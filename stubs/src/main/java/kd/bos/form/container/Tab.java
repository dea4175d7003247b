// Stand-in for the host platform's kd.bos.form.container.Tab: tab pages, one active, with select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The client reports a switch to another page back as a selection, once the current request is over. */
    public void activeTab(String pageKey) {
        if (!Objects.equals(pageKey, getCurrentTab())) {
            currentTab = pageKey;
            ((FormView) getView()).later(() -> select(pageKey));
        }
    }

    /** The page chosen last; at first the first page of the form definition. */
    public String getCurrentTab() {
        return currentTab == null && !getItems().isEmpty() ? getItems().get(0).getKey() : currentTab;
    }

    /** The user selects a tab page. */
    public void select(String pageKey) {
        currentTab = pageKey;
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, pageKey));
        }
    }
}
