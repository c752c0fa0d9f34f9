// Stand-in for the platform's dynamic object type: a name and properties that are added on first use.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.standin.Store;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
        this("");
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public DataEntityPropertyCollection getProperties() {
        return this.properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) this.properties.get(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return register(name, null);
    }

    /**
     * The property of that name, added on first use. Its kind follows the first non-null value:
     * entry, reference, decimal, combo (when the store holds combo items for it) or plain field
     * (a check box, first set to a Boolean, defaults to false).
     */
    public DynamicProperty register(String name, Object value) {
        DynamicProperty old = getProperty(name);
        if (old != null && (value == null || old.getClass() != FieldProp.class)) {
            return old;
        }
        DynamicProperty p;
        if (value instanceof DynamicObjectCollection) {
            p = new EntryProp(((DynamicObjectCollection) value).getDynamicObjectType());
        } else if (value instanceof DynamicObject) {
            p = new BasedataProp(((DynamicObject) value).getDynamicObjectType());
        } else if (value instanceof BigDecimal) {
            p = new DecimalProp();
        } else if (!Store.comboItems(this.name, name).isEmpty()) {
            p = new ComboProp(Store.comboItems(this.name, name));
        } else {
            p = new FieldProp();
        }
        if (value instanceof Boolean && p.getClass() == FieldProp.class) {
            (old == null ? p : old).setDefaultValue(Boolean.FALSE);
        }
        if (old != null && p.getClass() == FieldProp.class) {
            return old;
        }
        p.setName(name);
        if (old != null) {
            p.setOrdinal(old.getOrdinal());
            this.properties.set(old.getOrdinal(), p);
        } else {
            this.properties.add(p);
        }
        return p;
    }

    /** A property of that name, registered ahead of use; the value's type settles its kind on first set. */
    public DynamicProperty registerProperty(String name, Class<?> propertyType, Object defaultValue, boolean isReadonly) {
        return register(name, defaultValue);
    }

    /** The item type of the entry of that name, made on first use. */
    public DynamicObjectType entryType(String name) {
        DynamicProperty p = register(name, new DynamicObjectCollection(new DynamicObjectType(name), null));
        return p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : new DynamicObjectType(name);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
