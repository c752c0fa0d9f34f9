// Stand-in for the platform's combo field metadata: its options.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

public class ComboField extends Field {
    private final List<ComboItem> items = new ArrayList<>();

    public ComboField() {
        this.set("items", this.items);
    }

    public List<ComboItem> getItems() {
        return this.items;
    }
}
