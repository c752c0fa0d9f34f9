// Stand-in for the platform's property collection of a type: a list with lookup by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** Adds the property and gives it the next ordinal. */
    @Override
    public boolean add(IDataEntityProperty property) {
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setOrdinal(size());
        }
        return super.add(property);
    }

    public List<ISimpleProperty> getSimpleProperties(boolean includeInherited) {
        List<ISimpleProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ISimpleProperty) {
                list.add((ISimpleProperty) p);
            }
        }
        return list;
    }
}
