// Stand-in for the platform's field editor control: the control of a model field; records its caption and must-input changes.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private LocaleString caption;

    public void setMustInput(boolean mustInput) {
        this.record("setMustInput", mustInput);
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
        this.record("setCaption", caption);
    }

    /** The caption set on the field, else its key. */
    public String getDisplayName() {
        return this.caption == null ? this.getKey() : this.caption.getLocaleValue();
    }
}
