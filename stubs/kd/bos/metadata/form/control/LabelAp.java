// Stand-in for the platform's label metadata: text and font settings described as a plain map.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    public void setFontSize(int fontSize) {
        this.set("fontSize", fontSize);
    }

    public void setFontWeight(String fontWeight) {
        this.set("fontWeight", fontWeight);
    }

    public void setForeColor(String foreColor) {
        this.set("foreColor", foreColor);
    }

    public void setTextAlign(String textAlign) {
        this.set("textAlign", textAlign);
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        this.set("autoTextWrap", autoTextWrap);
    }

    public void setShrink(int shrink) {
        this.set("shrink", shrink);
    }
}
