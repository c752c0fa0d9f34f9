// Stand-in for the platform's multi-language text field metadata.
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends TextField {
    public void setMutiLine(boolean mutiLine) {
        this.set("mutiLine", mutiLine);
    }
}
