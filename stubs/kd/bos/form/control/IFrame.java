// Stand-in for the platform's embedded-page control: records the address set.
package kd.bos.form.control;

public class IFrame extends Control {
    public void setSrc(String src) {
        this.record("setSrc", src);
    }
}
