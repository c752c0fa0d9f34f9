// Stand-in for the platform's padding style metadata.
package kd.bos.metadata.form;

import kd.bos.metadata.MetaDescription;

public class Padding extends MetaDescription {
    public void setTop(String top) {
        this.set("top", top);
    }
}
