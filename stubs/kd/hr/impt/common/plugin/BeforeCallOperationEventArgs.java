// Stand-in for the HR import event before the save: the rows that passed, as JSON rows and as data objects.
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;

public class BeforeCallOperationEventArgs {

    private final List<ImportBillData> importBillDatas;

    private final DynamicObject[] dynamicObjects;

    public BeforeCallOperationEventArgs(List<ImportBillData> importBillDatas, DynamicObject[] dynamicObjects) {
        this.importBillDatas = importBillDatas;
        this.dynamicObjects = dynamicObjects;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }
}
