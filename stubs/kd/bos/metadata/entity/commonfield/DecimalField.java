// Stand-in for the platform's decimal field metadata: precision, scale, zero display and value range.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {
    public void setPrecision(int precision) {
        this.set("precision", precision);
    }

    public void setScale(int scale) {
        this.set("scale", scale);
    }

    public void setZeroShow(boolean zeroShow) {
        this.set("zeroShow", zeroShow);
    }

    public void setDataScope(String dataScope) {
        this.set("dataScope", dataScope);
    }
}
