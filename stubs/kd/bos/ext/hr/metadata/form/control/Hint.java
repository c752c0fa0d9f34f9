// Stand-in for the HR layer's hint control: records the text it shows.
package kd.bos.ext.hr.metadata.form.control;

import kd.bos.form.control.Control;

public class Hint extends Control {
    public void setConent(String content) {
        this.record("setConent", content);
    }
}
