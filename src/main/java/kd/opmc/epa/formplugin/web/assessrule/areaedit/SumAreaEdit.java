/*
 * Drives the summary-area form: after data binding it switches the toolbars between edit and view
 * mode, hides the area's system-preset fields, and relabels the area and each configured custom
 * field from the summary config named by the confid parameter. The editarea and view operations
 * open the epa_sumconf form on the config id from getConfId, which either reuses that id or copies
 * the config first, depending on conftype. When that form closes with data under the epa_sumconf
 * action, the data is passed to this form's parent and this form closes.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.common.constants.AreaConfigConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;

/**
 * 汇总区域编辑插件
 *
 */
public final class SumAreaEdit extends HRDataBaseEdit implements AreaConfigConstants {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        //设置编辑按钮显示与否
        if (OperationStatus.VIEW == formShowParameter.getStatus()) {
            this.getView().setVisible(Boolean.FALSE, "areaopap");
            this.getView().setVisible(Boolean.TRUE, "areaviewap");
        }else {
            this.getView().setVisible(Boolean.FALSE, "areaviewap");
        }

        //隐藏系统预设字段
        AreaFieldEntityService areaFieldEntityService = new AreaFieldEntityService();
        // Preset fields are hidden before the entry loop below, so any of them that the config
        // lists as a custom field is shown again; reversing the order would hide it.
        DynamicObject[] sumConfSysPresetFields = areaFieldEntityService.querySysPresetFieldsByAreaId(AssessRuleConstants.SUM_AREA_PK);
        for(DynamicObject fieldInfo:sumConfSysPresetFields){
            String fieldKey = fieldInfo.getString("number");
            this.getView().setVisible(Boolean.FALSE, fieldKey);
        }

        //设置区域名称
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessRuleApplicationService assessRuleAppService = new AssessRuleApplicationService();
        DynamicObject conf = assessRuleAppService.querySumConfigByPk(confId);
        Map<String,Object> areaNameMap = new HashMap<>(16);
        // The area label's caption comes from the config's areacustname and is applied through
        // control metadata, not through a data field.
        areaNameMap.put("caption",conf.get("areacustname"));
        this.getView().updateControlMetadata("lblareaname",areaNameMap);

        //设置自定义字段名称+显示
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        for(DynamicObject fieldInfo:entryEntity){
            // The area field's number is also the control key on this form, which is why the same
            // key can be made visible and renamed directly.
            String fieldKey = fieldInfo.getString("areafield.number");

            Map<String,Object> fieldNameMap = new HashMap<>(16);
            fieldNameMap.put("caption", fieldInfo.get("fieldcustname"));

            this.getView().setVisible(Boolean.TRUE, fieldKey);
            this.getView().updateControlMetadata(fieldKey,fieldNameMap);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if ("editarea".equals(key)) {
            BaseShowParameter confShowParam = DrawAreaUtils.getConfShowParam("epa_sumconf",getConfId(formShowParameter),
                    new CloseCallBack(this, "epa_sumconf"));
            this.getView().showForm(confShowParam);
        }
        if ("view".equals(key)) {
            BaseShowParameter confShowParam = DrawAreaUtils.getConfShowParam("epa_sumconf",getConfId(formShowParameter),
                    new CloseCallBack(this, "epa_sumconf"));
            // Same form and callback as editarea, but opened read-only.
            confShowParam.setStatus(OperationStatus.VIEW);
            this.getView().showForm(confShowParam);
        }
    }

    private Long getConfId(FormShowParameter formShowParameter){
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        // With conftype confedit the existing config id is used as is; for any other value,
        // including null, copySumConfigByPk is called and the id it returns is opened, so each
        // editarea or view click in that mode produces a new copy.
        if ("confedit".equals(formShowParameter.getCustomParam("conftype"))) {
            return confId;
        }else {
            AssessRuleApplicationService assessRuleAppService = new AssessRuleApplicationService();
            return assessRuleAppService.copySumConfigByPk(confId);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // When the config form closes without return data this form stays open, and callbacks
        // under other action ids are ignored.
        if (returnData != null && "epa_sumconf".equals(actionId)) {
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }


}
