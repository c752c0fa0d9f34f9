/*
 * When the copy-indicator picker opens, fills two count labels. The first shows how many objects
 * arrived in the selectIds JSON list. The second shows how many of those already have an indicator
 * area, according to ActivityEvaluationObjectApplicationService.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;

/**
 *
 * 描述 : 复制上期指标值f7界面插件
 *
 */
public final class CopyIndicatorF7FormPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String selectIdsObj = (String)formShowParameter.getCustomParam("selectIds");
        // Without selectIds, neither label is set and showtips keeps its default visibility.
        if (selectIdsObj != null) {
            List<Long> selectIdList = JSON.parseObject(selectIdsObj, List.class);
            Label selected = (Label)this.getControl("selected");
            selected.setText(String.valueOf(selectIdList.size()));

            // 查询已有指标区域的对象
            ActivityEvaluationObjectApplicationService APPLICATION_SERVICE = new ActivityEvaluationObjectApplicationService();
            Set<Long> haveIds = APPLICATION_SERVICE.checkHaveIndicatorArea(selectIdList);
            Label have = (Label)this.getControl("have");
            have.setText(String.valueOf(haveIds.size()));
            // The tip control is hidden only when none of the selected objects has an indicator
            // area, so it stays shown whenever at least one does.
            if (haveIds.size() == 0) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"showtips"});
            }
        }
    }

}
