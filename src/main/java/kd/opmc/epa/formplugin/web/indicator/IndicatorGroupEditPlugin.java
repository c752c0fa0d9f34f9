/*
 * Hosts the indicator group edit form inside an assessment activity and drives its embedded area
 * pages, indicator guide, indicator import and template export. On data binding it looks up the
 * activity's assessment form from the "activityid" custom parameter, fills the score system fields
 * and opens one embedded page per area configuration row. Clicks on the import, export and guide
 * labels first confirm that the grandparent view still exists and that the user has indicator
 * group permission. The guide dialog round-trips a locale-to-text map that closedCallBack writes
 * back into the "indicatorguide" entry before saving. Import and export share one parameter
 * builder, getImportFormParamter.
 */
package kd.opmc.epa.formplugin.web.indicator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.indicator.imp.IndicatorImportService;
import kd.opmc.epa.business.domain.indicator.imp.entity.Result;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.utils.AssignIndicatorPageUtils;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;

/**
 * 指标组件信息表单插件
 */
public final class IndicatorGroupEditPlugin extends HRDataBaseEdit implements RowClickEventListener {

    /**
     * Control key of the guide label; also used as the label whose text afterBindData switches to
     * the read-only wording.
     */
    private static final String GUIDE_AP = "guideap";



    /**
     * Control key of the template export label, hidden together with "imptlap1" when every area
     * row is a custom area.
     */
    private final static String EXPORTLAP = "exportlap";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // The three labels are registered as click targets so that beforeClick and click receive
        // their events.
        super.registerListener(e);
        this.addClickListeners("imptlap1");
        this.addClickListeners(EXPORTLAP);
        this.addClickListeners(GUIDE_AP);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Every toolbar item click is cancelled when the indicator group permission check against
        // this view fails; beforeClick and beforeDoOperation apply the same check to label clicks
        // and operations.
        boolean permission = ProcessExecutePermissionUtils.checkIndGroupPermission(this.getView());
        if(!permission) {
            evt.setCancel(true);
            return;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Label clicks are cancelled under the same permission rule as toolbar items, so click
        // only runs for permitted users.
        boolean permission = ProcessExecutePermissionUtils.checkIndGroupPermission(this.getView());
        if(!permission) {
            evt.setCancel(true);
            return;
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        // This form sits two levels below the activity's execution page; when that ancestor is
        // gone, the user is asked to close, and confirmCallBack handles the "closeView" answer.
        IFormView parentView = this.getView().getParentView().getParentView();
        if (parentView == null) {
            this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。", "IndicatorGroupEditPlugin_0", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            return;
        }
        Button source = (Button)evt.getSource();
        String key = source.getKey();
        // Import opens only when checkArea passes, so a missing activity, a missing assessment
        // form or a group already in use stops it.
        if ("imptlap1".equals(key) && this.checkArea()) {
            this.showIndicatorImportStartView();
        } else if (GUIDE_AP.equals(key)) {
            this.showIndicatorGuideView();
        } else if (EXPORTLAP.equals(key)) {
            this.exportIndicators();
        }
    }

    /**
     * 查看指标指引
     */
    private void showIndicatorGuideView() {
        // When objects referencing this group have started or finished indicator setting, the
        // guide opens in the read-only form instead of the editable one.
        IndicatorGroupApplicationService indicatorGroupApplicationService =
                new IndicatorGroupApplicationService();
        boolean notEdit = indicatorGroupApplicationService
                .isProcessOrDistrActevalObj(this.getModel().getDataEntity().getPkValue());
        FormShowParameter showParameter = new FormShowParameter();
        if (notEdit) {
            // 查看页面
            showParameter.setFormId("epa_indicatorguideview");
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setFormId("epa_indicatorguide");
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Both guide forms report back under the action id "epa_indicatorguide", so closedCallBack
        // handles their returns the same way.
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_indicatorguide"));
        // 将分录集数据存起来 <locale,content>
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("indicatorguide");
        // Entry rows are flattened into a map keyed by locale id holding the guide text; a second
        // row with the same locale id overwrites the first, and the map is sent as a JSON string.
        Map<String, Object> indGuide = Maps.newHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            indGuide.put(String.valueOf(dynamicObject.getString("locale.id")),
                    dynamicObject.getString("indguide"));
        }
        showParameter.setHasRight(true);
        showParameter.setCustomParam("indguide", SerializationUtils.toJsonString(indGuide));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // A dialog closed without return data, such as a cancelled guide dialog, changes nothing.
        if (HRObjectUtils.isEmpty(returnData)) {
            return;
        }
        String actionId = evt.getActionId();
        if ("epa_indicatorguide".equals(actionId)) {
            // 指标指引 页面保存后回调
            Map<String, Object> localeContent = SerializationUtils.fromJsonString((String)returnData, Map.class);
            DynamicObjectCollection indicatorGuideEntry =
                    this.getModel().getEntryEntity("indicatorguide");
            // With no rows yet, one row per returned locale is created in a batch; the changes are
            // made inside the model's beginInit and endInit bracket and the entry is then
            // refreshed on the view.
            if (HRCollUtil.isEmpty(indicatorGuideEntry)) {
                // 分录数据为空点入
                AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                model.beginInit();
                TableValueSetter vs = new TableValueSetter();
                // locale <--> indguide
                vs.addField("locale");
                vs.addField("indguide");
                for (Map.Entry<String, Object> entry : localeContent.entrySet()) {
                    vs.addRow(entry.getKey(),entry.getValue());
                }
                model.batchCreateNewEntryRow("indicatorguide", vs);
                this.getView().updateView("indicatorguide");
                model.endInit();
            } else {
                // 分录有数据 做校验
                AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                model.beginInit();
                // 比较分录和回调数据 如果大小不一致，清空分录，重新根据回调添加
                DynamicObjectCollection entryEntity = model.getEntryEntity("indicatorguide");
                // Rows are reused only when the counts match and every row's locale is in the
                // returned map. For example, rows for locales A and B with a return of A and C
                // have equal counts, but B is not found, so all rows are deleted and rebuilt from
                // A and C.
                boolean isEntryDiff = entryEntity.size() != localeContent.size();
                if (!isEntryDiff) {
                    // 大小一致的前提下 判断locale分录是否相同  相同:覆盖content  不同:清空重新赋值
                    for (DynamicObject entry : entryEntity) {
                        String localeId = entry.getString("locale.id");
                        if (localeContent.containsKey(localeId)) {
                            entry.set("indguide", localeContent.get(localeId));
                        } else {
                            // Rows already matched in this loop received new text, but they are
                            // discarded anyway once any locale is not found.
                            isEntryDiff = true;
                        }
                    }
                }
                if (isEntryDiff) {
                    model.deleteEntryData("indicatorguide");
                    TableValueSetter vs = new TableValueSetter();
                    // locale <--> indguide
                    vs.addField("locale");
                    vs.addField("indguide");
                    for (Map.Entry<String, Object> entry : localeContent.entrySet()) {
                        vs.addRow(entry.getKey(), entry.getValue());
                    }
                    model.batchCreateNewEntryRow("indicatorguide", vs);
                }
                this.getView().updateView("indicatorguide");
                model.endInit();
            }
            // Saves right after the entry is updated, so guide edits are persisted when the dialog
            // closes.
            this.getView().invokeOperation("save");

        }
    }

    /**
     * Returns true only when the activity id is present, its assessment form exists and no
     * evaluation object using this group has started or finished indicator setting; only the last
     * failure shows a message.
     */
    private boolean checkArea(){
        String activityId = (String) this.getView().getFormShowParameter()
                .getCustomParam("activityid");

       if (HRStringUtils.isEmpty(activityId)) {
            return false;
        }

       IndicatorGroupApplicationService indicatorGroupApplicationService =
               new IndicatorGroupApplicationService();

       DynamicObject assessForm = indicatorGroupApplicationService.queryAssessFormByActivityId(
               Long.parseLong(activityId));

       if (assessForm == null) {
           return false;
       }
        // The group's display name is read from metadata and inserted into the error text as
        // placeholder {0}.
        String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
        if (indicatorGroupApplicationService.isProcessOrDistrActevalObj(
                this.getModel().getDataEntity().getPkValue())) {
            this.getView().showErrorNotification(ResManager.loadKDString("存在制定对象引用了该“{0}”并已启动或完成了指标制定，不支持导入指标。", "IndicatorGroupEditPlugin_1", "opmc-epa-formplugin", groupName));
            return false;
        }

        return true;
    }

    /**
     * 展示导入页面
     */
    private void showIndicatorImportStartView() {
        // A null parameter means no activity id or no assessment form, so nothing opens and no
        // message is shown.
        FormShowParameter showParameter = getImportFormParamter();
        if(showParameter == null) {
            return;
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 导出指标模板
     */
    private void exportIndicators(){
        // Export reuses the import parameters so the template carries the same score system,
        // accuracy and group id.
        FormShowParameter showParameter = getImportFormParamter();
        if(showParameter == null) {
            return;
        }
        Object indicatorgroupid = showParameter.getCustomParam("indicatorgroupid");
        // The assessment form's "numaccuracy" value is stored as a string by getImportFormParamter
        // and must parse as an integer here.
        Integer numAccuracy = Integer.parseInt((String) showParameter.getCustomParam("numaccuracy"));

        IndicatorGroupApplicationService indicatorGroupApplicationService =
                new IndicatorGroupApplicationService();
        // The group is reloaded through the service rather than read from the form model, so the
        // area rows used for export are the ones the service returns.
        DynamicObject dynamicObject =
                indicatorGroupApplicationService.queryIndicatorGroup(indicatorgroupid);
        DynamicObjectCollection areaConfEntry =
                dynamicObject.getDynamicObjectCollection("indareaconfentry");
        List<Map<String, Object>> param = new ArrayList<>(10);
        for(int i = 0; i < areaConfEntry.size(); i++) {
            Long confId = ((DynamicObject)areaConfEntry.get(i)).getLong("areaconf");
            Long areaInstanceId = ((DynamicObject)areaConfEntry.get(i)).getLong("areainstance");
            DynamicObject areaReg = ((DynamicObject)areaConfEntry.get(i)).getDynamicObject("area");
            Long areaRegId = areaReg.getLong("id");
            // Only standard indicator, plus-minus and attachment areas get template entries;
            // custom areas and any other area types are skipped.
            if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK) || areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK) || areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
                // The area enum supplies the indicator entity and configuration entity names used
                // to build that area's template section.
                IndAreaRegEnum indAreaRegEnum = IndAreaRegEnum.get(areaRegId);
                Map<String, Object> map = new HashMap<>(16);
                map.put("confid", confId);
                map.put("areareg.id", areaRegId);
                map.put("entityName", indAreaRegEnum.getAreaIndEntity());
                map.put("entityConf", indAreaRegEnum.getAreaConfEntity());
                map.put("areaInsId", areaInstanceId);
                map.put("numaccuracy", numAccuracy);
                // "processtype" is set before the custom parameters are copied into a JSONObject,
                // so each area entry's "pageCustomParams" includes the export marker.
                showParameter.setCustomParam("processtype", "exporttype");
                map.put("pageCustomParams", new JSONObject(showParameter.getCustomParams()));
                param.add(map);
            }
        }
        // One template covers all collected areas; on success the result data is the download URL,
        // otherwise its message is shown as an error.
        Result result = IndicatorImportService.genTemplate(param);

        if (result.isSuccess()) {
            String url = (String)result.getData();
            this.getView().download(url);
        } else {
            this.getView().showErrorNotification(result.getMsg());
        }

    }

    /**
     * Builds the modal parameters for the import start form from the assessment form linked to the
     * activity, returning null when the activity id is empty or no form is found.
     */
    private FormShowParameter getImportFormParamter() {
        FormShowParameter showParameter = new FormShowParameter();
        String activityId = (String) this.getView().getFormShowParameter().getCustomParam("activityid");

        if (HRStringUtils.isEmpty(activityId)) {
            return null;
        }

        IndicatorGroupApplicationService indicatorGroupApplicationService =
                new IndicatorGroupApplicationService();

        DynamicObject assessForm = indicatorGroupApplicationService.queryAssessFormByActivityId(
                Long.parseLong(activityId));
        if(assessForm == null){
            return null;
        }

        DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
        Long scoresystemId = scoresystem.getLong("id");
        String scoreCalcway = assessForm.getString("scorecalcway");
        // The score bounds are passed as BigDecimal here, while showIndAreaView reads the same
        // fields with getLong for the form model.
        BigDecimal maxScore = scoresystem.getBigDecimal("maxscore");
        BigDecimal minScore = scoresystem.getBigDecimal("minscore");

        showParameter.setFormId("epa_indicatorimportstart");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("scoresystemid", scoresystemId);
        // The group id is this form's primary key, which exportIndicators later reads back to
        // reload the group.
        showParameter.setCustomParam("indicatorgroupid", this.getModel().getDataEntity().getPkValue());
        showParameter.setCustomParam("numaccuracy", assessForm.getString("numaccuracy"));
        showParameter.setCustomParam("scorecalcway", scoreCalcway);
        showParameter.setCustomParam("maxscore", maxScore);
        showParameter.setCustomParam("minscore", minScore);
        showParameter.setCustomParam("isgroup", true);
        return showParameter;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Area pages are opened before binding so their containers exist when the view is drawn.
        this.showIndAreaView();
        // 将当前编辑页面的pageId放到上级页面缓存
        this.getView().getParentView().getPageCache().put("indicatorgroupeditpageid", this.getView().getPageId());
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        // Once processing or distribution has started, the guide label switches to the view
        // wording and import is hidden; export stays visible unless the custom-area rule below
        // hides it.
        if(indicatorGroupApplicationService.isProcessOrDistrActevalObj(this.getModel().getDataEntity().getPkValue())){
            Label guideLabel = (Label)this.getView().getControl(GUIDE_AP);
            guideLabel.setText(ResManager.loadKDString("查看指标填写指引", "IndicatorGroupEditPlugin_2", "opmc-epa-formplugin", new Object[0]));
            this.getView().setVisible(false, "imptlap1");
        }

        // 如果治理领域的考核领域都是“自定义领域”，则导入指标、下载指标模板按钮都隐藏
        if (isAllCustomArea()){
            this.getView().setVisible(false, "imptlap1", EXPORTLAP);
        }

    }

    /**
     * 展示治理领域页面
     */
    private void showIndAreaView() {
        // Reads the area rows from the form's data entity; exportIndicators instead reloads them
        // through the service.
        DynamicObject billObj = this.getModel().getDataEntity(true);

        //获取活动传递过来的Id
        String activityId = (String) this.getView().getFormShowParameter().getCustomParam("activityid");

        if (HRStringUtils.isEmpty(activityId)) {
            return;
        }

        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();

        DynamicObject assessForm = indicatorGroupApplicationService.queryAssessFormByActivityId(Long.parseLong(activityId));
        if (assessForm == null) {
            return;
        }

        DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
        String scoreCalcway = assessForm.getString("scorecalcway");

        long maxscore = scoresystem.getLong("maxscore");
        long minscore = scoresystem.getLong("minscore");

        String scoreSystemName = scoresystem.getString("name");

        Label scoreSystemLabel = (Label)this.getControl("scoresystem");
        Label scoreCalcWayLabel = (Label)this.getControl("scorecalcway");

        scoreSystemLabel.setText(scoreSystemName);
        // The stored "scorecalcway" code is shown through the enum's display text rather than as
        // the raw value.
        scoreCalcWayLabel.setText(ScoreCalcWayEnum.getScoreCalcWay(scoreCalcway).getText());
        this.getModel().setValue("maxscore", maxscore);
        this.getModel().setValue("minscore", minscore);

        DynamicObjectCollection areaConfEntry = billObj.getDynamicObjectCollection("indareaconfentry");
        // A vertical flex container gets one child panel per area row, named "areaitemflex" plus
        // the row index; for three rows these are areaitemflex0, areaitemflex1 and areaitemflex2.
        FlexPanelAp areaFlex = new HRFlexPanelAp.Builder("areaflex").setDirection("column")
                .setAlignItems("stretch").setJustifyContent("flex-start").setWrap(false)
                .setGrow(0).setShrink(1).build();
        List<String> normAreaPageIds = new ArrayList<>(10);
        AssessActivityApplicationService assessActivityAppService = new AssessActivityApplicationService();
        for(int i = 0; i < areaConfEntry.size(); i++) {
            String areaItem = "areaitemflex" + i;
            // A child panel is added even for area types not handled below, in which case it stays
            // empty.
            FlexPanelAp tableItemAp = (new HRFlexPanelAp.Builder(areaItem)).setGrow(0).setShrink(1).build();
            areaFlex.getItems().add(tableItemAp);
            Long confId = ((DynamicObject)areaConfEntry.get(i)).getLong("areaconf");
            Long areaInstanceId = ((DynamicObject)areaConfEntry.get(i)).getLong("areainstance");
            DynamicObject areaReg = ((DynamicObject)areaConfEntry.get(i)).getDynamicObject("area");
            Long areaRegId = areaReg.getLong("id");
            // Each known area type loads its own configuration and embeds its own instance form;
            // only the standard indicator pages have their ids kept.
            if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
                DynamicObject conf = assessActivityAppService.queryNormalConfigByPk(confId);
                String pageId = this.showAreaInstanceView(assessForm, areaItem, confId, areaInstanceId, "epa_genareainstance", conf);
                normAreaPageIds.add(pageId);
            } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
                DynamicObject conf = assessActivityAppService.queryPlusMinusConfigByPk(confId);
                this.showAreaInstanceView(assessForm, areaItem, confId, areaInstanceId, "epa_addsubareains", conf);
            } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
                DynamicObject conf = assessActivityAppService.queryAttachConfigByPk(confId);
                this.showAreaInstanceView(assessForm, areaItem, confId, areaInstanceId, "epa_attachareains", conf);
            }  else if (areaRegId.equals(AssessRuleConstants.CUSTOM_AREA_PK)) {
                DynamicObject conf = assessActivityAppService.queryCustomConfigByPk(confId);
                this.showAreaInstanceView(assessForm, areaItem, confId, areaInstanceId, "epa_customareag", conf);
            }
        }
        // Page ids of the standard indicator area pages are cached as a JSON array under
        // "normareapageids" for later lookup from this page's cache.
        this.getView().getPageCache().put("normareapageids", JSON.toJSONString(normAreaPageIds));
        // The rebuilt container metadata is pushed to the client after the embedded forms are
        // requested into their target keys.
        this.getView().updateControlMetadata(areaFlex.getKey(), areaFlex.createControl());
    }

    /**
     * Opens one area instance form embedded in the panel named by areaItem, passing the rule
     * settings from the assessment form, and returns the new page's id.
     */
    private String showAreaInstanceView(DynamicObject ruleDy, String areaItem,
                                        Long confId, Long areaInstanceId, String pageId,
                                        DynamicObject conf) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(pageId);
        // The embedded page inherits this form's status, so a view-mode group shows its areas in
        // view mode.
        showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        // Each embedded page is bound to the area instance record of its row through that record's
        // primary key.
        showParameter.setPkId(areaInstanceId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(areaItem);
        showParameter.setCloseCallBack(new CloseCallBack(this, pageId));
        showParameter.setCustomParam("confid", confId);
        // The configuration is passed Base64-serialized and only when one was found, so the
        // embedded form must cope with the parameter being absent.
        if (conf != null) {
            showParameter.setCustomParam(
                    "conf", SerializationUtils.serializeToBase64(conf));
        }
        // Per-indicator weight control is flagged only when "areaweightctrl" is "10" and
        // "indweightctrl" is "20" at the same time.
        boolean isIndWeightCtrl =
                HRStringUtils.equals(ruleDy.getString("areaweightctrl"), "10") &&
                HRStringUtils.equals(ruleDy.getString("indweightctrl"), "20");
        showParameter.setCustomParam("isIndWeightCtrl", isIndWeightCtrl);
        showParameter.setCustomParam("scorecalcway", ruleDy.getString("scorecalcway"));
        showParameter.setCustomParam("consistentwitharea", ruleDy.getString("consistentwitharea"));
        showParameter.setCustomParam("evalway", ruleDy.getString("evalway"));
        showParameter.setCustomParam("numaccuracy", ruleDy.getString("numaccuracy"));
        showParameter.setCustomParam("evasumlimit", ruleDy.getString("evasumlimit"));
        // The ratio is passed as a string and only when present, since calling toString on a null
        // value would fail.
        if (ruleDy.getBigDecimal("limitmaxratio") != null) {
            showParameter.setCustomParam("limitmaxratio", ruleDy.getBigDecimal("limitmaxratio").toString());
        }
        showParameter.setCustomParam("indicatorgroup", this.getModel().getDataEntity().getPkValue());
        showParameter.setCustomParam("scoresystem",
                ruleDy.getDynamicObject("scoresystem").getLong("id"));
        this.getView().showForm(showParameter);
        return showParameter.getPageId();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        args.getProperty().getName();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Operations are cancelled under the same permission check as clicks, including the save
        // that closedCallBack invokes.
        boolean permission = ProcessExecutePermissionUtils.checkIndGroupPermission(this.getView());
        if(!permission) {
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the "closeView" confirmation raised in click is handled here; other callback ids
        // fall through to the superclass handling.
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // 是否关闭页面
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes == result) {
                // On Yes the parent view is closed, and sendFormAction pushes that close to the
                // client through the parent view.
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
            }
            return;
        }

    }

    /**
     * 判断当前指标组件里引入的治理领域，它的考核领域是否全为“自定义领域”
     */
    private boolean isAllCustomArea() {
        // Checks every area row; the first non-custom area returns false, so a true result also
        // covers an empty entry.
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection areaConfEntry = billObj.getDynamicObjectCollection("indareaconfentry");
        for (DynamicObject areaInfo : areaConfEntry) {
            // Reads the area reference's id through the "area_id" field and compares it with the
            // custom area's primary key from the enum.
            long areaReg = areaInfo.getLong("area_id");
            if (!AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(areaReg)) {
                return false;
            }
        }
        return true;
    }

}
