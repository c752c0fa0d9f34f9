// Stand-in for the platform's entry column metadata: the field shown and the statuses it is visible or locked in.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp {
    public void setField(Field field) {
        this.set("field", field);
    }

    public void setVisible(String visible) {
        this.set("visible", visible);
    }

    public void setLock(String lock) {
        this.set("lock", lock);
    }

    public void setHyperlink(boolean hyperlink) {
        this.set("hyperlink", hyperlink);
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.set("noDisplayScaleZero", noDisplayScaleZero);
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.set("fireUpdEvt", fireUpdEvt);
    }

    /** Whether a change in the column goes to the server at once (property fireUpdEvt, false unless set). */
    public boolean isFireUpdEvt() {
        return Boolean.TRUE.equals(this.get("fireUpdEvt"));
    }
}
