// Stand-in for the HR import event after the save: the saved rows.
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterCallOperationEventArgs {

    private final DynamicObject[] dynamicObjects;

    public AfterCallOperationEventArgs(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }
}
