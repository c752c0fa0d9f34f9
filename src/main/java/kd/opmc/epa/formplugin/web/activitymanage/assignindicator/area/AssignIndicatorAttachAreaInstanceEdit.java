/*
 * Drives the editor for one attach area instance while indicators are being assigned. The area
 * config travels Base64-serialized in the "conf" custom parameter. loadCustomControlMetas decodes
 * it and uses it, with the user's field permissions, to draw the layout. afterBindData decodes it
 * again to apply must-input rules, show the config description as a tip, load the entries and swap
 * the placeholder for the entry panels. The base class receives this area's indicator page id and
 * the task id parsed from the show parameters.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.ShowConfigTipsUtils;

/**
 * AssignIndicatorAttachAreaInstanceEdit
 * 附加区域实例编辑（指定指标）
 */
public final class AssignIndicatorAttachAreaInstanceEdit extends BaseAssignIndicatorAreaInstanceEdit {

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter)args.getSource();
        DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) formShowParameter.getCustomParam("conf"));
        // 获取权限控制字段
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
        // 绘制区域布局
        DrawAreaUtils.customDrawAreaOfAssignIndicatorNoIsPreAll(args, conf, AssessTableConfConstants.ATTACH_IGNORE_FIELD, AssessRuleConstants.ATTACH_AREA_PK, fieldEntryEvaDtos);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) formShowParameter.getCustomParam("conf"));
        // 检查是否有必填权限
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
        // Must-input rules are keyed by the attach area and take both the config and the
        // permission list into account.
        checkMustInput(getView(), conf, AssessRuleConstants.ATTACH_AREA_PK, fieldEntryEvaDtos);
        getModel().setValue("description", conf.get("description"));
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The tip reads the description just copied into the model, so a config without a
        // description hides the tip panel.
        if (HRStringUtils.isEmpty(dataEntity.getString("description"))) {
            this.getView().setVisible(false, new String[]{"descriptiontips"});
        } else {
            String tips = ResManager.loadKDString("描述：{0}", "AssignIndicatorAttachAreaInstanceEdit_0", "opmc-epa-formplugin",
                    new Object[]{dataEntity.getString("description")});
            ShowConfigTipsUtils.setPanelOrControlTips(getView(), "descriptiontips", tips, false);
        }
        // 加载完整数据包中的分录
        getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The placeholder and entry panels switch only after the data, the tip and the entries are
        // loaded.
        this.getView().setVisible(false, new String[]{"blanklap"});
        this.getView().setVisible(true, new String[]{"entrylap", "flexpanelap7"});
    }

    @Override
    protected String getIndicatorPageId() {
        // Returned to the base class as the indicator form id for attach areas.
        return "epa_attachareaind_assign";
    }
    
    @Override
    protected Long getTaskId() {
        // A missing or empty task id gives null; a String is parsed and a Long is unboxed, so "42"
        // and 42L both give 42.
        Object taskId = getView().getFormShowParameter().getCustomParam("taskId");
        if(ObjectUtils.isEmpty(taskId)) {
            return null;
        }
        long aLong;
        if (taskId instanceof String) {
            aLong = Long.parseLong((String) taskId);
        } else {
            aLong = (Long) taskId;
        }
        return aLong;
    }
}
