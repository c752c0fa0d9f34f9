/*
 * Drives the editor for one plus-minus area instance while indicators are being assigned.
 * loadCustomControlMetas draws the layout from two inputs: the area config, passed
 * Base64-serialized in the "conf" custom parameter, and the user's field permission settings.
 * afterBindData decodes the same config again to apply must-input rules, copy its description into
 * a tip and set up the two score-bound controls. Editing either bound triggers an automatic save
 * once the pair is acceptable. Every save is then stamped with the current flow node, taken from
 * the parent view's page cache.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.ShowConfigTipsUtils;

/**
 * AssignIndicatorAddSubAreaInstanceEdit
 */

public final class AssignIndicatorAddSubAreaInstanceEdit extends BaseAssignIndicatorAreaInstanceEdit{

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter)args.getSource();
        // The area config is passed in by the opener as a Base64 string and rebuilt here, not
        // queried by id.
        DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) formShowParameter.getCustomParam("conf"));
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
        // The ignore-field constant and the plus-minus area key go to the drawing helper together
        // with the permission settings, so the drawn layout takes the field permissions into
        // account.
        DrawAreaUtils.customDrawAreaOfAssignIndicatorNoIsPreAll(args, conf,
                AssessTableConfConstants.ADD_SUB_IGNORE_FIELD, AssessRuleConstants.PLUS_MINUS_AREA_PK, fieldEntryEvaDtos);

    }

    @Override
    protected String getIndicatorPageId() {
        // Returned to the base class as the indicator form id for plus-minus areas; the attach
        // variant returns its own id.
        return "epa_addsubareaind_assign";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) formShowParameter.getCustomParam("conf"));
        // 检查是否有必填权限
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
        // Must-input rules come from the config and the permission list together, keyed by the
        // plus-minus area.
        checkMustInput(getView(), conf, AssessRuleConstants.PLUS_MINUS_AREA_PK, fieldEntryEvaDtos);
        getModel().setValue("description", conf.get("description"));
        // Both score fields receive the same metadata map built from the show parameter, so the
        // lower and upper bound controls are configured identically.
        getView().updateControlMetadata("minareascore", DrawAreaUtils.getPcScItemMap(formShowParameter));
        getView().updateControlMetadata("maxareascore", DrawAreaUtils.getPcScItemMap(formShowParameter));
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The tip reads the description just copied into the model, so a config without a
        // description hides the tip panel instead of showing an empty label.
        if (HRStringUtils.isEmpty(dataEntity.getString("description"))) {
            this.getView().setVisible(false, new String[] {
                    "descriptiontips" });
        } else {
            String tips = ResManager.loadKDString("描述：{0}", "AssignIndicatorAddSubAreaInstanceEdit_0", "opmc-epa-formplugin",
                    new Object[] {dataEntity.getString("description") });
            ShowConfigTipsUtils.setPanelOrControlTips(getView(), "descriptiontips", tips, false);
        }
        // Hiding the blank placeholder and showing the entry panels happens last, after the data
        // and the tip are in place.
        this.getView().setVisible(false, new String[] {
                "blanklap" });
        this.getView().setVisible(true, new String[] {
                "entrylap",
                "flexpanelap7" });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        DynamicObject dataEntity = getModel().getDataEntity();
        // Both bounds are read before the switch, so the check always sees the pair as it stands
        // after the change, whichever field was edited.
        BigDecimal minScore = dataEntity.getBigDecimal("minareascore");
        BigDecimal maxScore = dataEntity.getBigDecimal("maxareascore");
        switch (name) {
            case "minareascore":
            case "maxareascore":
                // Nothing is saved until both bounds are filled.
                if (ObjectUtils.isEmpty(minScore) || ObjectUtils.isEmpty(maxScore)) {
                    return;
                }
                // 评分上限大于评分下限时直接保存
                if (maxScore.compareTo(minScore) > 0) {
                    invokeSaveOp();
                } else if (BigDecimal.ZERO.compareTo(maxScore) == 0 && BigDecimal.ZERO.compareTo(minScore) == 0){
                    // 上下限都是0，直接提示并保存
                    this.getView().showTipNotification(ResManager.loadKDString("现区域的“评分上限”、“评分下限”都为0。",
                            "AssignIndicatorAddSubAreaInstanceEdit_1", "opmc-epa-formplugin", new Object[] {}));
                    // The warning does not block the save; the zero pair is stored as entered.
                    invokeSaveOp();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // A cancel set by the base class ends handling here, so a rejected save never gets the
        // node field written.
        if(args.isCancel()){
            return;
        }
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals("save",operateKey)){
            // The node id comes from the parent view's page cache, so this form relies on being
            // opened from a view that keeps "currentNodeId" there; the cached string is written to
            // areaflowrunode as-is.
            String currentNodeId = getView().getParentView().getPageCache().get("currentNodeId");
            getModel().setValue("areaflowrunode", currentNodeId);
        }
    }

    @Override
    protected Long getTaskId() {
        // Accepts the task id as either a String or a Long custom parameter; a missing or empty
        // value yields null, while "123" and 123L both give 123.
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
