/*
 * Backs the detail dialog where a reviewer adjusts one evaluated object's score, grade and
 * explanation inside a workflow task. The parent page opens it with the custom params
 * "actevalobj", "activity" and "flowrutask". afterBindData seeds the starting score and grade from
 * the evaluation object, applies per-task field permissions and grade options, and colours the
 * result. Each later field edit in propertyChanged rechecks the task status, recalculates and
 * saves the adjustment record, marks the task processed, and asks the parent view to refresh. The
 * "noNeedSave" page-cache key set during binding decides whether a success notice is shown after
 * an edit.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 考核活动-评价评估调整-处理页面
 *
 */
public final class EvalAdjDetailEdit extends HRDataBaseEdit {

    /** 小数点精度 */
    private static final int SCALE_2 = 2;

    /**
     * 标题
     */
    private static final String TITLE = "title";

    /**
     * 容器 atcsContainer
     */
    private static final String ATCSCONTAINER = "atcscontainer";

    /**
     * 开窗时传入的参数key
     */
    private static final String[] INIT_FIELDS = {"actevalobj", "activity", "flowrutask"};

    /**
     * Copies each INIT_FIELDS key that the opener passed as a custom param into the new record's
     * field of the same name. Keys the opener did not pass stay unset, because null values are
     * skipped.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 创建新数据时，初始化父页面传递过来的字段
        for (String initField : INIT_FIELDS) {
            Object fieldValue = parameter.getCustomParam(initField);
            if (fieldValue != null) {
                this.getModel().setValue(initField, fieldValue);
            }
        }
    }

    /**
     * Runs only when a "flowrutask" id was passed. Defaults are seeded only for a pending task, or
     * for a returned task whose record is still unsaved. Title, permissions, grade options, colour
     * and placeholder visibility are applied on every bind.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, "flexpanelap111");
        FormShowParameter parameter = getView().getFormShowParameter();
        // The task id comes from the opener's params, not from the bound record, so an existing
        // record is always read against the task it was opened for.
        Long taskId = (Long) parameter.getCustomParam("flowrutask");
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
        if (taskId != null && taskObj != null) {
            Long actEvalObjId = (Long) parameter.getCustomParam("actevalobj");
            String taskStatus = taskObj.getString("taskstatus");
            Long id = getModel().getDataEntity().getLong("id");
            boolean isRollbacked = taskObj.getBoolean("isrollbacked");
            // Example: a WAITING task that is not rolled back is reseeded on each bind. A RETURNED
            // task is reseeded only while the record id is 0, meaning it has not yet been saved.
            // Any rolled-back task keeps the stored values.
            if (!isRollbacked && (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)
                    || (id.equals(0L) && FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)))) {//等待处理或者退回数据为空时
                // batcs below is read with the true flag of getBigDecimal. The result is the sum
                // of batcs and the record's current atv, so a saved adjustment is reapplied to a
                // refreshed original score. Example: batcs 80 with atv 5 gives atcs 85.
                DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
                //参评对象表里面获取原始得分
                BigDecimal batcs = actEvalObj.getBigDecimal("atcs", true);
                // Wrapping the seeding in beginInit/endInit keeps these setValue calls from firing
                // propertyChanged, which would save the record and process the task.
                this.getModel().beginInit();
                this.getModel().setValue("batcs", batcs);
                this.getView().updateView("batcs");
                //调整值
                BigDecimal atv = this.getModel().getDataEntity().getBigDecimal("atv", true);
                //调整后最终得分
                BigDecimal atcs = ActivityNoEvalCalUtils.add(batcs, atv);
                this.getModel().setValue("atcs", atcs);
                this.getView().updateView("atcs");
                //调整前等级
                String atcl = actEvalObj.getString("atcl");
                this.getModel().setValue("atcl", atcl);
                this.getView().updateView("atcl");
                //原始等级
                this.getModel().setValue("batcl", atcl);
                this.getView().updateView("batcl");
                //调整说明
                DynamicObject lastSubmitSumRecord = APP_SERVICE.querySumAreaEvalRecordOfPreRoleLastTask(taskId);
                if (lastSubmitSumRecord != null) {
                    // 如果任务是回退的，显示备注，否则显示总评语
                    if (isRollbacked) {
                        this.getModel().setValue("ins", lastSubmitSumRecord.getString("ins"));
                    } else {
                        this.getModel().setValue("ins", lastSubmitSumRecord.getString("eval"));
                    }
                    this.getView().updateView("ins");
                }
                this.getModel().endInit();
                // Marks that the page was seeded from the evaluation object. propertyChanged reads
                // this key to decide whether to show the "saved" notice.
                this.getPageCache().put("noNeedSave", "true");
            }
            setTitle();
            setFieldInfo(taskId);
            setAtclComboItems(taskId);
            // 根据调整值设置得分颜色
            setAtcsColor();
            isNullHandler();
        }
    }

    /**
     * 得分为空时显示占位字段
     */
    private void isNullHandler() {
        // Shows the text placeholder "batcsstr" or "atcsstr" in place of the numeric control
        // whenever the model value is null. The check runs after binding and again after every
        // edit, so the choice follows the latest value.
        BigDecimal batcs = (BigDecimal) this.getModel().getValue("batcs");
        if (batcs == null) {
            this.getView().setVisible(Boolean.TRUE, "batcsstr");
            this.getView().setVisible(Boolean.FALSE, "batcs");
        } else {
            this.getView().setVisible(Boolean.FALSE, "batcsstr");
            this.getView().setVisible(Boolean.TRUE, "batcs");
        }
        BigDecimal atcs = (BigDecimal) this.getModel().getValue("atcs");
        if (atcs == null) {
            this.getView().setVisible(Boolean.TRUE, "atcsstr");
            this.getView().setVisible(Boolean.FALSE, "atcs");
        } else {
            this.getView().setVisible(Boolean.FALSE, "atcsstr");
            this.getView().setVisible(Boolean.TRUE, "atcs");
        }
    }

    /**
     * Every edit reloads the task first. A deleted, expired or inactive task closes the loop by
     * refreshing the parent's entry list. A returned or already processed task shows an error and
     * stops before anything is saved or processed.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        // Only the first change row is read, which fits the header-level fields handled here.
        ChangeData changeData = e.getChangeSet()[0];
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
        // Removing "subPageOp" from the parent's cache clears the marker that a successful atv or
        // atcl edit sets further down. "refresh_entry" is invoked with "ishasright" set, and
        // sendFormAction pushes that parent update to the client.
        if (taskObj == null) {//删除了任务
            IFormView parentView = this.getView().getParentView();
            //清除表单多次提交校验
            parentView.getPageCache().remove("subPageOp");
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");// 有权限
            parentView.invokeOperation("refresh_entry", option);
            this.getView().sendFormAction(parentView);
            return;
        }
        String taskStatus = taskObj.getString("taskstatus");
        // Same parent refresh as for a deleted task. No save or processTask happens.
        if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)
                || FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(taskStatus)) {
            //任务已失效或未激活时刷新父页面
            IFormView parentView = this.getView().getParentView();
            //清除表单多次提交校验
            parentView.getPageCache().remove("subPageOp");
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");// 有权限
            parentView.invokeOperation("refresh_entry", option);
            this.getView().sendFormAction(parentView);
            return;
        }

        if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已退回。", "EvalAdjDetailEdit_0", "opmc-epa-formplugin"));
            return;
        }

        if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已评估。", "EvalAdjDetailEdit_1", "opmc-epa-formplugin"));
            return;
        }
        Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        DynamicObject evalAdjObj = this.getModel().getDataEntity();
        Map<String, Object> bgStyle = new HashMap<String, Object>(16);// 背景样式
        Map<String, Object> fcStyle = new HashMap<String, Object>(16);// 字体样式
        // Each case saves the record in its own way: batcs and atv through calAtcsAndAtcl, atcl
        // and ins directly. Any other property saves nothing here, but still falls through to
        // processTask.
        switch (name) {
            case "batcs":// 原始得分改变
            case "atv":
                // For a "batcs" change these hold score values, not adjustments, so the colour
                // choice below rereads the record's atv.
                BigDecimal atvNewValue = (BigDecimal) changeData.getNewValue();
                BigDecimal atvOldValue = (BigDecimal) changeData.getOldValue();
                boolean isNotOverMark;
                // An atv edit validates the new adjustment. A batcs edit recomputes with the
                // record's current atv, so the total follows the new original score.
                if (HRStringUtils.equals(name, "atv")) {// 当前调整变动
                    isNotOverMark = calAtcsAndAtcl(taskId, actEvalObjId, atvNewValue, atvOldValue, evalAdjObj);
                } else {// 改变原始得分
                    isNotOverMark = calAtcsAndAtcl(taskId, actEvalObjId, evalAdjObj.getBigDecimal("atv", true), BigDecimal.ZERO, evalAdjObj);
                }
                // false means the adjustment fell outside the node's limits. The method exits
                // before styling, processTask and the parent refresh, so the task stays
                // unprocessed.
                if (!isNotOverMark) {
                    return;
                }

                // 判断调整值是正数还是负数,背景色改为绿色和红色
                atvNewValue = evalAdjObj.getBigDecimal("atv", true);
                if (atvNewValue != null && BigDecimal.ZERO.compareTo(atvNewValue) < 0) {
                    bgStyle.put("bc", "#e4fde6");
                    fcStyle.put("fc", "#19994d");
                } else if (atvNewValue != null && BigDecimal.ZERO.compareTo(atvNewValue) > 0) {
                    bgStyle.put("bc", "#ffedee");
                    fcStyle.put("fc", "#d80c1e");
                } else {
                    bgStyle.put("bc", "#f5f5f5");
                    fcStyle.put("fc", "#666666");
                }
                // Positive, negative and zero-or-null adjustments each get their own
                // background/font pair, applied to the score container and the atcs control.
                this.getView().updateControlMetadata(ATCSCONTAINER, bgStyle);
                this.getView().updateControlMetadata("atcs", fcStyle);
                break;
            case "atcl":
                // 等级改变
                APP_SERVICE.saveEvalAdjObj(evalAdjObj);
                break;
            case "ins":// 调整说明
                // 调整说明长度校验
                String insValue = (String) changeData.getNewValue();
                // Text longer than 2000 characters is cleared and the method returns. Re-setting
                // ins to "" fires this handler again with an empty value, and that second call
                // saves and processes the task.
                if (insValue != null && insValue.length() > 2000) {
                    this.getView().getModel().setValue("ins", "");
                    this.getView().showTipNotification(ResManager.loadKDString("字段“调整说明”输入长度超出限定范围：0~2000。",
                            "EvalAdjDetailEdit_2", "opmc-epa-formplugin"));
                    return;
                }
                APP_SERVICE.saveEvalAdjObj(evalAdjObj);
                break;
            default:
                break;
        }
        // Reached only after a successful save. Marks the current task processed on every edit
        // that was not rejected above.
        APP_SERVICE.processTask(Collections.singletonList(taskId));
        // 当调整值或等级被更改时
        if (HRStringUtils.equals("atv", name) || HRStringUtils.equals("atcl", name)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("flowrutask", taskId.toString());
            option.setVariableValue("atcs", evalAdjObj.getString("atcs"));
            option.setVariableValue("atcl", evalAdjObj.getString("atcl"));
            option.setVariableValue("ishasright", "true");// 有权限
            IFormView parentView = this.getView().getParentView();
            //设置表单多次提交校验
            parentView.getPageCache().put("subPageOp", "true");
            parentView.invokeOperation("refresh", option);
            this.getView().sendFormAction(parentView);
        }
        // The success notice shows whenever afterBindData left "noNeedSave" in the cache. The key
        // is not removed on that path, so each later edit shows the notice again.
        String noNeedSave = getPageCache().get("noNeedSave");
        if (HRStringUtils.isNotEmpty(noNeedSave)) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功", "EvalAdjDetailEdit_3", "opmc-epa-formplugin"));
        } else {
            getPageCache().remove("noNeedSave");
        }
        isNullHandler();
    }

    /**
     * 设置标题职工名
     */
    private void setTitle() {
        // Builds the prompt title from the evaluation object's "employee.name", inserted into the
        // localized template as {0}.
        Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
        String name = actEvalObj.getString("employee.name");
        String title = ResManager.loadKDString("请您填写“{0}”的绩效总评估。", "EvalAdjDetailEdit_4", "opmc-epa-formplugin", new Object[]{name});
        Label titleAp = this.getControl(TITLE);
        titleAp.setText(title);
        this.getView().updateView("title");
    }

    /**
     * 根据任务id查考核表单，设置评估项域信息显示
     */
    private void setFieldInfo(Long taskId) {
        // Each of the three fields reads a permission map with the keys "fielddisplayitem",
        // "fieldmustinputitem" and "fieldmodifyitem". A missing or empty map hides the field. VIEW
        // status always disables an editable field, whatever the modify flag says.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        if (status.equals(OperationStatus.VIEW)) {
            this.getView().setEnable(Boolean.FALSE, "atv");
        }
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        // When HRObjectUtils.isEmpty reports the form's numeric precision as empty, SCALE_2 is
        // used. The value goes under "item"/"sc" in control metadata to set the displayed decimal
        // places.
        int numaccuracy = assessForm.getInt("numaccuracy");//数值评估精度
        if (HRObjectUtils.isEmpty(numaccuracy)) {
            numaccuracy = SCALE_2;
        }

        HashMap<String, Object> fieldMap = new HashMap<>();
        HashMap<String, Object> itemMap = new HashMap<>();
        itemMap.put("sc", numaccuracy);
        fieldMap.put("item", itemMap);

        // The precision metadata for atv, batcs and atcs is pushed only when the "adjustscore"
        // permission map is non-empty. setAtclComboItems reapplies it to atv later.
        Map<String, Object> permissionMap = APP_SERVICE.queryAdjPermMap(taskId);
        Map<String, Boolean> atvMap = (Map<String, Boolean>) permissionMap.get("adjustscore");// 调整得分
        Map<String, Boolean> atclMap = (Map<String, Boolean>) permissionMap.get("adjustrank");// 等级
        Map<String, Boolean> insMap = (Map<String, Boolean>) permissionMap.get("adjustdesc");// 调整说明
        if (atvMap != null && !atvMap.isEmpty()) {
            FieldEdit atvField = this.getControl("atv");
            Boolean atvDisplayItem = atvMap.get("fielddisplayitem");
            Boolean atvMustInput = atvMap.get("fieldmustinputitem");
            Boolean atvModifyItem = atvMap.get("fieldmodifyitem");
            // The display, must-input and modify flags are unboxed directly, so the permission map
            // is expected to carry all three keys.
            if (atvDisplayItem) {
                atvField.setMustInput(atvMustInput);
                if (status.equals(OperationStatus.VIEW)) {
                    this.getView().setEnable(Boolean.FALSE, "atv");
                } else {
                    this.getView().setEnable(atvModifyItem, "atv");
                }
                this.getView().setVisible(atvDisplayItem, "atv");
            } else {
                this.getView().setVisible(Boolean.FALSE, "atv");
            }
            this.getView().updateControlMetadata("atv", fieldMap);
            this.getView().updateControlMetadata("batcs", fieldMap);
            this.getView().updateControlMetadata("atcs", fieldMap);
        } else {
            this.getView().setVisible(Boolean.FALSE, "atv");
        }
        // For the grade, enable and visibility are applied to both the combo "atcl" and its panel
        // "atclpanel", so the panel hides along with the field.
        if (atclMap != null && !atclMap.isEmpty()) {
            Boolean atclDisplayItem = atclMap.get("fielddisplayitem");
            Boolean atclMustInput = atclMap.get("fieldmustinputitem");
            Boolean atclModifyItem = atclMap.get("fieldmodifyitem");
            if (atclDisplayItem) {
                FieldEdit atclField = (FieldEdit) this.getControl("atcl");
                atclField.setMustInput(atclMustInput);
                if (status.equals(OperationStatus.VIEW)) {
                    this.getView().setEnable(Boolean.FALSE, "atcl", "atclpanel");
                } else {
                    this.getView().setEnable(atclModifyItem, "atcl", "atclpanel");
                }
                this.getView().setVisible(atclDisplayItem, "atcl", "atclpanel");
            } else {
                this.getView().setVisible(Boolean.FALSE, "atcl", "atclpanel");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "atcl", "atclpanel");
        }
        if (insMap != null && !insMap.isEmpty()) {
            Boolean insDisplayItem = insMap.get("fielddisplayitem");
            Boolean insMustInput = insMap.get("fieldmustinputitem");
            Boolean insModifyItem = insMap.get("fieldmodifyitem");
            if (insDisplayItem) {
                FieldEdit insField = (FieldEdit) this.getControl("ins");
                // Unlike the other two fields, the explanation's must-input flag is applied only
                // when present. A null leaves the control's own setting.
                if (insMustInput != null) {
                    insField.setMustInput(insMustInput);
                }
                if (status.equals(OperationStatus.VIEW)) {
                    this.getView().setEnable(Boolean.FALSE, "ins");
                } else {
                    this.getView().setEnable(insModifyItem, "ins");
                }
                this.getView().setVisible(insDisplayItem, "ins");
            } else {
                this.getView().setVisible(Boolean.FALSE, "ins");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "ins");
        }

    }

    /**
     * @Description 总评等级设置下拉项
     */
    private void setAtclComboItems(Long taskId) {
        // Loads the assess form again, reapplies its precision to atv, and fills the atcl combo
        // with the levels of the form's "sumperflevel" rule. Grade choices therefore always match
        // the rule that calculateLevel uses.
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        int numaccuracy = assessForm.getInt("numaccuracy");//数值评估精度
        if (HRObjectUtils.isEmpty(numaccuracy)) {
            numaccuracy = SCALE_2;
        }
        HashMap<String, Object> fieldMap = new HashMap<>();
        HashMap<String, Object> itemMap = new HashMap<>();
        itemMap.put("sc", numaccuracy);
        fieldMap.put("item", itemMap);

        this.getView().updateControlMetadata("atv", fieldMap);
        //设置下拉选项
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(assessForm.getLong("sumperflevel.id"));
        ComboEdit comboEdit = (ComboEdit) this.getControl("atcl");
        comboEdit.setComboItems(perfLevelItems);
    }

    /**
     * 计算调整后总分、等级
     *
     * @return 调整值未超出范围时返回true
     */
    private boolean calAtcsAndAtcl(Long taskId, Long actEvalObjId, BigDecimal atvNewValue, BigDecimal atvOldValue, DynamicObject evalAdjObj) {
        // Returns true without calculating or saving when the new adjustment is empty. Otherwise
        // it checks the task node's inclusive adjustment limits, then derives and stores atcs and
        // atcl. The record is saved only on the in-range path.
        DynamicObject viewModel = this.getModel().getDataEntity();
        //原始评分
        BigDecimal batcsValue = viewModel.getBigDecimal("batcs", true);
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        if (HRObjectUtils.isEmpty(atvNewValue)) {//不判断
            return true;
        } else {
            // 调整值的范围
            DynamicObject defnodeObj = APP_SERVICE.queryAdjustScoreByTaskId(taskId);
            BigDecimal adjusetscorelowerlimit = defnodeObj.getBigDecimal("adjusetscorelowerlimit");
            BigDecimal adjustscoreuplimit = defnodeObj.getBigDecimal("adjustscoreuplimit");
            // 判断atvNewValue是否在范围内，若是就继续计算，若不是就不计算,将调整值重置为0
            if (atvNewValue.compareTo(adjusetscorelowerlimit) >= 0 && atvNewValue.compareTo(adjustscoreuplimit) <= 0) {
                //计算调整后总分
                BigDecimal atcs = ActivityNoEvalCalUtils.add(batcsValue, atvNewValue);
                // The assess form id is later passed to calculateLevel to map the final score to a
                // grade.
                DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
                Long assessFormId = assessForm.getLong("id");//考核表单id,用来计算等级
                // 获取可评分范围
                Tuple<BigDecimal, BigDecimal> scoreRange = ObjEvaluationUtils.initEvalScoreRange(assessForm, this.getView(), actEvalObjId, false);
                // The allowed score range comes from ObjEvaluationUtils.initEvalScoreRange for
                // this object. If the sum or either bound is null, no clamping happens.
                BigDecimal minScore = scoreRange.item1;
                BigDecimal maxScore = scoreRange.item2;
                // Example: range 0~100, batcs 95 and atv 8 give 103. That is clamped to 100 with a
                // tip showing 0~100 and 100. A sum of -3 would become 0 in the same way.
                if (atcs == null || maxScore == null || minScore == null) {
                    // atcs为null或者maxScore为null或者minScore为null 跳过
                } else {
                    if (atcs.compareTo(minScore) < 0) {// atcs<minScore, 取minScore
                        this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。", "EvalAdjDetailEdit_6", "opmc-epa-formplugin", new Object[]{minScore, maxScore, minScore}));
                        evalAdjObj.set("atcs", minScore);
                        atcs = minScore;
                        this.getView().updateView("atcs");
                    }
                    if (atcs.compareTo(maxScore) > 0) {// atcs>maxScore, 取maxScore
                        this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。", "EvalAdjDetailEdit_6", "opmc-epa-formplugin", new Object[]{minScore, maxScore, maxScore}));
                        evalAdjObj.set("atcs", maxScore);
                        atcs = maxScore;
                        this.getView().updateView("atcs");
                    }
                }
                // 计算调整后的总评分
                atcs = ObjEvaluationUtils.extPointCalculateScore(this.getView(), atcs);
                // The clamped sum passes through ObjEvaluationUtils.extPointCalculateScore before
                // being stored, so the saved atcs is that method's result.
                evalAdjObj.set("atcs", atcs);
                this.getView().updateView("atcs");
                //计算调整后等级
                String actl = APP_SERVICE.calculateLevel(assessFormId, atcs);//调整后等级
                // A null grade from calculateLevel leaves the previous atcl unchanged rather than
                // clearing it.
                if (actl != null) {
                    evalAdjObj.set("atcl", actl);
                    this.getView().updateView("atcl");
                }
                // Saves atv, atcs and atcl together. The caller then processes the task.
                APP_SERVICE.saveEvalAdjObj(evalAdjObj);
                return true;
            } else {
                // 更新提醒
                this.getView().showTipNotification(ResManager.loadKDString("调整值已超出可评分范围：{0}~{1}。", "EvalAdjDetailEdit_5", "opmc-epa-formplugin", new Object[]{adjusetscorelowerlimit, adjustscoreuplimit}));
                // The rejected adjustment is reset to zero on the record and in the view, without a
                // save. The caller returns on false.
                evalAdjObj.set("atv", BigDecimal.ZERO);
                this.getView().updateView("atv");
                return false;
            }
        }
    }

    /**
     * 设置调整后得分颜色
     */
    private void setAtcsColor() {
        // Applies at bind time the same three-way style choice that propertyChanged applies after
        // an atv edit. It is keyed on the saved atv: above zero, below zero, or zero/null. The
        // literal "atcscontainer" equals ATCSCONTAINER.
        DynamicObject viewModel = this.getModel().getDataEntity();
        BigDecimal atv = viewModel.getBigDecimal("atv", true);
        Map<String, Object> bgStyle = new HashMap<String, Object>();// 背景样式
        Map<String, Object> fcStyle = new HashMap<String, Object>();// 字体样式
        if (atv != null && BigDecimal.ZERO.compareTo(atv) < 0) {
            bgStyle.put("bc", "#e4fde6");
            fcStyle.put("fc", "#19994d");
        } else if (atv != null && BigDecimal.ZERO.compareTo(atv) > 0) {
            bgStyle.put("bc", "#ffedee");
            fcStyle.put("fc", "#d80c1e");
        } else {
            bgStyle.put("bc", "#f5f5f5");
            fcStyle.put("fc", "#666666");
        }
        this.getView().updateControlMetadata("atcscontainer", bgStyle);
        this.getView().updateControlMetadata("atcs", fcStyle);
    }
}
