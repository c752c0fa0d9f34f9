/*
 * Builds a read-only detail page for one evaluated object whose assessment is complete, filled
 * from the bound data entity once binding finishes. afterBindData closes the page with a notice to
 * the parent view when the object never went through the evaluation flow. Otherwise it loads the
 * assessment form and execution scheme, then fills the header labels, the person block, one
 * embedded result form per area, the summary area, the exceed-limit hint and the
 * modification-record tab. The page cache carries the form id, numeric precision and scale type
 * from afterBindData to the later operation and tab handlers, so those handlers rely on binding
 * having completed first. Selecting a tab opens the process-node form or the modification-record
 * form inside that tab page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.complete;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * @description <h1>考核单-考核完成详情页</h1>
 */
public final class CompleteActEvalRecordEdit extends HRDataBaseEdit implements TabSelectListener {

    /**
     * Keys of the activity entity read in showSopLopField; together with the workflow's node flags
     * they decide which score and grade pair fills the top labels.
     */
    private static final String IS_GENEXTMPSOP = "isgenextmpsop";
    private static final String MPSOPCATEGORY = "mpsopcategory";
    private static final String MPGENWAY = "mpgenway";

    /**
     * Only the evaldetailview operation is handled; every other operation key falls through after
     * the base class has run.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals(operateKey, "evaldetailview")) {
            //考核明细
            BaseShowParameter showParameter = new BaseShowParameter();
            // The detail form opens modally and gets the assessment form id that afterBindData
            // cached; it holds a string there, so it is parsed back to a long before being passed
            // on.
            showParameter.setFormId("epa_sumarearecord_dv");
            //考核表单id
            String assessformId = this.getPageCache().get("assessform.id");
            showParameter.setCustomParam("assessformId", Long.parseLong(assessformId));
            // 模态框
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // setHasRight(true) marks the opened form as already permitted, and the same call is
            // made for every form this page opens.
            showParameter.setHasRight(true);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The base binding runs first, so the data entity and the model values read below are
        // already populated.
        super.afterBindData(e);
        String evalFinishType = (String) getModel().getValue("evalfinishtype");
        // Manual entry and no-participation finish types have no evaluation records, so nothing
        // below can be shown for them.
        if (HRStringUtils.equals(EvalfinishtypeEnum.HANDWORK_INPUT.getType(), evalFinishType)
                || HRStringUtils.equals(EvalfinishtypeEnum.NOPART_EVAL.getType(), evalFinishType)) {
            //手工录入或未参与评估时，没有评估记录
            getView().getParentView().showTipNotification(ResManager.loadKDString(
                    "当前评估对象未参与评估流程，没有评估记录。", "CompleteActEvalRecordEdit_0", "opmc-epa-formplugin"));
            // sendFormAction forwards this view's pending actions to the parent view, so the tip
            // queued on the parent is delivered before this page closes; the return then skips all
            // caching and rendering, which leaves the page cache keys unset.
            getView().sendFormAction(getView().getParentView());
            getView().close();
            return;
        }
        // 考核表单id
        Long assessFormId = getModel().getDataEntity().getLong("activity.assessform.id");
        // The page cache stores strings, so the long id is written as text; afterDoOperation
        // parses it back, while tabSelected passes the text unchanged.
        getPageCache().put("assessform.id", String.valueOf(assessFormId));
        // The application service is created locally, and the helper methods each create their own
        // instance, so no service state is shared between calls.
        ActEvalObjDetailApplicationService APP_SERVICE =
                new ActEvalObjDetailApplicationService();
        //考核表单
        DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
        //存入缓存数值精度和带分类型
        getPageCache().put("numaccuracy", assessformDy.getString("numaccuracy"));
        // The precision and scale type are cached only for the modification-record tab, which
        // reads them back in tabSelected.
        getPageCache().put("scaletype", assessformDy.getString("scaletype"));
        //执行考核方案
        DynamicObject executeScheme = APP_SERVICE.queryExecuteScheme(getModel().getDataEntity().getLong("activity.executescheme.id"));
        //设置右上部信息
        setActivityInfo(executeScheme, assessformDy);
        //设置人员头像信息
        setPersonInfo();
        //显示考核结果
        showEvaluationView(assessformDy);
        //显示流程信息
        showProcessInfoView();
        //是否允许超高限分
        showAllowexceed(assessformDy);
        //考核修改记录是否显示
        showUpdateDetail();
        //设置标题名称
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("“{0}”的考核完成详情页",
                "CompleteActEvalRecordEdit_1", "opmc-epa-formplugin",
                getModel().getDataEntity().getString("employee.name"))));
    }

    /**
     * 考核修改记录是否显示
     */
    private void showUpdateDetail() {
        //主键id
        Long evalObjId = getModel().getDataEntity().getLong("id");
        // Score-modification records are matched by the evaluated object's primary key through the
        // actevalobj field, and only their ids are fetched because only their existence matters.
        QFilter qFilter = new QFilter("actevalobj", "=", evalObjId);
        ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE =
                new ObjsetScoreRecordDomainService();
        DynamicObject[] objSetScoreRecords =
                OBJSET_SCORERECORD_ENTITY_SERVICE.query("id", new QFilter[]{qFilter});
        // A null or empty result hides the modification-record tab page; when records exist, the
        // tab keeps its default visibility.
        if (null == objSetScoreRecords || objSetScoreRecords.length <= 0) {
            //不显示考核修改记录tab
            getView().setVisible(Boolean.FALSE, "tabpageap1");
        }
    }

    /**
     * 显示是否超高限分
     *
     * @param assessformDy 考核表单
     */
    private void showAllowexceed(DynamicObject assessformDy) {
        //是否允许超评估上限
        boolean allowexceedupper = assessformDy.getBoolean("allowexceedupper");
        //是否允许超评估表下限
        boolean allowexceedlower = assessformDy.getBoolean("allowexceedlower");
        // Either flag is enough to show the hint label; when both are false the else branch hides
        // the whole allowexceedap panel.
        if (allowexceedupper == Boolean.TRUE || allowexceedlower == Boolean.TRUE) {
            //上限分
            BigDecimal maxScore = assessformDy.getBigDecimal("limitmaxscore");
            //下限分
            BigDecimal mincore = assessformDy.getBigDecimal("limitminscore");
            getView().setVisible(Boolean.TRUE, "allowexceedap");
            Tips tips = new Tips();
            tips.setTitle(null);
            tips.setTriggerType("hover");
            tips.setShowIcon(Boolean.FALSE);
            tips.setType("text");
            LocaleString content = null;
            // Only the lower limit can be exceeded here, so the tooltip holds only the lower
            // score, with trailing zeros removed; a stored 60.00, for example, is shown as 60.
            if (allowexceedupper == Boolean.FALSE) {
                String allowexceedlowerTips = ResManager.loadKDString("评估表下限分：%s", "CompleteActEvalRecordEdit_3",
                        "opmc-epa-formplugin", mincore.stripTrailingZeros().toPlainString());
                content = new LocaleString(allowexceedlowerTips);
            } else {
                String allowexceedupperStr = ResManager.loadKDString("评估表上限分：%1$s%2$s", "CompleteActEvalRecordEdit_2",
                        "opmc-epa-formplugin", maxScore.stripTrailingZeros().toPlainString(), "\r\n");
                String allowexceedlowerStr = ResManager.loadKDString("评估表下限分：%s", "CompleteActEvalRecordEdit_3",
                        "opmc-epa-formplugin", mincore.stripTrailingZeros().toPlainString());
                // The upper text has a second placeholder filled with a CRLF, so when both limits
                // apply the lower line starts on a new line; with only the upper limit enabled,
                // the lower text becomes an empty string and the tooltip ends with that line
                // break.
                String allowexceedlowerTips = allowexceedlower == Boolean.TRUE ?
                        allowexceedlowerStr : "";
                content = new LocaleString(allowexceedupperStr + allowexceedlowerTips);
            }
            tips.setContent(content);
            tips.setPlace("right");
            // The hover tooltip is attached to the allowexceedlab label inside the panel made
            // visible above, and it is placed to the label's right.
            Label allowexceedAP = (Label) getControl("allowexceedlab");
            allowexceedAP.addTips(tips);
        } else {
            getView().setVisible(Boolean.FALSE, "allowexceedap");
        }
    }

    /**
     * 显示流程信息
     */
    private void showProcessInfoView() {
        // The flow-information tab is made the active page; its content is loaded by tabSelected
        // when the tabpageap key is selected.
        Tab tab = (Tab) getControl("tabap");
        tab.activeTab("tabpageap");
    }

    /**
     * 设置人员头像信息
     */
    private void setPersonInfo() {
        DynamicObject evalObj = getView().getModel().getDataEntity();
        Image headSculpture = (Image) this.getView().getControl("headsculpture");
        // The stored avatar path is turned into a full image URL by the HR utility before it is
        // set on the image control.
        headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("employee.headsculpture")));
        setLabelText("name", evalObj.getString("employee.name"));
        setLabelText("number", evalObj.getString("employee.empnumber"));
        //组织
        String adminorgName = evalObj.getString("perffilev.adminorg.name");
        // A missing organisation name hides both the label and its separator line, so no empty
        // field or dangling divider is left; the position block below follows the same rule.
        if (adminorgName != null) {
            setLabelText("adminorg", adminorgName);
        } else {
            getView().setVisible(Boolean.FALSE, "adminorg", "adminorgline");
        }
        //岗位
        String positonName = evalObj.getString("perffilev.position.name");
        if (positonName != null) {
            setLabelText("position", positonName);
        } else {
            getView().setVisible(Boolean.FALSE, "position", "positionline");
        }
    }

    /**
     * 显示中部考核结果区域
     *
     * @param assessformDy
     */
    private void showEvaluationView(DynamicObject assessformDy) {
        // 显示考核区域
        showAreaEvaluationView(assessformDy);
        // 显示综合考核区域
        showSumAreaView(assessformDy);
    }

    /**
     * 设置右侧部分活动、方案、归属考核组等信息
     *
     * @param executeSchemeDy 执行考核方案DO
     * @param assessformDy    考核表单
     */
    private void setActivityInfo(DynamicObject executeSchemeDy, DynamicObject assessformDy) {
        // The activity reference comes from the bound evaluated object, while the score system and
        // calculation way come from the assessment form passed in by afterBindData.
        DynamicObject activityDy = getModel().getDataEntity().getDynamicObject("activity");
        setLabelText("activitynamelab", activityDy.getString("name"));
        setLabelText("periodlab", activityDy.getString("period"));
        setLabelText("scoresystemlab", assessformDy.getString("scoresystem.name"));
        // The stored calculation-way code is mapped to its enum, and the enum's display text is
        // shown instead of the raw code.
        setLabelText("scorecalcwaylab", ScoreCalcWayEnum.getScoreCalcWay(assessformDy.getString("scorecalcway")).getText());
        // The scheme may be null; in that case the panel holding the assessment scope is hidden
        // instead of showing an empty scope.
        if (null != executeSchemeDy) {
            setLabelText("assessscopelab", executeSchemeDy.getString("assessscope.name"));
        } else {
            getView().setVisible(Boolean.FALSE, "flexpanelap7");
        }
    }

    /**
     * 显示所有考核区域
     *
     * @param assessformDy 考核表单
     */
    private void showAreaEvaluationView(DynamicObject assessformDy) {
        // Area instances are keyed by their area configuration id; if two rows share a
        // configuration, the merge function keeps the later row, so for two rows with areaconf 5
        // the second one wins.
        DynamicObjectCollection areaEntry = getModel().getEntryEntity("areaentry");
        // KEY：考核区域配置,VALUE：考核区域实例
        Map<Long, DynamicObject> areaInsMap = areaEntry.stream()
                .collect(Collectors.toMap(areaIns -> areaIns.getLong("areaconf"), Function.identity(), (v1, v2) -> v2));

        // A column container is built on the server side, and one child panel per rendered area is
        // added to it in the loop.
        FlexPanelAp assTableFlex = new HRFlexPanelAp.Builder("asstableap").setDirection("column")
                .setAlignItems("stretch").setJustifyContent("flex-start").setWrap(false).setGrow(0).setShrink(0).build();
        //区域配置明细s
        DynamicObjectCollection areaConfEntry = assessformDy.getDynamicObjectCollection("areaconfentry");
        ActEvalObjDetailApplicationService APP_SERVICE =
                new ActEvalObjDetailApplicationService();
        // The loop runs over the form's area configurations, not over the bound instances, so the
        // display order follows the configuration order.
        for (int i = 0; i < areaConfEntry.size(); i++) {
            DynamicObject areaConf = areaConfEntry.get(i);
            // 区域注册方案
            DynamicObject areaReg = areaConf.getDynamicObject("areareg");
            Long areaRegId = areaReg.getLong("id");
            // The registration id selects the area type, and that type decides both how the
            // instance id is found and which result page is opened.
            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);

            //如果是自定义区域，直接取自定义区域表数据
            Long areaInstanceId;
            // Custom areas take the newest custom-area record for this object and configuration as
            // the instance id, and are skipped when no record exists.
            if (areaRegEnum == AreaRegEnum.CUSTOM_AREA) {
                DynamicObject customAreaEval = APP_SERVICE.queryLastCustomAreaRecordByObj(
                        (Long) getModel().getDataEntity().getPkValue(), areaConf.getLong("areaconf"));
                if (ObjectUtils.isEmpty(customAreaEval)) {
                    continue;
                }
                areaInstanceId = (Long) customAreaEval.getPkValue();
            } else {
                // Other areas take the instance id from the bound area entry and are skipped when
                // the instance has no indicators, so areas without indicators get no panel.
                DynamicObject areaIns = areaInsMap.get(areaConf.getLong("areaconf"));
                areaInstanceId = areaIns.getLong("areains");
                DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaInstanceId, areaRegEnum);
                if (indicatorDys == null || indicatorDys.length == 0) {
                    continue;
                }
            }

            // Panel keys use the configuration index, so skipped areas leave gaps; with the second
            // area skipped, the keys are asstableap0 and asstableap2.
            String assTableItem = "asstableap" + i;
            FlexPanelAp tableItemAp = new HRFlexPanelAp.Builder(assTableItem).setShrink(0).setGrow(0).setBackColor("#ffffff").build();
            // The panel is registered in the container before the form targeting its key is
            // opened; the container metadata itself is pushed once after the loop.
            assTableFlex.getItems().add(tableItemAp);

            // Each area type names its own result page, which is opened in view status inside the
            // panel just created.
            String formId = areaRegEnum.getEvalResultPageId();
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setPkId(areaInstanceId);
            showParameter.setFormId(formId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(assTableItem);
            // The close callback uses the form id as its action id, so a returning form can be
            // identified by the page it came from.
            showParameter.setCloseCallBack(new CloseCallBack(this, formId));
            // Besides the instance primary key, the embedded page gets its area configuration id
            // and the form-level settings added by setAssessFormParamInfo.
            showParameter.setCustomParam("confid", areaConf.getLong("areaconf"));
            setAssessFormParamInfo(assessformDy, showParameter);
            showParameter.setHasRight(true);
            getView().showForm(showParameter);
        }
        // The container is sent to the client once with every child panel that the in-container
        // forms target; with no rendered areas it is sent empty.
        getView().updateControlMetadata(assTableFlex.getKey(), assTableFlex.createControl());
    }

    /**
     * 工具类，通过标签名称设置文本
     *
     * @param label 标签名称
     * @param text  文本
     */
    private void setLabelText(String label, String text) {
        // The control is looked up by key and cast to a label; every label text on this page goes
        // through this helper.
        Label labelControl = (Label) getControl(label);
        labelControl.setText(text);
    }


    /**
     * 显示综合评估区域
     *
     * @param assessformDy 考核表单
     */
    private void showSumAreaView(DynamicObject assessformDy) {
        ActEvalObjDetailApplicationService APP_SERVICE =
                new ActEvalObjDetailApplicationService();
        //综合考核配置
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessformDy.getLong("sumconf"));
        // The summary panels are shown or hidden before the early return, so a configuration that
        // is not shown in the flow leaves them hidden and skips all summary queries.
        boolean isShowInFlow = sumConf.getBoolean("isshowinflow");
        //是否流程显示
        getView().setVisible(isShowInFlow, "sumareaflex", "topsumareaap");
        if (!isShowInFlow) {
            return;
        }
        //综合考核记录
        DynamicObject[] sumAreaEvalRecords = APP_SERVICE.querySumAreaEvalRecord(getModel().getDataEntity().getLong("id"));
        //展示SOP LOP字段的值
        showSopLopField(assessformDy, sumConf);

        showSumAreaEvalRecordView(assessformDy, sumAreaEvalRecords, sumConf);

        // The description becomes a hover tooltip on the summary area name, titled with the area's
        // custom name; an empty description leaves the label without a tooltip.
        String desc = sumConf.getString("description");
        if (HRStringUtils.isNotEmpty(desc)) {
            // Tips are applied by updating the control metadata under the tips property, not
            // through a label method as in showAllowexceed.
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setTitle(new LocaleString(sumConf.getString("areacustname")));
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(desc));
            tips.setIconClassName("kdfont kdfont-gengduo2");
            tips.setPlace("right");
            props.put("tips", tips);
            getView().updateControlMetadata("sumareanamelab", props);
        }
    }

    /**
     * 展示SOP LOP字段的值
     *
     * @param ruleDy
     * @param sumConf
     */
    private void showSopLopField(DynamicObject ruleDy, DynamicObject sumConf) {
        // The full activity is queried here because the three flags it needs are read by the keys
        // defined at the top of the class.
        Long activityId = getModel().getDataEntity().getLong("activity.id");
        AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE =
                new AssessActivityApplicationService();
        DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        boolean isgenextmpsop = activity.getBoolean(IS_GENEXTMPSOP);
        String mpsopcategory = activity.getString(MPSOPCATEGORY);
        // 流程ID
        long flowId = getModel().getDataEntity().getLong("activity.perfworkflow.id");
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
                new ActEvalObjManageApplicationService();
        DynamicObject perfWorkflow = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowById(flowId);
        DynamicObjectCollection nodeCols = perfWorkflow.getDynamicObjectCollection("entryentity");

        // Each flag takes the isshow value of its node entry; a node missing from the workflow
        // leaves its flag false, and a node listed twice keeps the value of the last entry.
        boolean haveSum = false; //绩效综合节点是否存在
        boolean haveTarget = false;//目标设置节点是否存在，包含绩效公式设置
        boolean haveEval = false;//评估流程节点是否存在
        for (DynamicObject dy : nodeCols) {
            long node = dy.getDynamicObject("node").getLong("id");
            if (NodeTabMapEnum.PERF_SUM.getNodeId() == node) {
                haveSum = dy.getBoolean("isshow");
            } else if (NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId() == node) {
                haveTarget = dy.getBoolean("isshow");
            } else if (NodeTabMapEnum.EVAL_PROCESS.getNodeId() == node) {
                haveEval = dy.getBoolean("isshow");
            }
        }

        ActEvalObjDetailApplicationService APP_SERVICE =
                new ActEvalObjDetailApplicationService();
        // The performance-level combo items of the assessment form let the stored LOP value be
        // shown as its caption; a value without a matching item becomes an empty string.
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule((Long) ruleDy.getPkValue());
        //SOP
        BigDecimal sopVal = getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.SOP.getCode());
        // Null scores become empty strings, so the blank checks below hide the separator lines; a
        // score such as 85.50 is shown as 85.5.
        String sop = sopVal == null ? "" : sopVal.stripTrailingZeros().toPlainString();
        //LOP
        String lop = getModel().getDataEntity().getString(AssessScoreAbbrEnum.LOP.getCode());
        ComboItem comboItem = perfLevelItems.stream().filter(item -> HRStringUtils.equals(lop, item.getValue())).findAny().orElse(null);
        String lopStr = comboItem == null ? "" : comboItem.getCaption().getLocaleValue();
        //FSOP
        BigDecimal fsopVal = getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.FSOP.getCode());
        String fsop = fsopVal == null ? "" : fsopVal.stripTrailingZeros().toPlainString();
        //FLOP
        String flop = getModel().getDataEntity().getString(AssessScoreAbbrEnum.FLOP.getCode());
        // FLOP is not looked up in the combo items; it is mapped through the service with the
        // object's FLOP level id to get its display text.
        long flopLevel = getModel().getDataEntity().getLong("floplevel.id");
        String flopResult = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getMappingResultByMplop(flopLevel, flop);

        // Only an activity with isgenextmpsop set and category Y enters the multi-node branch;
        // every other activity shows FSOP and FLOP at the top and hides the yearly block.
        if (isgenextmpsop && "Y".equals(mpsopcategory)) {
            // 年度多节点, 这里页面展示部分要分情况
            //1. 绩效综合节点 + 评估流程节点/目标设置节点
            //2. 绩效综合节点
            //3. 评估流程节点/目标设置节点
            if (haveSum && (haveEval || haveTarget)) {
                // With a summary node plus an evaluation or target node, the mpgenway value picks
                // the top pair: 1 shows SOP and the LOP caption, 2 shows FSOP and the mapped FLOP,
                // and any other value leaves the top labels as bound.
                String mpgenway = activity.getString(MPGENWAY);
                if ("1".equals(mpgenway)) {
                    setLabelText("topsoplabel", sop);
                    setLabelText("toploplabel", lopStr);
                    getView().setVisible(StringUtils.isNotBlank(sop) && StringUtils.isNotBlank(lopStr), "oseline");
                } else if ("2".equals(mpgenway)) {
                    setLabelText("topsoplabel", fsop);
                    setLabelText("toploplabel", flopResult);
                    //补充条件，fsop不为empty或null时显示
                    getView().setVisible(StringUtils.isNotBlank(fsop) && StringUtils.isNotBlank(flopResult), "oseline");
                }
                // In this case the yearly block always shows FSOP and the mapped FLOP, and its
                // separator is visible only when both are non-blank.
                setLabelText("yearscore", fsop);
                setLabelText("yeargrade", flopResult);
                //补充条件，yearscore不为empty或null时显示
                getView().setVisible(StringUtils.isNotBlank(fsop) && StringUtils.isNotBlank(flopResult), "oselineyear");
            } else if (!haveSum && (haveEval || haveTarget)) {
                // With an evaluation or target node but no summary node, the top labels show FSOP and FLOP
                // and the yearly block is hidden; any remaining node mix leaves the top labels and
                // the yearly block unchanged.
                setLabelText("topsoplabel", fsop);
                setLabelText("toploplabel", flopResult);
                getView().setVisible(Boolean.FALSE, "yearflex");
            }
        } else {
            // Outside the multi-node case, the separator is shown only when both FSOP and the
            // mapped FLOP are non-blank.
            setLabelText("topsoplabel", fsop);
            setLabelText("toploplabel", flopResult);
            //补充条件，fsop、flopResult不为empty或null时显示
            getView().setVisible(StringUtils.isNotBlank(fsop) && StringUtils.isNotBlank(flopResult), "oseline");
            getView().setVisible(Boolean.FALSE, "yearflex");
        }

        // The bottom pair always shows SOP and the LOP caption, whichever branch set the top
        // labels.
        setLabelText("bottomsoplabel", sop);
        setLabelText("bottomloplabel", lopStr);

        // Field configuration overrides the visibility set above: without an ose field every score
        // label and its separators are hidden, and without an ole field every grade label and its
        // separators are hidden.
        DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");
        boolean isExistOse = filedEntry.stream().anyMatch(filedInfo ->
                HRStringUtils.equals("ose", filedInfo.getDynamicObject("areafield").getString("number")));
        boolean isExistOle = filedEntry.stream().anyMatch(filedInfo ->
                HRStringUtils.equals("ole", filedInfo.getDynamicObject("areafield").getString("number")));
        if (!isExistOse) {
            getView().setVisible(Boolean.FALSE, "topsoplabel", "bottomsopflex", "oseline",
                    "yearscore", "oselineyear");
        }
        if (!isExistOle) {
            getView().setVisible(Boolean.FALSE, "toploplabel", "bottomlopflex", "oseline",
                    "yeargrade", "oselineyear");
        }
        // When neither field is configured, the two headings above the SOP and LOP values are
        // hidden as well.
        if (!isExistOse && !isExistOle) {
            //SOP/LOP
            getView().setVisible(Boolean.FALSE, "assessscopelab111", "assessscopelab11");
        }
    }

    /**
     * 综合区域考核记录信息
     *
     * @param ruleDy
     * @param sumAreaEvalRecords
     * @param sumConf
     */
    private void showSumAreaEvalRecordView(DynamicObject ruleDy,
                                           DynamicObject[] sumAreaEvalRecords,
                                           DynamicObject sumConf) {
        // Only records whose flow task is processed are passed to the utility that builds the card
        // entry rows.
        List<DynamicObject> recordList = Arrays.stream(sumAreaEvalRecords).filter(record ->
                StringUtils.equals(record.getString("flowrutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode()))
                .collect(Collectors.toList());
        DynamicObjectCollection sumRecordEntry =
                EvalResultViewUtils.initRecordEntryData(getView(), ruleDy, recordList);
        // 没有数据隐藏拥有综合考核区域
        if (ObjectUtils.isEmpty(sumRecordEntry)) {
            // With no rows built, the record panels stay visible only if a processed record
            // existed; with no processed records at all, they are hidden.
            getView().setVisible(!ObjectUtils.isEmpty(recordList), "recordopap", "sumarearecordap");
            return;
        }
        CardEntry sumRecordCard = (CardEntry) getControl("sumrecordentry");
        DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");
        // Every node id starts mapped to TRUE, so the first row of each node shows the node name
        // and later rows hide it; rows with node ids A, A, B show the name on rows 0 and 2 only.
        Map<Long, Boolean> nodeIdMap = sumRecordEntry.stream()
                .collect(Collectors.toMap(
                        filedInfo -> filedInfo.getLong("flowrunode.id"),
                        filedInfo -> Boolean.TRUE,
                        (v1, v2) -> v1));
        for (int i = 0; i < sumRecordEntry.size(); i++) {
            Long nodeId = sumRecordEntry.get(i).getLong("flowrunode.id");
            if (nodeIdMap.get(nodeId)) {
                nodeIdMap.put(nodeId, Boolean.FALSE);
            } else {
                // 隐藏节点名称
                sumRecordCard.setChildVisible(false, i, "nodeinfoap");
            }
            // The evaluation-detail link shows on the first row only, and all field panels and the
            // cross-node mark are hidden here so that only configured fields become visible again
            // below.
            sumRecordCard.setChildVisible(i == 0, i, "evaldetaillab");
            sumRecordCard.setChildVisible(false, i, "oseap", "oleap", "evalap", "iscrosslab");
            // The node weight is hidden on each row where the utility finds it empty.
            EvalResultViewUtils.hideFieldIfNull(sumRecordCard, sumRecordEntry, i, "nodeweight");
        }
        // 按综合配置字段设置卡片分录的显示
        for (DynamicObject filedInfo : filedEntry) {
            // The configured field number selects the controls, because the panel key is the
            // number plus ap and the heading label key is the number plus lab.
            DynamicObject filed = filedInfo.getDynamicObject("areafield");
            String filedKey = filed.getString("number");
            int size = sumRecordEntry.size();
            for (int i = 0; i < size; i++) {
                boolean isCross = sumRecordEntry.get(i).getBoolean("flowrunode.iscrossnode");
                // Cross-node rows hide their evaluation info and the adjacent panel and show the
                // cross-node mark, so configured fields never appear on those rows.
                if (isCross) {
                    sumRecordCard.setChildVisible(Boolean.FALSE, i, "evalinfoap");
                    sumRecordCard.setChildVisible(Boolean.FALSE, i, "cardentryflexpanelap8");
                    sumRecordCard.setChildVisible(Boolean.TRUE, i, "iscrosslab");
                } else {
                    // On normal rows the configured field's panel becomes visible, and the eval
                    // field is hidden again on rows where its value is empty.
                    sumRecordCard.setChildVisible(Boolean.TRUE, i, filedKey + "ap");
                    // eval字段如果是空值，单独隐藏
                    if (HRStringUtils.equals(filedKey, "eval")) {
                        EvalResultViewUtils.hideFieldIfNull(sumRecordCard, sumRecordEntry, i, filedKey);
                    }
                }
            }
            Label filedNameLab = (Label) getView().getControl(filedKey + "lab");
            String fieldCustName = filedInfo.getString("fieldcustname");
            String fieldName = StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
            // The heading uses the custom field name when it is set and the field's own name
            // otherwise, followed by a full-width colon; for example, ole with no custom name gets
            // its default name plus the colon.
            filedNameLab.setText(fieldName + "：");
        }
    }

    /**
     * 设置传递到考核配置参数
     *
     * @param assessFormDy
     * @param showParameter
     */
    private void setAssessFormParamInfo(DynamicObject assessFormDy, BaseShowParameter showParameter) {
        // Every embedded area result form gets the same form-level settings as custom parameters,
        // and the score system is passed as its id.
        showParameter.setCustomParam("ruleid", assessFormDy.getLong("id"));
        showParameter.setCustomParam("scorecalcway", assessFormDy.getString("scorecalcway"));
        showParameter.setCustomParam("evalway", assessFormDy.getString("evalway"));
        showParameter.setCustomParam("numaccuracy", assessFormDy.getString("numaccuracy"));
        showParameter.setCustomParam("scoresystem", assessFormDy.getDynamicObject("scoresystem").getLong("id"));
        showParameter.setCustomParam("scaletype", assessFormDy.getString("scaletype"));
        showParameter.setCustomParam("issupcalcsum", assessFormDy.getBoolean("issupcalcsum"));
        showParameter.setCustomParam("consistentwitharea", assessFormDy.getBoolean("consistentwitharea"));
    }

    @Override
    public void registerListener(EventObject e) {
        // The tab listener must be registered here, or tabSelected never runs and neither tab page
        // gets its embedded form.
        super.registerListener(e);
        Tab tab = (Tab) this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * Each tab page opens its form inside itself, keyed by the same name as the tab page; any
     * other tab key does nothing.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if (HRStringUtils.equals("tabpageap", tabKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_evaluatingprocessnode");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("tabpageap");
            // The process-node form gets the primary key of the object's flow instance and a flag
            // telling it the request comes from the completion page.
            parameter.setCustomParam("FLOW_RU_ID", this.getModel().getDataEntity().getDynamicObject("evalflowins").getPkValue());
            parameter.setCustomParam("isFromComplete", Boolean.TRUE);
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        } else if (HRStringUtils.equals("tabpageap1", tabKey)) {
            // The modification-record form gets the object id and the three values cached in
            // afterBindData; these are passed as cached strings, so the form id is text here,
            // unlike the long passed in afterDoOperation.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_complete_evalmodinfo");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("tabpageap1");
            //考核对象ID
            parameter.setCustomParam("epa_actevalobj", this.getModel().getDataEntity().getLong("id"));
            //考核表单的id
            parameter.setCustomParam("assessform.id", this.getPageCache().get("assessform.id"));
            //数值精度
            parameter.setCustomParam("numaccuracy", this.getPageCache().get("numaccuracy"));
            //带分类型
            parameter.setCustomParam("scaletype", this.getPageCache().get("scaletype"));
            // Each selection builds a fresh parameter and opens the form again in the same tab
            // page.
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }
    }

}
