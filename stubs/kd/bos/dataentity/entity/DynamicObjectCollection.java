// Stand-in for the platform's entry rows: a list of DynamicObjects that share a row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    /** The row type; a collection made without one takes the type of its first row, else a new one. */
    public DynamicObjectType getDynamicObjectType() {
        if (this.type == null) {
            this.type = isEmpty() ? new DynamicObjectType() : get(0).getDynamicObjectType();
        }
        return this.type;
    }

    public Object getParent() {
        return this.parent;
    }

    /** Adds and returns a new empty row of the row type. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        return row;
    }
}
