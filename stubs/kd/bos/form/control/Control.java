// Stand-in for the platform's base form control: keeps its key, view and listeners, and records its changes on the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;

public class Control {
    private String key;
    private IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return this.view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        this.clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        this.itemClickListeners.add(listener);
    }

    /** A click on the control: beforeClick to every click listener, then click unless one cancelled. */
    public void fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : new ArrayList<>(this.clickListeners)) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            this.record("click cancelled");
            return;
        }
        for (ClickListener listener : new ArrayList<>(this.clickListeners)) {
            listener.click(new EventObject(this));
        }
    }

    /** A click on a toolbar or menu item whose operation key is the item key less a "bar_" prefix. */
    public void fireItemClick(String itemKey) {
        this.fireItemClick(itemKey, itemKey.startsWith("bar_") ? itemKey.substring(4) : itemKey);
    }

    /** A click on a toolbar or menu item of this control: beforeItemClick, then itemClick unless cancelled. */
    public void fireItemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(this.itemClickListeners)) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            this.record("itemClick cancelled", itemKey);
            return;
        }
        for (ItemClickListener listener : new ArrayList<>(this.itemClickListeners)) {
            listener.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
    }

    /** Records "KEY.what(arg, ...)" on the stand-in view. */
    protected void record(String what, Object... args) {
        if (!(this.view instanceof FormView)) {
            return;
        }
        StringJoiner joiner = new StringJoiner(", ", "(", ")");
        for (Object arg : args) {
            joiner.add(text(arg));
        }
        ((FormView) this.view).record(this.key + "." + what + (args.length == 0 ? "" : joiner.toString()));
    }

    /** Plain text of a recorded value. */
    private static String text(Object value) {
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof int[]) {
            return Arrays.toString((int[]) value);
        }
        if (value instanceof Object[]) {
            return text(Arrays.asList((Object[]) value));
        }
        if (value instanceof Collection) {
            StringJoiner joiner = new StringJoiner(", ", "[", "]");
            ((Collection<?>) value).forEach(item -> joiner.add(text(item)));
            return joiner.toString();
        }
        return String.valueOf(value);
    }
}
