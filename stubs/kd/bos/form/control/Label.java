// Stand-in for the platform's label control: records its text and tips; takes click listeners.
package kd.bos.form.control;

import kd.bos.entity.Tips;
import kd.bos.form.control.events.ISuportClick;

public class Label extends Button implements ISuportClick {
    public void setText(String text) {
        this.record("setText", text);
    }

    public void click() {
        this.fireClick();
    }

    public void addTips(Tips tips) {
        this.record("addTips", tips);
    }
}
