// Stand-in for the platform's border style metadata: one text per side.
package kd.bos.metadata.form;

import kd.bos.metadata.MetaDescription;

public class Border extends MetaDescription {
    public void setTop(String top) {
        this.set("top", top);
    }

    public void setBottom(String bottom) {
        this.set("bottom", bottom);
    }

    public void setLeft(String left) {
        this.set("left", left);
    }

    public void setRight(String right) {
        this.set("right", right);
    }
}
