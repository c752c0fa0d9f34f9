/*
 * Lets a user edit the general indicator area of an assessment form while assigning indicators.
 * Before binding, it draws the area's custom controls from a Base64-serialized area config passed
 * in the show parameters. After binding, it shows the score or weight panel for the score
 * calculation way and fills in score ranges and limits. When the user edits the area score or
 * weight, the value is checked against the score system's maximum, the indicator rows of this area
 * and the other general area instances listed in the parent view. A rejected value is rolled back,
 * and an accepted one triggers a save. Saves stamp the parent's current node and pass context
 * through operate options; in average-weight mode the sibling area pages are refreshed afterwards.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.assessrule.enums.ForcedTypeEnum;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.ShowConfigTipsUtils;

/**
 * Specialises the base area-instance editor for the area whose registration id is
 * AssessRuleConstants.NORM_INDCTR_AREA_PK; that constant is used both to draw controls and to pick
 * sibling instances.
 */
public final class AssignIndicatorGenAreaInstanceEdit extends BaseAssignIndicatorAreaInstanceEdit {
    private static final String ADD_TYPE_REQ_OP = "addtypereq";
    private static final String DELETE_INDICATOR = "deleteindicator";
    private static final String IS_SYSTEM_SET_VALUE = "isSystemSetValue";
    private static final String IS_SYSTEM_SET_WEIGHT = "isSystemSetWeight";
    private static final int ALLWEIGHT = 100;

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter)args.getSource();
        DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64((String)formShowParameter.getCustomParam("conf"));
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
        DrawAreaUtils.customDrawAreaOfAssignIndicatorNoIsPreAll(args,
                conf, AssessTableConfConstants.GEN_IGNORE_FIELD, AssessRuleConstants.NORM_INDCTR_AREA_PK,fieldEntryEvaDtos);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        DynamicObject conf = (DynamicObject)SerializationUtils.deSerializeFromBase64((String)formShowParameter.getCustomParam("conf"));
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
        checkMustInput(this.getView(), conf, AssessRuleConstants.NORM_INDCTR_AREA_PK, fieldEntryEvaDtos);
        boolean isAllowEval = conf.getBoolean("isalloweval");
        this.getModel().setValue("isalloweval", isAllowEval);
        String scoreCalcWay = (String)formShowParameter.getCustomParam("scorecalcway");

        // The calculation way is kept in the page cache so that later requests can read it without
        // the show parameters.
        this.getPageCache().put("scorecalcway", scoreCalcWay);
        this.loadScoreInfo(conf);
        DynamicObject entity = this.getModel().getDataEntity();
        // The three calculation ways are mutually exclusive; a value matching none of them leaves
        // both flex panels at their designed visibility and sets neither weight nor score.
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"weightflex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"scoreflex"});
            super.setAreaWeight(conf);
        }

        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"scoreflex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"weightflex"});
            super.setAreaScore(conf);
        }

        if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"scoreflex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"weightflex"});
            super.setAreaAvgWeight(conf);
        }
        DynamicObject scoreSystem = this.getScoreSystem();
        BigDecimal maxScoreOfSystem = scoreSystem.getBigDecimal("maxscore");
        // Stored as a plain string, because the page cache holds only strings.
        this.getPageCache().put("maxScoreOfSystem", maxScoreOfSystem.toString());
        this.getModel().setValue("description", conf.get("description"));
        this.getView().updateControlMetadata("minevalscore", DrawAreaUtils.getPcScItemMap(formShowParameter));
        this.getView().updateControlMetadata("maxevalscore", DrawAreaUtils.getPcScItemMap(formShowParameter));
        this.getView().updateControlMetadata("areascore", DrawAreaUtils.getPcScItemMap(formShowParameter));
        this.getView().updateControlMetadata("areaweight", DrawAreaUtils.getPcScopeItemMap(formShowParameter));
        // Every value written above during binding (isalloweval, limits, description) would
        // otherwise mark the form as modified.
        this.getModel().setDataChanged(false);
        int size = this.getModel().getEntryEntity("indreqentity").size();
        // The type-requirement panel is shown only when the indreqentity entry already has at
        // least one row.
        this.getView().setVisible(size != 0, new String[]{"areaindtypereqpanelap"});
        this.setAreaEdit(conf);
        // An empty description hides the tip control; otherwise the text is formatted into the
        // localized "描述：{0}" template.
        if (HRStringUtils.isEmpty(entity.getString("description"))) {
            this.getView().setVisible(false, new String[]{"descriptiontips"});
        } else {
            String tips = ResManager.loadKDString("描述：{0}", "AssignIndicatorGenAreaInstanceEdit_0", "opmc-epa-formplugin", new Object[]{entity.getString("description")});
            ShowConfigTipsUtils.setPanelOrControlTips(this.getView(), "descriptiontips", tips, false);
        }

        // Swaps the blank placeholder for the entry panels once binding has finished.
        this.getView().setVisible(false, new String[]{"blanklap"});
        this.getView().setVisible(true, new String[]{"entrylap", "flexpanelap7"});
    }

    /**
     * Under forced control, locks only the field that the calculation way uses: weight for WEIGHT,
     * score for SUM. AVG_WEIGHT and non-forced configs lock nothing, and nothing is re-enabled
     * here.
     */
    private void setAreaEdit(DynamicObject conf) {
        boolean isForcedControl = conf.getBoolean("isforcedcontrol");
        if (isForcedControl) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String scoreCalcWay = (String)formShowParameter.getCustomParam("scorecalcway");
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"areaweight"});
            } else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"areascore"});
            }
        }
    }

    /**
     * Sets the areascore input range from zero to the maxlimit just computed. For example, with no
     * forced control and a system maximum of 100, the range is 0 to 100.
     */
    private void loadScoreInfo(DynamicObject conf) {
        DynamicObject scoreSystem = this.getScoreSystem();
        this.setAreaScoreDataScope(conf, scoreSystem);
        Map<String, Object> dataScope = new HashMap<>(16);
        dataScope.put("min", new BigDecimal("0.0000"));
        dataScope.put("max", this.getModel().getValue("maxlimit"));
        Map<String, Object> itemMap = new HashMap(16);
        itemMap.put("item", dataScope);
        this.getView().updateControlMetadata("areascore", itemMap);
    }

    private DynamicObject getScoreSystem() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (DynamicObject) SerializationUtils.deSerializeFromBase64((String)formShowParameter.getCustomParam("scoreSystemObj"));
    }

    /**
     * minareascore always follows the score system's minimum, while maxareascore copies the
     * current areascore; this is rerun after each accepted areascore change so the copy stays
     * current.
     */
    private void setAreaScoreDataScope(DynamicObject conf, DynamicObject scoreSystem) {
        this.getModel().setValue("minlimit", this.getMinLimit(conf, scoreSystem));
        this.getModel().setValue("maxlimit", this.getMaxLimit(conf, scoreSystem));
        this.getModel().setValue("minareascore", scoreSystem.getBigDecimal("minscore"));
        this.getModel().setValue("maxareascore", this.getModel().getValue("areascore"));
    }

    /**
     * Upper bound: the system maximum when not forced or forced with MIN_LIMIT, and the configured
     * area score when forced with MAX_LIMIT. The forced type is read from the model, not from
     * conf, and any other forced type yields 0. Example: forced MAX_LIMIT with a conf areascore of
     * 30 gives 30.
     */
    private BigDecimal getMaxLimit(DynamicObject conf, DynamicObject scoreSystem) {
        BigDecimal maxScore = scoreSystem.getBigDecimal("maxscore");
        BigDecimal maxLimit = new BigDecimal(0);
        boolean isForcedControl = conf.getBoolean("isforcedcontrol");
        if (!isForcedControl) {
            maxLimit = maxScore;
        } else if (HRStringUtils.equals((String)this.getModel().getValue("forcedtype"), ForcedTypeEnum.MIN_LIMIT.getValue())) {
            maxLimit = maxScore;
        } else if (HRStringUtils.equals((String)this.getModel().getValue("forcedtype"), ForcedTypeEnum.MAX_LIMIT.getValue())) {
            maxLimit = conf.getBigDecimal("areascore");
        }

        return maxLimit;
    }

    /**
     * Mirror of getMaxLimit: the configured area score becomes the floor under MIN_LIMIT, and the
     * system minimum is the floor otherwise. Example: forced MIN_LIMIT, conf areascore 30 and
     * system range 0 to 100 give limits 30 to 100.
     */
    private BigDecimal getMinLimit(DynamicObject conf, DynamicObject scoreSystem) {
        BigDecimal minScore = scoreSystem.getBigDecimal("minscore");
        BigDecimal minLimit = new BigDecimal(0);
        boolean isForcedControl = conf.getBoolean("isforcedcontrol");
        if (!isForcedControl) {
            minLimit = minScore;
        } else if (HRStringUtils.equals((String)this.getModel().getValue("forcedtype"), ForcedTypeEnum.MIN_LIMIT.getValue())) {
            minLimit = conf.getBigDecimal("areascore");
        } else if (HRStringUtils.equals((String)this.getModel().getValue("forcedtype"), ForcedTypeEnum.MAX_LIMIT.getValue())) {
            minLimit = minScore;
        }

        return minLimit;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        switch (name) {
            // When a rollback's setValue raises this event again, the flag check in the validator
            // returns true, so the restored old value is saved as well.
            case "areascore":
                if (this.validateOfIndicatorScore(args, name)) {
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    DynamicObject conf = (DynamicObject)SerializationUtils.deSerializeFromBase64((String)formShowParameter.getCustomParam("conf"));
                    this.setAreaScoreDataScope(conf, this.getScoreSystem());
                    this.invokeSaveOp();
                }
                break;
            case "areaweight":
                if (this.validateOfIndicatorWeight(args, name)) {
                    this.invokeSaveOp();
                }
        }

    }

    /**
     * Runs three checks in order and stops at the first failure: the new score against the system
     * maximum, the indicator score sum against the new score, and the total of all general areas
     * against the system maximum. On failure it shows a message, sets the isSystemSetValue flag
     * and writes the old value back; the next call consumes the flag and returns true without
     * checking.
     */
    private boolean validateOfIndicatorScore(PropertyChangedArgs args, String name) {
        String isSystemSetValue = this.getPageCache().get("isSystemSetValue");
        if (HRStringUtils.equals(isSystemSetValue, "true")) {
            this.getPageCache().remove("isSystemSetValue");
            return true;
        }
        // The only caller passes "areascore", so both values come from the first change-set entry;
        // the model fallback is never reached from this file.
        BigDecimal newScore = HRStringUtils.equals(name, "areascore") ? (BigDecimal)args.getChangeSet()[0].getNewValue() : (BigDecimal)this.getModel().getValue("areascore");
        BigDecimal oldValue = HRStringUtils.equals(name, "areascore") ? (BigDecimal)args.getChangeSet()[0].getOldValue() : (BigDecimal)this.getModel().getValue("areascore");
        BigDecimal maxScoreOfSystem = this.getScoreSystem().getBigDecimal("maxscore");
        // Formats the maximum for the message, so 100.0000 is shown as "100".
        String stripZeroVal = maxScoreOfSystem.stripTrailingZeros().toPlainString();
        // 校验区域分值不超过分制基准最高分
        if (newScore.compareTo(maxScoreOfSystem) > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("区域“分值”应小于或等于评分分制的“基准最高分”：{0}。", "AssignIndicatorGenAreaInstanceEdit_1", "opmc-epa-formplugin", new Object[]{stripZeroVal}));
            this.getPageCache().put("isSystemSetValue", "true");
            this.getModel().setValue("areascore", oldValue);
            return false;
        } else {
            // Sums the indctrscore of the area's indicator rows; blank scores count as zero.
            BigDecimal sumOfIndicatorScore = this.getSumScore(this.getModel(), "indctrscore");
            //校验指标分值和是否小于“区域分值”
            if (sumOfIndicatorScore.compareTo(newScore) > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("区域中指标“分值”之和应小于或等于区域“分值”。", "AssignIndicatorGenAreaInstanceEdit_2", "opmc-epa-formplugin", new Object[0]));
                this.getPageCache().put("isSystemSetValue", "true");
                this.getModel().setValue("areascore", oldValue);
                return false;
            } else {
                DynamicObject[] genInstCollection = this.getOtherGenInst();
                List<BigDecimal> areaScoreList = Arrays.stream(genInstCollection)
                        .map((item) -> item.getBigDecimal("areascore"))
                        .collect(Collectors.toList());
                // The reduction is seeded with the new score, and getOtherGenInst leaves out this
                // instance, so its stored value is not counted twice. Example: system maximum 100
                // and other areas at 40 and 30 reject a new score of 40 (110) but accept 30 (100).
                BigDecimal sumScore = areaScoreList.stream()
                        .reduce(newScore, BigDecimal::add);
                //多个区域分值之和，要小于等于分制基准最高分
                if (sumScore.compareTo(maxScoreOfSystem) > 0) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("所有区域的“分值”之和应小于或等于分制的基准最高分：{0}。"
                                    ,"AssignIndicatorGenAreaInstanceEdit_3"
                                    ,"opmc-epa-formplugin"
                                    ,new Object[]{stripZeroVal}));
                    this.getPageCache().put("isSystemSetValue", "true");
                    this.getModel().setValue("areascore", oldValue);
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Adds up one decimal field of the entryentity rows, skipping null rows, treating null values
     * as zero and leaving out any row whose primary key equals the form entity's key. Example:
     * rows of 10, null and 15 give 25. Only the entries come from the model argument; the key
     * always comes from this form's own model.
     */
    private BigDecimal getSumScore(IDataModel model, String score) {
        DynamicObjectCollection indicatorEntry = model.getEntryEntity("entryentity");
        Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();

        BigDecimal sumOfIndicatorScore = indicatorEntry.stream()
                .filter(Objects::nonNull)
                .filter(indicator -> !indicator.getPkValue().equals(pkValue))
                .map(indicator -> indicator.getBigDecimal(score) == null
                        ? BigDecimal.ZERO
                        : indicator.getBigDecimal(score))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return sumOfIndicatorScore;
    }

    /**
     * Has the same flag-and-rollback handshake as the score check, using the isSystemSetWeight
     * key. Under the weight-ratio limit mode the per-area 100% cap is skipped, and the total of
     * all general areas is capped by limitmaxratio instead of 100.
     */
    private boolean validateOfIndicatorWeight(PropertyChangedArgs args, String name) {
        String isSystemSetValue = this.getPageCache().get("isSystemSetWeight");
        if (HRStringUtils.equals(isSystemSetValue, "true")) {
            this.getPageCache().remove("isSystemSetWeight");
            return true;
        }
        BigDecimal newWeight = HRStringUtils.equals(name, "areaweight") ? (BigDecimal)args.getChangeSet()[0].getNewValue() : (BigDecimal)this.getModel().getValue("areaweight");
        BigDecimal oldValue = HRStringUtils.equals(name, "areaweight") ? (BigDecimal)args.getChangeSet()[0].getOldValue() : (BigDecimal)this.getModel().getValue("areaweight");
        Object evaSumLimitObj = this.getView().getFormShowParameter().getCustomParam("evasumlimit");
        Object limitMaxRatioObj = this.getView().getFormShowParameter().getCustomParam("limitmaxratio");
        Object numAccuracyObj = this.getView().getFormShowParameter().getCustomParam("numaccuracy");
        // Defaults used when a parameter is missing or of another type: no limit mode, a ratio of
        // 100 and zero decimal places. An empty ratio string also keeps 100.
        String evaSumLimit = "";
        BigDecimal limitMaxRatioBD = new BigDecimal(100);
        Integer numAccuracy = 0;
        if (evaSumLimitObj instanceof String) {
            evaSumLimit = (String)evaSumLimitObj;
        }
        if (limitMaxRatioObj instanceof String) {
            String limitMaxRatioStr = (String)limitMaxRatioObj;
            if (!limitMaxRatioStr.isEmpty()){ limitMaxRatioBD = new BigDecimal(limitMaxRatioStr); }
        }
        if (numAccuracyObj instanceof Integer) {
            numAccuracy = (Integer)numAccuracyObj;
        }
        if (newWeight.compareTo(new BigDecimal(100)) > 0 && !EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
            this.getView().showErrorNotification(ResManager.loadKDString("区域“权重”应小于或等于100%。", "AssignIndicatorGenAreaInstanceEdit_4", "opmc-epa-formplugin", new Object[0]));
            this.getPageCache().put("isSystemSetWeight", "true");
            this.getModel().setValue("areaweight", oldValue);
            return false;
        } else {
            BigDecimal sumOfIndicatorWeight = this.getSumScore(this.getModel(), "weight");
            // When isIndWeightCtrl is true, the indicator weights of this area may add up to more
            // than the area weight.
            boolean isIndWeightCtrl = (Boolean)this.getView().getFormShowParameter().getCustomParam("isIndWeightCtrl");
            //校验指标总权重是否小于“区域权重”
            if (!isIndWeightCtrl && sumOfIndicatorWeight.compareTo(newWeight) > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("区域中指标“权重”之和须小于或等于区域“权重”。", "AssignIndicatorGenAreaInstanceEdit_5", "opmc-epa-formplugin", new Object[0]));
                this.getPageCache().put("isSystemSetWeight", "true");
                this.getModel().setValue("areaweight", oldValue);
                return false;
            } else {
                DynamicObject[] genInstCollection = this.getOtherGenInst();
                List<BigDecimal> areaWeightList = Arrays.stream(genInstCollection)
                        .map((item) -> item.getBigDecimal("areaweight"))
                        .collect(Collectors.toList());
                // Seeded with the new weight, and the other instances exclude this one. Example:
                // with a ratio of 120 and other areas at 50 and 60, a new weight of 20 makes 130
                // and is rejected, and the message shows "120" at zero decimals.
                BigDecimal sumWeight = areaWeightList.stream()
                        .reduce(newWeight, BigDecimal::add);
                //多个区域权重之和，要小于等于权重限制最高比例或100
                if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit) && sumWeight.compareTo(limitMaxRatioBD) > 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{0}%。", "AssignIndicatorGenAreaInstanceEdit_6", "opmc-epa-formplugin",new Object[]{limitMaxRatioBD.setScale(numAccuracy)}));
                    this.getPageCache().put("isSystemSetWeight", "true");
                    this.getModel().setValue("areaweight", oldValue);
                    return false;
                } else if (!EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit) && sumWeight.compareTo(new BigDecimal(100)) > 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("所有区域的“权重”之和应小于或等于100%。", "AssignIndicatorGenAreaInstanceEdit_7", "opmc-epa-formplugin",new Object[]{limitMaxRatioBD.setScale(numAccuracy)}));
                    this.getPageCache().put("isSystemSetWeight", "true");
                    this.getModel().setValue("areaweight", oldValue);
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Reads the parent view's full areaentry rows and keeps those registered to the general
     * indicator area whose instance differs from this one. It collects their instance ids into a
     * set, so duplicates collapse, and loads those instances through the application service. A
     * parent view must exist.
     */
    private DynamicObject[] getOtherGenInst() {
        DynamicObjectCollection indAreaConfEntry = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("areaentry");
        long currentAssInstId = this.getModel().getDataEntity().getLong("id");
        Set<Long> areaInstanceIds = (Set)indAreaConfEntry.stream().filter((item) -> {
            return item.getDynamicObject("areareg").getLong("id") == AssessRuleConstants.NORM_INDCTR_AREA_PK;
        }).filter((item) -> {
            return item.getLong("areains") != currentAssInstId;
        }).map((item) -> {
            return item.getLong("areains");
        }).collect(Collectors.toSet());
        ActEvalObjDetailApplicationService EVAL_OBJ_DETAIL_APPLICATION_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject[] genInstCollection = EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryGenInstance(areaInstanceIds);
        return genInstCollection;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IFormView parentView;
        new ActivityEvaluationObjectApplicationService();
        Long objId = (Long)this.getView().getFormShowParameter().getCustomParam("obj_id");
        switch (operateKey) {
            case "addtypereq":
                this.showAddIndicatorRequireView();
                break;
            case "deleteentry":
                this.invokeSaveOp();
                break;
            case "removeindicator":
            case "save":
                String scoreCalcWay = (String)this.getView().getFormShowParameter().getCustomParam("scorecalcway");
                // In average-weight mode, every page id in the parent's "normareapageids" list is
                // refreshed, and sendFormAction pushes each page's update to the client.
                if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                    parentView = this.getView().getParentView();
                    String genAreaPageIdListStr = parentView.getPageCache().get("normareapageids");
                    List<String> genAreaPageIdList = (List)SerializationUtils.fromJsonString(genAreaPageIdListStr, List.class);

                    for (String genAreadPageId : genAreaPageIdList) {
                        IFormView genAreaPage = this.getView().getView(genAreadPageId);
                        genAreaPage.invokeOperation("refresh");
                        this.getView().sendFormAction(genAreaPage);
                    }
                }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!args.isCancel()) {
            AbstractOperate op = (AbstractOperate)args.getSource();
            String operateKey = op.getOperateKey();
            if (HRStringUtils.equals("save", operateKey)) {
                String currentNodeId = this.getView().getParentView().getPageCache().get("currentNodeId");
                this.getModel().setValue("areaflowrunode", currentNodeId);
                this.transferSaveContext(op.getOption());
            }

        }
    }

    /**
     * Passes context to the server-side save as string operate variables. The object id is sent
     * only when non-null and non-zero, and the calculation way only when non-empty.
     */
    private void transferSaveContext(OperateOption option) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Long objId = (Long)fsp.getCustomParam("obj_id");
        if (objId != null && objId != 0L) {
            option.setVariableValue("genAreaInstance_saveObjId", String.valueOf(objId));
        }

        String scoreCalcWay = (String)fsp.getCustomParam("scorecalcway");
        if (!HRStringUtils.isEmpty(scoreCalcWay)) {
            option.setVariableValue("genAreaInstance_saveScoreCalcWay", scoreCalcWay);
        }

    }

    /**
     * Returns the fixed form key of the general-area indicator assignment page.
     */
    protected String getIndicatorPageId() {
        return "epa_genareaind_assign";
    }

    /**
     * Returns null for an empty or missing taskId. A String is parsed as a long, so "123" gives
     * 123, and any other non-empty value must already be a Long for the cast.
     */
    protected Long getTaskId() {
        Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
        if (ObjectUtils.isEmpty(taskId)) {
            return null;
        } else {
            long aLong;
            if (taskId instanceof String) {
                aLong = Long.parseLong((String)taskId);
            } else {
                aLong = (Long)taskId;
            }
            return aLong;
        }
    }

    /**
     * Opens the requirement form modally in add-new mode. The close callback uses the form id as
     * its action id, and the dialog receives the instance key, the isalloweval flag and the
     * current number of requirement rows.
     */
    private void showAddIndicatorRequireView() {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_genareaindreq_assign");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_genareaindreq_assign"));
        showParameter.setCustomParam("instanceid", this.getModel().getDataEntity().getPkValue());
        showParameter.setCustomParam("isAllowEval", this.getModel().getValue("isalloweval"));
        showParameter.setCustomParam("indReqSize", this.getModel().getEntryEntity("indreqentity").size());
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }
}
