// Stand-in for the platform's container control (panel): keeps its child controls, records controls added or deleted; takes click listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ISuportClick;

public class Container extends Control implements ISuportClick {
    private final List<Control> items = new ArrayList<>();
    private final Map<String, Object> customeStyles = new HashMap<>();

    /** The child controls; the host (or a test) adds the ones its form has. */
    public List<Control> getItems() {
        return this.items;
    }

    public Map<String, Object> getCustomeStyles() {
        return this.customeStyles;
    }

    /** Adds controls described by maps (as the metadata classes' createControl give them). */
    public void addControls(List<Map<String, Object>> controls) {
        for (Map<String, Object> description : controls) {
            Control child = new Control();
            Object key = description.get("key") == null ? description.get("id") : description.get("key");
            child.setKey(String.valueOf(key));
            child.setView(this.getView());
            this.items.add(child);
        }
        this.record("addControls", controls);
    }

    public void deleteControls(String... keys) {
        List<String> deleted = Arrays.asList(keys);
        this.items.removeIf(item -> deleted.contains(item.getKey()));
        this.record("deleteControls", (Object) keys);
    }
}
