/*
 * Maintains a performance summary result record on a form. Picking an activity fills year, period,
 * scheme, scoring system and performance level from that activity and its workflow. Setting
 * perflevel rebuilds the assesslevel combo, and choosing an assesslevel rebuilds the
 * levelresultentity rows from the level's rule mappings. Each of the two result entries keeps one
 * row flagged for default display, with the flag field found through RELATIONSHIP_MAP. Score
 * precision is recomputed from the workflow when the record is opened, when the activity changes
 * and after save or submit, and scoreshow and score copy each other in both directions.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.RuleGradeEntityService;
import kd.opmc.epa.business.domain.hbss.enums.CycleTypeEnum;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.DataSourceEnum;
import kd.sdk.hr.hbp.business.helper.permission.HRPermissionServiceHelper;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

/**
 * @category 汇总结果维护插件
 */
public final class PerfResultEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Display copy of score; the propertyChanged handler writes its edits back into score.
     */
    private static final String SCORE_SHOW = "scoreshow";
    private static final String ASSESS_LEVEL = "assesslevel";
    /**
     * Operation keys for adding and deleting rows in the overall result entry, matched in
     * beforeDoOperation and afterDoOperation.
     */
    private static final String OVERALL_NEW_ENTRY = "overallnewentry";
    private static final String OVERALL_DELETE_ENTRY = "overalldeleteentry";
    /**
     * Two-way lookup between an entry key and its default-display flag field: an entry key gives
     * the flag field, and a flag field gives the entry key. propertyChanged looks up by flag name
     * to find the entry, and the other helpers look up by entry key to find the flag. Keys must
     * match the field keys exactly as spelled, including "oeveralldefshow".
     */
    private static final Map<String, String> RELATIONSHIP_MAP = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("overallresultentity", "oeveralldefshow");
        put("oeveralldefshow", "overallresultentity");
        put("levelrankshow", "levelresultentity");
        put("levelresultentity", "levelrankshow");
    }});
    private static final String DATA_SOURCE = "datasource";

    /**
     * activity and depempf7 get both before and after listeners. handler gets only the before
     * listener, because its lookup is cancelled and the pick is made through depempf7 instead.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit activityF7 = this.getView().getControl("activity");
        activityF7.addBeforeF7SelectListener(this);
        activityF7.addAfterF7SelectListener(this);

        BasedataEdit evalF7 = this.getView().getControl("handler");
        BasedataEdit depempF7 = this.getView().getControl("depempf7");
        depempF7.addBeforeF7SelectListener(this);
        depempF7.addAfterF7SelectListener(this);
        evalF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only records created in ADDNEW status are stamped as manually added. Records loaded for
        // edit keep their stored source, which afterBindData checks to lock fields for externally
        // integrated data.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status == OperationStatus.ADDNEW) {
            this.getModel().setValue(DATA_SOURCE, DataSourceEnum.MANUAL_ADDITION.getCode());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 编辑状态默认展示
        if (OperationStatus.EDIT.equals(status)) {
            // Combo options for assesslevel are not stored with the record, so they must be
            // rebuilt from the saved perflevel before the stored level value can be shown.
            DynamicObject perflevel = this.getModel().getDataEntity().getDynamicObject("perflevel");
            if (!ObjectUtils.isEmpty(perflevel)) {
                initAssessLevel(perflevel.getLong("id"));
            }
            // Re-locks the checkbox of whichever row is already flagged, so a saved default row
            // cannot be unticked directly.
            setDefShowOnEdit("levelresultentity");
            setDefShowOnEdit("overallresultentity");
            // 来源于外部集成
            Object dataSource = this.getModel().getValue(DATA_SOURCE);
            if (DataSourceEnum.EXT_INTEGRATION.getCode().equals(dataSource)) {
                // For integrated records, the fields that decide the activity and period are
                // read-only.
                this.getView().setEnable(false, new String[]{"activity", "year", "period"});
            }
            // 判断评估周期是否当前考核方案关联考核流程中的评估周期获取评估人员方式
            setOverallEnable();
            // 设置精度
            DynamicObject activity = this.getModel().getDataEntity().getDynamicObject("activity");
            updateScoreNumAccuracy(activity);
        } else if (OperationStatus.ADDNEW.equals(status)) {
            // A new record gets assessperiod only from year and period (see propertyChanged) or
            // from the activity, so it is not editable.
            this.getView().setEnable(false, new String[]{"assessperiod"});
        }
        // Copies the stored score into the display field. The scoreshow change handler then writes
        // it back to score, which runs scoreCheck.
        this.getModel().setValue(SCORE_SHOW, this.getModel().getValue("score"));
    }

    /**
     * When the activity's workflow is summary-dependent, the overall result rows are removed and
     * their add and delete buttons disabled. Otherwise both buttons are enabled. With no activity
     * nothing is changed.
     */
    private void setOverallEnable() {
        DynamicObject activity = this.getModel().getDataEntity().getDynamicObject("activity");
        if (activity == null) {
            return;
        }

        // 获取考核流程
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject workFlowDy = service.queryPerfWorkFlow(activity.getLong("id"));
        ActEvalObjManageDomainService actEvalObjManageDomainService = new ActEvalObjManageDomainService();
        boolean dependentSummary = actEvalObjManageDomainService.isDependentSummary(workFlowDy.getLong("id"));
        this.getView().setEnable(!dependentSummary, new String[]{"overalladdrow", "delrow1"});
        if (dependentSummary) {
            this.getModel().deleteEntryData("overallresultentity");
            // Resets the changed flag, so the automatic row removal on open is not counted as a
            // user edit.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = ((Control) evt.getSource()).getKey();
        if (HRStringUtils.equals("activity", fieldKey)) {
            // 获取数据权限范围
            long userId = RequestContext.get().getCurrUserId();
            String appId = getView().getFormShowParameter().getCheckRightAppId();
            // Gets the orgs the current user may access for this entity and permission item. The
            // literal arguments are passed as they stand.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, "36", appId,
                "epa_performanceresult", "47150e89000000ac");
            // 过滤不在用户所在绩效组织范围内的数据
            if (!result.hasAllOrgPerm()) {
                evt.addCustomQFilter(new QFilter("org", "in", result.getHasPermOrgs()));
                AuthorizedOrgResult activityPermResult = HRPermissionServiceHelper
                    .getUserAdminOrgs(userId, appId, "epa_performanceresult", "47150e89000000ac", "affiliateadminorg",
                        new HashMap<>(16));
                if (!activityPermResult.isHasAllOrgPerm()) {
                    List<Long> hasPermOrgs = activityPermResult.getHasPermOrgs();
                    // An empty admin-org list adds no adminorg filter, so only the org filter
                    // applies in that case.
                    if (!ObjectUtils.isEmpty(hasPermOrgs)) {
                        evt.addCustomQFilter(new QFilter("adminorg", "in", hasPermOrgs));
                    }
                }
            }
        } else if ("handler".equals(fieldKey)) {
            // The handler lookup is never shown. It is replaced by the employee lookup on
            // depempf7, and afterF7Select turns the chosen employee into a handler user.
            evt.setCancel(true);
            // depempf7 is cleared first, so the value read in afterF7Select always comes from this
            // pick.
            this.getModel().setValue("depempf7", null);
            BasedataEdit control = this.getView().getControl("depempf7");
            control.click();
        } else if ("depempf7".equals(fieldKey)) {
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // Custom parameter passed to the employee picker form, which reads it.
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        String fieldKey = ((Control) evt.getSource()).getKey();
        if (HRStringUtils.equals("activity", fieldKey)) {
            initFromActivity();
        } else if ("depempf7".equals(fieldKey)) {
            DynamicObject depemp = (DynamicObject) this.getModel().getValue("depempf7");
            ActEvalObjManageApplicationService actEvalService = new ActEvalObjManageApplicationService();
            // Maps the single chosen employee to user ids. The list may be empty when the employee
            // has no linked user.
            List<Long> userIds = actEvalService.getUserIdsByEmployeeIds(Collections.singletonList(depemp.getLong("id")));

            // 校验用户状态是否已禁用或失效
            List<FlowCommonResultBo> flowCommonResultBos = actEvalService.verifyUserIsValid(userIds);

            // The first result with code "-1" stops processing: its message is shown and handler
            // is cleared.
            for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                if ("-1".equals(flowCommonResultBo.getCode())) {
                    this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                    this.getModel().setValue("handler", null);
                    return;
                }
            }

            // handler is set only when the list is non-empty and every user id got a check result.
            // For example, an employee with no linked user gives an empty list and reaches the
            // error message instead.
            if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                // 获取对应用户信息
                this.getModel().setValue("handler", userIds.get(0));
            } else {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。", "ModifyEvalDialogFormPlugin_0",
                        "opmc-epa-formplugin"));
            }
        }
    }

    /**
     * Score and level values depend on the activity's scoring setup, so they are cleared before
     * anything is re-derived. This also happens when the activity is cleared.
     */
    private void initFromActivity() {
        DynamicObject activity = this.getModel().getDataEntity().getDynamicObject("activity");
        this.getModel().setValue("score", null);
        this.getModel().setValue(SCORE_SHOW, null);
        this.getModel().setValue(ASSESS_LEVEL, null);
        this.getModel().setValue("assessleveltext", null);
        // With no activity, the derived configuration fields are cleared as well. year, period and
        // assessperiod keep their values.
        if (HRObjectUtils.isEmpty(activity)) {
            this.getModel().setValue("scheme", null);
            this.getModel().setValue("rulescore", null);
            this.getModel().setValue("perflevel", null);
            this.getModel().setValue("cycletype", null);
            return;
        }

        String assessPeriod = activity.getString("period");
        this.getModel().setValue("year", activity.get("year"));

        // 评估周期取绩效活动中的评估周期
        if (assessPeriod.length() > 4) {
            this.getModel().setValue("period", assessPeriod.substring(4));
        }

        this.getModel().setValue("assessperiod", assessPeriod);

        // 获取考核流程
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject workFlowDy = service.queryPerfWorkFlow(activity.getLong("id"));
        ActEvalObjManageDomainService actEvalObjManageDomainService = new ActEvalObjManageDomainService();
        // 判断评估周期是否当前考核方案关联考核流程中的评估周期获取评估人员方式
        boolean dependentSummary = actEvalObjManageDomainService.isDependentSummary(workFlowDy.getLong("id"));

        // 判断评估周期是否当前考核方案关联考核流程中的评估结果产出方式
        boolean isFollowAssForm = isFollowAssForm(activity, workFlowDy);

        // 非依赖汇总的情况下，且是选择"评估结果产出方式"中的”依赖考核表单“，得分系统、绩效等级才从考核表单获取，否则直接取考核流程的配置
        long scoreSystemId = workFlowDy.getLong("scoresystem.id");
        long sumPerfLevelId = workFlowDy.getLong("sumperflevel.id");
        long assessFormId = activity.getLong("assessform.id");
        AssessFormEntityService ASSESS_FORM_ENTITY = new AssessFormEntityService();
        // An assessform id of 0 means the activity has no form, so no query is made and all form
        // fallbacks below are skipped.
        DynamicObject assessForm = assessFormId == 0 ? null : ASSESS_FORM_ENTITY.queryOne(assessFormId);

        if (isFollowAssForm && assessForm != null) {
            scoreSystemId = assessForm.getLong("scoresystem.id");
            sumPerfLevelId = assessForm.getLong("sumperflevel.id");
        }

        if (!dependentSummary && scoreSystemId == 0 && assessForm != null) {
            scoreSystemId = assessForm.getLong("scoresystem.id");
        }

        if (!dependentSummary && sumPerfLevelId == 0 && assessForm != null) {
            sumPerfLevelId = assessForm.getLong("sumperflevel.id");
        }

        this.getModel().setValue("rulescore", scoreSystemId);
        long schemeId = activity.getLong("scheme.id");
        this.getModel().setValue("scheme", schemeId);
        // Reads cycletype through the data entity's scheme reference. It depends on scheme being
        // set on the line above.
        this.getModel().setValue("cycletype", this.getModel().getDataEntity().get("scheme.cycletype.id"));
        // Setting perflevel fires propertyChanged, which rebuilds the assesslevel combo and clears
        // any chosen level.
        this.getModel().setValue("perflevel", sumPerfLevelId);

        // 设置精度
        updateScoreNumAccuracy(activity);

        setOverallEnable();
    }

    /**
     * Returns true when the result should come from the assessment form. Only nodes with isshow
     * set count. If the evaluate node is shown but the summary node is not, the result is always
     * true. If both are shown, it is true only when isneedmpgenway is set, mpsopcategory is the
     * year cycle and mpgenway is "1". Every other case gives false.
     */
    private boolean isFollowAssForm(DynamicObject activity, DynamicObject workFlowDy) {
        // 是否需要单独生成年度汇总数据
        boolean isYearSum = activity.getBoolean("isneedmpgenway");
        // 获取评估周期
        String mpSopCategory = activity.getString("mpsopcategory");
        // 年度汇总数据生成方式
        String mpGenWay = activity.getString("mpgenway");

        DynamicObjectCollection nodeEntry = workFlowDy.getDynamicObjectCollection("entryentity");
        // 是否包含评估汇总节点
        boolean isExistSum = nodeEntry.stream().anyMatch(
            nodeInfo -> (nodeInfo.getLong("node.id") == AssessNodeStatusEnum.MPED.getNodeId() && nodeInfo
                .getBoolean("isshow")));
        // 是否包含评估节点
        boolean isExistAssess = nodeEntry.stream().anyMatch(
            nodeInfo -> (nodeInfo.getLong("node.id") == AssessNodeStatusEnum.EVALUATED.getNodeId() && nodeInfo
                .getBoolean("isshow")));

        // 如果存在评估汇总、评估节点，且年度汇总生成方式是基于评估的、按年评估，以考核流程中的"评估结果产出方式"为准
        boolean isSop =
            isYearSum && isExistSum && isExistAssess && HRStringUtils.equals(mpSopCategory, CycleTypeEnum.YEAR.getRef())
                && HRStringUtils.equals(mpGenWay, "1");

        return isSop || (!isExistSum && isExistAssess);
    }

    /**
     * Builds combo items from the level's entryentity, with the level name as caption and its seq
     * as value. initRuleLevelResult subtracts 1 from that value to index entryentity, so seq is
     * expected to start at 1 and follow row order.
     */
    private void initAssessLevel(Long perfLevelId) {
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject dynamicObject = service.queryPerfLevelById(perfLevelId);

        // If no level is found for the id, the combo keeps its previous items.
        if (!ObjectUtils.isEmpty(dynamicObject)) {
            DynamicObjectCollection levelConf = dynamicObject.getDynamicObjectCollection("entryentity");
            List<ComboItem> comboItems = new ArrayList<>(10);
            for (DynamicObject level : levelConf) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(level.getString("levelname")));
                comboItem.setValue(level.getString("seq"));
                comboItems.add(comboItem);
            }
            ComboEdit comboEdit = this.getControl(ASSESS_LEVEL);
            comboEdit.setComboItems(comboItems);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        switch (name) {
            case "oeveralldefshow":
            case "levelrankshow":
                // The changed field is a default-display flag, so the map turns it into the entry
                // key that switchDefShow works on.
                switchDefShow(RELATIONSHIP_MAP.get(name));
                break;
            case "assesslevel":
                initRuleLevelResult(args);
                break;
            case "score": // 考核得分
                scoreCheck();
                break;
            case "scoreshow":
                // Copies the edited display value into score, which then runs the score range
                // check.
                Object newValue = args.getChangeSet()[0].getNewValue();
                this.getModel().setValue("score", newValue);
                break;
            case "roletype":
            case "handler":
                // Passes the changed field's name, so a duplicate clears the field the user just
                // edited.
                overallResultUniqueCheck(name);
                break;
            case "perflevel":
                DynamicObject perfLevel = (DynamicObject) this.getModel().getValue("perflevel");
                if (perfLevel != null) {
                    initAssessLevel(perfLevel.getLong("id"));
                }
                // The old level choice refers to the previous level's seq numbers, so it is
                // dropped whenever perflevel changes.
                this.getModel().setValue(ASSESS_LEVEL, null);
                this.getModel().setValue("assessleveltext", null);
                break;
            case "year":
            case "period":
                // assessperiod is rebuilt only once both parts are present. Clearing either one
                // leaves the old assessperiod in place.
                if (this.getModel().getValue("year") == null || this.getModel().getValue("period") == null) {
                    break;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime((Date)this.getModel().getValue("year"));
                int yearInt = calendar.get(Calendar.YEAR);
                // Joins the four-digit year of the year date with the period code. For example, a
                // period code "xx" in year Y gives "Yxx", which initFromActivity splits again at
                // position four.
                String assessPeriod = yearInt + (String)this.getModel().getValue("period");
                this.getModel().setValue("assessperiod", assessPeriod);
                break;
            default:
                break;
        }
    }

    /**
     * Clearing the level empties the rule-level entry and its text. Setting a level fills
     * assessleveltext and rebuilds the entry from the perflevel's rule mappings, with one row per
     * mapped rule grade.
     */
    private void initRuleLevelResult(PropertyChangedArgs args) {
        Object newValue = args.getChangeSet()[0].getNewValue();
        // 清空则同时清空规则等级结果
        if (ObjectUtils.isEmpty(newValue)) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("levelresultentity");
            model.setValue("assessleveltext", null);
            return;
        }
        DynamicObject perflevel = this.getModel().getDataEntity().getDynamicObject("perflevel");
        if (!ObjectUtils.isEmpty(perflevel)) {
            // 等级名称从0开始
            int index = Integer.parseInt(newValue.toString()) - 1;
            DynamicObjectCollection levelConf = perflevel.getDynamicObjectCollection("entryentity");
            this.getModel().setValue("assessleveltext",
                new LocaleString((levelConf.get(index)).getString("levelname")));

            // 获取绩效等级中的规则映射等级信息
            DynamicObjectCollection ruleMapEntryEntity =
                perflevel.getDynamicObjectCollection("rulemapentryentity");
            // A level with no rule mappings leaves the existing levelresultentity rows untouched.
            if (ObjectUtils.isEmpty(ruleMapEntryEntity)) {
                return;
            }
            // 找到绩效等级下所关联的规则等级和规则范围配置
            // 根据规则等级id的正序排列
            List<DynamicObject> ruleMapSorted = ruleMapEntryEntity.stream()
                    .sorted(Comparator.comparing(r -> r.getDynamicObject("rulegrade").getString("id")))
                    .collect(Collectors.toList());
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Row creation runs between beginInit and endInit on the model. updateView is then
            // needed to show the new rows.
            model.beginInit();
            model.batchCreateNewEntryRow("levelresultentity", getTableValueSetter(index, ruleMapSorted));
            model.endInit();
            this.getView().updateView("levelresultentity");
        }
    }

    /**
     * @param index 当前考核等级的序号
     * @param ruleMapSorted 规则等级映射
     * @return 规则等级结果分录的行数据
     */
    private TableValueSetter getTableValueSetter(int index, List<DynamicObject> ruleMapSorted) {
        int defShowIndex = getDefShowIndex();
        this.clearEntity();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("rulelevel");
        vs.addField("levelrankshow");
        vs.addField("rulegrade");

        RuleGradeEntityService RULE_GRADE_ENTITY_SERVICE = new RuleGradeEntityService();
        for (int i = 0; i < ruleMapSorted.size(); i++) {
            DynamicObject ruleGrade = ruleMapSorted.get(i).getDynamicObject("rulegrade");
            DynamicObjectCollection rulesubentryentity =
                ruleMapSorted.get(i).getDynamicObjectCollection("rulesubentryentity");
            long ruleGradeId = ruleGrade.getLong("id");
            // Each mapping needs its full rule grade, loaded by id, to get the gradeconfigentry
            // list.
            DynamicObject dynamicObject = RULE_GRADE_ENTITY_SERVICE.queryOne(ruleGradeId);
            DynamicObjectCollection gradeConfigEntry =
                dynamicObject.getDynamicObjectCollection("gradeconfigentry");
            // 获取对应规则等级序列中，index所对应的规则等级
            int ruleGradeLevelIndex =
                rulesubentryentity.get(index).getInt("rulegradelevel") - 1;
            String rulegrade = gradeConfigEntry.get(ruleGradeLevelIndex).getString("rulegrade");
            vs.addRow(rulegrade, i == defShowIndex, ruleGradeId);
        }

        // 将levelrankshow锁定，只能通过更改考核等级来更改级别排序。
        this.getView().setEnable(false, defShowIndex, new String[]{"levelrankshow"});

        return vs;
    }

    /**
     * Returns the first flagged row. An empty entry, or one with no flagged row, gives 0, so the
     * first rebuilt row becomes the default.
     */
    private int getDefShowIndex() {
        int defShowIndex = 0;
        DynamicObjectCollection levelResultEntity = this.getModel().getEntryEntity("levelresultentity");
        if (!ObjectUtils.isEmpty(levelResultEntity)) {
            for (int i = 0; i < levelResultEntity.size(); i++) {
                if (levelResultEntity.get(i).getBoolean("levelrankshow")) {
                    defShowIndex = i;
                    break;
                }
            }
        }
        return defShowIndex;
    }

    /**
     * Empties the entry in memory and pushes it to the entry cache, so the batch creation that
     * follows starts from zero rows.
     */
    private void clearEntity() {
        DynamicObjectCollection levelResultEntity = this.getModel().getEntryEntity("levelresultentity");
        levelResultEntity.clear();
        this.getModel().updateEntryCache(levelResultEntity);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        switch (source.getOperateKey()) {
            // 总评结果-新建行提示信息
            case OVERALL_NEW_ENTRY:
                // Cancels the add and shows the limit when isMaxLimit reports that the entry
                // already holds ten rows.
                if (isMaxLimit("overallresultentity")) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                        ResManager.loadKDString("总评结果最多能添加的行数：10。", "PerfResultEdit_3", "opmc-epa-formplugin"));
                }
                break;
            case OVERALL_DELETE_ENTRY:
                // May cancel the delete when the focused row is the default one.
                isCanDelRow(args, "overallresultentity");
                break;
            // 保存按钮校验
            case "save":
            case "submit":
                // Rechecks the score range before saving. An out-of-range score is cleared with an
                // error message.
                scoreCheck();
                break;
            default:
                break;
        }
    }

    /**
     * Deletion is blocked only when there is more than one row and the focused row is flagged. A
     * single flagged row can still be deleted.
     */
    private void isCanDelRow(BeforeDoOperationEventArgs args, String entityKey) {
        DynamicObjectCollection resultEntity = this.getModel().getEntryEntity(entityKey);
        if (resultEntity.size() > 1 && isDefShowRow(entityKey)) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager
                .loadKDString("总评结果记录有多条时，“默认展示”的数据不支持删除。", "PerfResultEdit_4", "opmc-epa-formplugin"));
        }
    }

    /**
     * 考核得分范围校验
     */
    private void scoreCheck() {
        // An empty score passes. A score outside PerformSummaryConstants' minimum and maximum
        // clears both score and its display copy.
        BigDecimal newValue = (BigDecimal)this.getModel().getValue("score");
        if (ObjectUtils.isEmpty(newValue)) {
            return;
        }
        if (newValue.compareTo(PerformSummaryConstants.MIN_SCORE_BIG) < 0
            || newValue.compareTo(PerformSummaryConstants.MAX_SCORE_BIG) > 0) {
            this.getModel().setValue("score", null);
            this.getModel().setValue(SCORE_SHOW, null);
            this.getView().showErrorNotification(ResManager.loadKDString(
                "“综合绩效得分”已经超过限制范围：-10000~10000。", "PerfResultEdit_6", "opmc-epa-formplugin"));
        }
    }

    /**
     * Reads the focused row's flag field as a string and compares it with "true". The flag field
     * is found by looking up the entry key in RELATIONSHIP_MAP.
     */
    private boolean isDefShowRow(String entityKey) {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
        DynamicObject entry = this.getModel().getEntryEntity(entityKey).get(currentRowIndex);
        return entry.getString(RELATIONSHIP_MAP.get(entityKey)).equals("true");
    }

    // 总评结果-输入校验
    private void overallResultUniqueCheck(String name) {
        // Builds a key of roletype id, "-" and handler number for each row, skipping rows where
        // either is missing. For example, two rows with role R and number N both give "R-N". When
        // the second is met, the field just changed is cleared on the focused row and a tip is
        // shown.
        Set<String> groupSet = new HashSet<>(16);
        DynamicObjectCollection overAllResultList = this.getModel().getEntryEntity("overallresultentity");
        if (!ObjectUtils.isEmpty(overAllResultList)) {
            for (DynamicObject row : overAllResultList) {
                DynamicObject roleType = row.getDynamicObject("roletype");
                DynamicObject assessUser = row.getDynamicObject("handler");
                if (ObjectUtils.isEmpty(roleType) || ObjectUtils.isEmpty(assessUser)) {
                    continue;
                }
                String groupName = roleType.getString("id") + "-" + assessUser.getString("number");
                if (groupSet.contains(groupName)) {
                    this.getModel().setValue(name, null);
                    this.getView().showTipNotification(ResManager
                        .loadKDString("分录中“评估角色”、“评估人工号”的组合值重复，请至少修改一项。", "PerfResultEdit_8",
                            "opmc-epa-formplugin"));
                }
                groupSet.add(groupName);
            }
        }
    }

    // 是否达到最大行数限制
    private boolean isMaxLimit(String entityKey) {
        // Compares the entry's row count with the limit of ten rows.
        return this.getModel().getEntryEntity(entityKey).size() >= 10;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // 总评结果-点击新增-默认排第一行为默认展示
            case OVERALL_NEW_ENTRY:
                // Only when the new row is row 0, the first row of the entry, is it flagged as
                // default and its checkbox locked.
                setDefShow("overallresultentity");
                break;
            case "save":
            case "submit":
                DynamicObject activity = this.getModel().getDataEntity().getDynamicObject("activity");
                if (!HRObjectUtils.isEmpty(activity)) {
                    // Reapplies score precision to the controls after save or submit.
                    updateScoreNumAccuracy(activity);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks the decimal count in priority order. A calibration node in the activity's perfworkflow
     * gives 4. A summary-dependent workflow gives its mpnumaccuracy. Otherwise the assessment
     * form's numaccuracy is used, and 2 is kept when there is no form.
     */
    private void updateScoreNumAccuracy(DynamicObject activity) {
        if (activity == null) {
            return;
        }
        // 获取考核流程
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject workFlowDy = service.queryPerfWorkFlow(activity.getLong("id"));
        int numAccuracy = 2;
        boolean dependentSummary =
            new ActEvalObjManageDomainService().isDependentSummary(workFlowDy.getLong("id"));
        // 考核流程中存在校准绩效节点时，系统默认为4位小数
        long perfworkflowId = activity.getLong("perfworkflow.id");
        PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
        // The calibration check reads the workflow loaded by the activity's perfworkflow id. The
        // dependency check uses the workflow from queryPerfWorkFlow.
        DynamicObject workflowById = perfWorkFlowDomainService.loadSingleWorkFlow(perfworkflowId);
        DynamicObjectCollection entryentity = workflowById.getDynamicObjectCollection("entryentity");
        boolean containPerfCalibra = entryentity.stream()
            .anyMatch(x -> PassNodeConstants.CARLIBRATE_PERFORMANCE.equals(x.getLong("node.id")));
        if (containPerfCalibra) {
            // 评分精度系统和绩效等级的精度只保留4位小数点
            numAccuracy = 4;
        } else if (dependentSummary) {
            // 依赖汇总，指标配置维护的是数值精度
            numAccuracy = workFlowDy.getInt("mpnumaccuracy");
        } else {
            // 非依赖汇总，指标配置维护的是小数点的位数
            long assessFormId = activity.getLong("assessform.id");
            if (assessFormId != 0) {
                AssessFormEntityService ASSESS_FORM_ENTITY = new AssessFormEntityService();
                DynamicObject assessForm = ASSESS_FORM_ENTITY.queryOne(assessFormId);
                numAccuracy = assessForm.getInt("numaccuracy");
            }
        }
        // 设置输入范围
        Map<String, Object> pcScMap = new HashMap<>(16);// 存精度,-10000~10000
        // For example, numAccuracy 4 gives pc 17 and sc 4. The same map is applied to both score
        // controls, so input and display use the same precision.
        pcScMap.put("pc", numAccuracy + 13);// 加上符号和10000
        pcScMap.put("sc", numAccuracy);// 小数位数
        Map<String, Object> itemMap = new HashMap<>(16);
        itemMap.put("item", pcScMap);
        this.getView().updateControlMetadata("score", itemMap);
        // 设置展示精度
        this.getView().updateControlMetadata(SCORE_SHOW, itemMap);
    }

    // 总评结果-点击新增-默认排第一行为默认展示
    private void setDefShow(String entityKey) {
        // Uses the focused row, which right after a row-add operation is the new row.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
        if (currentRowIndex == 0) {
            this.getModel().setValue(RELATIONSHIP_MAP.get(entityKey), true, currentRowIndex);
            this.getView().setEnable(false, currentRowIndex, new String[]{RELATIONSHIP_MAP.get(entityKey)});
        }
    }

    /**
     * Finds the first row whose flag reads "true", locks its checkbox and sets the flag to true
     * again. Rows after it are not examined. An empty entry does nothing.
     */
    private void setDefShowOnEdit(String entityKey) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityKey);
        if (ObjectUtils.isEmpty(entryEntity)) {
            return;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            String defShowName = RELATIONSHIP_MAP.get(entityKey);
            if ("true".equals(entryEntity.get(i).getString(defShowName))) {
                this.getView().setEnable(false, i, new String[]{defShowName});
                this.getModel().setValue(defShowName, true, i);
                break;
            }
        }
    }

    /**
     * Moves the default flag to the focused row. The previously flagged row (row 0 if none is
     * flagged) is unflagged and unlocked, and the focused row is flagged and locked. For example,
     * with row 0 as default and row 2 ticked, row 0 becomes false and editable and row 2 becomes
     * true and locked. Nothing happens while the bill is in AUDIT or SUBMIT status.
     */
    private void switchDefShow(String entityKey) {
        if (HRStringUtils.isEmpty(entityKey)) {
            return;
        }
        BaseShowParameter parameter = (BaseShowParameter)this.getView().getFormShowParameter();
        BillOperationStatus billStatus = parameter.getBillStatus();
        if (HRStringUtils.equals(BillOperationStatus.AUDIT.name(), billStatus.name())
            || HRStringUtils.equals(BillOperationStatus.SUBMIT.name(), billStatus.name())) {
            return;
        }
        // 取消当前默认展示，将新勾选的项默认展示进行置灰操作。
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityKey);
        if (ObjectUtils.isEmpty(entryEntity)) {
            return;
        }
        int defShowRowIndex = 0;
        for (int i = 0; i < entryEntity.size(); i++) {
            if (entryEntity.get(i).getString(RELATIONSHIP_MAP.get(entityKey)).equals("true")) {
                defShowRowIndex = i;
                break;
            }
        }
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
        this.getModel().setValue(RELATIONSHIP_MAP.get(entityKey), false, defShowRowIndex);
        this.getView().setEnable(true, defShowRowIndex, new String[]{RELATIONSHIP_MAP.get(entityKey)});
        this.getModel().setValue(RELATIONSHIP_MAP.get(entityKey), true, currentRowIndex);
        this.getView().setEnable(false, currentRowIndex, new String[]{RELATIONSHIP_MAP.get(entityKey)});
    }

    @Override
    public void beforeClosed(BeforeClosedEvent closedEvent) {
        super.beforeClosed(closedEvent);
        // Clears the business-changed flag on name, number, headsculpture and scoreshow. Changes
        // to these fields alone are then not treated as data changes when the form closes.
        DynamicObject dyo = this.getModel().getDataEntity(true);
        // 清除评估人信息缓存数据
        // 清除评估人姓名缓存数据
        DynamicProperty property = dyo.getDynamicObjectType().getProperty("name");
        dyo.getDataEntityState().setBizChanged(property.getOrdinal(), false);
        // 清除工号缓存数据
        DynamicProperty property0 = dyo.getDynamicObjectType().getProperty("number");
        dyo.getDataEntityState().setBizChanged(property0.getOrdinal(), false);
        // 清除头像缓存数据
        DynamicProperty property1 = dyo.getDynamicObjectType().getProperty("headsculpture");
        dyo.getDataEntityState().setBizChanged(property1.getOrdinal(), false);
        // 清除综合绩效得分缓存
        DynamicProperty property2 = dyo.getDynamicObjectType().getProperty("scoreshow");
        dyo.getDataEntityState().setBizChanged(property2.getOrdinal(), false);
    }
}
