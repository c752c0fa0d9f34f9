/*
 * Drives an edit form for a workflow task's overall evaluation record: the total score "ose", the
 * grade "ole" and the comment "eval". When the record is created, custom parameters from the
 * opening form seed it. On display it may copy the grade and comment from the previous role's last
 * task, then sets each field's caption, required, enabled and visible state, the score's decimal
 * places and the grade list. Each later edit rechecks the task status, saves the record, moves the
 * task on and has the parent view run "refresh". The task id always comes from the "flowrutask"
 * custom parameter, and the parent page-cache key "subPageOp" is put on success and removed when
 * the task is gone or inactive.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

public final class EvalOverallDetailEdit extends HRDataBaseEdit {
    /**
     * Decimal places for the score field when the assess form gives no "numaccuracy" value.
     */
    private final static int SCALE_2 = 2;
    private final static String TITLE = "title";
    /**
     * Each name is both a custom-parameter key and a model field key, so the values copy across
     * one to one.
     */
    private static final String[] INIT_FIELDS = new String[]{"actevalobj", "activity", "flowrutask"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Only non-null parameters are written, so a missing parameter leaves the field at its
        // default.
        for (String initField : INIT_FIELDS) {
            Object fieldValue = parameter.getCustomParam(initField);
            if (fieldValue != null) {
                this.getModel().setValue(initField, fieldValue);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap111"});
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
        String taskStatus = taskObj == null ? null : taskObj.getString("taskstatus");
        Long id = this.getModel().getDataEntity().getLong("id");
        // In the condition below, && binds tighter than ||, so the copy runs for a task that is
        // not rolled back and is either WAITING, or RETURNED with an unsaved record (id 0). For
        // example, a RETURNED task whose record is already saved keeps its own grade and comment.
        boolean isRollbacked = taskObj != null && taskObj.getBoolean("isrollbacked");
        // 未撤回，且为待处理任务或新建的已退回任务
        if (!isRollbacked && (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)
                || id.equals(0L) && FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus))) {
            // 总结果取上一节点总结果
            DynamicObject sumAreaObjOfLevel = APP_SERVICE.querySumAreaEvalRecordOfPreRoleLastTask(taskId);
            // With no earlier record there is nothing to copy. beginInit/endInit wrap the writes
            // so the copied values do not go through propertyChanged, which would save the record
            // and move the task on.
            if (sumAreaObjOfLevel != null) {
                this.getModel().beginInit();
                this.getModel().setValue("ole", sumAreaObjOfLevel.get("ole"));
                this.getView().updateView("ole");
                this.getModel().setValue("eval", sumAreaObjOfLevel.getString("eval"));
                this.getView().updateView("eval");
                this.getModel().endInit();
            }
        }
        // Title, field rules and grade list are set in this order, and only when the form was
        // opened with a task id.
        if (taskId != null) {
            // 设置标题
            this.setTitle();
            // 设置字段权限、必填、标签
            this.setFieldInfo(taskId);
            // 设置评定等级下拉框
            this.setOleComboItems(taskId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change entry is read, which gives the new value of the single header
        // field edited.
        ChangeData changeData = e.getChangeSet()[0];
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        // 校验任务是否已失效
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
        // A task that no longer exists only gets the parent list refreshed, with "subPageOp"
        // removed. Nothing is saved and the task is not processed.
        if (taskObj == null) {
            IFormView parentView = this.getView().getParentView();
            parentView.getPageCache().remove("subPageOp");
            final OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            parentView.invokeOperation("refresh_entry", option);
            this.getView().sendFormAction(parentView);
            return;
        }
        String taskStatus = taskObj.getString("taskstatus");
        // Expired and not-active tasks take the same refresh-only path as a missing task.
        if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)
                || FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(taskStatus)) {
            IFormView parentView = this.getView().getParentView();
            parentView.getPageCache().remove("subPageOp");
            final OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            parentView.invokeOperation("refresh_entry", option);
            this.getView().sendFormAction(parentView);
            return;
        }
        // 任务已退回
        if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
            // For a returned task the edited value stays in the model but is never saved, and the
            // task is not processed.
            this.getView().showErrorNotification(ResManager.loadKDString("任务已退回。", "EvalOverallDetailEdit_0",
                    "opmc-epa-formplugin", new Object[0]));
            return;
        }
        // 任务已评估完成
        if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
            // Same as the returned case: a processed task shows an error, and the edit is neither
            // saved nor passed on.
            this.getView().showErrorNotification(ResManager.loadKDString("任务已评估完成。", "EvalOverallDetailEdit_1",
                    "opmc-epa-formplugin", new Object[0]));
            return;
        }
        Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        DynamicObject evalSumObj = this.getModel().getDataEntity();
        // Each case saves on its own path: "ose" through calOle, "ole" and "eval" directly. Any
        // other field saves nothing but still reaches the task processing below.
        switch (name) {
            // 1、考评总评分改变，计算考评总等级
            case "ose":
                BigDecimal newValue = (BigDecimal) changeData.getNewValue();
                boolean isNotOverMark = calOle(taskId, actEvalObjId, newValue, evalSumObj);
                // When calOle clamps the score it writes the bound straight onto the data entity
                // without saving, and returns here. The task is then not processed and the parent
                // is not refreshed.
                if (!isNotOverMark) {
                    return;
                }
                break;
            // 2、总评定等级或总评语改变，触发保存
            case "ole":
            case "eval":
                APP_SERVICE.saveSumObj(evalSumObj);
                break;
            default:
                break;
        }
        // 任务流转
        APP_SERVICE.processTask(Collections.singletonList(taskId));
        IFormView parentView = this.getView().getParentView();
        final OperateOption option = OperateOption.create();
        // The parent refresh receives the task id and the current score and grade as strings, so
        // it can update that task's row.
        option.setVariableValue("flowrutask", taskId.toString());
        option.setVariableValue("ose", evalSumObj.getString("ose"));
        option.setVariableValue("ole", evalSumObj.getString("ole"));
        option.setVariableValue("ishasright", "true");
        // Put before the refresh is invoked. The failure paths above remove this key instead.
        parentView.getPageCache().put("subPageOp", "true");
        parentView.invokeOperation("refresh", option);
        // The operation was invoked on the parent view from this child, so the parent's pending
        // actions are sent along with this form's response.
        this.getView().sendFormAction(parentView);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EvalOverallDetailEdit_2",
                "opmc-epa-formplugin", new Object[0]));
    }

    private void setTitle() {
        Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
        // The employee name is read through the evaluated object's reference and fills the {0}
        // slot of the localized title.
        String name = actEvalObj.getString("employee.name");
        // 请填写您对“xxx”的绩效总评估
        String title = ResManager.loadKDString("请填写您对“{0}”的绩效总评估。", "EvalOverallDetailEdit_3",
                "opmc-epa-formplugin", new Object[]{name});
        Label titleAp = this.getControl(TITLE);
        titleAp.setText(title);
        this.getView().updateView("title");
    }

    /**
     * @Description 设置字段信息
     **/
    @SuppressWarnings("unchecked")
    private void setFieldInfo(Long taskId) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // In VIEW status all three fields are disabled, whatever their modify flag says.
        OperationStatus status = parameter.getStatus();
        // 字段权限
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        // Each of "ose", "ole" and "eval" maps to three Boolean flags: display, must-input and
        // modify. A missing or empty map hides that field.
        Map<String, Object> permissionMap = APP_SERVICE.querySumPermMap(taskId);
        Map<String, Boolean> oseMap = (Map<String, Boolean>) permissionMap.get("ose");
        Map<String, Boolean> oleMap = (Map<String, Boolean>) permissionMap.get("ole");
        Map<String, Boolean> evalMap = (Map<String, Boolean>) permissionMap.get("eval");
        // 汇总方式配置
        Map<String, DynamicObject> sumConfigMap = APP_SERVICE.querySumConfigByTaskId(taskId);
        // 考评总评分 ose
        if (oseMap != null && !oseMap.isEmpty()) {
            Boolean oseDisplayItem = oseMap.get("fielddisplayitem");
            Boolean oseMustInput = oseMap.get("fieldmustinputitem");
            Boolean oseModifyItem = oseMap.get("fieldmodifyitem");
            // A field is shown only when its display flag is true. Its caption then comes from the
            // "fieldcustname" of the matching summary config.
            if (oseDisplayItem) {
                FieldEdit oseField = this.getControl("ose");
                DynamicObject oseObj = sumConfigMap.get("ose");
                String oseCustName = oseObj.getString("fieldcustname");
                oseField.setCaption(new LocaleString(oseCustName));
                oseField.setMustInput(oseMustInput);
                if (status.equals(OperationStatus.VIEW)) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"ose"});
                } else {
                    this.getView().setEnable(oseModifyItem, new String[]{"ose"});
                }
                this.getView().setVisible(oseDisplayItem, new String[]{"ose"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"ose"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"ose"});
        }
        // 考评总等级 ole
        if (oleMap != null && !oleMap.isEmpty()) {
            Boolean oleDisplayItem = oleMap.get("fielddisplayitem");
            Boolean oleMustInput = oleMap.get("fieldmustinputitem");
            Boolean oleModifyItem = oleMap.get("fieldmodifyitem");
            if (oleDisplayItem) {
                FieldEdit oleField = this.getControl("ole");
                DynamicObject oleObj = sumConfigMap.get("ole");
                String oleCustName = oleObj.getString("fieldcustname");
                oleField.setCaption(new LocaleString(oleCustName));
                oleField.setMustInput(oleMustInput);
                if (status.equals(OperationStatus.VIEW)) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"ole"});
                } else {
                    this.getView().setEnable(oleModifyItem, new String[]{"ole"});
                }
                this.getView().setVisible(oleDisplayItem, new String[]{"ole"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"ole"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"ole"});
        }
        // 总评语 eval
        if (evalMap != null && !evalMap.isEmpty()) {
            Boolean evalDisplayItem = evalMap.get("fielddisplayitem");
            Boolean evalMustInput = evalMap.get("fieldmustinputitem");
            Boolean evalModifyItem = evalMap.get("fieldmodifyitem");
            if (evalDisplayItem) {
                FieldEdit evalField = this.getControl("eval");
                DynamicObject evalObj = sumConfigMap.get("eval");
                String evalCustName = evalObj.getString("fieldcustname");
                evalField.setCaption(new LocaleString(evalCustName));
                evalField.setMustInput(evalMustInput);
                if (status.equals(OperationStatus.VIEW)) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"eval"});
                } else {
                    this.getView().setEnable(evalModifyItem, new String[]{"eval"});
                }
                this.getView().setVisible(evalDisplayItem, new String[]{"eval"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"eval"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"eval"});
        }
    }

    /**
     * 设置等级下拉项
     *
     * @param taskId
     */
    private void setOleComboItems(Long taskId) {
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        // 考评表单
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        // 小数位数
        int numaccuracy = assessForm.getInt("numaccuracy");
        // When the helper reports the form's decimal places as empty, two places are used.
        if (HRObjectUtils.isEmpty(numaccuracy)) {
            numaccuracy = SCALE_2;
        }
        // 设置分数小数位数
        HashMap<String, Object> fieldMap = new HashMap<>(3);
        HashMap<String, Object> itemMap = new HashMap<>(3);
        itemMap.put("sc", numaccuracy);
        fieldMap.put("item", itemMap);
        this.getView().updateControlMetadata("ose", fieldMap);
        // 设置等级下拉框
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(assessForm.getLong("sumperflevel.id"));
        ComboEdit comboEdit = this.getControl("ole");
        comboEdit.setComboItems(perfLevelItems);
    }

    /**
     * @return 分数是否在可评分范围内
     * @description 计算总等级
     */
    private boolean calOle(Long taskId, Long actEvalObjId, BigDecimal newValue, DynamicObject evalSumObj) {
        // 考评表单
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        // 当前评估对象配置的主评估模型区间最大、最小分数
        ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
        Map<String, BigDecimal> scoreRangeMap = actEvalObjDetailApplicationService.getScoreRangeMap(actEvalObjId);
        BigDecimal maxScore = scoreRangeMap.get("maxscore");
        BigDecimal minScore = scoreRangeMap.get("minscore");
        // A score below the range is clamped to the minimum and the tip names the range and the
        // value taken. For example, with range 0~100, an entry of -5 becomes 0. Returning false
        // skips the save and the task processing.
        if (newValue != null && newValue.compareTo(minScore) < 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。", "EvalOverallDetailEdit_4",
                            "opmc-epa-formplugin", new Object[]{minScore, maxScore, minScore}));
            evalSumObj.set("ose", minScore);
            return false;
        }
        try {
            // 校验分数合法性
            if (newValue != null && newValue.compareTo(maxScore) > 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。", "EvalOverallDetailEdit_4",
                                "opmc-epa-formplugin", new Object[]{minScore, maxScore, maxScore}));
                evalSumObj.set("ose", maxScore);
                return false;
            }
        } catch (Exception e) {
            // Any exception during the upper check is logged and rethrown as a business exception
            // carrying a system error code.
            OpmcLogUtils.error("EvalOverallDetailEdit.calOle", e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        // A cleared score (null) skips grade calculation but is still saved below.
        if (newValue != null) {
            // 节点配置 - 是否计算评估等级
            NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
            Boolean isgradecompute = roleConfig.getIsgradecompute();
            // The grade is derived only when the node role config enables grade computation. The
            // lookup reads "ose" from the data entity, which by now holds the new score.
            if (isgradecompute.equals(Boolean.TRUE)) {
                // 归属等级
                Long assessFormId = assessForm.getLong("id");
                String ole = APP_SERVICE.calculateLevel(assessFormId,
                        this.getModel().getDataEntity().getBigDecimal("ose"));
                // A null result leaves the existing grade unchanged.
                if (ole != null) {
                    evalSumObj.set("ole", ole);
                    this.getView().updateView("ole");
                }
            }
        }
        // 保存总结果
        APP_SERVICE.saveSumObj(evalSumObj);
        return true;
    }
}
