/*
 * Builds the read-only evaluation-record detail page for one evaluated employee in an activity.
 * After data binding, it loads the activity's assessment form and execution scheme, fills the
 * header labels, and embeds a result page for each evaluation area. It also embeds the
 * summary-area records and a head-info page, and selects the process tab. Objects finished by
 * manual input or that did not take part get a tip on the parent view instead, and the page
 * closes. Values cached in afterBindData are read later by tabSelected, which embeds the
 * process-node page or the re-evaluation page into the chosen tab.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public final class ActEvalRecordEdit extends HRDataBaseEdit implements TabSelectListener {
    /**
     * Logs the summary-area settings, the incoming task id, and each summary record row id.
     */
    private static final Log LOG = LogFactory.getLog(ActEvalRecordEdit.class);

    /**
     * Only the "evaldetailview" operation does extra work: it opens epa_sumarearecord_dv as a
     * modal with the assessment form id and activity id taken from this record's activity. Every
     * other key only runs the base handling.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if(HRStringUtils.equals(operateKey, "evaldetailview")){
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("epa_sumarearecord_dv");
            // The dotted path reads the id through the activity reference into its assessment
            // form.
            showParameter.setCustomParam("assessformId",this.getModel().getDataEntity().getLong("activity.assessform.id"));
            showParameter.setCustomParam("activityId",this.getModel().getDataEntity().getLong("activity.id"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String evalFinishType = (String) this.getModel().getValue("evalfinishtype");
        // Only objects that went through the evaluation flow have a record to show; the tip text
        // in the else branch states that the other two finish types have none.
        if(!HRStringUtils.equals(EvalfinishtypeEnum.HANDWORK_INPUT.getType(),evalFinishType)&&
                !HRStringUtils.equals(EvalfinishtypeEnum.NOPART_EVAL.getType(),evalFinishType)){
            //查询评估表信息
            Long assessFormId = this.getModel().getDataEntity().getLong("activity.assessform.id");
            // The page cache stores strings, so the id is stored as text. tabSelected reads it
            // back when the re-evaluation tab is opened, which can happen long after binding.
            this.getPageCache().put("assessform.id",String.valueOf(assessFormId));
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
            // Precision and scale type are cached for the same reason and are forwarded unchanged
            // to the re-evaluation page.
            this.getPageCache().put("numaccuracy",assessformDy.getString("numaccuracy"));
            this.getPageCache().put("scaletype",assessformDy.getString("scaletype"));
            //设置执行方案信息
            DynamicObject executeScheme = APP_SERVICE.queryExecuteScheme(this.getModel().getDataEntity().getLong("activity.executescheme.id"));
            this.setActivityInfo(executeScheme, assessformDy);
            this.setPersonInfo();
            //展示评价视图
            this.showEvaluationView(assessformDy);
            //展示评价流程视图
            this.showProcessInfoView();
            this.showAllowexceed(assessformDy);
            this.showUpdateDetail();
            this.showHeadInfo();
            // The {0} placeholder in the localized title is filled with the employee's name.
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("“{0}”的评估记录详情页", "ActEvalRecordEdit_1", "opmc-epa-formplugin",
                    new Object[]{this.getModel().getDataEntity().getString("employee.name")})));
        }else{
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("当前评估对象未参与评估流程，没有评估记录。", "ActEvalRecordEdit_0", "opmc-epa-formplugin", new Object[0]));
            // Sends the parent view's queued actions, including the tip just raised, to the client
            // before this view is closed.
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }

    //若未设置，则复评tab隐藏
    private void showUpdateDetail() {
        // The record's own primary key is the evaluated-object id that score records point to
        // through actevalobj.
        Long evalObjId = this.getModel().getDataEntity().getLong("id");
        QFilter qFilter = new QFilter("actevalobj","=",evalObjId);
        // Limits the query to assessment nodes in the node-id set mapped to the evaluation-process
        // tab.
        QFilter nodeFilter = new QFilter("assessnode","in", NodeTabMapEnum.EVAL_PROCESS.getNodeId());
        ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = new ObjsetScoreRecordDomainService();
        // Only ids are fetched because the result is used purely as an existence check.
        DynamicObject[] objSetScoreRecords = OBJSET_SCORERECORD_ENTITY_SERVICE.query("id", new QFilter[]{qFilter, nodeFilter});
        // With no score record on those nodes, the re-evaluation tab tabpageap1 is hidden, so
        // tabSelected can never be asked to load it.
        if(null==objSetScoreRecords||objSetScoreRecords.length<=0){
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabpageap1"});
        }
    }

    //复评是否名额占用，始终隐藏
    private void showAllowexceed(DynamicObject assessformDy) {
        // The parameter is not consulted; the panel is hidden for every form.
        this.getView().setVisible(Boolean.FALSE, new String[]{"allowexceedap"});
    }

    private void showProcessInfoView(){
        Tab tab = this.getControl("tabap");
        // Makes the process tab the one shown first when the page opens.
        tab.activeTab("tabpageap");
    }

    private void setPersonInfo(){
        DynamicObject evalObj = this.getView().getModel().getDataEntity();
        Image headSculpture = (Image)this.getView().getControl("headsculpture");
        headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("employee.headsculpture")));
        this.setLabelText("name",evalObj.getString("employee.name"));
        this.setLabelText("number",evalObj.getString("employee.empnumber"));
        String adminorgName = evalObj.getString("perffilev.adminorg.name");
        // A missing organization hides both the label and its separator line rather than showing a
        // blank; the position below follows the same rule.
        if(adminorgName != null){
            this.setLabelText("adminorg",adminorgName);
        }else{
            this.getView().setVisible(Boolean.FALSE,new String[]{"adminorg","adminorgline"});
        }
        String positonName = evalObj.getString("perffilev.position.name");
        if(positonName != null){
            this.setLabelText("position",positonName);
        }else{
            this.getView().setVisible(Boolean.FALSE,new String[]{"position","positionline"});
        }
    }

    /**
     * Per-area result pages are built first, then the summary area.
     */
    private void showEvaluationView(DynamicObject assessformDy){
        showAreaEvaluationView(assessformDy);
        showSumAreaView(assessformDy);
    }

    private void setActivityInfo(DynamicObject executeSchemeDy, DynamicObject assessformDy) {
        DynamicObject activityDy = this.getModel().getDataEntity().getDynamicObject("activity");
        this.setLabelText("activitynamelab",activityDy.getString("name"));
        this.setLabelText("periodlab",activityDy.getString("period"));
        // With no execution scheme, the scope label shows an empty string.
        this.setLabelText("assessscopelab",executeSchemeDy != null ? executeSchemeDy.getString("assessscope.name") : "");
        this.setLabelText("scoresystemlab",assessformDy.getString("scoresystem.name"));
        // The stored calculation-way code is turned into display text through the enum.
        this.setLabelText("scorecalcwaylab", ScoreCalcWayEnum.getScoreCalcWay(assessformDy.getString("scorecalcway")).getText());
    }

    private void showAreaEvaluationView(DynamicObject assessformDy){
        DynamicObjectCollection areaEntry = this.getModel().getEntryEntity("areaentry");
        // Keys area-entry rows by area configuration id. If two rows share an id, the later one
        // wins: rows (5,A),(5,B) give 5→B.
        Map<Long, DynamicObject> areaInsMap = areaEntry.stream().collect(Collectors.toMap(areaInsItem -> areaInsItem.getLong("areaconf"), Function.identity(),(v1,v2)->v2));
        // The asstableap container is rebuilt as a non-wrapping column, gets one child panel per
        // area that is shown, and is pushed to the client once the loop ends.
        FlexPanelAp assTableFlex = new HRFlexPanelAp.Builder("asstableap").setDirection("column").setAlignItems("stretch").setJustifyContent("flex-start").setWrap(false).setGrow(0).setShrink(0).build();
        DynamicObjectCollection areaConfEntry = assessformDy.getDynamicObjectCollection("areaconfentry");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // The loop index names each child panel, so skipped areas leave gaps in the names. For
        // example, if area 1 is skipped, the panels are asstableap0 and asstableap2.
        for(int i =0; i< areaConfEntry.size(); i++){
            DynamicObject areaConf = areaConfEntry.get(i);
            DynamicObject areaReg = areaConf.getDynamicObject("areareg");
            Long areaRegId = areaReg.getLong("id");
            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
            Long areaInstanceId;
            // Custom areas are shown from the latest custom-area record for this object and
            // configuration. When no such record exists, the area is skipped.
            if(areaRegEnum == AreaRegEnum.CUSTOM_AREA){
                DynamicObject customAreaEval = APP_SERVICE.queryLastCustomAreaRecordByObj(
                        (Long)this.getModel().getDataEntity().getPkValue(), areaConf.getLong("areaconf"));
                if(ObjectUtils.isEmpty(customAreaEval)){
                    continue;
                }
                // For custom areas, the record's own key becomes the primary key of the embedded
                // page.
                areaInstanceId = (Long)customAreaEval.getPkValue();
            }else {
                DynamicObject areaIns = areaInsMap.get(areaConf.getLong("areaconf"));
                // Other areas use the instance id held on the matching area-entry row.
                areaInstanceId = areaIns.getLong("areains");
                DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaInstanceId, areaRegEnum);
                // An area whose instance has no indicators is not shown.
                if(indicatorDys == null || indicatorDys.length == 0){
                    continue;
                }
            }
            String assTableItem = "asstableap" + i;
            // The child panel's key equals the target key below, so the embedded page lands inside
            // it on a white background.
            FlexPanelAp tableItemAp = new HRFlexPanelAp.Builder(assTableItem).setShrink(0).setGrow(0).setBackColor("#ffffff").build();
            assTableFlex.getItems().add(tableItemAp);
            // Each area type supplies its own result page id, so different area kinds open
            // different forms.
            String formId = areaRegEnum.getEvalResultPageId();
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setPkId(areaInstanceId);
            showParameter.setFormId(formId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(assTableItem);
            // The callback's action id is the embedded form id.
            showParameter.setCloseCallBack(new CloseCallBack(this, formId));
            showParameter.setCustomParam("confid", areaConf.getLong("areaconf"));
            // Every area page receives the same assessment-form settings, in addition to its own
            // confid.
            setAssessFormParamInfo(assessformDy, showParameter);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
        // The whole panel tree is sent once, after every child panel has been added.
        this.getView().updateControlMetadata(assTableFlex.getKey(), assTableFlex.createControl());
    }

    /**
     * Shared helper that every header and summary label goes through; the control is assumed to be
     * a Label.
     */
    private void setLabelText(String label,String text){
        Label activityNameLab = this.getControl(label);
        activityNameLab.setText(text);
    }

    private void showSumAreaView(DynamicObject assessformDy) {
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        //查询汇总区域配置信息
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessformDy.getLong("sumconf"));
        boolean isShowInFlow = sumConf.getBoolean("isshowinflow");
        LOG.info("showSumAreaView info : {}","formId:"+assessformDy.getPkValue()+" | "+"sumConfId:"+sumConf.getPkValue()
        +" | "+"isShowInFlow:"+isShowInFlow);
        //汇总区域展示标签（true展示 false隐藏）
        this.getView().setVisible(isShowInFlow,new String[]{"sumareaflex","topsumareaap"});
        if(!isShowInFlow){
            return;
        }
        //按评估对象id查询汇总区域评估记录
        DynamicObject[] sumAreaEvalRecords = APP_SERVICE.querySumAreaEvalRecord(this.getModel().getDataEntity().getLong("id"));
        // The score and level labels are filled before the record cards so their visibility is
        // already set.
        this.setSopAndOle(assessformDy,sumConf);
        this.showSumAreaEvalRecordView(assessformDy,sumAreaEvalRecords,sumConf);
        //设置汇总配置tip提示
        String desc  = sumConf.getString("description");
        // A hover tip titled with the area's custom name is attached to sumareanamelab only when a
        // description exists.
        if(HRStringUtils.isNotEmpty(desc)){
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setTitle(new LocaleString(sumConf.getString("areacustname")));
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(desc));
            tips.setIconClassName("kdfont kdfont-gengduo2");
            tips.setPlace("right");
            props.put("tips", tips);
            this.getView().updateControlMetadata("sumareanamelab",props);
        }
    }

    //设置顶部与底部显示的绩效分数与等级
    private void setSopAndOle(DynamicObject ruleDy,DynamicObject sumConf){
        // ruleDy is the assessment form; its precision and scale type decide how the overall score
        // is displayed.
        int numAccuracy = ruleDy.getInt("numaccuracy");
        // The enum's type is used as the legacy int rounding mode of BigDecimal.setScale. For
        // example, ROUND_HALF_UP with precision 2 turns 87.456 into "87.46".
        int roundingMode = ScalaTypeEnum.get(ruleDy.getString("scaletype")).getType();
        BigDecimal sopVal = this.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.SOP.getCode());
        // A missing score is shown as an empty string rather than "0".
        String sop = sopVal == null ? "" : sopVal.setScale(numAccuracy, roundingMode).toPlainString();
        this.setLabelText("topsoplabel",sop);
        this.setLabelText("bottomsoplabel",sop);
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule((Long)ruleDy.getPkValue());
        String lop = this.getModel().getDataEntity().getString((AssessScoreAbbrEnum.LOP.getCode()));
        // The stored level code is matched against the form's level combo items by value. Only the
        // matching caption is shown, and an empty string is shown when none matches.
        ComboItem comboItem = perfLevelItems.stream().filter(item -> HRStringUtils.equals(
                lop, item.getValue())).findAny().orElse(null);
        String lopStr = comboItem == null ? "" : comboItem.getCaption().getLocaleValue();
        this.setLabelText("toploplabel",lopStr);
        this.setLabelText("bottomloplabel",lopStr);
        DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");
        //查询汇总配置中是否存在该字段
        DynamicObject oseFiledInfo = filedEntry.stream().filter(filedInfo -> HRStringUtils.equals(
                "ose", filedInfo.getDynamicObject("areafield").getString("number"))).findFirst().orElse(null);
        boolean isExistOse = oseFiledInfo != null;
        DynamicObject oleFiledInfo = filedEntry.stream().filter(filedInfo -> HRStringUtils.equals(
                "ole", filedInfo.getDynamicObject("areafield").getString("number"))).findFirst().orElse(null);
        boolean isExistOLe = oleFiledInfo != null;
        this.getView().setVisible(isExistOse,new String[]{"bottomsopflex","topsoplabel"});
        this.getView().setVisible(isExistOLe,new String[]{"bottomlopflex","toploplabel"});
        // The separator between score and level appears only when both are configured and both
        // have text. For example, a configured score "87.46" with an empty level hides the line.
        this.getView().setVisible((isExistOse&& HRStringUtils.isNotEmpty(sop)) &&(isExistOLe&& HRStringUtils.isNotEmpty(lopStr)),new String[]{"oseline"});
    }

    private void showSumAreaEvalRecordView(DynamicObject ruleDy, DynamicObject[] sumAreaEvalRecords, DynamicObject sumConf) {
        // Only records whose flow task has the PROCESSED status are kept.
        List<DynamicObject> recordList = Arrays.stream(sumAreaEvalRecords).filter(record -> StringUtils.equals(record.
                getString("flowrutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode())).collect(Collectors.toList());
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        //查询评估表信息
        Long assessFormId = this.getModel().getDataEntity().getLong("activity.assessform.id");
        APP_SERVICE.queryAssessForm(assessFormId);
        //初始化汇总区域记录结果
        DynamicObjectCollection sumRecordEntry = EvalResultViewUtils.initRecordEntryData(this.getView(), ruleDy, recordList);
        if(ObjectUtils.isEmpty(sumRecordEntry)){
            // With no rows built, the record panels stay visible only if processed records exist:
            // no processed records hides them.
            this.getView().setVisible(!ObjectUtils.isEmpty(recordList),new String[]{"recordopap","sumarearecordap"});
            return;
        }
        CardEntry sumRecordCard = this.getControl("sumrecordentry");
        DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");
        // Every node id starts as TRUE, meaning not yet seen. Duplicate rows for one node collapse
        // to a single key.
        Map<Long,Boolean> nodeIdMap = sumRecordEntry.stream().
                collect(Collectors.toMap(sumRecordInfo -> sumRecordInfo.getLong("flowrunode.id"),
                        sumRecordInfo -> Boolean.TRUE,(v1,v2)->v1));
        //展示当前评估对象的流程节点，每个节点的评估项只展示一次，即遇到重复节点时，之后的重复节点隐藏节点行信息
        for(int i =0; i< sumRecordEntry.size(); i++){
            LOG.info("first sumRecordEntry id : {}",sumRecordEntry.get(i).getLong("id"));
            Long nodeId = sumRecordEntry.get(i).getLong("flowrunode.id");
            // The first row of a node flips its flag and keeps the node header, and later rows of
            // that node hide nodeinfoap. For example, nodes [A,A,B] hide the header only on row 1.
            if(nodeIdMap.get(nodeId)){
                nodeIdMap.put(nodeId,Boolean.FALSE);
            }else {
                sumRecordCard.setChildVisible(false,i,new String[]{"nodeinfoap"});
            }
            // The evaluation-detail caption appears only on the first card row.
            sumRecordCard.setChildVisible(i == 0,i,new String[]{"evaldetaillab"});
            //设置评估项分录隐藏
            sumRecordCard.setChildVisible(false,i,new String[]{"oseap","oleap","evalap","iscrosslab"});
            // Hides the node-weight field on rows where it has no value.
            EvalResultViewUtils.hideFieldIfNull(sumRecordCard,sumRecordEntry,i,"nodeweight");
        }
        // For each configured field, cross-node rows hide the whole evaluation block and show the
        // cross marker. Other rows show the field's panel, named field number plus "ap", for
        // example "ose" → "oseap".
        if(!filedEntry.isEmpty()){
            for (DynamicObject filedInfo : filedEntry) {
                //获取汇总配置的字段
                DynamicObject filed = filedInfo.getDynamicObject("areafield");
                String filedKey = filed.getString("number");
                //设置指定字段分录展示，指定隐藏
                int size = sumRecordEntry.size();
                for (int i =0;i<size;i++){
                    boolean isCross = sumRecordEntry.get(i).getBoolean("flowrunode.iscrossnode");
                    if(isCross){
                        sumRecordCard.setChildVisible(Boolean.FALSE,i,new String[]{"evalinfoap"});
                        sumRecordCard.setChildVisible(Boolean.TRUE,i,new String[]{"iscrosslab"});
                    }else {
                        sumRecordCard.setChildVisible(Boolean.TRUE,i,new String[]{filedKey+"ap"});
                        // The "eval" field is also hidden again on rows where its value is empty.
                        if(HRStringUtils.equals(filedKey,"eval")){
                            EvalResultViewUtils.hideFieldIfNull(sumRecordCard,sumRecordEntry,i,filedKey);
                        }
                    }
                }
                // The caption label is found as field number plus "lab". The null check lets
                // configured fields without a caption control pass through.
                Label filedNameLab = (Label) this.getView().getControl(filedKey + "lab");
                if(filedNameLab != null){
                    String fieldCustName = filedInfo.getString("fieldcustname");
                    // A custom field name takes precedence over the field's own name, and a
                    // full-width colon is appended.
                    String fieldName = StringUtils.isEmpty(fieldCustName)?filed.getString("name"):fieldCustName;
                    filedNameLab.setText(fieldName+"：");
                }
            }
        }else {
            // With no fields configured, only cross-node rows are marked; every field panel stays
            // hidden.
            int size = sumRecordEntry.size();
            for (int i =0;i<size;i++){
                boolean isCross = sumRecordEntry.get(i).getBoolean("flowrunode.iscrossnode");
                if(isCross){
                    sumRecordCard.setChildVisible(Boolean.FALSE,i,new String[]{"evalinfoap"});
                    sumRecordCard.setChildVisible(Boolean.TRUE,i,new String[]{"iscrosslab"});
                }
            }
        }
    }

    /**
     * Forwards the assessment form's scoring settings to each embedded area page. The form must
     * have a score system, since its id is read directly.
     */
    private void setAssessFormParamInfo(DynamicObject assessFormDy, BaseShowParameter showParameter) {
        showParameter.setCustomParam("ruleid", assessFormDy.getLong("id"));
        showParameter.setCustomParam("scorecalcway", assessFormDy.getString("scorecalcway"));
        showParameter.setCustomParam("evalway", assessFormDy.getString("evalway"));
        showParameter.setCustomParam("numaccuracy", assessFormDy.getString("numaccuracy"));
        showParameter.setCustomParam("scoresystem", assessFormDy.getDynamicObject("scoresystem").getLong("id"));
        showParameter.setCustomParam("scaletype",assessFormDy.getString("scaletype"));
        //是否参与汇总
        showParameter.setCustomParam("issupcalcsum",assessFormDy.getBoolean("issupcalcsum"));
        showParameter.setCustomParam("consistentwitharea", assessFormDy.getBoolean("consistentwitharea"));
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin on tabap so tab switches reach tabSelected.
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The process tab embeds epa_evaluatingprocessnode, keyed by the primary key of the
        // record's evaluation flow instance.
        if(HRStringUtils.equals("tabpageap",tabKey)){
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_evaluatingprocessnode");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("tabpageap");
            parameter.setCustomParam("FLOW_RU_ID",this.getModel().getDataEntity().getDynamicObject("evalflowins").getPkValue());
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }else if(HRStringUtils.equals("tabpageap1",tabKey)){
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_complete_evalmodinfo");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("tabpageap1");
            parameter.setCustomParam("epa_actevalobj",this.getModel().getDataEntity().getLong("id"));
            parameter.setCustomParam("assessform.id",this.getPageCache().get("assessform.id"));
            parameter.setCustomParam("numaccuracy",this.getPageCache().get("numaccuracy"));
            parameter.setCustomParam("scaletype",this.getPageCache().get("scaletype"));
            // Marks the embedded page as opened from the evaluation record, passed as the string
            // "1".
            parameter.setCustomParam("isEval","1");
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }
    }


    /**
     * Embeds the head-info layout in headinfoflex with this page's status, this record's key and
     * any incoming task id.
     */
    private void showHeadInfo() {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_headinfo_ly");
        showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        showParameter.setPkId(this.getModel().getDataEntity().getPkValue());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("headinfoflex");
        showParameter.setCustomParam("taskId", getTaskId());
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * Returns null when there is no show parameter or the taskId parameter is empty. A string such
     * as "1024" is parsed to 1024L, and any other value is cast to Long.
     */
    private Long getTaskId() {
        if (ObjectUtils.isEmpty(this.getView().getFormShowParameter())) {
            return null;
        }
        Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
        LOG.info("taskId: {}",taskId);
        if (ObjectUtils.isEmpty(taskId)) {
            return null;
        }
        long taskIdLong;
        if(taskId instanceof String){
            taskIdLong = Long.parseLong((String) taskId);
        }else {
            taskIdLong = (Long) taskId;
        }
        return taskIdLong;
    }

}
