// Stand-in for the platform's text field metadata: length limits and edit style.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
    public void setMaxLength(int maxLength) {
        this.set("maxLength", maxLength);
    }

    public void setMinLength(int minLength) {
        this.set("minLength", minLength);
    }

    public void setEditStyle(int editStyle) {
        this.set("editStyle", editStyle);
    }
}
