// Stand-in for the platform's style metadata of a control: border and padding.
package kd.bos.metadata.form;

import kd.bos.metadata.MetaDescription;

public class Style extends MetaDescription {
    public void setBorder(Border border) {
        this.set("border", border);
    }

    public void setPadding(Padding padding) {
        this.set("padding", padding);
    }
}
