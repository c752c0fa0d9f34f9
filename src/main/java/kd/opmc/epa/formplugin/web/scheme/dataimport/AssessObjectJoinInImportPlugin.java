/*
 * Batch import plugin for joining assessment objects. It switches the import to serial mode when
 * the start page loads and turns off the repeated-data validator once the context is set up.
 * Before validation, it removes the employee field from each row's epa_assessobject JSON.
 */
package kd.opmc.epa.formplugin.web.scheme.dataimport;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * @desc: 考核对象-批量导入加入考核
 */
public class AssessObjectJoinInImportPlugin implements HRImportPlugin{

    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        // 设置串行模式
        args.setSerialModel(true);
    }

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        // 设置不校验重复
        args.setDisableRepeatDataValidator(true);
    }

    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        // 导入数据
        List<ImportBillData> list = args.getBillDatas();
        for (ImportBillData data : list) {
            JSONObject row = data.getData().getJSONObject("epa_assessobject");
            // 移除员工字段
            row.remove("employee");
        }
    }
}
