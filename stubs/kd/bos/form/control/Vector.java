// Stand-in for the platform's icon (vector) control: records its icon class and tips; takes click listeners.
package kd.bos.form.control;

import kd.bos.entity.Tips;
import kd.bos.form.control.events.ISuportClick;

public class Vector extends Control implements ISuportClick {
    public void setFontClass(String fontClass) {
        this.record("setFontClass", fontClass);
    }

    public void addTips(Tips tips) {
        this.record("addTips", tips);
    }
}
