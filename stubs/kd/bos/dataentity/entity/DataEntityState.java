// Stand-in for the platform's change state of a data entity: which properties were changed.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObject owner;
    private final TreeSet<Integer> dirty = new TreeSet<>();
    private final TreeSet<Integer> bizChanged = new TreeSet<>();
    private boolean dirtyFlag;

    public DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    /** Marks the property of that ordinal as changed (set by DynamicObject.set). */
    public void changed(int ordinal) {
        this.dirty.add(ordinal);
        this.bizChanged.add(ordinal);
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            this.bizChanged.add(ordinal);
        } else {
            this.bizChanged.remove(ordinal);
        }
    }

    public void setDirty(boolean dirty) {
        this.dirtyFlag = dirty;
        if (!dirty) {
            this.dirty.clear();
        }
    }

    public boolean isDirty() {
        return this.dirtyFlag || !this.dirty.isEmpty();
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        return props(this.dirty);
    }

    public List<IDataEntityProperty> getBizChangedProperties() {
        return props(this.bizChanged);
    }

    /** Forgets every change, as after a load or a save. */
    public void clear() {
        this.dirty.clear();
        this.bizChanged.clear();
        this.dirtyFlag = false;
    }

    private List<IDataEntityProperty> props(TreeSet<Integer> ordinals) {
        List<IDataEntityProperty> list = new ArrayList<>();
        List<IDataEntityProperty> all = this.owner.getDynamicObjectType().getProperties();
        for (int i : ordinals) {
            if (i < all.size()) {
                list.add(all.get(i));
            }
        }
        return list;
    }
}
