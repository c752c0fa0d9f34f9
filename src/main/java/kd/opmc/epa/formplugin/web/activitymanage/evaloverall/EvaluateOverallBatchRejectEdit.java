/*
 * Runs a batch return dialog that requires a return reason. On confirm it needs at least one task
 * id in the "taskIdList" parameter and a non-empty reason of at most 255 characters. It then hands
 * only the reason back to the parent form under the key "reason" and closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * <h1>综合评价-批量退回</h1>
 *
 */
public final class EvaluateOverallBatchRejectEdit extends HRDataBaseEdit {
    private static final String CONFIRM = "confirm";
    private static final String REASON = "reason";

    @Override
    public void registerListener(EventObject e) {
         super.registerListener(e);
        // Registers the confirm button so that click receives it.
        this.addClickListeners(CONFIRM);
    }

    @Override
    public void click(EventObject evt){
         super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(key, CONFIRM)) {
            String taskIdListStr = (String) this.getView().getFormShowParameter().getCustomParam("taskIdList");
            List<List<Long>> taskIdList = JSON.parseObject(taskIdListStr,List.class);
            // With no task ids, confirm returns silently and the dialog stays open.
            if(taskIdList.isEmpty()) {
                return;
            }
            String reason = this.getModel().getDataEntity().getString(REASON);
            if(HRStringUtils.isEmpty(reason)){
                String tips = ResManager.loadKDString("请填写退回原因。","EvaluateOverallBatchRejectEdit_0","opmc-epa-formplugin");
                this.getView().showTipNotification(tips);
                return;
            }else if(reason.length() > 255){
                String tips = ResManager.loadKDString("“退回原因”字段输入长度超出限定范围，最大长度[0,255]。","EvaluateOverallBatchRejectEdit_1","opmc-epa-formplugin");
                this.getView().showTipNotification(tips);
                this.getModel().setValue(REASON,new LocaleString(""));
                return;
            }
            Map<String, Object> returnData = new HashMap<>(16);
            // The task ids are not returned; the parent receives only the reason text.
            returnData.put(REASON,reason);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
