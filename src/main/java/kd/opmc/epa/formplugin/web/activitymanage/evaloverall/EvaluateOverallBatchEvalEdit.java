/*
 * Runs a batch rating dialog for overall evaluation. After binding, it takes the first id in the
 * "taskIdList" parameter and uses that task's permission and field configuration to show, hide,
 * caption and lock the score (ose), level (ole) and comment (eval) fields. It also sets the
 * score's decimal places and fills the level dropdown. Editing the score clamps it into the
 * evaluated object's score range and, when the node role configuration asks for it, derives the
 * level from the clamped score. On confirm it checks the required fields and either names the
 * missing ones in a tip or returns the three values to the parent form and closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * <h1>综合评价-批量评定页面</h1>
 */
public final class EvaluateOverallBatchEvalEdit extends HRDataBaseEdit {
    /**
     * Key of the confirm button, and the only click source that click reacts to.
     */
    private static final String CONFIRM = "confirm";
    /**
     * Decimal places used for the score when the task's assess form gives no numaccuracy.
     */
    private static final int SCALE_2 = 2;
    private static final String OSEAP = "oseap";
    /**
     * Container keys for the level and comment fields; hiding a container removes the field
     * together with its surrounding layout.
     */
    private static final String OLEAP = "oleap";
    private static final String EVALAP = "evalap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never be called for the confirm button.
        this.addClickListeners(CONFIRM);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The opener passes the task ids as a JSON array string; only the first task's
        // configuration drives the whole dialog.
        String taskIdListStr = (String) this.getView().getFormShowParameter().getCustomParam("taskIdList");
        List<Long> taskIdList = JSON.parseObject(taskIdListStr,List.class);
        // With an empty list, the dialog keeps its designed layout and default dropdown.
        if(!taskIdList.isEmpty()) {
            Long taskId = taskIdList.get(0);
            // 根据综合评价任务id,设置显示字段
            this.setFieldInfo(taskId);

            // 动态设置最终等级下拉框的值
            this.setOleComboItems(taskId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        // Only changes to the score field are handled; level and comment edits pass through
        // untouched.
        if(HRStringUtils.equals("ose",name)) {
            BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
            // 获取综合评价任务和评估对象id
            String taskIdListStr = (String) this.getView().getFormShowParameter().getCustomParam("taskIdList");
            // Only the first evaluated object id is used, so the score range of that object bounds
            // the score for the whole batch.
            String actEvalObjIdListStr = (String) this.getView().getFormShowParameter().getCustomParam("actEvalObjIdList");
            List<Long> taskIdList = JSON.parseObject(taskIdListStr,List.class);
            List<Long> actEvalObjIdList = JSON.parseObject(actEvalObjIdListStr,List.class);
            if(!taskIdList.isEmpty() && !actEvalObjIdList.isEmpty()) {
                Long taskId = taskIdList.get(0);
                Long actEvalObjId = actEvalObjIdList.get(0);
                // Clamps the score and may set the level; both steps need a task and an object id,
                // so nothing happens unless both lists have entries.
                this.calOle(taskId,actEvalObjId,newValue,oldValue);
            }

        }
    }

    /**
     * Applies visibility, caption, required and editable settings per field. permissionMap holds
     * one flag map per field key, with fielddisplayitem, fieldmustinputitem and fieldmodifyitem.
     * sumConfigMap holds each field's configuration object, which carries the custom caption
     * fieldcustname. The score is shown only when both its configuration and its permission map
     * exist. The level and comment are shown only when their fielddisplayitem flag is true.
     */
    private void setFieldInfo(Long taskId) {
        final ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        //查询综评权限信息（是否显示 是否必录 是否可编辑）
        Map<String,Object> permissionMap = APP_SERVICE.querySumPermMap(taskId);
        Map<String, Boolean> oseMap = (Map<String, Boolean>) permissionMap.get("ose");
        Map<String, Boolean> oleMap = (Map<String, Boolean>) permissionMap.get("ole");
        Map<String, Boolean> evalMap = (Map<String, Boolean>) permissionMap.get("eval");
        //查询综评配置信息(得分、等级、评语的配置信息)
        Map<String,DynamicObject> sumConfigMap = APP_SERVICE.querySumConfigByTaskId(taskId);
        // 设置评分的显示字段，名称，是否必输，是否可编辑
        FieldEdit oseField = this.getControl("ose");
        DynamicObject oseObj = sumConfigMap.get("ose");
        // A configured caption replaces the designed label; without configuration the score field
        // itself is hidden.
        if(oseObj != null){
            String oseCustName = oseObj.getString("fieldcustname");
            oseField.setCaption(new LocaleString(oseCustName));
        }else{
            // 如果oseObj为空，表示没有设置，默认隐藏评分
            this.getView().setVisible(Boolean.FALSE,"ose");
        }

        // The score's visibility does not depend on fielddisplayitem; a present permission map
        // only sets its editable and required state.
        if(oseMap != null) {
            Boolean oseModifyitem = oseMap.get("fieldmodifyitem");
            this.getView().setEnable(oseModifyitem,"ose");
            Boolean oseMustInput = oseMap.get("fieldmustinputitem");
            oseField.setMustInput(oseMustInput);
        }else{
            // 如果oseMap为空，表示没有设置，默认隐藏评分
            this.getView().setVisible(Boolean.FALSE,"ose");
        }

        // A null or empty map hides the whole level container, not just the field.
        if(oleMap == null || oleMap.isEmpty()) {
            // 如果oleMap为空，表示没有设置，默认隐藏最终等级
            this.getView().setVisible(Boolean.FALSE,OLEAP);
        }else{
            Boolean oleDisplayItem = oleMap.get("fielddisplayitem");
            Boolean oleMustInput = oleMap.get("fieldmustinputitem");
            Boolean oleModifyitem = oleMap.get("fieldmodifyitem");
            // Boolean.TRUE.equals makes a missing display flag count as hidden.
            if(Boolean.TRUE.equals(oleDisplayItem)) {
                // 设置最终等级的显示字段，名称，是否必输，是否可编辑
                FieldEdit oleField = this.getControl("ole");
                DynamicObject oleObj = sumConfigMap.get("ole");
                // Without a configuration object the designed caption stays, but the editable and
                // required flags are still applied.
                if(oleObj != null){
                    String oleCustName = oleObj.getString("fieldcustname");
                    oleField.setCaption(new LocaleString(oleCustName));
                }
                this.getView().setEnable(oleModifyitem,"ole");
                oleField.setMustInput(oleMustInput);
            }else{
                // 如果oleDisplayItem为false，表示该字段不显示，默认隐藏最终等级
                this.getView().setVisible(Boolean.FALSE,OLEAP);
            }
        }

        if(evalMap == null || evalMap.isEmpty()) {
            // 如果evalMap为空，表示没有设置，默认隐藏评语
            this.getView().setVisible(Boolean.FALSE,EVALAP);
        }else {
            Boolean evalDisplayItem = evalMap.get("fielddisplayitem");
            Boolean evalMustInput = evalMap.get("fieldmustinputitem");
            Boolean evalModifyitem = evalMap.get("fieldmodifyitem");
            if(Boolean.TRUE.equals(evalDisplayItem)) {
                // 设置评语的显示字段，名称，是否必输，是否可编辑
                FieldEdit evalField = this.getControl("eval");
                DynamicObject evalObj = sumConfigMap.get("eval");
                if(evalObj != null){
                    String evalCustName = evalObj.getString("fieldcustname");
                    evalField.setCaption(new LocaleString(evalCustName));
                }
                this.getView().setEnable(evalModifyitem,"eval");
                // The comment's required flag is applied only when present, so a missing flag
                // leaves the designed setting.
                if (evalMustInput!=null) {
                    evalField.setMustInput(evalMustInput);
                }
            }else{
                // 如果evalDisplayItem为false，表示该字段不显示，默认隐藏评语
                this.getView().setVisible(Boolean.FALSE,EVALAP);
            }
        }

    }

    /**
     * Clamps the entered score into the [minscore, maxscore] range and optionally derives the
     * level. For example, with range 0~100, an entry of 120 shows a tip and sets the score to 100,
     * and an entry of -5 sets it to 0. Equal-to-bound values are kept as entered. A null new value
     * means the score was cleared, so neither clamping nor level calculation runs and the current
     * level stays.
     */
    private void calOle(Long taskId,Long actEvalObjId,BigDecimal newValue,BigDecimal oldValue) {
        final ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        // 设置最终等级
        // 查询综评任务的考核方式
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
        Map<String, BigDecimal> scoreRangeMap = actEvalObjDetailApplicationService.getScoreRangeMap(actEvalObjId);
        BigDecimal maxScore = scoreRangeMap.get("maxscore");
        BigDecimal minScore = scoreRangeMap.get("minscore");
        if(newValue!=null) {
            // The message template takes the minimum, the maximum and the value that was applied,
            // here the minimum.
            if(newValue.compareTo(minScore) < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。",
                                                                            "EvaluateOverallBatchEvalEdit_0",
                                                                            "opmc-epa-formplugin",
                                                                            minScore,
                                                                            maxScore,
                                                                            minScore));
                this.getModel().setValue("ose", minScore);
            }
        }

        if(newValue!=null) {
            // Same check against the upper bound, reporting and applying the maximum.
            if (newValue.compareTo(maxScore) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。",
                        "EvaluateOverallBatchEvalEdit_1",
                        "opmc-epa-formplugin",
                        minScore,
                        maxScore,
                        maxScore));
                this.getModel().setValue("ose", maxScore);
            }
        }


        if(newValue!=null) {
            // 如果是否计算等级为false,则不计算等级
            NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
            Boolean isgradecompute = roleConfig.getIsgradecompute();
            if(isgradecompute.equals(true)){
                // 需要计算等级时，根据评分计算最终等级
                Long assessFormId = assessForm.getLong("id");
                // The score is read back from the model, not taken from newValue, so after
                // clamping the corrected score decides the level.
                String ole = APP_SERVICE.calculateLevel(assessFormId, this.getModel().getDataEntity().getBigDecimal("ose"));
                // When no level matches the score, the current level is kept.
                if(ole != null) {
                    this.getModel().setValue("ole", ole);
                }
            }
        }

    }

    /**
     * Prepares the score precision and level options from the task's assess form. numaccuracy is
     * written as the "sc" item metadata of the score control. For example, numaccuracy 1 makes the
     * score show one decimal place.
     */
    private void setOleComboItems(Long taskId) {
        final ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        // 查询综评任务的考核方式
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);

        int numaccuracy = assessForm.getInt("numaccuracy");
        // When HRObjectUtils judges the accuracy empty, two decimal places are used.
        if (HRObjectUtils.isEmpty(numaccuracy)) {
            numaccuracy = SCALE_2;
        }

        Map<String, Object> fieldMap = new HashMap<>();
        Map<String, Object> itemMap = new HashMap<>();
        itemMap.put("sc", numaccuracy);
        fieldMap.put("item", itemMap);
        // Pushes the precision change to the client control at runtime; the stored form metadata
        // is not changed.
        this.getView().updateControlMetadata("ose", fieldMap);

        // 综评任务考核方式的评价等级规则Id
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(assessForm.getLong("sumperflevel.id"));
        ComboEdit comboEdit = this.getControl("ole");
        comboEdit.setComboItems(perfLevelItems);
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The task ids are parsed on every click, before the button key is checked.
        String taskIdListStr = (String) this.getView().getFormShowParameter().getCustomParam("taskIdList");
        List<Long> taskIdList = JSON.parseObject(taskIdListStr,List.class);
        final ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        if (StringUtils.equals(key, CONFIRM)) {
            BigDecimal ose = (BigDecimal) this.getModel().getValue("ose");
            String ole = (String) this.getModel().getValue("ole");
            // The comment is a multilingual value; getLocaleValue takes the text for the current
            // locale.
            String eval = ((OrmLocaleValue)this.getModel().getValue("eval")).getLocaleValue();
            // Without a task the confirm does nothing, shows no tip and leaves the dialog open.
            if(taskIdList.isEmpty()) {
                // 未关联综合评价！
                return;
            }

            Long taskId = taskIdList.get(0);

            // 查询综评配置信息(得分、等级、评语的配置信息)
            Map<String,DynamicObject> sumConfigMap = APP_SERVICE.querySumConfigByTaskId(taskId);

            // Required checks use querySumMustInputMap, not the permission map that setFieldInfo
            // used for the required markers.
            Map<String, Boolean> mustInputMap = APP_SERVICE.querySumMustInputMap(taskId);

            DynamicObject oseConfigObj = sumConfigMap.get("ose");
            Boolean oseMustInput = mustInputMap.get("ose");
            List<String> mustInputErrorList = new ArrayList<>(10);
            // The score is checked only when it has field configuration. It is required when the
            // evaluation way is SCORE or the must-input flag is set. For example, evalway SCORE
            // with the flag false and an empty score still reports the score caption.
            if(oseConfigObj != null){
                String oseCustName = oseConfigObj.getString("fieldcustname");
                DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
                EvalWayEnum evalWay = EvalWayEnum.getEvalWay(assessForm.getString("evalway"));
                // 若考核方式为评分，或系统配置中的评分为必输项，则必须输入评分
                if(evalWay == EvalWayEnum.SCORE || Boolean.TRUE.equals(oseMustInput)) {
                    if(HRObjectUtils.isEmpty(ose)) {
                        mustInputErrorList.add(oseCustName);
                    }
                }
            }

            DynamicObject oleObj = sumConfigMap.get("ole");
            // Defaults apply when the level has no configuration, and then the level is never
            // required.
            String oleCustName = "";
            Boolean oleMustInput = false;
            if(oleObj != null){
                oleCustName = sumConfigMap.get("ole").getString("fieldcustname");
                oleMustInput = mustInputMap.get("ole");
                // 如果oleObj不为空，表示有最终等级的字段配置，如果其为必输项，则校验
                if (oleMustInput != null && oleMustInput) {
                    // 如果为必输项，则校验是否输入最终等级
                    if (HRStringUtils.isEmpty(ole)) {
                        mustInputErrorList.add(oleCustName);
                    }
                }
            }

            // 评语名称取字段配置，无配置时为"eval"
            DynamicObject evalConfigObj = sumConfigMap.get("eval");
            // Without comment configuration the error message shows the key "eval" as the field
            // name.
            String evalCustName = "eval";
            if(evalConfigObj != null){
                evalCustName = evalConfigObj.getString("fieldcustname");
            }
            Boolean evalMustInput = mustInputMap.get("eval");
            // A missing flag means the comment is not required.
            if(evalMustInput!=null) {
                // 如果为必输项，则校验是否输入评语
                if (evalMustInput) {
                    if (HRStringUtils.isEmpty(eval)) {
                        mustInputErrorList.add(evalCustName);
                    }
                }
            }
            // Each of the three checks adds at most one caption, so one, two or three missing
            // fields each get their own message and keep the dialog open.
            if(mustInputErrorList.size() == 1){
                this.getView().showTipNotification(ResManager.loadKDString("请填写“{0}”。",
                        "EvaluateOverallBatchEvalEdit_2",
                        "opmc-epa-formplugin",
                        mustInputErrorList.get(0)));
                return;
            }else if(mustInputErrorList.size() == 2){
                this.getView().showTipNotification(ResManager.loadKDString("请填写“{0}”、“{1}”。",
                        "EvaluateOverallBatchEvalEdit_3",
                        "opmc-epa-formplugin",
                        mustInputErrorList.get(0),
                        mustInputErrorList.get(1)));
                return;
            }else if(mustInputErrorList.size() == 3){
                this.getView().showTipNotification(ResManager.loadKDString("请填写“{0}”、“{1}”、“{2}”。",
                        "EvaluateOverallBatchEvalEdit_4",
                        "opmc-epa-formplugin",
                        mustInputErrorList.get(0),
                        mustInputErrorList.get(1),
                        mustInputErrorList.get(2)));
                return;
            }else{
                // Reached only when nothing is missing; the level or comment may still be null or
                // empty when they are optional.
                Map<String, Object> returnData = new HashMap<>(16);
                returnData.put("ose",ose);
                returnData.put("ole",ole);
                returnData.put("eval",eval);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }
}
