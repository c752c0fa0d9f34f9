// Stand-in for the platform's combo field property: its items come from seeded standin_combo rows.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private final List<ValueMapItem> items;

    public ComboProp(List<ValueMapItem> items) {
        this.items = items;
    }

    public List<ValueMapItem> getComboItems() {
        return this.items;
    }

    /** The caption of the item whose value is given, or null. */
    public String getItemByName(String value) {
        for (ValueMapItem item : this.items) {
            if (item.getValue().equals(value)) {
                return item.getName().getLocaleValue();
            }
        }
        return null;
    }
}
