// Stand-in for the HR import event before a referenced base data lookup: the field and the fields to load.
package kd.hr.impt.common.plugin;

import java.util.LinkedHashSet;

public class BeforeQueryRefBdEventArgs {

    private final String fieldId;

    private final String baseDataName;

    private LinkedHashSet<String> selectFields;

    public BeforeQueryRefBdEventArgs(String fieldId, String baseDataName, LinkedHashSet<String> selectFields) {
        this.fieldId = fieldId;
        this.baseDataName = baseDataName;
        this.selectFields = selectFields;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public LinkedHashSet<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(LinkedHashSet<String> selectFields) {
        this.selectFields = selectFields;
    }
}
