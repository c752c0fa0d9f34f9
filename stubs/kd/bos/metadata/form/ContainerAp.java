// Stand-in for the platform's metadata of a container control: a control whose description holds its child controls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class ContainerAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public ContainerAp() {
        this.set("items", this.items);
    }

    public List<ControlAp> getItems() {
        return this.items;
    }
}
