// Stand-in for the HR import event before the rows are validated.
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.impt.common.dto.ImportBillData;

public class BeforeValidateEventArgs {

    private final List<ImportBillData> billDatas;

    private final Map<String, Object> customParams = new HashMap<>();

    public BeforeValidateEventArgs(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
