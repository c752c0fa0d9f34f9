// Stand-in for the platform's reference (base data) property: holds the referenced object's type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType complexType;
    private boolean mustInput;

    public BasedataProp(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return this.complexType;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
