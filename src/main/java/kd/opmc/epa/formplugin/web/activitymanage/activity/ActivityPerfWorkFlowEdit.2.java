/*
 * Edit-form plugin for an assessment activity's performance workflow settings. It guards the save
 * and submit buttons, reacts to field changes, and keeps the activity entry grid, tabs and option
 * fields in step. beforeClick runs the permission, activity-row and workflow-publication checks in
 * that order and cancels the click at the first failure; checkFlowEntry matches the ticked
 * activity rows against the flowentry rows and their workflow records. propertyChanged copies
 * checkbox changes from the flexpanelap_config panel into the entryentity rows and toggles
 * visibility and must-input on the score system and level fields. For epaworkflowtype it rebuilds
 * the grid through dealSwitchEpaWorkflowType and initNewEntry. The page cache is shared state: it
 * maps checkbox keys to tab ids, holds open workflow page ids, and carries flags such as
 * activityNodeHaveChange and isShowAssForm.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.per.GradeRuleSrcEnum;
import kd.opmc.epa.formplugin.web.utils.permission.AssActivityPermissionUtils;
import kd.opmc.pbs.business.application.service.assessnode.AssessNodeApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;

/**
 * 考核活动绩效流程编辑插件
 */
public final class ActivityPerfWorkFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TabSelectListener,
    RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

    /**
     * 设置提交审核按钮可见性
     */
    private void addViewShowSubmit() {
        //如果设置是需要提交审核，且单据状态可提交，则显示审核按钮
        DynamicObject dynamicObject = getModel().getDataEntity();
        // The form id selects which audit setting HRBaseDataConfigUtil.getAudit reads.
        String formId = this.getView().getFormShowParameter().getFormId();
        // 判断是否需要审核
        boolean isShow = (HRStringUtils.equals("A", dynamicObject.getString("status")) || HRStringUtils.equals(
            "B", dynamicObject.getString("status"))) && HRBaseDataConfigUtil.getAudit(formId);
        // Both the submit and unsubmit buttons are shown only when status is "A" or "B" and the
        // audit setting is on; otherwise both are hidden together.
        this.getView().setVisible(isShow, new String[] {"bar_submit", "bar_unsubmit"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        //增加判断当前用户是否有对应权限
        String opKey = ((Control)evt.getSource()).getKey();
        // Only the save and submit controls are checked; every other button goes through once the
        // base handler has run.
        if (HRStringUtils.equals("save", opKey) || HRStringUtils.equals("submit", opKey)) {
            // Permission is checked first, so a user without rights sees no content messages;
            // cancelling the event keeps the click from reaching the operation.
            if (!AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(getView())){
                evt.setCancel(true);
                return;
            }

            //校验业务流程不能为空
            DynamicObjectCollection entryEntity = (DynamicObjectCollection)getModel().getEntryEntity("entryentity");
            // At least one row must have isshow ticked. An empty grid also fails, since anyMatch
            // on an empty stream returns false.
            boolean anyConfig = entryEntity.stream().anyMatch(e -> e.getBoolean("isshow"));
            if (!anyConfig) {
                getView().showTipNotification(ResManager.loadKDString("请选择“绩效业务活动”。", "ActivityPerfWorkFlowEdit_2", "opmc-epa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            /*
             * “绩效评估”和“结果汇总”必须启用一个活动
             */
            String workflowType = (String) getModel().getValue("epaworkflowtype");
            // For any type other than "20", including null, at least one ticked row must be the
            // evaluation-process or result-summary node; for example, ticking only the
            // target-formulation row cancels the save. Type "20" skips this check because
            // initNewEntry gives that type only the INTERVIEW_PERFORMANCE node.
            if (!"20".equals(workflowType)) {
                boolean mustConfig = false;
                List<Long> mustNodeIdList = Arrays.asList(NodeTabMapEnum.EVAL_PROCESS.getNodeId(), NodeTabMapEnum.PERF_SUM.getNodeId());
                for (DynamicObject node : entryEntity) {
                    if (node.getBoolean("isshow") && mustNodeIdList.contains(node.getLong("node_id"))) {
                        mustConfig = true;
                        break;
                    }
                }
                if (!mustConfig) {
                    getView().showTipNotification(ResManager.loadKDString("绩效流程中缺少关键活动：“绩效评估”、“结果汇总”，2个业务活动至少保留一个。",
                        "ActivityPerfWorkFlowEdit_3", "opmc-epa-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }

            // 判断流程是否发布，如果未发布提示流程未发布，不能保存或者提交
            if (checkFlowEntry()) {
                evt.setCancel(true);
            }

        }
    }

    /**
     * Opens the epa_selectassfrom modal only when the activity named by the activity.id custom
     * parameter has no assessform and no assessFormId is cached, and returns true when it opened
     * the dialog. The result comes back to this plugin's close callback under the
     * epa_selectassfrom action id. Meanwhile the host page is switched to view status and
     * refreshed, and isShowAssForm is cached.
     */
    public boolean showSelectForm() {
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity.id");
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject activityObj = assessActivityApplicationService.queryOne(activityId);
        DynamicObject assessForm = activityObj.getDynamicObject("assessform");
        if (ObjectUtils.isEmpty(assessForm) && HRStringUtils.isEmpty(getView().getPageCache().get("assessFormId"))) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_selectassfrom");
            CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
            // The caption passes the localized default label through the custom terminology
            // service, so a configured custom term replaces the default wording.
            showParameter.setCaption(customTerminologyDomainService.getCusTerminology(
                ResManager.getLocaleString("评估表单", "ActivityPerfWorkFlowEdit_0", "opmc-epa-formplugin").getLocaleValue()));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter
                .setCloseCallBack(new CloseCallBack(this, "epa_selectassfrom"));
            getView().showForm(showParameter);
            getView().getPageCache().put("isShowAssForm", "true");
            getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            getView().updateView();
            return true;
        }
        return false;
    }

    /**
     * 判断流程是否发布
     * 
     * @return true 未发布
     */
    private boolean checkFlowEntry() {
        // With no flowentry rows there is nothing to check, so the method returns false and the
        // save goes ahead.
        DynamicObjectCollection flowEntry = (DynamicObjectCollection) getModel().getEntryEntity("flowentry");
        // Only workflows linked to a ticked activity are checked. Flowentry rows are matched by
        // passnode against the ticked node ids, and their flowid values are collected. A workflow
        // counts as unpublished when its publishstatus is not "20". For example, if rows link
        // flows 1 and 2 to ticked nodes and only flow 2 is published, flow 1 alone is reported.
        if (CollectionUtils.isNotEmpty(flowEntry)) {
            // 查询所有流程对象
            DynamicObject[] workflows = getAllWorkFlows(flowEntry);
            //勾选的活动Id
            Set<Long> checkedNodeIds = (Set<Long>) getModel().getEntryEntity("entryentity").stream().filter(e -> e.getBoolean("isshow"))
                    .map(e -> e.getLong("node.id")).collect(Collectors.toSet());
            //需要检查未发布流程的流程Id
            Set<Long> needCheckFlowIds = (Set<Long>) flowEntry.stream().filter(e -> checkedNodeIds.contains(e.getLong("passnode"))).map(e -> e.getLong("flowid"))
                    .collect(Collectors.toSet());
            // 过滤出未发布的流程
            List<DynamicObject> notPublishWorkflows = Arrays.stream(workflows)
                .filter(workflow -> !"20".equals(workflow.getString("publishstatus"))).filter(workflow -> needCheckFlowIds.contains(workflow.getLong("id")))
                .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(notPublishWorkflows)) {
                // 提示用户发布流程
                StringBuilder workflowNameStr = new StringBuilder();
                // The quote marks and separator come from resources so the list reads correctly in
                // each locale; each name is wrapped in quotes and followed by the separator.
                String left = ResManager.loadKDString("“", "ActivityPerfWorkFlowEdit_42", "opmc-epa-formplugin", new Object[0]);
                String right = ResManager.loadKDString("”", "ActivityPerfWorkFlowEdit_43", "opmc-epa-formplugin", new Object[0]);
                String slip = ResManager.loadKDString("、", "ActivityPerfWorkFlowEdit_44", "opmc-epa-formplugin", new Object[0]);
                for (DynamicObject notPublishWorkflow : notPublishWorkflows) {
                    workflowNameStr.append(left);
                    workflowNameStr.append(notPublishWorkflow.getString("name"));
                    workflowNameStr.append(right);
                    workflowNameStr.append(slip);
                }
                // substring drops the last character, which is the separator added after the final
                // name, so two flows X and Y render as “X”、“Y”.
                getView().showErrorNotification(ResManager.loadKDString("子流程" + "{0}" + "未发布，请先发布。",
                    "ActivityPerfWorkFlowEdit_41", "opmc-epa-formplugin", new Object[] {workflowNameStr.substring(0, workflowNameStr.length() - 1)}));
                return true;
            }
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String fieldKey = propertyChangedArgs.getProperty().getName();
        // Only the first entry of the change set supplies the new value.
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        // Every control in flexpanelap_config is treated as an activity checkbox. The page cache
        // maps each checkbox key to its tab's node id, which is compared with the row node's id
        // string.
        Set<String> checkBoxs = ((Container) getControl("flexpanelap_config")).getItems().stream().map(Control::getKey).collect(Collectors.toSet());
        if (checkBoxs.contains(fieldKey)) {
            Set<String> tabIds = new HashSet<>(2);
            String tabId = getPageCache().get(fieldKey);
            tabIds.add(tabId);
            // 更新分录
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : dynamicObjects) {
                DynamicObject node = entry.getDynamicObject("node");
                if (tabIds.contains(node.getString("id"))) {
                    // The checkbox value is copied to isshow on the matching row. Defaults are
                    // applied only when the new value is Boolean true, so unticking leaves the
                    // tab's values as they are.
                    entry.set("isshow", changeData.getNewValue());
                    // 启用时设置该页签的默认值
                    if (changeData.getNewValue() instanceof Boolean && (Boolean)changeData.getNewValue()) {
                        setTabDefaultValue(Long.valueOf(tabId));
                    }

                }
            }
            // 根据分录数据刷新页签菜单
            showTabMenu();
            // 根据分录更新开关按钮（同步面板上勾选和底部tab显示关系）
            initCartConfig(dynamicObjects);
            // 标记活动配置已发生变化
            getPageCache().put("activityNodeHaveChange", "true");
        } else if (!"scoresystem".equals(fieldKey)) {
            if ("ismpsopexchange".equals(fieldKey)) {
                // The score system is shown and made mandatory only while checkOnlyAggregation and
                // perfsumSelected both return true and at least one of ismpsopexchange and
                // ismplevelexchange reads "true". Values go through String.valueOf, so null
                // becomes "null" and counts as not true. When both flags are off the field is
                // hidden, and it is cleared only in ADDNEW status, so saved values are kept.
                if (checkOnlyAggregation() && perfsumSelected()) {
                    BasedataEdit scoreSystem = getControl("scoresystem");
                    if (!HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismpsopexchange")))
                        && !HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        this.getView().setVisible(Boolean.FALSE, new String[] {"scoresystem"});
                        if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                            this.getModel().setValue("scoresystem", null);
                        }
                    } else {
                        this.getView().setVisible(Boolean.TRUE, new String[] {"scoresystem"});
                        scoreSystem.setMustInput(Boolean.TRUE);
                    }
                }
            } else if ("ismplevelexchange".equals(fieldKey)) {
                if (checkOnlyAggregation() && perfsumSelected()) {
                    BasedataEdit scoreSystem = getControl("scoresystem");
                    if (!HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismpsopexchange")))
                        && !HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        this.getView().setVisible(Boolean.FALSE, new String[] {"scoresystem"});
                        if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                            getModel().setValue("scoresystem", null);
                            getView().updateView("scoresystem");
                        }
                    } else {
                        this.getView().setVisible(Boolean.TRUE, new String[] {"scoresystem"});
                        scoreSystem.setMustInput(Boolean.TRUE);
                    }
                    // Turning ismplevelexchange on seeds mplevelset with the SETTINGSELF value
                    // through initValue, and turning it off clears it. The check that follows then
                    // shows sumperflevel as required only under SETTINGSELF.
                    if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        getModel().initValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
                        getView().updateView("mplevelset");
                    } else {
                        // 为否时，清空绩效等级设置
                        getModel().initValue("mplevelset", null);
                        getView().updateView("mplevelset");
                    }
                    if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(getModel().getValue("mplevelset")))) {
                        getView().setVisible(Boolean.TRUE, new String[] {"sumperflevel"});
                        BasedataEdit sumperlevel = getControl("sumperflevel");
                        sumperlevel.setMustInput(Boolean.TRUE);
                        // 定义绩效等级时校验评估标准的有效性 ---取消校验
                        DynamicObject scoreSysDym = (DynamicObject) getModel().getValue("scoresystem");
                        if (HRObjectUtils.isEmpty(scoreSysDym)) {
                        }
                    } else {
                        getView().setVisible(Boolean.FALSE, new String[] {"sumperflevel"});
                        // As with scoresystem, the hidden sumperflevel is cleared only in ADDNEW
                        // status.
                        if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                            getModel().setValue("sumperflevel", null);
                            getView().updateView("sumperflevel");
                        }
                    }
                } else if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                    getView().setVisible(Boolean.TRUE, new String[] {"mplevelset"});
                    ComboEdit mplevelset = getControl("mplevelset");
                    mplevelset.setMustInput(true);
                    if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(getModel().getValue("mplevelset")))) {
                        getView().setVisible(Boolean.TRUE, new String[] {"sumperflevel"});
                        BasedataEdit sumperlevel = getControl("sumperflevel");
                        sumperlevel.setMustInput(Boolean.TRUE);
                    } else {
                        getView().setVisible(Boolean.FALSE, new String[] {"sumperflevel"});
                    }
                } else {
                    // 为否时，隐藏绩效等级设置
                    getView().setVisible(Boolean.FALSE, new String[] {"mplevelset"});
                    // Hiding mplevelset also removes its must-input flag, so the hidden field is
                    // no longer marked required.
                    ComboEdit mplevelset = getControl("mplevelset");
                    mplevelset.setMustInput(false);
                    getView().setVisible(Boolean.FALSE, new String[] {"sumperflevel"});
                }
            } else if ("mplevelset".equals(fieldKey)) {
                // mplevelset is handled only outside the aggregation and result-summary case.
                // There, SETTINGSELF shows sumperflevel as required, KEEPSAME hides it, and any
                // other value leaves its visibility unchanged.
                if (!checkOnlyAggregation() || !perfsumSelected()) {
                    if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(getModel().getValue("mplevelset")))) {
                        getView().setVisible(Boolean.TRUE, new String[] {"sumperflevel"});
                        BasedataEdit sumperlevel = getControl("sumperflevel");
                        sumperlevel.setMustInput(Boolean.TRUE);
                    } else if (HRStringUtils.equals(GradeRuleSrcEnum.KEEPSAME.getValue(), String.valueOf(getModel().getValue("mplevelset")))) {
                        getView().setVisible(Boolean.FALSE, new String[] {"sumperflevel"});
                    }
                }
            }
        }
        // The switch runs after the branches above for every field, so an epaworkflowtype change
        // passes through them first; only that key gets extra handling.
        switch (fieldKey) {
            case "epaworkflowtype":
                dealSwitchEpaWorkflowType();
                break;
            default:
                break;
        }
    }

    /**
     * 处理流程类型变化之后，是否显示面试绩效活动
     */
    protected void dealSwitchEpaWorkflowType() {
        // 按流程类型重建活动分录
        initNewEntry();
        // The grid has already been rebuilt for the new type. The tabs and flexpanelap1 are
        // visible only for type "10". The perfinterview area is hidden for "10" or an empty type
        // and shown for "20", where interviewcustomname and interviewsetmode become mandatory; any
        // other value leaves that area as it was.
        String workflowType = (String)this.getModel().getValue("epaworkflowtype");
        boolean flowTabIsVisble = "10".equals(workflowType);
        if ("10".equals(workflowType) || HRStringUtils.isEmpty(workflowType)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"perfinterview", NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey()});
        } else if ("20".equals(workflowType)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"perfinterview"});
            setCusNameMust("interviewcustomname", Boolean.TRUE);
            setCusNameMust("interviewsetmode", Boolean.TRUE);
        }
        getView().setVisible(flowTabIsVisble, new String[] {"flexpanelap1", "targetformulate", "evalprocess", "perfsum", "perfcalibration", "resultconfirm"});
    }

    /**
     * 判断目标制定、绩效评估页签下是否存在编辑中的流程，存在时给出提示
     * 
     * @return true-存在编辑中的流程
     */
    protected boolean isWorkFlowEntriesEdit(String tabId) {
        // Only the evaluation-process and target-formulation tabs are guarded. tabId must be a
        // numeric string, because Long.parseLong throws on anything else, including null.
        if (!Arrays.asList(NodeTabMapEnum.EVAL_PROCESS.getNodeId(), NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()).contains(Long.parseLong(tabId))) {
            return false;
        }
        List<String> workFlowNames = isWorkFlowEntriesEdit();
        if (workFlowNames.size() > 0) {
            String msg = ResManager.loadKDString("正在编辑流程，不支持修改考核活动。", "ActivityPerfWorkFlowEdit_6", "opmc-epa-formplugin", new Object[] {workFlowNames});
            // The open workflow names, one per line, form the message detail. The get call on
            // reduce cannot fail here because the list was checked to be non-empty.
            getView().showMessage(msg, workFlowNames.stream().reduce((k, v) -> k + System.lineSeparator() + v).get(), MessageTypes.Default);
            return true;
        }
        return false;
    }

    /**
     * 获取处在编辑中的流程
     *
     * @return 编辑中的流程名称
     */
    protected List<String> isWorkFlowEntriesEdit() {
        // Child workflow pages are tracked in the page cache under keys starting with
        // workFlowPageId, and each value is a page id. Pages the view can no longer find are
        // skipped.
        List<Map.Entry<String, String>> existPage =
            getPageCache().getAll().entrySet().stream().filter(e -> (e.getKey()).startsWith("workFlowPageId")).collect(Collectors.toList());
        List<String> workFlowNames = new ArrayList<>(existPage.size());
        for (Map.Entry<String, String> aPage : existPage) {
            IFormView view = getView().getView(aPage.getValue());
            if (null == view) {
                continue;
            }
            BaseShowParameter baseShowParameter = (BaseShowParameter)view.getFormShowParameter();
            // Only pages still in EDIT or ADDNEW status count as being edited. A null name is
            // recorded as a single space so that the page still appears in the list.
            if (!OperationStatus.EDIT.equals(baseShowParameter.getStatus()) && !OperationStatus.ADDNEW.equals(baseShowParameter.getStatus())) {
                continue;
            }
            // 添加流程名称
            Object name = view.getModel().getValue("name");
            String value = null == name ? null : name.toString();
            workFlowNames.add(null == value ? " " : value);
        }
        return workFlowNames;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabName = tabSelectEvent.getTabKey();
        // The evaluation-process, target-formulation and interview tabs share flexpanelap7 and
        // rebuild the evaluation entry for their workflow type. The result-confirmation tab hides
        // the panel and builds its own entry, and any other tab only hides the panel.
        if (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName) || HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(),tabName) || HRStringUtils.equals(NodeTabMapEnum.PERF_INTERVIEW.getTabName(),tabName)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap7"});
            buildEvalEntryEntity(getWorkflowType(tabName));
        } else if (HRStringUtils.equals(NodeTabMapEnum.RESULT_CONFIRM.getTabName(), tabName)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap7"});
            buildResultConfirmEntity();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap7"});
        }
    }

    /**
     * 获取区域操作状态：页面非查看状态且单据状态为A或C时可编辑
     */
    private OperationStatus getAreaStatus() {
        // The area is editable only when neither the form parameter nor the cached pageStatus is
        // VIEW and the status field is "A" or "C". For example, status "B" stays VIEW even on an
        // edit page. The cached value is compared ignoring case, and a missing pageStatus does not
        // block editing.
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String pageStatus = this.getView().getPageCache().get("pageStatus");
        String status = (String) getModel().getValue("status");
        if (OperationStatus.VIEW != operationStatus && !OperationStatus.VIEW.toString().equalsIgnoreCase(pageStatus)
            && ("A".equals(status) || "C".equals(status))) {
            return OperationStatus.EDIT;
        }
        return OperationStatus.VIEW;
    }

    /**
     * 按流程类型重建活动分录：面试绩效流程只保留面试绩效活动，其余流程保留面试绩效以外的活动
     */
    private void initNewEntry() {
        // Rebuilds entryentity from every node returned by queryActivityNode. Existing rows are
        // deleted first, so any earlier isshow ticks are lost.
        AssessNodeApplicationService assessNodeApplicationService = new AssessNodeApplicationService();
        DynamicObject[] dynamicObjects = assessNodeApplicationService.queryActivityNode();
        IFormView view = this.getView();
        view.getModel().deleteEntryData("entryentity");
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("entryentity").getDynamicObjectType();
        DynamicObjectCollection entryColl = view.getModel().getEntryEntity("entryentity");
        String workflowType = (String) getModel().getValue("epaworkflowtype");
        for (DynamicObject entry : dynamicObjects) {
            DynamicObject newEntry = new DynamicObject(dynamicObjectType);
            // Type "20" keeps only the INTERVIEW_PERFORMANCE node, ticked and with settingmode
            // "10", and stops looping once that row is added. Type "10" or an empty type keeps
            // every other node ticked, giving settingmode "10" only to the evaluation-process and
            // target-formulation nodes. Any other type leaves the grid empty.
            if ("20".equals(workflowType)) {
                if (PassNodeConstants.INTERVIEW_PERFORMANCE.equals(entry.getLong("id"))) {
                    newEntry.set("node", entry);
                    newEntry.set("isshow", Boolean.TRUE);
                    newEntry.set("settingmode", "10");
                    entryColl.add(newEntry);
                    break;
                }
            } else if (("10".equals(workflowType) || HRStringUtils.isEmpty(workflowType))
                && !PassNodeConstants.INTERVIEW_PERFORMANCE.equals(entry.getLong("id"))) {
                newEntry.set("node", entry);
                newEntry.set("isshow", Boolean.TRUE);
                // 绩效评估和目标制定活动设置默认的设置方式
                if (NodeTabMapEnum.EVAL_PROCESS.getNodeNumber().equals(entry.getString("number"))
                    || NodeTabMapEnum.TARGET_FORMU_LATE.getNodeNumber().equals(entry.getString("number"))) {
                    newEntry.set("settingmode", "10");
                }
                entryColl.add(newEntry);
            }
        }
        // The rows were added straight to the collection, so the entry cache and the view are both
        // refreshed to show them.
        view.getModel().updateEntryCache(entryColl);
        view.updateView("entryentity");
    }

}
