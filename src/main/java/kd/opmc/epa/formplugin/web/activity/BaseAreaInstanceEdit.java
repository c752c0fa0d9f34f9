/*
 * Backs an assessment-area instance edit page whose "entryentity" grid lists indicators, and lets
 * subclasses plug in the indicator form id and the workflow task id. Add, add-from-repository and
 * reference operations are cancelled in beforeDoOperation and replaced by modal forms, each opened
 * with a close-callback action id. closedCallBack routes on that id: a referenced indicator
 * reopens the add form prefilled, repository picks are de-duplicated by name, saved, copied to the
 * evaluation object and reweighted, and every other close refreshes the page. Shared state is
 * page-cache keys ("scorecalcway", "isInvokeOperation", the parent's "currentNodeId" and
 * "normareapageids"). getParentViewPageCache gates every dialog and may ask the user to close
 * stale pages.
 */
package kd.opmc.epa.formplugin.web.activity;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorObjDomainService;
import kd.opmc.epa.business.domain.permission.service.PermissionDomainService;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.ConsistentWithaAreaEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.indicatorlib.entityservice.IndicatorEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * @Description 考核活动考核区域实例 基类
 */
public abstract class BaseAreaInstanceEdit extends HRDataBaseEdit implements HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Operation keys matched in beforeDoOperation and afterDoOperation; ADD_INDICATOR,
     * EDIT_INDICATOR, REF_INDICATOR and INDICATOR_REPOSITORY are also the close-callback action
     * ids that closedCallBack switches on, so renaming one changes both routes.
     */
    protected static final String DELETE_INDICATOR = "deleteindicator";
    protected static final String REMOVE_INDICATOR = "removeindicator";
    protected static final String ADD_INDICATOR = "addindicator";
    protected static final String ADD_FROM_REPOSITORY = "addfromrepository";
    protected static final String EDIT_INDICATOR = "editindicator";
    protected static final String REF_INDICATOR = "refindicator";
    protected static final String INDICATOR_REPOSITORY = "indicator_repository";

    private static final Log LOG = LogFactory.getLog(BaseAreaInstanceEdit.class);
    /**
     * Registers this plugin on the indicator grid so hyperLinkClick receives clicks on its
     * hyperlink cells; without it, name cells would not open the indicator form.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * The task-status check runs first and cancels every operation, including save and refresh,
     * when the task is expired or not active; the operation-specific handling below runs only for
     * live tasks or pages without a task.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Long taskId = this.getTaskId();
        if (taskId != null) {
            FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = new FlowRuProcApplicationService();
            String taskStatus = FLOW_RU_PROC_APPLICATION_SERVICE.getTaskStatus(taskId);
            if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode()) || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "AreaInstanceEdit_11", "opmc-epa-formplugin"));
                return;
            }
        }
        // "systeminvoke" defaults to "false", so only an explicit "true" option set by the caller
        // bypasses the dialogs below.
        FormOperate source = (FormOperate) args.getSource();
        OperateOption option = source.getOption();
        String systemInvoke = option.getVariableValue("systeminvoke", "false");
        //操作前检测（操作按钮控制）
        // 用于将考核计算方式 传递到添加指标页面的操作中
        String scoreCalcWay = getView().getPageCache().get("scorecalcway");
        // Copies the score calculation way from this page's cache into the operation option so the
        // add-indicator operation can read it; an empty cache value leaves the option untouched.
        if (!HRStringUtils.isEmpty(scoreCalcWay)) {
            option.setVariableValue("genAreaInd_scoreCalcWay", scoreCalcWay);
        }

        switch (source.getOperateKey()) {
            case ADD_INDICATOR:
                // A programmatic call with systeminvoke "true" returns without cancelling, so the
                // platform runs the operation itself instead of opening a dialog.
                if(HRStringUtils.equals(systemInvoke, "true")){
                    return;
                }
                // The dialog replaces the operation, so args is cancelled after showForm;
                // otherwise the platform would also execute the operation.
                showIndicatorView(OperationStatus.ADDNEW, null);
                args.setCancel(true);
                break;
            case ADD_FROM_REPOSITORY:
                if(HRStringUtils.equals(systemInvoke, "true")){
                    return;
                }
                showIndicatorRepositoryView();
                args.setCancel(true);
                break;
            // Unlike the two add cases, the reference operation has no systeminvoke bypass and
            // always opens the F7 picker.
            case REF_INDICATOR:
                showIndicatorF7();
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    /**
     * Suppresses the result message of a save started by invokeSaveOp; the flag is removed only
     * when a non-null operation result is present, so it stays in the cache until such a result
     * arrives.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //操作后检测（操作按钮控制）
        OperationResult operationResult = args.getOperationResult();
        String isInvokeOperation = getView().getPageCache().get("isInvokeOperation");
        if(HRStringUtils.equals("true", isInvokeOperation) && operationResult != null){
            operationResult.setShowMessage(false);
            getView().getPageCache().remove("isInvokeOperation");
        }
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // After a delete the row change is persisted through a silent save, then the page
            // reloads; remove only reloads.
            case DELETE_INDICATOR:
                invokeSaveOp();
                getView().invokeOperation("refresh");
                break;
            case REMOVE_INDICATOR:
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }

    }

    /**
     * The flag must be cached before invoking save, because afterDoOperation for that save reads
     * it to hide the save message.
     */
    protected void invokeSaveOp(){
        getView().getPageCache().put("isInvokeOperation", "true");
        getView().invokeOperation("save");
    }


    /**
     * A reference close only chains into the add form, whose own ADD_INDICATOR close later
     * triggers the refresh; every other action id, including EDIT_INDICATOR, the repository and
     * the page id used by showTobeFormulateIndicatorView, refreshes sibling areas and this page.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (HRStringUtils.equals(actionId, REF_INDICATOR)) {
            //处理指标引用回调
            handleRefIndicatorCallBack(event);
        } else {
            if (HRStringUtils.equals(actionId, INDICATOR_REPOSITORY)) {
                handleAddFromRepositoryCallBack(event);
            }
            refreshNormAreaPagesIfAvgWeight();
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 处理指标f7参照回调
     *
     * @param event
     */
    private void handleRefIndicatorCallBack(ClosedCallBackEvent event) {
        // Only the first selected row is used; the F7 is opened single-select, and a null or empty
        // selection does nothing.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
        if (null != selectedRows && selectedRows.size() > 0) {
            Long indicatorId = (Long) selectedRows.get(0).getPrimaryKeyValue();
            //指标新增页面 带出基础数据参照带出的指标
            showIndicatorViewForRef(indicatorId);
        }
    }

    /**
     * 处理从指标库新增回调
     *
     * @param event
     */
    private void handleAddFromRepositoryCallBack(ClosedCallBackEvent event) {
        // Closing the repository list without a selection returns no row collection, so nothing is
        // saved, though closedCallBack still refreshes afterwards.
        Object returnData = event.getReturnData();
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection rowCollection = (ListSelectedRowCollection) returnData;
        Object[] primaryKeys = rowCollection.getPrimaryKeyValues();
        Long instanceId = (Long) this.getModel().getDataEntity().getPkValue();
        // The area configuration arrives as a Base64-serialized DynamicObject in the "conf" custom
        // parameter; its entity type name decides both the name column and the area registration.
        DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("conf"));
        String confEntityName = conf.getDataEntityType().getName();
        // Attach areas keep indicator names in "keyactname" rather than "indctrname", which
        // collectExistIndicatorNames switches on.
        boolean isAttach = "epa_attachconf".equals(confEntityName);
        // Null when no IndAreaRegEnum value names this conf entity; then the evaluation-object
        // name check and the sync are both skipped, but saving still happens.
        IndAreaRegEnum areaRegEnum = Arrays.stream(IndAreaRegEnum.values()).filter(e -> HRStringUtils.equals(e.getAreaConfEntity(), confEntityName)).findFirst().orElse(null);
        Object[] filteredKeys = filterDuplicateIndicators(primaryKeys, instanceId, isAttach, areaRegEnum);
        // When every pick was filtered out, no save or sync is attempted.
        if (filteredKeys.length == 0) {
            return;
        }
        IndicatorObjDomainService indicatorObjDomainService = new IndicatorObjDomainService();
        // The rows returned by the save are the ones pushed to the evaluation object, so
        // indicators skipped above never reach it.
        List<DynamicObject> savedRows = indicatorObjDomainService.saveIndicators(instanceId, conf, filteredKeys);
        // 新保存的指标，同步写入评价对象的指标区域
        syncSavedIndicatorsToEvalObject(savedRows, areaRegEnum, instanceId);
    }

    /**
     * 根据多选指标的名称去重，已存在同名指标时跳过并提示，返回可添加的指标主键
     */
    private Object[] filterDuplicateIndicators(Object[] primaryKeys, Long instanceId, boolean isAttach, IndAreaRegEnum areaRegEnum) {
        // Filters the picked keys in four passes per key: unknown id, name already in the grid,
        // name repeated within this pick, name already in the evaluation object's area. For
        // example, picks [A, B, B, C] with A already in the grid return [B, C] (if C passes the
        // last check), and the tip lists "A、B".
        Set<String> existNames = collectExistIndicatorNames(isAttach);
        // Keys are parsed through String.valueOf, so a non-numeric key throws
        // NumberFormatException; all picks are fetched in one query keyed by Long id.
        List<Long> selIdList = Arrays.stream(primaryKeys)
                .map(k -> Long.parseLong(String.valueOf(k)))
                .collect(Collectors.toList());
        Map<Long, DynamicObject> indMap = new IndicatorEntityService().queryByIds(selIdList);
        IndicatorGroupApplicationService groupAppService = new IndicatorGroupApplicationService();
        List<Object> validKeys = new ArrayList<>();
        List<String> skippedNames = new ArrayList<>();
        Set<String> seenInBatch = new HashSet<>();
        // Iterates the original array so the result keeps the pick order and the original key
        // objects rather than the parsed Longs.
        for (Object pk : primaryKeys) {
            Long indId = Long.parseLong(String.valueOf(pk));
            DynamicObject ind = indMap.get(indId);
            // Ids missing from the query are dropped silently and do not appear in the tip.
            if (ind == null) {
                // 指标库中查不到，跳过
                continue;
            }
            // An empty or null name passes every name check, so nameless indicators are never
            // treated as duplicates.
            String indName = ind.getString("indctrname");
            if (!HRStringUtils.isEmpty(indName) && existNames.contains(indName)) {
                // 与已有指标重名，跳过
                skippedNames.add(indName);
                continue;
            }
            // Set.add returns false on the second occurrence; the name is recorded before the
            // evaluation-object check, so if the first copy fails that check the later copy is
            // skipped as a batch duplicate and the name is listed twice.
            if (!HRStringUtils.isEmpty(indName) && !seenInBatch.add(indName)) {
                // 本次批量添加中已选过同名指标，跳过
                skippedNames.add(indName);
                continue;
            }
            // 评价对象的指标区域下已存在同名指标时跳过
            if (areaRegEnum != null && !HRStringUtils.isEmpty(indName) &&
                    groupAppService.checkNameIndicatorAreaEntry(areaRegEnum.getAreaRegId(), instanceId, indName)) {
                skippedNames.add(indName);
                continue;
            }
            validKeys.add(pk);
        }

        // One tip lists all skipped names joined by "、"; a name can repeat when several picks
        // share it.
        if (!skippedNames.isEmpty()) {
            String joinedNames = String.join("、", skippedNames);
            this.getView().showTipNotification(
                    ResManager.loadKDString("以下指标与已有指标重名，已自动跳过：",
                            "BaseAreaInstanceEdit_0", "opmc-epa-formplugin")
                            + joinedNames);
        }

        return validKeys.toArray();
    }

    /**
     * 收集当前指标区域（保存前）中已存在的指标名称，用于重名校验
     */
    private Set<String> collectExistIndicatorNames(boolean isAttach) {
        // Reads the grid rows from the model, so rows added but not yet saved also count as
        // existing; a null entry list gives an empty set.
        Set<String> existNames = new HashSet<>();
        List<DynamicObject> existEntries = this.getModel().getEntryEntity("entryentity");
        if (existEntries != null) {
            for (DynamicObject existRow : existEntries) {
                String name = isAttach ? existRow.getString("keyactname") : existRow.getString("indctrname");
                if (!HRStringUtils.isEmpty(name)) {
                    existNames.add(name);
                }
            }
        }
        return existNames;
    }

    /**
     * 将新保存的指标写入评价对象的指标区域
     */
    private void syncSavedIndicatorsToEvalObject(List<DynamicObject> savedRows, IndAreaRegEnum areaRegEnum, Long instanceId) {
        // Nothing is synced when the save returned no rows or the area has no registration enum.
        if (savedRows == null || savedRows.isEmpty() || areaRegEnum == null) {
            return;
        }
        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
        for (DynamicObject row : savedRows) {
            indicatorService.addObjIndicatorAreaEntry(areaRegEnum.getAreaRegId(), instanceId, row);
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String scoreCalcWayParam = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
        // Only the presence of the "indicatorgroup" key matters, even with a null value; it
        // selects the group reweighting path instead of the single evaluation object path.
        if (customParams.containsKey("indicatorgroup")) {
            updateIndicatorGroupWeight(indicatorService, scoreCalcWayParam);
        } else {
            updateEvalObjectWeight(scoreCalcWayParam);
        }
    }

    /**
     * 更新指标组的指标权重
     */
    private void updateIndicatorGroupWeight(IndicatorGroupApplicationService indicatorService, String scoreCalcWayParam) {
        // The parent view is taken as the indicator group form and its "id" as the group id;
        // without a parent view no weights are recalculated.
        IFormView indicatorGroupView = this.getView().getParentView();
        if (indicatorGroupView == null) {
            return;
        }
        long indicGroupId = indicatorGroupView.getModel().getDataEntity().getLong("id");
        // Average weighting first recomputes the group's average weight and then pushes it to the
        // objects in that group; other ways recompute the objects from the group.
        if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWayParam)) {
            indicatorService.updateIndicatorGroupAvgWeight(indicGroupId);
            indicatorService.updateObjAvgWeightByGroup(indicGroupId);
        } else {
            indicatorService.updateEvalObjByIndicGroupId(indicGroupId);
        }
    }

    /**
     * 更新评价对象的指标权重及得分
     */
    private void updateEvalObjectWeight(String scoreCalcWayParam) {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        // The parent view's "id" is the evaluation object whose weights are recalculated.
        long objId = parentView.getModel().getDataEntity().getLong("id");
        ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
        // Average weighting splits weight evenly over the object's indicators; other ways update
        // weights and indicator scores.
        if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWayParam)) {
            appService.averageIndicatorWeight(objId);
        } else {
            appService.updateWeightAndIndctrScore(objId);
        }
    }

    /**
     * 平均权重：从指标库新增/添加指标 回来后，刷新标准区域所有tab页
     */
    private void refreshNormAreaPagesIfAvgWeight() {
        // Only average weighting needs sibling tabs refreshed, because adding an indicator changes
        // the shared average; other ways return immediately.
        String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
        if (!ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
            return;
        }
        // The parent's page cache holds the standard-area page ids as a JSON list; an empty value
        // means there is nothing to refresh.
        String resultStr = this.getView().getParentView().getPageCache().get("normareapageids");
        if (HRStringUtils.isEmpty(resultStr)) {
            return;
        }
        List<String> normAreaPageIds = JSON.parseObject(resultStr, List.class);
        for (String normAreaPageId : normAreaPageIds) {
            IFormView normAreaView = this.getView().getView(normAreaPageId);
            // Each sibling is refreshed, and sendFormAction pushes that refresh to the client,
            // since it was triggered from this view.
            normAreaView.invokeOperation("refresh");
            this.getView().sendFormAction(normAreaView);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Only the two name columns open the indicator form; clicks in other hyperlink columns are
        // ignored.
        String fieldName = event.getFieldName();
        if (!HRStringUtils.equals(fieldName, "indctrname") && !HRStringUtils.equals(fieldName, "keyactname")) {
            return;
        }
        //获取指标ID
        int rowIndex = event.getRowIndex();
        // The row's primary key is used as the indicator id, and the form opens in this page's own
        // status, so a view-only page opens it read-only.
        DynamicObject dynamicObject = this.getModel().getEntryEntity("entryentity").get(rowIndex);
        Long IndicatorId = (Long) dynamicObject.getPkValue();
        //指标编辑页面 查看页面
        showIndicatorView(this.getView().getFormShowParameter().getStatus(), IndicatorId);
    }

    /**
     * 校验权限 执行考核活动-执行过程管理 权限
     *
     * @return
     */
    protected boolean checkActivityPermission() {
        // Without a "from" custom parameter the check is skipped and the method returns true
        // without showing anything.
        if (HRObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("from"))) {
            return Boolean.TRUE;
        }
        // On failure the error notification is shown here, so callers only need to return on
        // false.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。", "AreaInstanceEdit_0", "opmc-epa-formplugin"));
        }
        return isPass;
    }

    /**
     * 校验权限 执行考核活动-执行过程管理 权限
     *
     * @return
     */
    protected boolean checkGroupActivityPermission() {
        // Same check as checkActivityPermission but applied unconditionally, regardless of the
        // "from" parameter.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。", "AreaInstanceEdit_0", "opmc-epa-formplugin"));
        }
        return isPass;
    }

    /**
     * 根据指标表单Id
     * 校验"执行考核活动-执行过程管理"超链接单据编辑页的相关
     *
     * @param indicatorPageId
     * @return
     */
    protected boolean checkHyActivityPermission(String indicatorPageId) {
        //目标分解 指标不作权限控制
        if (!(HRStringUtils.equals(indicatorPageId, "epa_genareaindicator")
                || HRStringUtils.equals(indicatorPageId, "epa_addsubareaind")
                || HRStringUtils.equals(indicatorPageId, "epa_attachareaind")) &&
                //是执行过程管理
                HRObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("from"))) {
            // Reached only when the form id is none of the three listed ids and the view has no
            // "from" parameter; every other case falls through to the permission check, so for
            // example "epa_addsubareaind" is always checked.
            return Boolean.TRUE;
        }
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。", "AreaInstanceEdit_0", "opmc-epa-formplugin"));
        }
        return isPass;
    }

    /**
     * 显示 指标编辑页面
     *
     * @param status
     * @param pkValue
     */
    protected void showIndicatorView(OperationStatus status, Long pkValue) {
        // An empty parent cache aborts; getParentViewPageCache may already have shown a confirm
        // dialog asking to close stale pages.
        if (ObjectUtils.isEmpty(this.getParentViewPageCache())) {
            return;
        }
        //指标表单ID
        String indicatorPageId = this.getIndicatorPageId();
        // The parameters are built before the permission check, so the check only decides whether
        // the form is shown.
        BaseShowParameter showParameter = this.buildIndicatorForm(status, pkValue, indicatorPageId, null);
        //"执行考核活动-执行过程管理" 超链接权限拦截
        if (!this.checkHyActivityPermission(indicatorPageId)) {
            return;
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 显示 指标库新增页面
     */
    protected void showIndicatorRepositoryView() {
        // Same gate as showIndicatorView, but the repository list is opened with its own
        // INDICATOR_REPOSITORY callback instead of the indicator form.
        if (ObjectUtils.isEmpty(this.getParentViewPageCache())) {
            return;
        }
        String indicatorPageId = this.getIndicatorPageId();
        // The list parameter, including the remote permission lookup inside buildIndicatorReList,
        // is built before the permission check.
        ListShowParameter listShowParameter = this.buildIndicatorReList();
        //拦截 "执行考核活动-执行过程管理" 的超链接权限
        if (!this.checkHyActivityPermission(indicatorPageId)) {
            return;
        }
        this.getView().showForm(listShowParameter);
    }

    /**
     * 构建 指标库列表表单
     *
     * @return
     */
    protected ListShowParameter buildIndicatorReList() {
        // Builds a modal multi-row lookup over the indicator library tree, restricted to
        // indicators with status "1", whose close returns to handleAddFromRepositoryCallBack
        // through INDICATOR_REPOSITORY.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("pbs_indicatorf7");
        showParameter.setFormId("pbs_indicatortreelistf7");
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置窗口样式
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("860");
        styleCss.setHeight("600");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        //设置回调参数
        showParameter.setCloseCallBack(new CloseCallBack(this, INDICATOR_REPOSITORY));
        //添加默认过滤条件
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("status", "=", "1"));
        showParameter.setCustomParam("instanceid", this.getModel().getDataEntity().getPkValue());
        // Stays empty when there is no parent view or the page runs inside an indicator group;
        // otherwise it carries the parent evaluation object's affiliated admin org id.
        String authorizedPerfFileOrg = "";
        //业绩档案行政组织权限控制
        if (this.getView().getParentView() != null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (!customParams.containsKey("indicatorgroup")) {
                //行政组织
                authorizedPerfFileOrg = this.getView().getParentView().getModel().getDataEntity().getString("affiliateadminorg.id");
            }
        }
        showParameter.setCustomParam("authorizedPerfFileOrg", authorizedPerfFileOrg);
        //执行考核活动任务跳转过来
        showParameter.setCustomParam("isFromPlatformTask", this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask"));

        //是否有任务，如果有就放开控制
        if (getTaskId() != null) {
            showParameter.setHasRight(true);
        }
        //构建指标过滤条件
        String bizAppId = this.getView().getFormShowParameter().getCheckRightAppId();
        // Asks the HR permission service for the admin orgs the current user may access on the
        // activity entity in this app; a null result falls through to the library filtering below.
        AuthorizedOrgResult result = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgSet", new Object[]{RequestContext.get().getCurrUserId(), bizAppId, "epa_activity", "47150e89000000ac", "adminorg"});
        // 如果有全部行政组织范围权限，则不进行数据过滤
        if (result != null && result.isHasAllOrgPerm()) {
            showParameter.getCustomParams().put("authorizedHasAllOrgPerm", Boolean.TRUE.toString());
            LOG.info("BaseAreaInstanceEdit.buildIndicatorReList:result.isHasAllOrgPerm() = true");
            return showParameter;
        }
        // These parameters carry the permission context to the list page.
        showParameter.getCustomParams().put("authorizedAppId", bizAppId);
        showParameter.getCustomParams().put("authorizedEntityNumber", "epa_activity");
        showParameter.getCustomParams().put("authorizedPropKey", "adminorg");
        Set<Long> permittedLibIds = new PermissionDomainService().getAccessibleIds(this.getView(), result, "pbs_indicatorlib");
        // Both the tree (libraries by id) and the list (indicators by their library id) are
        // limited to the accessible libraries, so the two stay consistent.
        if (!permittedLibIds.isEmpty()) {
            QFilter permLibFilter = new QFilter("id", "in", permittedLibIds);
            QFilter permIndicatorFilter = new QFilter("indicatorlib.id", "in", permittedLibIds);
            showParameter.getTreeFilterParameter().getQFilters().add(permLibFilter);
            showParameter.getListFilterParameter().getQFilters().add(permIndicatorFilter);
        } else {
            // With no accessible library, both tree and list get an equality filter on id 0L in
            // place of the permitted-set filter.
            QFilter noPermFilter = new QFilter("id", "=", 0L);
            QFilter noPermIndicatorFilter = new QFilter("indicatorlib.id", "=", 0L);
            showParameter.getTreeFilterParameter().getQFilters().add(noPermFilter);
            showParameter.getListFilterParameter().getQFilters().add(noPermIndicatorFilter);
        }
        return showParameter;
    }

    /**
     * 显示 指标页面
     *
     * @param refIndicatorId
     */
    protected void showIndicatorViewForRef(Long refIndicatorId) {
        if (ObjectUtils.isEmpty(this.getParentViewPageCache())) {
            return;
        }
        //指标表单ID
        String indicatorPageId = this.getIndicatorPageId();
        // Opens the add form with refIndicatorId set, so the new indicator is prefilled from the
        // referenced one.
        BaseShowParameter showParameter = this.buildIndicatorForm(OperationStatus.ADDNEW, null, indicatorPageId, refIndicatorId);
        //"执行过程管理" 超链接权限拦截
        if (!this.checkHyActivityPermission(indicatorPageId)) {
            return;
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 构建 操作表单
     *
     * @param status
     * @param pkValue
     * @return
     */
    protected BaseShowParameter buildIndicatorForm(OperationStatus status, Long pkValue, String indicatorPageId, Long refIndicatorId) {
        // Builds the modal indicator form used by add, edit, view and reference flows, copying the
        // area's context parameters from this page.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(indicatorPageId);
        showParameter.setStatus(status);
        //这个地方如果是新增状态则不用传pkValue 参数 否则会出错
        if (OperationStatus.ADDNEW != status) {
            showParameter.setPkId(pkValue);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // ADDNEW closes with ADD_INDICATOR and EDIT with EDIT_INDICATOR; any other status, such as
        // VIEW, gets no close callback, so closing it triggers no refresh.
        if (OperationStatus.ADDNEW == status) {
            //设置回调参数
            showParameter.setCloseCallBack(new CloseCallBack(this, ADD_INDICATOR));
        }
        if (OperationStatus.EDIT == status) {
            //设置回调参数
            showParameter.setCloseCallBack(new CloseCallBack(this, EDIT_INDICATOR));
        }
        showParameter.setCustomParam("instanceid", this.getModel().getDataEntity().getPkValue());
        Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
        showParameter.setCustomParam("confid", confId);
        showParameter.setCustomParam("obj_id", this.getView().getFormShowParameter().getCustomParam("obj_id"));
        showParameter.setCustomParam("taskId", this.getView().getFormShowParameter().getCustomParam("taskId"));
        // "currentNodeId" comes from the parent view's page cache, so this needs a parent view.
        showParameter.setCustomParam("currentNodeId", this.getView().getParentView().getPageCache().get("currentNodeId"));
        showParameter.setCustomParam("isIndWeightCtrl", this.getView().getFormShowParameter().getCustomParam("isIndWeightCtrl"));
        showParameter.setCustomParam("numaccuracy", this.getView().getFormShowParameter().getCustomParam("numaccuracy"));
        showParameter.setCustomParam("evasumlimit", this.getView().getFormShowParameter().getCustomParam("evasumlimit"));
        showParameter.setCustomParam("limitmaxratio", this.getView().getFormShowParameter().getCustomParam("limitmaxratio"));
        showParameter.setCustomParam("indicatorgroup", this.getView().getFormShowParameter().getCustomParam("indicatorgroup"));
        showParameter.setCustomParam("scoresystem", this.getView().getFormShowParameter().getCustomParam("scoresystem"));
        showParameter.setCustomParam("scorecalcway", this.getView().getFormShowParameter().getCustomParam("scorecalcway"));
        showParameter.setCustomParam("consistentwitharea", this.getView().getFormShowParameter().getCustomParam("consistentwitharea"));
        //用于指标表单获取参照指标Id
        showParameter.setCustomParam("refIndicatorId", refIndicatorId);
        //设置指标参数
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtoList = ObjEvaluationUtils.getPermFieldSetting(this.getView().getFormShowParameter());
        showParameter.setCustomParam("fieldEntryEvaDtoList", fieldEntryEvaDtoList);
        // The current grid row count, unsaved rows included, is passed as "indReqSize".
        showParameter.setCustomParam("indReqSize", this.getModel().getEntryEntity("entryentity").size());
        //是否有任务，如果有就放开控制
        if (getTaskId() != null) {
            showParameter.setHasRight(true);
        }
        return showParameter;
    }

    /**
     * 选择 参照指标
     */
    protected void showIndicatorF7() {
        // The gate and permission check run before anything is built, unlike the other two
        // openers.
        if (ObjectUtils.isEmpty(this.getParentViewPageCache())) {
            return;
        }
        String indicatorPageId = "pbs_indicator_f7";
        //"执行考核活动-执行过程管理" 超链接权限拦截
        if (!this.checkHyActivityPermission(indicatorPageId)) {
            return;
        }

        // Single-select tree-list F7 over indicators whose close returns through REF_INDICATOR to
        // handleRefIndicatorCallBack.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_treelistF7");
        showParameter.setBillFormId(indicatorPageId);
        showParameter.setLookUp(Boolean.TRUE);
        //设置回调参数
        showParameter.setCloseCallBack(new CloseCallBack(this, REF_INDICATOR));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置窗口样式
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("860");
        styleCss.setHeight("600");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);

        showParameter.setCustomParam("instanceid", this.getModel().getDataEntity().getPkValue());
        Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
        showParameter.setCustomParam("confid", confId);
        showParameter.setCustomParam("obj_id", this.getView().getFormShowParameter().getCustomParam("obj_id"));
        showParameter.setCustomParam("taskId", this.getView().getFormShowParameter().getCustomParam("taskId"));
        showParameter.setCustomParam("currentNodeId", this.getView().getParentView().getPageCache().get("currentNodeId"));

        showParameter.setCustomParam("numaccuracy", this.getView().getFormShowParameter().getCustomParam("numaccuracy"));
        showParameter.setCustomParam("evasumlimit", this.getView().getFormShowParameter().getCustomParam("evasumlimit"));
        showParameter.setCustomParam("limitmaxratio", this.getView().getFormShowParameter().getCustomParam("limitmaxratio"));
        showParameter.setCustomParam("indicatorgroup", this.getView().getFormShowParameter().getCustomParam("indicatorgroup"));
        showParameter.setCustomParam("scoresystem", this.getView().getFormShowParameter().getCustomParam("scoresystem"));
        //设置指标参数
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtoList = ObjEvaluationUtils.getPermFieldSetting(this.getView().getFormShowParameter());
        showParameter.setCustomParam("fieldEntryEvaDtoList", fieldEntryEvaDtoList);
        showParameter.setCustomParam("indReqSize", this.getModel().getEntryEntity("entryentity").size());
        IndicatorGroupEntityService indicatorGroupEntityService = new IndicatorGroupEntityService();
        String formId = this.getView().getParentView().getFormShowParameter().getFormId();
        // These stay 0 and isIndicatorFill stays false when the parent form is neither the single
        // indicator page nor the indicator group page.
        Long activityId = 0l;
        Long affiliateadminorgId = 0l;
        Long positionId = 0l;
        Long jobId = 0l;
        boolean isIndicatorFill = false;
        List<String> actEvaObjLongNumbers = new ArrayList<>(10);
        String actEvaObjAdminorgNumber = "";
        // On the single indicator page the parent's data entity is an activity evaluation object;
        // its activity, org chain, position and job drive the extra filters below.
        if (formId.equals("epa_indicator_single")) {
            Long actevaObjId = (Long) this.getView().getParentView().getModel().getDataEntity().getPkValue();
            QFilter actEvaObjFilter = new QFilter("id", "=", actevaObjId);
            ActivityEvaluationObjectEntityService actEvaluObjectEntityService = new ActivityEvaluationObjectEntityService();
            DynamicObject actEvaObjDyn = actEvaluObjectEntityService.queryOriginalOne("activity.id,affiliateadminorg.id,perffile.position.id,perffile.job.id,affiliateadminorg.structlongnumber,affiliateadminorg.structnumber", actEvaObjFilter);
            activityId = actEvaObjDyn.getLong("activity.id");
            affiliateadminorgId = actEvaObjDyn.getLong("affiliateadminorg.id");
            // The struct long number is split on "!" into the chain of org struct numbers used for
            // inherited visibility.
            actEvaObjLongNumbers = Arrays.asList(actEvaObjDyn.getString("affiliateadminorg.structlongnumber").split("!"));
            actEvaObjAdminorgNumber = actEvaObjDyn.getString("affiliateadminorg.structnumber");
            positionId = actEvaObjDyn.getLong("perffile.position.id");
            jobId = actEvaObjDyn.getLong("perffile.job.id");
            isIndicatorFill = Boolean.TRUE;
        } else if (formId.equals("epa_indicatorgroup")) {
            Long areaInstanceId = (Long) this.getModel().getDataEntity().getPkValue();
            // On the group page the activity id is resolved from the group's area instance id.
            activityId = indicatorGroupEntityService.getActivityIdByAreainstanceId(areaInstanceId);
        }

        // Index 0 is the activity org's struct long number and index 1 its struct number.
        String[] activityDetails = this.activityAdminOrgNumbers(activityId, "epa_activity", "adminorg.structlongnumber", "adminorg.structnumber");
        List<String> longNumbers = Arrays.asList(activityDetails[0].split("!"));
        String number = activityDetails[1];

        // Libraries are visible if assigned to the activity's own org. For example, a long number
        // "X!Y!Z" with number "Z" gives Z exactly, or X or Y with "iscontainlower" set.
        QFilter indicatorLibFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", number);
        QFilter indicatorFilter = new QFilter("indicatorlib.orgentryentity.orgbasedata.structnumber", "=", number);
        // 可见行政组织属性包含下级的，单独处理
        longNumbers.forEach(data -> {
            // The activity's own number is skipped here because it is already the exact-match base
            // filter and needs no "contain lower" flag.
            if (!HRStringUtils.equalsIgnoreCase(data, number)) {
                QFilter libLowerFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", data);
                libLowerFilter.and(new QFilter("orgentryentity.iscontainlower", "=", "1"));
                indicatorLibFilter.or(libLowerFilter);

                QFilter indicatorLowerFilter = new QFilter("indicatorlib.orgentryentity.orgbasedata.structnumber", "=", data);
                indicatorLowerFilter.and(new QFilter("indicatorlib.orgentryentity.iscontainlower", "=", "1"));
                indicatorFilter.or(indicatorLowerFilter);
            }
        });

        // 参与对象组织单位、职位、职务分别过滤可见行政组织、适用对象、岗位范围
        if (isIndicatorFill) {
            // 适用对象
            QFilter orgFilter = new QFilter("org1.fbasedataid.id", "in", affiliateadminorgId);
            // Indicators with no applicable-org entry also pass, so an unset scope means all orgs.
            orgFilter.or("org1.fbasedataid.id", "=", null);
            QFilter evaObjAdminOrgFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", actEvaObjAdminorgNumber);
            String finalActEvaObjAdminorgNumber = actEvaObjAdminorgNumber;
            // Same inheritance rule as for the activity org, applied to the evaluation object's
            // own org chain.
            actEvaObjLongNumbers.forEach(evaobjOrgStructnumber -> {
                // 参与对象组织单位的上级组织，需包含下级才添加
                if (!HRStringUtils.equalsIgnoreCase(evaobjOrgStructnumber, finalActEvaObjAdminorgNumber)) {
                    QFilter evaObjFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", evaobjOrgStructnumber);
                    evaObjFilter.and(new QFilter("orgentryentity.iscontainlower", "=", "1"));
                    evaObjAdminOrgFilter.or(evaObjFilter);
                }
            });
            // 岗位范围
            QFilter positionFilter = new QFilter("objectscope.fbasedataid.id", "in", positionId);
            positionFilter.or("objectscope.fbasedataid.id", "=", null);
            // 职务
            QFilter jobFilter = new QFilter("assessgroup.fbasedataid.id", "in", jobId);
            jobFilter.or("assessgroup.fbasedataid.id", "=", null);

            // Libraries must satisfy both the activity org rule and the evaluation object org
            // rule; indicators additionally must match org, position and job.
            indicatorLibFilter.and(evaObjAdminOrgFilter);
            indicatorFilter.and(orgFilter).and(positionFilter).and(jobFilter);
        }

        // 过滤启用且已审核的指标库、启用的指标。
        indicatorLibFilter.and(new QFilter("status", "=", "C"));
        indicatorLibFilter.and(new QFilter("enable", "=", "1"));
        indicatorFilter.and(new QFilter("enable", "=", "1"));

        // The list filter applies to indicators and the tree filter to libraries.
        showParameter.getListFilterParameter().getQFilters().add(indicatorFilter);
        showParameter.getTreeFilterParameter().getQFilters().add(indicatorLibFilter);
        // Single selection is what handleRefIndicatorCallBack assumes when it reads only the first
        // row.
        showParameter.setMultiSelect(false);
        String title = ResManager.loadKDString("请选择指标", "AreaInstanceEdit_10", "opmc-epa-formplugin");
        showParameter.setCaption(title);

        //是否有任务，如果有就放开控制
        if (getTaskId() != null) {
            showParameter.setHasRight(true);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 获取考核活动 行政组织
     * @param id           考核活动ID
     * @param entityType   考核活动 标识
     * @param longNumberField 长编码 字段
     * @param numberField   编码字段
     * @return             2个参数，行政组织长全编码，行政组织编码
     */
    private String[] activityAdminOrgNumbers(Long id, String entityType, String longNumberField, String numberField) {
        // Loads the record by id and returns the two requested string fields in the order [long
        // number, number]; callers split index 0 on "!".
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityType);
        DynamicObject dyn = hrBaseServiceHelper.queryOne(id);
        if (dyn == null) {
            return new String[]{"", ""};
        }
        return new String[]{dyn.getString(longNumberField),dyn.getString(numberField)};
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if (HRStringUtils.equalsIgnoreCase("indctrtype", fieldKey)) {

        }
    }

    /**
     * 显示 指标编辑页面
     *
     * @param status
     * @param pkValue
     * @param showFrom
     */
    protected void showTobeFormulateIndicatorView(OperationStatus status, Long pkValue, String showFrom) {
        // Gated by checkActivityPermission instead of the parent-cache check used by the other
        // openers.
        if (!checkActivityPermission()) {
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(this.getIndicatorPageId());
        showParameter.setStatus(status);
        //这个地方如果是新增状态则不用传pkValue 参数 否则会出错
        if (OperationStatus.ADDNEW != status) {
            showParameter.setPkId(pkValue);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close-callback id is the indicator page id itself, so closedCallBack treats it as a
        // plain refresh.
        showParameter.setCloseCallBack(new CloseCallBack(this, this.getIndicatorPageId()));

        showParameter.setCustomParam("instanceid", this.getModel().getDataEntity().getPkValue());
        Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
        showParameter.setCustomParam("confid", confId);
        showParameter.setCustomParam("obj_id", this.getView().getFormShowParameter().getCustomParam("obj_id"));
        showParameter.setCustomParam("isIndWeightCtrl", this.getView().getFormShowParameter().getCustomParam("isIndWeightCtrl"));

        showParameter.setCustomParam("taskId", this.getView().getFormShowParameter().getCustomParam("taskId"));
        showParameter.setCustomParam("currentNodeId", this.getView().getParentView().getPageCache().get("currentNodeId"));

        showParameter.setCustomParam("numaccuracy", this.getView().getFormShowParameter().getCustomParam("numaccuracy"));
        showParameter.setCustomParam("evasumlimit", this.getView().getFormShowParameter().getCustomParam("evasumlimit"));
        showParameter.setCustomParam("limitmaxratio", this.getView().getFormShowParameter().getCustomParam("limitmaxratio"));
        showParameter.setCustomParam("scoresystem", this.getView().getFormShowParameter().getCustomParam("scoresystem"));
        showParameter.setCustomParam("indReqSize", this.getModel().getEntryEntity("entryentity").size());
        // Sets "from" on the opened form, which makes that form's checkActivityPermission perform
        // the real check.
        showParameter.setCustomParam("from", showFrom);

        //放开权限控制
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }


    /**
     * 获取指标单据表单ID
     *
     * @return
     */
    protected abstract String getIndicatorPageId();

    /**
     * 获取任务ID
     *
     * @return
     */
    protected abstract Long getTaskId();

    /**
     * 获取上上级页面缓存
     *
     * @return
     */
    protected IPageCache getParentViewPageCache() {
        //单元测试
        String isunittest = (String) this.getView().getFormShowParameter().getCustomParam("isunittest");
        // A non-empty "isunittest" parameter returns this view's own cache, skipping the
        // parent-chain lookup.
        if (!HRStringUtils.isEmpty(isunittest)) {
            return this.getView().getPageCache();
        }
        //取上上级页面，不存在时取上级页面
        IFormView tobeFormulateView = this.getView().getParentView().getParentView();
        // Falls back to the direct parent when there is no grandparent; the direct parent must
        // exist.
        if (tobeFormulateView == null) {
            tobeFormulateView = this.getView().getParentView();
        }
        String formId = tobeFormulateView.getFormShowParameter().getFormId();
        //从指标信息页面中打开的直接返回
        if (HRStringUtils.equals(formId, "epa_indicatormsg")) {
            return this.getView().getPageCache();
        }
        // 上上级表单
        IFormView parentView = tobeFormulateView == null ? null : tobeFormulateView.getParentView();
        // No view above the chosen one: a platform task jump ("1") uses this page's cache;
        // otherwise the user is asked to close and reopen, and null tells callers to abort.
        if (parentView == null) {
            String isFromPlatformTask = (String) this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
            if ("1".equals(isFromPlatformTask)) {
                //执行考核活动任务跳转过来
                return this.getView().getPageCache();
            }
            this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。",
                    "AreaInstanceEdit_1", "opmc-epa-formplugin"),
                    MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            return null;
        }
        return parentView.getPageCache();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the "closeView" confirm raised by getParentViewPageCache is handled here.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (!HRStringUtils.equals(callBackId, "closeView")) {
            return;
        }
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // On Yes the grandparent view is closed, and sendFormAction pushes the close to the
        // client.
        if (MessageBoxResult.Yes == result) {
            //关闭上级页面
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                IFormView grandparentView = parentView.getParentView();
                if (grandparentView != null) {
                    grandparentView.close();
                    this.getView().sendFormAction(grandparentView);
                }
            }
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
        // The reference button group stays visible only when this config value is "1" and the page
        // is not in VIEW status.
        String isOpenIndicatorlib = perfParamConfAppService.getPerfCustomerParamConfig("EPA_ISOPENREFINDICATORLIB");
        if (!(isOpenIndicatorlib.equals("1")) || this.getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)) {
            this.getView().setVisible(Boolean.FALSE,"refindicatorlabel","refbuttonap","blanktwolabel1","buttonap2");
        }
    }

    /**
     * Forced control in the area configuration disables the score controls; otherwise they are
     * re-enabled, so repeated calls always reflect the current configuration.
     */
    protected void setAreaScore(DynamicObject conf) {
        boolean isForcedControl = conf.getBoolean("isforcedcontrol");
        if (isForcedControl) {
            /*是 置为灰色*/
            this.getView().setEnable(Boolean.FALSE, "scoreflex");
        } else {
            this.getView().setEnable(Boolean.TRUE, "scoreflex");
        }
    }

    /**
     * Applies the same forced-control rule to the weight controls, then shows the score system as
     * read-only only when the area is not consistent with its area; any other value, including
     * null, hides it.
     */
    protected void setAreaWeight(DynamicObject conf) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String consistentWithArea = (String) formShowParameter.getCustomParam("consistentwitharea");

        boolean isForcedControl = conf.getBoolean("isforcedcontrol");
        if (isForcedControl) {
            /*是 置为灰色*/
            this.getView().setEnable(Boolean.FALSE, "weightflex");
        } else {
            this.getView().setEnable(Boolean.TRUE, "weightflex");
        }

        if (ConsistentWithaAreaEnum.NO.getValue().equals(consistentWithArea)){
            this.getView().setVisible(Boolean.TRUE, "scoresystemflex");
            this.getView().setEnable(Boolean.FALSE, "scoresystem");
        }else{
            this.getView().setVisible(Boolean.FALSE, "scoresystemflex");
        }

    }

    /**
     * 平均权重 设置显示隐藏
     *
     * @param conf
     */
    protected void setAreaAvgWeight(DynamicObject conf) {
        // Average weighting only toggles score-system visibility; it never enables or disables the
        // weight controls.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String consistentWithArea = (String) formShowParameter.getCustomParam("consistentwitharea");
        if (ConsistentWithaAreaEnum.NO.getValue().equals(consistentWithArea)) {
            this.getView().setVisible(Boolean.TRUE, "scoresystemflex");
            this.getView().setEnable(Boolean.FALSE, "scoresystem");
        } else {
            this.getView().setVisible(Boolean.FALSE, "scoresystemflex");
        }
    }
}
