// Stand-in for the platform's session of open pages: the views by page id, the open message boxes and the ordered record of what plug-ins asked.
package kd.bos.mvc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class SessionManager {
    private static SessionManager current = new SessionManager();

    private final Map<String, FormView> views = new LinkedHashMap<>();
    private final List<String> records = new ArrayList<>();
    private final Deque<FormView.Box> boxes = new ArrayDeque<>();
    private int pages;

    public static SessionManager getCurrent() {
        return current;
    }

    /** Starts a new session: no open views, no records. */
    public static SessionManager start() {
        current = new SessionManager();
        return current;
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }

    public String newPageId(String formId) {
        return formId + "-" + (++pages);
    }

    public void register(FormView view) {
        views.put(view.getPageId(), view);
    }

    public void unregister(FormView view) {
        views.remove(view.getPageId());
    }

    public List<String> getRecords() {
        return records;
    }

    public Deque<FormView.Box> getBoxes() {
        return boxes;
    }
}
