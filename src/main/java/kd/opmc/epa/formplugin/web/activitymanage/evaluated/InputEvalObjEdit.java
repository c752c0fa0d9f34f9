/*
 * Backs a form where scores and performance levels are entered in bulk for the evaluation objects
 * of one assessment activity, whose id arrives as the form's custom parameter "activity". On new
 * data, afterCreateNewData loads the activity's assessment form and stores the score range,
 * precision, rounding type, level-mapping flag and level-required flag in the page cache.
 * propertyChanged and valiateScoreByScoreRange later read those cache keys back, so the cache is
 * the state that links setup to editing. Rows are added through the perffilef7 picker and grouped
 * through groupf7; beforeF7Select narrows each picker's list, and afterF7Select writes the picks
 * into the entry grid. The joinin operation packs the rows into JSON and calls the inputevalresult
 * operation twice, first only to validate and then to save.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.common.utils.OperationServiceUtil;

/**
 * Registers itself as the F7 before/after listener and as the item-click handler, so one instance
 * both filters the pickers and consumes their selections.
 */
public final class InputEvalObjEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener, ItemClickListener {

    /**
     * Multi-select picker field; afterF7Select reads its selected archives from the data entity
     * and clears it once they are copied into rows.
     */
    private static final String PERF_FILE_F7 = "perffilef7";

    /**
     * Group picker opened by the setgroup operation; its value is copied into the group column of
     * each selected row.
     */
    private static final String GROUP_F7 = "groupf7";

    private static final String ADD_ASSESS_OBJECT = "addassessobject";

    /**
     * Key of the entry grid holding one row per evaluation object, used both as the model entry
     * name and as the grid control key.
     */
    private static final String ASSESS_OBJECT_ENTRY_ENTITY = "assessobjectentryentity";

    private static final String SET_GROUP = "setgroup";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Listens on the per-row group field as well as on the two toolbar pickers, so the same
        // group filter in beforeF7Select applies whether a group is chosen in a cell or in bulk.
        BasedataEdit perffileF7 = this.getView().getControl(PERF_FILE_F7);
        BasedataEdit group = this.getView().getControl("group");
        group.addBeforeF7SelectListener(this);
        group.addAfterF7SelectListener(this);
        perffileF7.addBeforeF7SelectListener(this);
        perffileF7.addAfterF7SelectListener(this);
        BasedataEdit groupF7 = this.getView().getControl(GROUP_F7);
        groupF7.addBeforeF7SelectListener(this);
        groupF7.addAfterF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Without the activity parameter nothing is loaded and no score-range keys are cached; the
        // validator then treats the missing min and max as zero.
        Long activityId = (Long) parameter.getCustomParam("activity");
        if (Objects.isNull(activityId)) {
            return;
        }
        AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = new AssessActivityEntityService();
        //根据活动的主键查到评估表的主键
        DynamicObject atcivityDy = ACTIVITY_ENTITY_SERVICE.queryAssessFormByActivity(activityId);
        // If the activity or its assessment form cannot be found, the range falls back to 0..0, so
        // any non-zero score is rejected later.
        if (Objects.isNull(atcivityDy)) {
            this.setDefualtScoreRange();
            return;
        }
        Long assessFormId = atcivityDy.getLong("assessform.id");
        AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = new AssessFormEntityService();
        DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryAssessFormByPk(assessFormId);
        if (Objects.isNull(assessForm)) {
            this.setDefualtScoreRange();
            return;
        }
        this.isScoreMappingLeval(assessFormId);
        this.setScoreRange2PageCache(assessForm);
        this.setScoreAndLevelStyle(assessForm);
    }

    /**
     * Stores "1" or "0" under isMappinng; propertyChanged fills the level from the score only when
     * this is "1" and the level is required.
     */
    private void isScoreMappingLeval(Long assessFormId) {
        IPageCache pageCache = this.getView().getPageCache();
        AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
        boolean isMappinng = ASSESS_FORM_DOMAIN_SERVICE.isScoreMappingLeval(assessFormId);
        pageCache.put("isMappinng", isMappinng ? "1" : "0");
    }

    /**
     * A form without a summary performance level hides the level column and marks it optional
     * (levelMust "0"); otherwise the column is required and its combo options are rebuilt from
     * that level's entries.
     */
    private void setScoreAndLevelStyle(DynamicObject assessForm) {
        DecimalEdit decimalEdit = this.getControl("scorefield");
        decimalEdit.setMustInput(true);
        IPageCache pageCache = this.getView().getPageCache();
        FieldEdit combofield = this.getControl("levelfield");
        DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");
        if (Objects.isNull(sumperflevel)) {
            this.getView().setVisible(Boolean.FALSE, "levelfield");
            combofield.setMustInput(false);
            pageCache.put("levelMust", "0");
            return;
        }
        combofield.setMustInput(true);
        pageCache.put("levelMust", "1");
        PerfLevelEntityService PERF_LEVEL_ENTITY = new PerfLevelEntityService();
        // The level record is loaded again by its primary key, and its entry rows become the combo
        // options.
        DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumperflevel.getPkValue());
        this.genaratePerfLevelSelect(sumPerfLevel);
    }

    /**
     * Each level entry becomes one combo item whose id and value are both the entry's primary key
     * as a string and whose caption is its level name, so the stored levelfield value is that key;
     * with no entries the combo keeps its existing items.
     */
    private void genaratePerfLevelSelect(DynamicObject sumPerfLevel) {
        DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) {
            return;
        }
        List<ComboItem> combos = new ArrayList<>(10);
        for (DynamicObject entry : entryentity) {
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(entry.getPkValue()));
            item.setCaption(new LocaleString(entry.getString("levelname")));
            item.setValue(String.valueOf(entry.getPkValue()));
            combos.add(item);
        }
        ComboEdit comboEdit = this.getControl("levelfield");
        comboEdit.setComboItems(combos);
    }


    /**
     * Collapses the allowed range to 0..0; both bounds are kept as strings in the page cache and
     * parsed back with new BigDecimal.
     */
    private void setDefualtScoreRange() {
        this.getView().getPageCache().put("maxscore", "0");
        this.getView().getPageCache().put("minscore", "0");
    }

    /**
     * Picks the range from the form's total-score limit: the appointed-limit value uses the form's
     * limitmaxscore and limitminscore, the no-limit value uses -10000..10000, any other non-empty
     * value besides the scoring-standard one gives 0..0, and an empty value or the
     * scoring-standard value takes the bounds of the linked scoring standard.
     */
    private void setScoreRange2PageCache(DynamicObject assessForm) {
        IPageCache pageCache = this.getView().getPageCache();
        String numaccuracy = assessForm.getString("numaccuracy");
        pageCache.put("numaccuracy", numaccuracy);
        String scaletype = assessForm.getString("scaletype");
        pageCache.put("scaletype", scaletype);
        DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
        String evaSumLimit = assessForm.getString("evasumlimit");
        String limitmaxscore = assessForm.getString("limitmaxscore");
        String limitminscore = assessForm.getString("limitminscore");
        pageCache.put("evaSumLimit", evaSumLimit);
        // With neither a limit type nor a scoring standard there is nothing to read, so the range
        // stays 0..0; assessFormId is cached only past this point, and the level lookup in
        // propertyChanged reads that key.
        if (HRStringUtils.isEmpty(evaSumLimit) && Objects.isNull(scoresystem)) {
            this.setDefualtScoreRange();
            return;
        }
        pageCache.put("assessFormId", assessForm.getPkValue().toString());
        //考核总分限制
        if (!HRStringUtils.isEmpty(evaSumLimit) && !HRStringUtils.equals(evaSumLimit, EvaSumLimit.SUM_LIMIT
                .getValue())) {
            //特定分数取值范围
            if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.APPOINT_SUM_LIMIT
                    .getValue())) {
                pageCache.put("maxscore", limitmaxscore);
                pageCache.put("minscore", limitminscore);
            } else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.NOT_LIMIT
                    .getValue())) {
                //不限制总分
                pageCache.put("maxscore", "10000");
                pageCache.put("minscore", "-10000");
            }else{
                this.setDefualtScoreRange();
            }
        } else {
            //考核总分限制-取评分标准
            pageCache.put("maxscore", scoresystem.getString("maxscore"));
            pageCache.put("minscore", scoresystem.getString("minscore"));
        }
        // Runs between filling the cache and drawing the labels, so initScoreRange reads the cache
        // only after this call returns.
        ObjEvaluationUtils.extPointSetScopeForInput(assessForm, this.getView());
        this.initScoreRange();
    }

    /**
     * Shows the cached bounds in the minlab and maxlab labels in plain form, e.g. a cached
     * "100.00" is shown as "100"; a missing key is shown as 0.
     */
    private void initScoreRange() {
        IPageCache pageCache = this.getView().getPageCache();
        BigDecimal minscore = pageCache.get("minscore") == null ? BigDecimal.ZERO : new BigDecimal(pageCache.get("minscore"));
        BigDecimal maxscore = pageCache.get("maxscore") == null ? BigDecimal.ZERO : new BigDecimal(pageCache.get("maxscore"));
        Label totalnumlap = this.getControl("minlab");
        totalnumlap.setText(this.setNull2Zero(minscore));
        Label sucessnumlab = this.getControl("maxlab");
        sucessnumlab.setText(this.setNull2Zero(maxscore));
    }

    /**
     * Callers always pass a non-null value; trailing zeros are stripped and exponent notation
     * avoided, so 100.00 becomes 1E+2 internally and prints as "100".
     */
    private String setNull2Zero(BigDecimal num) {
        return num.stripTrailingZeros().toPlainString();
    }

    /**
     * Declares the five entry columns in the exact order of the Object[] rows built in
     * afterF7Select, and maps each archive id to its employee; a column added here needs a
     * matching slot in that array.
     */
    private Map<Long, DynamicObject> getPerffileMapAndTableSetter(DynamicObject[] perffileList, TableValueSetter setter) {
        setter.addField("perffile");
        setter.addField("group");
        setter.addField("employee");
        setter.addField("levelfield");
        setter.addField("headsculpture");
        Map<Long, DynamicObject> perffileMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : perffileList) {
            perffileMap.put(dynamicObject.getLong("id"), dynamicObject.getDynamicObject("employee"));
        }
        return perffileMap;
    }

    /**
     * Loads the full archive records for the picked ids through the assessment-object service; the
     * result feeds getPerffileMapAndTableSetter.
     */
    private DynamicObject[] queryPerffileListByIds(List<Long> ids) {
        AssessObjectApplicationService ASSESS_OBJECT = new AssessObjectApplicationService();
        return ASSESS_OBJECT.getPerffileListByIds(ids);
    }

    @Override
    public void addItemClickListeners(String... keys) {
        super.addItemClickListeners(keys);
        // Adds click listeners for the setgroup and addassessobject keys on top of those the base
        // class registers.
        this.addClickListeners(SET_GROUP, ADD_ASSESS_OBJECT);
    }

    /**
     * Only scorefield edits are handled: the new value is rounded to the form's precision, checked
     * against the cached range, optionally mapped to a level, and written back to the same row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IPageCache pageCache = this.getView().getPageCache();
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is read, so the row index and new value come from that
        // one entry.
        ChangeData changeData = e.getChangeSet()[0];
        if ("scorefield".equals(propertyName)) {
            BigDecimal score = (BigDecimal) changeData.getNewValue();
            // Clearing a score does nothing: no rounding, no range check and no level update.
            if (null == score) {
                return;
            }
            String numaccuracy = pageCache.get("numaccuracy");
            String scaletype = pageCache.get("scaletype");
            // The rounding mode comes from scaletype: "10" gives BigDecimal mode 0 (ROUND_UP),
            // "20" gives 1 (ROUND_DOWN), anything else gives 4 (ROUND_HALF_UP). With numaccuracy
            // "2", 3.456 becomes 3.46 under ROUND_UP or ROUND_HALF_UP and 3.45 under ROUND_DOWN.
            if (StringUtils.isNotEmpty(numaccuracy)) {
                score = score.setScale(Integer.parseInt(numaccuracy), StringUtils.equals(scaletype, "10") ? 0 : (StringUtils
                        .equals(scaletype, "20") ? 1 : 4));
            }
            // The rounded value is what gets checked, so with range 0..100, precision 0 and
            // ROUND_DOWN, an entry of 100.7 becomes 100 and passes. An out-of-range score stays in
            // the cell as entered; only a notification is shown.
            boolean validateFlage = this.valiateScoreByScoreRange(score, changeData);
            if (!validateFlage) {
                return;
            }
            String levalMust = pageCache.get("levelMust");
            String isMappinng = pageCache.get("isMappinng");
            // The level is filled only when the form maps scores to levels and the level column is
            // required; the lookup uses the value as entered, before rounding, and needs
            // assessFormId in the cache.
            if ("1".equals(isMappinng) && HRStringUtils.equals(levalMust, "1")) {
                AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
                String levelPk = ASSESS_FORM_DOMAIN_SERVICE.requireLevelPk(Long.parseLong(pageCache.get("assessFormId")), (BigDecimal) e
                        .getChangeSet()[0].getNewValue());
                this.getView().getModel().setValue("levelfield", levelPk, changeData.getRowIndex());
            }
            // Writing the rounded score back into the same row replaces the raw entry, e.g. 3.456
            // is stored as 3.46 for precision 2 under half-up.
            this.getView().getModel().setValue("scorefield", score, changeData.getRowIndex());
        }
    }

    /**
     * Inclusive on both ends, so a score equal to the min or the max passes. Missing or empty
     * bounds count as zero, and the message shows both bounds without trailing zeros.
     */
    private boolean valiateScoreByScoreRange(BigDecimal score, ChangeData changeData) {
        IPageCache pageCache = this.getView().getPageCache();
        String maxscore = pageCache.get("maxscore");
        BigDecimal maxscoreBig = org.apache.commons.lang3.StringUtils.isEmpty(maxscore) ? BigDecimal.ZERO : new BigDecimal(maxscore);
        String minscore = pageCache.get("minscore");
        BigDecimal minscoreBig = org.apache.commons.lang3.StringUtils.isEmpty(minscore) ? BigDecimal.ZERO : new BigDecimal(minscore);
        if (score.compareTo(minscoreBig) >= 0 && score.compareTo(maxscoreBig) <= 0) {
            return Boolean.TRUE;
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("“绩效评估得分”已超出评估表评分限制范围："
                    + "{0}~{1}。", "InputEvalObjEdit_0", "opmc-epa-formplugin", minscoreBig.stripTrailingZeros().toPlainString(), maxscoreBig
                    .stripTrailingZeros().toPlainString()));
            return Boolean.FALSE;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        // joinin does the whole save here, while the other two keys only open pickers.
        switch (source.getOperateKey()) {
            case "joinin":
                this.executeInputEvalResult(args);
                break;
            case "addassessobject":
                this.createPerffileF7Select();
                break;
            case "setgroup":
                this.createGroupF7Select();
                break;
            default:
        }
        // The model is marked unchanged after every operation, whether or not the switch handled
        // it.
        this.getModel().setDataChanged(false);
    }

    /**
     * 批量录入绩效评估结果
     */
    private void executeInputEvalResult(BeforeDoOperationEventArgs args) {
        // An empty grid cancels the operation with a tip, and nothing is sent.
        DynamicObjectCollection assessObject = this.getModel().getEntryEntity("assessobjectentryentity");
        if (CollectionUtils.isEmpty(assessObject)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要保存的数据，请添加数据。",
                    "InputEvalObjEdit_1", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        // 组装录入数据，先校验再保存
        JSONArray evalDataArray = new JSONArray();
        // Each row becomes a JSON object with score and level, plus perffileId and groupId only
        // when those references are set, so a row without an archive is still sent with its score.
        for (DynamicObject obj : assessObject) {
            JSONObject item = new JSONObject();
            DynamicObject perffile = obj.getDynamicObject("perffile");
            if (perffile != null) {
                item.put("perffileId", perffile.getLong("id"));
            }
            item.put("score", obj.getBigDecimal("scorefield"));
            item.put("level", obj.getString("levelfield"));
            DynamicObject group = obj.getDynamicObject("group");
            if (group != null) {
                item.put("groupId", group.getLong("id"));
            }
            evalDataArray.add(item);
        }
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("epa_actevalobj");
        // One blank epa_actevalobj object per row is passed as the operation's data; the row
        // values themselves travel only in the evalObjectsJson variable.
        DynamicObject[] dataEntities = new DynamicObject[evalDataArray.size()];

        for (int i = 0; i < dataEntities.length; i++) {
            dataEntities[i] = new DynamicObject(entityType);
        }

        // 第一步：只做校验（onlyvalidate=true）
        OperateOption validateOption = OperateOption.create();
        validateOption.setVariableValue("activityId", String.valueOf(activityId));
        validateOption.setVariableValue("evalObjectsJson", evalDataArray.toJSONString());
        validateOption.setVariableValue("onlyvalidate", "true");
        validateOption.setVariableValue("ishasright", "true");
        validateOption.setVariableValue("skipCheckDataPermission", "true");

        // 调用批量录入绩效评估结果
        OperationResult validateResult = OperationServiceUtil.localInvokeOperation(dataEntities, "inputevalresult", validateOption);

        // 如果校验失败，显示错误信息并停止
        if (!validateResult.isSuccess()) {
            // The error text joins every non-null message with newlines, so two row errors show as
            // two lines; if none carries text, the result's overall message is shown instead.
            StringBuilder errorMsg = new StringBuilder();
            List<IOperateInfo> allErrors = validateResult.getAllErrorOrValidateInfo();
            if (allErrors != null && !allErrors.isEmpty()) {
                for (IOperateInfo error : allErrors) {
                    if (error.getMessage() != null) {
                        if (errorMsg.length() > 0) {
                            errorMsg.append("\n");
                        }
                        errorMsg.append(error.getMessage());
                    }
                }
            }
            if (errorMsg.length() == 0) {
                errorMsg.append(validateResult.getMessage());
            }
            this.getView().showErrorNotification(errorMsg.toString());
            args.setCancel(true);
            return;
        }

        // 第二步：校验通过后，执行实际保存（不传onlyvalidate）
        OperateOption executeOption = OperateOption.create();
        executeOption.setVariableValue("activityId", String.valueOf(activityId));
        executeOption.setVariableValue("evalObjectsJson", evalDataArray.toJSONString());
        executeOption.setVariableValue("ishasright", "true");
        executeOption.setVariableValue("skipCheckDataPermission", "true");

        OperationResult result = OperationServiceUtil.localInvokeOperation(dataEntities, "inputevalresult", executeOption);

        // On success the parent receives {success: true} and this form closes; on failure the form
        // stays open with the rows as entered.
        if (result.isSuccess()) {
            // 返回成功标识给父页面
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("success", true);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else {
            // 获取错误信息
            StringBuilder errorMsg = new StringBuilder();
            List<IOperateInfo> allErrors = result.getAllErrorOrValidateInfo();
            if (allErrors != null && !allErrors.isEmpty()) {
                for (IOperateInfo error : allErrors) {
                    if (error.getMessage() != null) {
                        if (errorMsg.length() > 0) {
                            errorMsg.append("\n");
                        }
                        errorMsg.append(error.getMessage());
                    }
                }
            }
            if (errorMsg.length() == 0) {
                errorMsg.append(result.getMessage());
            }
            this.getView().showErrorNotification(errorMsg.toString());
        }

        // The form's own joinin operation is cancelled on every path that reaches here, because
        // the two local calls above did the saving.
        args.setCancel(true);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    /**
     * Refuses with a tip when no rows are selected; otherwise it opens the group picker, whose
     * choice afterF7Select applies to the rows selected at that time.
     */
    private void createGroupF7Select() {
        EntryGrid entryGrid = this.getView().getControl(ASSESS_OBJECT_ENTRY_ENTITY);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InputEvalObjEdit_5", "opmc-epa-formplugin"));
            return;
        }
        BasedataEdit assessRule = this.getView().getControl(GROUP_F7);
        assessRule.click();
    }

    /**
     * Opens the archive picker by simulating a click; the picks arrive in afterF7Select.
     */
    private void createPerffileF7Select() {
        BasedataEdit assessRule = this.getView().getControl(PERF_FILE_F7);
        assessRule.click();
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // Each picker is recognised by its control key, and the three ifs below test different
        // keys.
        String fieldKey = ((Control) evt.getSource()).getKey();
        if (PERF_FILE_F7.equals(fieldKey)) {
            DynamicObjectCollection perffileF7Selected = this.getModel().getDataEntity().getDynamicObjectCollection(PERF_FILE_F7);
            DynamicObjectCollection coll = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
            Set<Long> entryIds = null;
            //已经添加的考核对象过滤
            if (null != coll && coll.size() > 0 && null != coll.get(0).getDynamicObject("perffile")) {
                entryIds = coll.stream().map(assessObject -> {
                    return assessObject.getDynamicObject("perffile").getLong("id");
                }).collect(Collectors.toSet());
            } else {
                entryIds = new HashSet<>();
            }
            //如果是手动添加时，设置的分组不为空时，则设置默认项
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
            DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
            //校准分组
            DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
            // Group for new rows: the activity's group flagged isdefault, else the first group in
            // its list, else null. For groups A and B with B as default, B is used; with no
            // default, A is used.
            DynamicObject[] assessGroup = assgroupentry.stream().map(dy -> dy.getDynamicObject("assgroup")).toArray(DynamicObject[]::new);
            DynamicObject defaultAssessGroup = (DynamicObject) Arrays.stream(assessGroup).filter(group -> group.get("isdefault").equals(Boolean.TRUE)).findFirst().orElse(null);
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // Rows are inserted between beginInit and endInit, and the grid is then refreshed
            // explicitly with updateView.
            model.beginInit();
            TableValueSetter setter = new TableValueSetter();
            List<Long> perfFileIds = perffileF7Selected.stream().map(perf -> perf.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            DynamicObject[] perffileList = this.queryPerffileListByIds(perfFileIds);
            Map<Long, DynamicObject> perffileMap = this.getPerffileMapAndTableSetter(perffileList, setter);
            // The level starts empty for every added row; propertyChanged fills it from the score
            // when levels are mapped.
            String levelPk = "";
            Long asseessGroupInit = assessGroup.length <= 0 ? null : (Long) assessGroup[0].getLong("id");
            for (DynamicObject perffile : perffileF7Selected) {
                long id = perffile.getDynamicObject("fbasedataid").getLong("id");
                // Picks already present in the grid are dropped, so picking an archive that is
                // already listed adds no second row.
                if (!entryIds.contains(id)) {
                    setter.addRow(new Object[]{perffile.getDynamicObject("fbasedataid").getLong("id"), HRObjectUtils.isEmpty(defaultAssessGroup) ? asseessGroupInit : (Long) defaultAssessGroup.getLong("id"), perffileMap.get(id) != null ? perffileMap.get(id).getLong("id") : null, levelPk, perffileMap.get(id) != null ? perffileMap.get(id).get("headsculpture") : null});
                }
            }
            model.batchCreateNewEntryRow(ASSESS_OBJECT_ENTRY_ENTITY, setter);
            model.endInit();
            this.getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
            // Clearing the picker afterwards lets the next pick start from an empty selection.
            this.getModel().setValue(PERF_FILE_F7, null);
        }
        if (GROUP_F7.equals(fieldKey)) {
            // Sets the chosen group on each row selected in the grid and enables that cell so it
            // stays editable.
            DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject(GROUP_F7);
            long groupId = dynamicObject.getLong("id");
            EntryGrid entryGrid = this.getView().getControl(ASSESS_OBJECT_ENTRY_ENTITY);
            int[] rows = entryGrid.getSelectRows();
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.beginInit();
            for (int i = 0; i < rows.length; i++) {
                this.getModel().setValue("group", groupId, rows[i]);
                this.getView().setEnable(Boolean.TRUE, rows[i], "group");
            }
            model.endInit();
            this.getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
        }
        // A group chosen in a single cell only triggers a grid redraw; the value itself is already
        // in the model.
        if ("group".equals(fieldKey)) {
            DynamicObject group = (DynamicObject) this.getModel().getValue("group");
            if (group != null) {
                this.getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
            }
        }
    }

    private Long getSchemeId() {
        // Reads the scheme id passed by the opening form as a custom parameter.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (Long) formShowParameter.getCustomParam("schemeId");
    }

    private DynamicObject getManagerData() {
        // Looks up the assignment record of the current user for that scheme.
        Long schemeId = this.getSchemeId();
        long sysUserId = RequestContext.get().getCurrUserId();
        AssignManagerApplicationService ASSIGN_MANAGER_APPLICATION_SERVICE = new AssignManagerApplicationService();
        return ASSIGN_MANAGER_APPLICATION_SERVICE.queryBySchmeIdAndUserId(schemeId, sysUserId);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // A blank property name leaves the picker list untouched.
        String fieldKey = evt.getProperty().getName();
        if (HRStringUtils.isNotEmpty(fieldKey)) {
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            if (PERF_FILE_F7.equals(fieldKey)) {
                ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
                // The excluded archives are those already taking part in the activity plus those
                // already in the grid; zero ids from the activity side are dropped.
                DynamicObject[] allJoinInList = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvaObjByActivityId(activityId);
                // 已经参评的vid
                Set<Long> joinedVidSet = Arrays.stream(allJoinInList).map(perffile -> perffile.getDynamicObject("perffile").getLong("id")).filter(vid -> vid != 0).collect(Collectors.toSet());
                DynamicObjectCollection filteredEmptyObject = (DynamicObjectCollection) this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY).stream()
                        .filter(org -> !HRObjectUtils.isEmpty(org.getDynamicObject("perffile"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
                Set<Long> entryVidSet = filteredEmptyObject.stream().map(org -> org.getDynamicObject("perffile").getLong("id")).collect(Collectors.toSet());
                joinedVidSet.addAll(entryVidSet);
                // Ids are turned into boid values so that every version of an excluded archive is
                // hidden, not only the version picked; with nothing to exclude, the not-in filter
                // gets an empty set.
                Set<Long> joinedBoidSet = new HashSet<>();
                if (!joinedVidSet.isEmpty()){
                    HRBaseServiceHelper perffileHelper = new HRBaseServiceHelper("pmd_perffile");
                    DynamicObject[] joinedPerffileArr = perffileHelper.queryOriginalArray("boid", new QFilter[]{new QFilter("id", "in", joinedVidSet)});
                    joinedBoidSet = Arrays.stream(joinedPerffileArr).map(d -> d.getLong("boid")).collect(Collectors.toSet());
                }
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                //排除已参评或已添加的档案
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("boid", "not in", joinedBoidSet));
                //数据状态为当前版本
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("iscurrentversion", "=", "1"));
                // 只能选择生效的考核对象
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("archivesstatus", "=", "1"));
            } else if (GROUP_F7.equals(fieldKey) || "group".equals(fieldKey)) {
                //分组过滤到该活动维护的分组
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                // Both the bulk picker and the per-row group cell list only the groups in the
                // activity's assgroupentry.
                AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
                DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
                //校准分组
                DynamicObjectCollection col = activity.getDynamicObjectCollection("assgroupentry");
                List<Long> groupIds = col.stream().map(dy -> dy.getLong("assgroup.id")).collect(Collectors.toList());
                QFilter filter = new QFilter("id", "in", groupIds);
                showParameter.getListFilterParameter().getQFilters().add(filter);

            }
        }
    }

    private List<Long> getGroupIds() {
        // Returns the manager's assigned group ids only when isgroupcheck is false; with no
        // manager record, or with the flag set, the list is empty.
        List<Long> groupIds = new ArrayList<>(10);
        DynamicObject manager = this.getManagerData();
        if (!ObjectUtils.isEmpty(manager)) {
            boolean groupCheck = manager.getBoolean("isgroupcheck");
            if (!groupCheck) {
                DynamicObjectCollection groups = manager.getDynamicObjectCollection("assessgroup");
                groupIds = groups.stream().map(obj -> {
                    return obj.getLong("fbasedataid_id");
                }).collect(Collectors.toList());
            }
        }
        return groupIds;
    }
}
