// Stand-in for the platform's image control: records the picture address set.
package kd.bos.form.control;

import kd.bos.form.control.events.ISuportClick;

public class Image extends Control implements ISuportClick {
    public void setUrl(String url) {
        this.record("setUrl", url);
    }
}
