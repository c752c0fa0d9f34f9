// Stand-in for the platform's tab control: keeps and records the current page, fires tabSelected to its listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public String getCurrentTab() {
        return this.currentTab;
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
        this.record("activeTab", tabKey);
    }

    public void selectTab(String tabKey) {
        this.currentTab = tabKey;
        this.record("selectTab", tabKey);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        this.tabSelectListeners.add(listener);
    }

    /** The user selects a page: it becomes the current one, then tabSelected goes to the listeners. */
    public void fireTabSelected(String tabKey) {
        this.currentTab = tabKey;
        for (TabSelectListener listener : new ArrayList<>(this.tabSelectListeners)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
