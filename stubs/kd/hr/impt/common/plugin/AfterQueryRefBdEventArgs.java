// Stand-in for the HR import event after a referenced base data lookup: the matches found for one cell.
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryRefBdEventArgs {

    private final String fieldId;

    private final String baseDataName;

    private DynamicObject[] datas;

    public AfterQueryRefBdEventArgs(String fieldId, String baseDataName, DynamicObject[] datas) {
        this.fieldId = fieldId;
        this.baseDataName = baseDataName;
        this.datas = datas;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }
}
