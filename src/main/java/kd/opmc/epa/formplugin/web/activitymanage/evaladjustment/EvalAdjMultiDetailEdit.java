/*
 * Runs a page that lets a reviewer step through a batch of evaluation-adjustment tasks: a card
 * list of evaluated people on one side and, for the selected task, an embedded adjustment form, a
 * per-node evaluation history, indicator area views and a header of personal details.
 * initPersonListCardEntry is the central path: it loads the batch from the batchTaskId parameter,
 * builds one row map per task, applies the embedded filter and sort forms, rewrites the entry and
 * calls selectRow, which renders the detail panels through showPersonalView. The page cache
 * carries the state shared between requests: the selected task id, the ose/ole display flags, the
 * page ids of the filter and sort forms, the id lists offered to the filter and the subPageOp flag
 * that suppresses one redraw. Row clicks, PREV/NEXT and refresh operations all end by selecting a
 * task again, which also updates PREV/NEXT enablement.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.PerfEmployeeFiledService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.evaloverall.ProcPermAnonymityEnum;
import kd.opmc.epa.common.enums.evaloverall.SortFieldEnum;
import kd.opmc.epa.common.enums.evaloverall.SortOrderEnum;
import kd.opmc.epa.formplugin.web.utils.AreaDisplayPermUtils;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;

/**
 * Form plugin for the multi-person adjustment page that also listens for row clicks on the
 * entryentity card entry. Every query goes through a new ActEvalObjAdjApplicationService created
 * inside each method, and nothing is kept in instance fields. All state between requests lives in
 * the page cache or the data model.
 */
public final class EvalAdjMultiDetailEdit extends HRDynamicFormBasePlugin implements RowClickEventListener {

    /**
     * Page-cache keys holding "1" or "0" for whether the adjusted score (ose) and level (ole) may
     * be shown. The same strings are also entry field names and custom parameters passed to the
     * sort form.
     */
    private static final String IS_SHOW_OSE = "isshowose";
    private static final String IS_SHOW_OLE = "isshowole";

    /**
     * Keys for the two embedded popups. SORTAP and FILTERAP are the custom controls that host the
     * sort and filter forms, and the PAGECACHE_*_ID keys store those forms' page ids. The *_RESET,
     * *_CANCEL and *_CONFIRM strings are operation keys handled in beforeDoOperation. NODATA is
     * the operation invoked on the filter form when a filter leaves no rows.
     */
    private static final String SORT = "sort";
    private static final String SORTAP = "sortap";
    private static final String PAGECACHE_SORT_ID = "pagecache_sort_id";
    private static final String FILTER = "filter";
    private static final String FILTERAP = "filterap";
    private static final String PAGECACHE_FILTER_ID = "pagecache_filter_id";
    private static final String HAVE_FILTER_AP = "havefilterap";
    private static final String FILTER_RESET = "filter_reset";
    private static final String FILTER_CANCEL = "filter_cancel";
    private static final String FILTER_CONFIRM = "filter_confirm";
    private static final String NODATA = "nodata";
    private static final String SORT_RESET = "sort_reset";
    private static final String SORT_CANCEL = "sort_cancel";
    private static final String SORT_CONFIRM = "sort_confirm";


    /**
     * Buttons that collapse or expand the side list panel SIDERAP. Each pair, text button and
     * vector icon, is handled by the same branch in click.
     */
    private static final String CLOSE_LEFT = "closeleft";
    private static final String SHOW_LEFT = "showleft";
    private static final String CLOSE_LEFT_VECTOR = "closeleftvector";
    private static final String SHOW_LEFT_VECTOR = "showleftvector";

    /**
     * Clickable status and score areas, registered for clicks in registerListener together with
     * the side-panel and paging keys.
     */
    private static final String TASK_STATUS_AP = "taskstatusap";
    private static final String OSEAP = "oseap";
    private static final String OLEAP = "oleap";

    private static final String SIDERAP = "siderap";
    /**
     * MAX_ROLE_COUNT, the largest int value, is passed unchanged to the node history form as
     * maxRoleCount. The target keys below name the containers: employeeal hosts the adjustment
     * detail form, indap the indicator area panels and evalap the node history form.
     */
    private static final int MAX_ROLE_COUNT = Integer.MAX_VALUE;
    private static final String DETAIL_TARGET_KEY = "employeeal";
    private static final String IND_TARGET_KEY = "indap";
    private static final String EVAL_TARGET_KEY = "evalap";

    /**
     * Replaces the role name and handler name of anonymous evaluators in the history built by
     * assembleSumEvalData.
     */
    private static final String ANONYMOUS_STR = "***";

    /**
     * PREV and NEXT are registered both as toolbar items and as clickable controls.
     * SELECTED_TASK_ID is the page-cache key for the selected flow task id. selectRow and
     * selectRowWithoutQuery store it as a decimal string, and click and setPrevAndNextEnable read
     * it back with Long.parseLong, so a selection must already have been stored.
     */
    private static final String PREV = "prev";
    private static final String NEXT = "next";
    private static final String SELECTED_TASK_ID = "selectedTaskId";




    /**
     * Sends row clicks on the card entry to entryRowClick, and clicks on the side-panel toggles,
     * status areas and PREV/NEXT to click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry cardEntry = this.getView().getControl("entryentity");
        cardEntry.addRowClickListener(this);
        addItemClickListeners(new String[]{PREV, NEXT});
        addClickListeners(new String[]{ CLOSE_LEFT, SHOW_LEFT, CLOSE_LEFT_VECTOR, SHOW_LEFT_VECTOR, TASK_STATUS_AP, OSEAP, OLEAP, PREV, NEXT});
    }

    /**
     * Runs before binding and sets the two display flags in the page cache for the life of the
     * page, using the permission map of the task passed in the taskId parameter. The score flag is
     * always "1". The level flag is "1" only when the adjustrank entry of that map holds
     * fielddisplayitem true, so a missing or empty adjustrank entry hides levels.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long taskId = (Long) parameter.getCustomParam("taskId");
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        Map<String, Object> permissionMap = APP_SERVICE.queryAdjPermMap(taskId);
        IPageCache pageCache = this.getView().getPageCache();
        Map<String, Boolean> atclMap = (Map<String, Boolean>) permissionMap.get("adjustrank");
        pageCache.put(IS_SHOW_OSE, "1");
        if (atclMap == null || atclMap.isEmpty()) {
            pageCache.put(IS_SHOW_OLE, "0");
        } else {
            Boolean oleDisplayItem = atclMap.get("fielddisplayitem");
            if (oleDisplayItem) {
                pageCache.put(IS_SHOW_OLE, "1");
            } else {
                pageCache.put(IS_SHOW_OLE, "0");
            }
        }
    }

    /**
     * Hides the show-list button and the active-filter marker. Then, unless a subPageOp flag is in
     * the page cache, it opens the embedded filter and sort forms and builds the list with isInit
     * true. The rows then come ordered by task status and employee number, and the task from the
     * taskId parameter is preselected when it is still valid.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        this.getView().setVisible(false, SHOW_LEFT);
        this.getView().setVisible(false, HAVE_FILTER_AP);
        String subPageOp = this.getView().getPageCache().get("subPageOp");
        if (HRStringUtils.isEmpty(subPageOp)) {
            initFilters();
            initSort();
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Long taskId = (Long) parameter.getCustomParam("taskId");
            initPersonListCardEntry(taskId, Boolean.TRUE);
        }
    }

    /**
     * Toggles the filter and sort popups. The event argument carries the popup's current state:
     * "false" means it is hidden, so it is shown and the other popup is hidden, which keeps at
     * most one open. Any other value hides it. Example: key filterap with args "false" sends show
     * true to filterap and show false to sortap.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventKey = e.getKey();
        String isShow = e.getEventArgs();
        if (HRStringUtils.equals(eventKey, FILTERAP)) {
            if (HRStringUtils.equals(isShow,"false")) {
                this.showCustomCtrl(FILTERAP,"true");
                this.showCustomCtrl(SORTAP, "false");
            } else {
                this.showCustomCtrl(FILTERAP, "false");
            }
        }
        if (HRStringUtils.equals(eventKey, SORTAP)) {
            if (HRStringUtils.equals(isShow, "false")) {
                this.showCustomCtrl(SORTAP, "true");
                this.showCustomCtrl(FILTERAP,"false");
            } else {
                this.showCustomCtrl(SORTAP, "false");
            }
        }
    }

    /**
     * When the page closes, asks the parent view to run its refresh operation with ishasright set.
     * It then sends the parent's pending actions to the client so the parent list shows
     * adjustments made here.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView parentView = this.getView().getParentView();
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        parentView.invokeOperation("refresh", option);
        this.getView().sendFormAction(parentView);
    }

    /**
     * Handles the side-panel toggles and PREV/NEXT. It first reloads the selected task and shows
     * an error notification when that task has expired. Paging finds the selected task's row in
     * the entry and moves one row up or down, rebuilding the list with that neighbour as the
     * selection. At the first or last row nothing happens.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Requires a stored selection; selectRow and selectRowWithoutQuery write one every time a
        // row is chosen.
        Long selectedTaskId = Long.parseLong(this.getPageCache().get(SELECTED_TASK_ID));
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(selectedTaskId);
        String taskStatus = taskObj.getString("taskstatus");
        if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "EvalAdjMultiDetailEdit_0", "opmc-epa-formplugin", new Object[0]));
        }
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Position of the selected task in the entry. It is empty when that task is no longer a
        // row, and then PREV and NEXT do nothing.
        Optional<Integer> rowIndexList = entrys.stream().filter(obj -> selectedTaskId.equals(obj.getLong("flowrutask")))
                .map(entrys::indexOf)
                .findFirst();
        switch (key) {
            case CLOSE_LEFT:
            case CLOSE_LEFT_VECTOR:
                this.getView().setVisible(false, SIDERAP, CLOSE_LEFT);
                this.getView().setVisible(true, SHOW_LEFT);
                break;
            case SHOW_LEFT:
            case SHOW_LEFT_VECTOR:
                this.getView().setVisible(true, SIDERAP, CLOSE_LEFT);
                this.getView().setVisible(false, SHOW_LEFT);
                break;
            case PREV:
                // Example: with rows for tasks A, B, C and B selected, PREV rebuilds with A
                // selected; with A selected, prevRowIndex is -1 and nothing changes.
                // initPersonListCardEntry runs with isInit false, so the current filter and sort
                // are applied again.
                if (rowIndexList.isPresent()) {
                    int rowIndex = rowIndexList.get();
                    int prevRowIndex = rowIndex - 1;
                    if (prevRowIndex >= 0) {
                        DynamicObject prevObj = entrys.get(prevRowIndex);
                        Long taskId = prevObj.getLong("flowrutask");
                        this.initPersonListCardEntry(taskId, Boolean.FALSE);
                        this.setPrevAndNextEnable();
                    }
                }
                break;
            case NEXT:
                if (rowIndexList.isPresent()) {
                    int rowIndex = rowIndexList.get();
                    int nextRowIndex = rowIndex + 1;
                    if (nextRowIndex < entrys.size()) {
                        DynamicObject nextObj = entrys.get(nextRowIndex);
                        Long taskId = nextObj.getLong("flowrutask");
                        this.initPersonListCardEntry(taskId, Boolean.FALSE);
                        this.setPrevAndNextEnable();
                    }
                }
                break;
        }
    }

    /**
     * Handles selecting a card row. Before switching, it reloads the status of every listed task
     * and applies the status filter. It writes the latest stored values back into the previously
     * selected row and removes rows whose tasks have expired. It then selects the clicked task
     * without rebuilding the whole list.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        IPageCache pageCache = this.getPageCache();
        int selectRow = evt.getRow();
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
        DynamicObject entryObj = entryColl.get(selectRow);
        Long selectedTaskId = entryObj.getLong("flowrutask");
        // Statuses of every listed task come from one query; on duplicate ids the later value
        // wins.
        List<Long> taskIdList = entryColl.stream().map(obj->obj.getLong("flowrutask")).collect(Collectors.toList());
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject[] taskObjList = APP_SERVICE.queryTaskById(taskIdList);
        Map<Long, String> taskStatusMap = Arrays.stream(taskObjList).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("taskstatus"), (v1, v2) -> v2));
        String taskStatus = taskStatusMap.get(selectedTaskId);
        String preSelectedTaskIdStr = this.getPageCache().get(SELECTED_TASK_ID);
        // Status filter currently set in the embedded filter form; an empty list means no status
        // filter.
        String filterPage = pageCache.get(PAGECACHE_FILTER_ID);
        List<String> taskStatusList = new ArrayList<>(10);
        if (filterPage != null) {
            IFormView filterView = this.getView().getView(filterPage);
            if (filterView != null) {
                DynamicObject dataEntity = filterView.getModel().getDataEntity();
                taskStatusList = this.getTaskStatusList(dataEntity.getString("taskstatus"));
            }
        }
        if (!HRStringUtils.isEmpty(preSelectedTaskIdStr)) {
            Long preSelectedTaskId = Long.parseLong(preSelectedTaskIdStr);
            String preTaskStatus = taskStatusMap.get(preSelectedTaskId);
            // If the clicked task's status no longer passes the status filter, the list is rebuilt
            // with no preferred task, so the first filtered row is chosen. If only the previous
            // selection has dropped out, the list is rebuilt selecting the clicked task. Both
            // cases return early because the rebuild already selects a row.
            if (!taskStatusList.isEmpty()) {
                if (!taskStatusList.contains(taskStatus)) {
                    this.initPersonListCardEntry(null, Boolean.FALSE);
                    return;
                } else if (!taskStatusList.contains(preTaskStatus)) {
                    this.initPersonListCardEntry(selectedTaskId, Boolean.FALSE);
                    return;
                }
            }
            // Reloads the previous selection's row from stored data so any adjustment saved while
            // it was open shows on its card. Expired tasks are skipped because their rows are
            // removed below.
            if (!FlowRuTaskStatusEnum.EXPIRED.getCode().equals(preTaskStatus)) {
                updateRow(preSelectedTaskId);
            }
        }

        // Expired tasks are dropped from the entry. If every row has expired, the page shows an
        // error and closes. If the clicked task has expired, the first row is selected instead and
        // an error is shown. Example: rows A, B, C with B expired and B clicked: B's row is
        // deleted and A is selected.
        if (taskObjList != null && taskObjList.length > 0) {
            List<DynamicObject> expiredTaskList = Arrays.stream(taskObjList).filter(obj -> FlowRuTaskStatusEnum.EXPIRED.getCode().equals(obj.getString("taskstatus"))).collect(Collectors.toList());
            if (expiredTaskList.isEmpty()) {
                selectRowWithoutQuery(selectedTaskId);
            } else {
                if (entryColl.size() == expiredTaskList.size()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "EvalAdjMultiDetailEdit_0", "opmc-epa-formplugin", new Object[0]));
                    this.getView().close();
                    return;
                }
                // Collects the entry indexes of expired tasks in entry order so that
                // deleteEntryRows removes them in a single call.
                List<Long> expiredTaskIdList = expiredTaskList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
                int[] expiredRows = new int[expiredTaskIdList.size()];
                int index = 0;
                for (int i = 0; i < entryColl.size(); i++) {
                    Long taskId = entryColl.get(i).getLong("flowrutask");
                    if (expiredTaskIdList.contains(taskId)) {
                        expiredRows[index++] = i;
                    }
                }
                this.getModel().deleteEntryRows("entryentity", expiredRows);
                if (expiredTaskIdList.contains(selectedTaskId)) {
                    selectedTaskId = entryColl.get(0).getLong("flowrutask");
                    selectRowWithoutQuery(selectedTaskId);
                    this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "EvalAdjMultiDetailEdit_0", "opmc-epa-formplugin", new Object[0]));
                } else {
                    selectRowWithoutQuery(selectedTaskId);
                }
            }
        }
    }

    /**
     * Refreshes one row from stored data without changing the selection or the detail panels; a
     * null id means the first row. The score is rounded to the assessment form's numaccuracy with
     * the rounding mode of its scaletype. The level code is shown by its caption from the form's
     * sumperflevel items. Example: atcs 87.456 with numaccuracy 2 and a HALF_UP scale type gives
     * 87.46.
     */
    private void updateRow(Long selectedTaskId) {
        IDataModel model = this.getModel();
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(selectedTaskId);
        String taskStatus = taskObj.getString("taskstatus");
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(selectedTaskId);
        int numaccuracy = assessForm.getInt("numaccuracy");
        String scaleType = assessForm.getString("scaletype");
        DynamicObject sumperfLevel = assessForm.getDynamicObject("sumperflevel");
        Map<String, String> perfLevelMap = new HashMap<>(16);
        if (sumperfLevel != null) {
            Long sumperfLevelId = sumperfLevel.getLong("id");
            List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(sumperfLevelId);
            perfLevelMap = perfLevelItems.stream().collect(Collectors.toMap(x -> x.getValue(), y -> y.getCaption().toString(), (v1, v2) -> v2));
        }
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
        // When the id matches no row, selectedRow stays 0 and the first row is the one updated.
        int selectedRow = 0;
        DynamicObject selectedRowObj = entryColl.get(0);
        if (selectedTaskId != null) {
            Long finalSelectedTaskId = selectedTaskId;
            selectedRowObj = entryColl.stream().filter(obj -> finalSelectedTaskId.equals(obj.getLong("flowrutask"))).findFirst().orElse(null);
            if (selectedRowObj != null) {
                selectedRow = entryColl.indexOf(selectedRowObj);
            }
        } else {
            selectedTaskId = selectedRowObj.getLong("flowrutask");
        }
        // Without an adjustment record only the status is refreshed, and the status badge shows
        // for returned or waiting tasks. With a record, score and level visibility also depend on
        // the page flags set in afterCreateNewData.
        DynamicObject adjRecord = APP_SERVICE.queryAdjEvalRecord(selectedTaskId);
        if (adjRecord != null) {
            IPageCache pageCache = this.getView().getPageCache();
            String isShowOse = pageCache.get(IS_SHOW_OSE);
            String isShowOle = pageCache.get(IS_SHOW_OLE);
            BigDecimal ose = adjRecord.getBigDecimal("atcs", true);
            String ole = adjRecord.getString("atcl");
            model.setValue("ose", ose == null ? null : ose.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()), selectedRow);
            model.setValue("isshowose", (HRObjectUtils.isEmpty(ose) || !HRStringUtils.equals(isShowOse, "1")) ? "0" : "1", selectedRow);
            model.setValue("ole", HRStringUtils.isNotEmpty(ole) ? perfLevelMap.get(ole) : "", selectedRow);
            model.setValue("olevalue", HRStringUtils.isNotEmpty(ole) ? ole : "", selectedRow);
            model.setValue("isshowole", (HRStringUtils.isNotEmpty(ole) && HRStringUtils.equals(isShowOle, "1")) ? "1" : "0", selectedRow);
            // The status badge shows when neither a score nor a level has been stored, or when the
            // task is returned or waiting. Otherwise the score and level take its place.
            if ((ose == null && HRStringUtils.isEmpty(ole)) || FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                model.setValue("isshowtaskstatus", "1", selectedRow);
            } else {
                model.setValue("isshowtaskstatus", "0", selectedRow);
            }
            model.setValue("taskstatus", taskStatus, selectedRow);
        } else {
            if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                model.setValue("isshowtaskstatus", "1", selectedRow);
            } else {
                model.setValue("isshowtaskstatus", "0", selectedRow);
            }
            model.setValue("taskstatus", taskStatus, selectedRow);
        }
        this.getView().updateView("entryentity");
    }

    /**
     * Marks one row as selected and renders its detail panels from the rows already in the entry,
     * without rebuilding or filtering the list again. It does the same row refresh as updateRow
     * for the new selection. It clears every row's selected flag first so only one card is
     * highlighted. Finally it stores the selection and updates PREV/NEXT.
     */
    private void selectRowWithoutQuery(Long selectedTaskId) {
        IDataModel model = this.getModel();
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(selectedTaskId);
        String taskStatus = taskObj.getString("taskstatus");
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(selectedTaskId);
        int numaccuracy = assessForm.getInt("numaccuracy");
        String scaleType = assessForm.getString("scaletype");
        DynamicObject sumperfLevel = assessForm.getDynamicObject("sumperflevel");
        Map<String, String> perfLevelMap = new HashMap<>(16);
        if (sumperfLevel != null) {
            Long sumperfLevelId = sumperfLevel.getLong("id");
            List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(sumperfLevelId);
            perfLevelMap = perfLevelItems.stream().collect(Collectors.toMap(x -> x.getValue(), y -> y.getCaption().toString(), (v1, v2) -> v2));
        }
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryColl.size(); i++) {
            model.setValue("selected", "0", i);
        }
        int selectedRow = 0;
        DynamicObject selectedRowObj = entryColl.get(0);
        if (selectedTaskId != null) {
            Long finalSelectedTaskId = selectedTaskId;
            selectedRowObj = entryColl.stream().filter(obj -> finalSelectedTaskId.equals(obj.getLong("flowrutask"))).findFirst().orElse(null);
            if (selectedRowObj != null) {
                selectedRow = entryColl.indexOf(selectedRowObj);
            }
        } else {
            selectedTaskId = selectedRowObj.getLong("flowrutask");
        }
        model.setValue("selected", "1", selectedRow);
        DynamicObject adjRecord = APP_SERVICE.queryAdjEvalRecord(selectedTaskId);
        if (adjRecord != null) {
            IPageCache pageCache = this.getView().getPageCache();
            String isShowOse = pageCache.get(IS_SHOW_OSE);
            String isShowOle = pageCache.get(IS_SHOW_OLE);
            BigDecimal ose = adjRecord.getBigDecimal("atcs", true);
            String ole = adjRecord.getString("atcl");
            model.setValue("ose", ose == null ? null : ose.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()), selectedRow);
            model.setValue("isshowose", (HRObjectUtils.isEmpty(ose) || !HRStringUtils.equals(isShowOse, "1")) ? "0" : "1", selectedRow);
            model.setValue("ole", HRStringUtils.isNotEmpty(ole) ? perfLevelMap.get(ole) : "", selectedRow);
            model.setValue("olevalue", HRStringUtils.isNotEmpty(ole) ? ole : "", selectedRow);
            model.setValue("isshowole", (HRStringUtils.isNotEmpty(ole) && HRStringUtils.equals(isShowOle, "1")) ? "1" : "0", selectedRow);
            if ((ose == null && HRStringUtils.isEmpty(ole)) || FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                model.setValue("isshowtaskstatus", "1", selectedRow);
            } else {
                model.setValue("isshowtaskstatus", "0", selectedRow);
            }
            model.setValue("taskstatus", taskStatus, selectedRow);
        } else {
            if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                model.setValue("isshowtaskstatus", "1", selectedRow);
            } else {
                model.setValue("isshowtaskstatus", "0", selectedRow);
            }
            model.setValue("taskstatus", taskStatus, selectedRow);
        }
        this.getView().updateView("entryentity");
        // subPageOp is removed before rendering so that showPersonalView always draws the panels
        // on this path.
        if (selectedRowObj != null) {
            Long actEvalObjId = selectedRowObj.getLong("actevalobj.id");
            this.getView().getPageCache().remove("subPageOp");
            showPersonalView(actEvalObjId, selectedTaskId);
        }
        // selectedTaskId is never null here, because a null argument was replaced by the first
        // row's id above.
        this.getPageCache().put(SELECTED_TASK_ID, selectedTaskId.toString());
        setPrevAndNextEnable();
    }

    /**
     * Handles the toolbar and popup operations before they run. Filter and sort reset only clear
     * page-cache keys, and confirm rebuilds the list from the current form values. refresh updates
     * one row in place from option values and refresh_entry rebuilds the list. Both set cancel on
     * the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        IPageCache pageCache = this.getPageCache();
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        switch (operateKey) {
            case FILTER_RESET:
                this.getView().setVisible(false, HAVE_FILTER_AP);
                // Clears the filter choices kept in the page cache and hides the active-filter
                // marker; the filter form's own fields are not changed here.
                pageCache.put("selected_adminorgId", null);
                pageCache.put("selected_positionId", null);
                pageCache.put("selected_jobId", null);
                pageCache.put("selected_empposrelId", null);
                pageCache.put("selected_taskstatus", null);
                break;
            case FILTER_CANCEL:
                this.showCustomCtrl(FILTERAP, "false");
                break;
            case FILTER_CONFIRM:
                this.getView().getPageCache().remove("subPageOp");
                this.initPersonListCardEntry(null, Boolean.FALSE);
                break;
            case SORT_RESET:
                pageCache.put("sortfield", null);
                pageCache.put("sortorder", null);
                break;
            case SORT_CANCEL:
                this.showCustomCtrl(SORTAP, "false");
                break;
            case SORT_CONFIRM:
                this.getView().getPageCache().remove("subPageOp");
                this.initPersonListCardEntry(null, Boolean.FALSE);
                break;
            // The caller passes the task id and the new atcs and atcl values as option variables.
            // The matching row gets the rounded score, the level caption and code, and visibility
            // flags from the page cache. It is also marked as processing with the status badge
            // hidden. An empty atcs string means no score.
            case "refresh":
                String selectedTaskIdStr = op.getOption().getVariableValue("flowrutask", "");
                Long selectedTaskId = Long.parseLong(selectedTaskIdStr);
                DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(selectedTaskId);
                int numaccuracy = assessForm.getInt("numaccuracy");
                String scaleType = assessForm.getString("scaletype");
                List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(assessForm.getLong("sumperflevel.id"));
                Map<String, String> perfLevelMap = perfLevelItems.stream().collect(Collectors.toMap(x -> x.getValue(), y -> y.getCaption().toString(), (v1, v2) -> v2));
                String atcsStr = op.getOption().getVariableValue("atcs", "");
                BigDecimal atcs = HRStringUtils.isEmpty(atcsStr) ? null : new BigDecimal(atcsStr);
                String atcl = op.getOption().getVariableValue("atcl", "");
                DynamicObjectCollection entryColls = this.getModel().getEntryEntity("entryentity");
                String isShowOse = pageCache.get(IS_SHOW_OSE);
                String isShowOle = pageCache.get(IS_SHOW_OLE);
                if (entryColls != null && !entryColls.isEmpty()) {
                    // Task ids are compared as strings because the option variable is a string.
                    DynamicObject rowObj = entryColls.stream().filter(obj -> HRStringUtils.equals(selectedTaskIdStr, obj.getString("flowrutask"))).findFirst().orElse(null);
                    int rowIndex = entryColls.indexOf(rowObj);
                    IDataModel model = this.getModel();
                    if (rowObj != null) {
                        model.setValue("ose", atcs != null ? atcs.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()) : null, rowIndex);
                        model.setValue("isshowose", (HRObjectUtils.isEmpty(atcs) || !HRStringUtils.equals(isShowOse, "1")) ? "0" : "1", rowIndex);
                        model.setValue("ole", HRStringUtils.isNotEmpty(atcl) ? perfLevelMap.get(atcl) : "", rowIndex);
                        model.setValue("olevalue", HRStringUtils.isNotEmpty(atcl) ? atcl : "", rowIndex);
                        model.setValue("isshowole", (HRStringUtils.isNotEmpty(atcl) && HRStringUtils.equals(isShowOle, "1")) ? "1" : "0", rowIndex);
                        model.setValue("taskstatus", FlowRuTaskStatusEnum.PROCESSING.getCode(), rowIndex);
                        model.setValue("isshowtaskstatus", "false", rowIndex);
                    }
                }
                this.getView().updateView("entryentity");
                args.setCancel(true);
                break;
            case "refresh_entry":
                initPersonListCardEntry(null, Boolean.FALSE);
                args.setCancel(true);
                break;
        }
    }

    /**
     * After a refresh operation, rebuilds the list with the current filter and sort and selects
     * the task named in the operation option.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String key = eventArgs.getOperateKey();
        FormOperate source = (FormOperate) eventArgs.getSource();
        if (HRStringUtils.equals(key, "refresh")) {
            String selectedTaskIdStr = source.getOption().getVariableValue("flowrutask", "");
            Long selectedTaskId = Long.parseLong(selectedTaskIdStr);
            initPersonListCardEntry(selectedTaskId, Boolean.FALSE);
        }
    }

    /**
     * Enables PREV and NEXT by the selected row's position: the first row disables PREV, the last
     * row disables NEXT, and a single row disables both. Example: with 3 rows and index 2
     * selected, PREV is on and NEXT is off. When the selection is not in the entry, the buttons
     * keep their previous state.
     */
    private void setPrevAndNextEnable() {
        Long selectedTaskId = Long.parseLong(this.getPageCache().get(SELECTED_TASK_ID));
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        Optional<Integer> rowIndexList = entrys.stream().filter(obj -> selectedTaskId.equals(obj.getLong("flowrutask")))
                .map(entrys::indexOf)
                .findFirst();
        if (rowIndexList.isPresent()) {
            int rowIndex = rowIndexList.get();
            if (entrys.size() > 1) {
                if (rowIndex == 0) {
                    this.getView().setEnable(false, PREV);
                    this.getView().setEnable(true, NEXT);
                } else if (rowIndex == entrys.size() - 1) {
                    this.getView().setEnable(true, PREV);
                    this.getView().setEnable(false, NEXT);
                } else {
                    this.getView().setEnable(true, PREV);
                    this.getView().setEnable(true, NEXT);
                }
            } else {
                this.getView().setEnable(false, PREV);
                this.getView().setEnable(false, NEXT);
            }
        }
    }

    /**
     * Rebuilds the whole card list and selects a row. It loads the batch's task and
     * evaluation-object pairs, queries tasks, evaluation objects and performance files in bulk,
     * and turns them into row maps with assembleEntryData. With isInit the rows are ordered by
     * status and employee number; otherwise the embedded filter and sort are applied unless
     * subPageOp is set. The preferred task is kept when it is found and not expired; otherwise the
     * first row is chosen.
     */
    private void initPersonListCardEntry(Long selectedTaskId, Boolean isInit) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Map<String, Object>> taskList = getTaskList(parameter);
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        if (!taskList.isEmpty()) {
            List<Long> taskIdList = taskList.stream().map(obj -> (Long) obj.get("taskId")).collect(Collectors.toList());
            DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
            Map<Long, String> taskStatusMap = Arrays.asList(taskObjs).stream().collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("taskstatus"), (v1, v2) -> v2));
            List<Long> actEvaObjIdList = taskList.stream().map(obj -> (Long) obj.get("actEvaObjId")).collect(Collectors.toList());
            DynamicObject[] actEvalObjs = APP_SERVICE.queryEvalObjById(actEvaObjIdList);
            Map<Long, DynamicObject> actEvalObjMap = Arrays.asList(actEvalObjs).stream().collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
            // Maps each task to its evaluation object. Tasks whose object was not found are left
            // out here and skipped by assembleEntryData.
            Map<Long, DynamicObject> taskActEvalObjMap = taskList.stream().filter(obj -> actEvalObjMap.get((Long) obj.get("actEvaObjId")) != null).collect(Collectors.toMap(x -> (Long) x.get("taskId"), y -> actEvalObjMap.get((Long) y.get("actEvaObjId")), (v1, v2) -> v2));
            List<Long> perffilesIdList = Arrays.asList(actEvalObjs).stream().map(actEvalObj -> actEvalObj.getLong("perffilev.id")).collect(Collectors.toList());
            DynamicObject[] perffiles = APP_SERVICE.queryPerffileById(perffilesIdList);
            Map<Long, DynamicObject> perffilesMap = Arrays.asList(perffiles).stream().collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
            List<LinkedHashMap<String, Object>> recordList = assembleEntryData(taskIdList, taskActEvalObjMap, taskStatusMap,perffilesMap);
            IPageCache pageCache = this.getPageCache();
            // The org, position, job and empposrel ids of all rows, taken before any filtering,
            // are cached so that getFilterCustomParam can offer them as choices to the filter
            // form.
            List<Long> filterAdminOrgIdList = recordList.stream().map(record -> (Long) record.get("adminorg")).collect(Collectors.toList());
            pageCache.put("adminorgId", SerializationUtils.toJsonString(filterAdminOrgIdList));
            List<Long> filterPositionIdList = recordList.stream().map(record -> (Long) record.get("position")).collect(Collectors.toList());
            pageCache.put("positionId", SerializationUtils.toJsonString(filterPositionIdList));
            List<Long> filterJobIdList = recordList.stream().map(record -> (Long) record.get("job")).collect(Collectors.toList());
            pageCache.put("jobId", SerializationUtils.toJsonString(filterJobIdList));
            List<Long> filterEmpposrelIdList = recordList.stream().map(record -> (Long) record.get("empposrel")).collect(Collectors.toList());
            pageCache.put("empposrelId", SerializationUtils.toJsonString(filterEmpposrelIdList));
            // The initial order compares status codes and then employee numbers as text.
            if (isInit) {
                recordList = recordList.stream().sorted(Comparator.comparing((LinkedHashMap obj) -> obj.get("taskstatus").toString()).thenComparing(obj -> obj.get("num").toString())).collect(Collectors.toList());
            } else {
                // When subPageOp is present, filtering and sorting are skipped for this pass and
                // the flag is then removed.
                String subPageOp = this.getView().getPageCache().get("subPageOp");
                if (HRStringUtils.isEmpty(subPageOp)) {
                    recordList = getDataByFilter(recordList);
                    if (!recordList.isEmpty()) {
                        recordList = getDataBySort(recordList);
                    }
                }
                this.getView().getPageCache().remove("subPageOp");
            }
            // An empty result leaves the entry as it was. In that case getDataByFilter has already
            // told the filter form that nothing matched.
            if (!recordList.isEmpty()) {
                updateEntryData(recordList);
                DynamicObject taskObj = APP_SERVICE.queryTaskInfo(selectedTaskId);
                // A missing preferred id, one with no task record or one not in the list falls back
                // to the first row.
                if (HRObjectUtils.isEmpty(selectedTaskId) || taskObj == null
                        || recordList.stream().map(obj -> obj.get("flowrutask")).noneMatch(selectedTaskId::equals)) {
                    selectedTaskId = (Long) recordList.get(0).get("flowrutask");
                }
                if (taskObj != null) {
                    String taskStatus = taskObj.getString("taskstatus");
                    // An expired preferred task is reported on the parent view, and the selection
                    // falls back to the first row.
                    if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                        IFormView parentView = this.getView().getParentView();
                        parentView.showErrorNotification(ResManager.loadKDString("任务已失效。", "EvalAdjMultiDetailEdit_0", "opmc-epa-formplugin", new Object[0]));
                        selectedTaskId = (Long) recordList.get(0).get("flowrutask");
                    }
                }
                selectRow(selectedTaskId, recordList);
            }
        } else {
            // The batch holds no tasks: the parent shows an error and is refreshed, and this page
            // closes.
            IFormView parentView = this.getView().getParentView();
            parentView.showErrorNotification(ResManager.loadKDString("任务已失效。", "EvalAdjMultiDetailEdit_0", "opmc-epa-formplugin", new Object[0]));
            parentView.updateView();
            this.getView().sendFormAction(parentView);
            this.getView().close();
        }

    }

    /**
     * Sorts rows by the field chosen in the embedded sort form, mapped through SortFieldEnum, with
     * employee number as the tie-breaker. With no field chosen, the list comes back unchanged and
     * the popup is left as it is. Descending order is made by sorting ascending and reversing the
     * list, which also reverses the tie-breaker order.
     */
    private List<LinkedHashMap<String, Object>> getDataBySort(List<LinkedHashMap<String, Object>> recordList) {
        IPageCache pageCache = this.getPageCache();
        String sortPage = pageCache.get(PAGECACHE_SORT_ID);
        IFormView sortView = this.getView().getView(sortPage);
        DynamicObject sortEntity = sortView.getModel().getDataEntity();
        String sortFieldStr = sortEntity.getString("sortfield");
        if (HRStringUtils.isNotEmpty(sortFieldStr)) {
            String sortField = SortFieldEnum.get(sortFieldStr).getField();
            String sortCode = sortEntity.getString("sortorder");
            // score fields are compared as numbers, all other fields as text
            if (!HRStringUtils.equals(sortField, "ose") && !HRStringUtils.equals(sortField, "olevalue")) {
                recordList = recordList.stream().sorted(Comparator.comparing(obj -> {
                    Object o = ((LinkedHashMap) obj).get(sortField);
                    if (HRObjectUtils.isEmpty(o)) {
                        // For text fields the placeholder is compared as its decimal string, so
                        // where empty values land depends on how that string compares with the
                        // field's other texts.
                        o = (SortOrderEnum.DESC.getCode().equals(sortCode))? Integer.MIN_VALUE : Integer.MAX_VALUE;
                    }
                    return o.toString();
                }).thenComparing(obj -> ((LinkedHashMap) obj).get("num").toString())).collect(Collectors.toList());
            } else {
                // Empty values get a placeholder chosen by direction. Ascending uses the largest
                // int; descending uses the smallest, and the later reverse then puts empty values
                // last. Example: ose 80, empty, 95 ascending gives 80, 95, empty. Descending sorts
                // -2147483648, 80, 95 and reverses to 95, 80, empty.
                recordList = recordList.stream().sorted(Comparator.comparing(obj -> {
                    Object o = ((LinkedHashMap) obj).get(sortField);
                    if (HRObjectUtils.isEmpty(o)) {
                        o = (SortOrderEnum.DESC.getCode().equals(sortCode))? Integer.MIN_VALUE : Integer.MAX_VALUE;
                    }
                    return new BigDecimal(o.toString());
                }).thenComparing(obj -> ((LinkedHashMap) obj).get("num").toString())).collect(Collectors.toList());
            }
            if (SortOrderEnum.DESC.getCode().equals(sortCode)) {
                Collections.reverse(recordList);
            }
            // Closes the sort popup once a sort field has been applied.
            this.showCustomCtrlView(SORTAP,"false");
        }
        return recordList;
    }

    /**
     * Applies the filter form's criteria one after another, each narrowing the previous result:
     * task status, org, position, job and empposrel. A criterion with no values is skipped. As
     * soon as a step leaves no rows, the filter form is told through emptyEntryData, an empty list
     * is returned and the popup stays open. Otherwise the popup closes and the active-filter
     * marker shows whether any criterion was used.
     */
    private List<LinkedHashMap<String, Object>> getDataByFilter(List<LinkedHashMap<String, Object>> recordList) {
        IPageCache pageCache = this.getPageCache();
        List<Long> filterAdminOrgIdList = recordList.stream().map(record -> (Long) record.get("adminorg")).collect(Collectors.toList());
        pageCache.put("adminorgId", SerializationUtils.toJsonString(filterAdminOrgIdList));
        List<Long> filterPositionIdList = recordList.stream().map(record -> (Long) record.get("position")).collect(Collectors.toList());
        pageCache.put("positionId", SerializationUtils.toJsonString(filterPositionIdList));
        List<Long> filterJobIdList = recordList.stream().map(record -> (Long) record.get("job")).collect(Collectors.toList());
        pageCache.put("jobId", SerializationUtils.toJsonString(filterJobIdList));
        List<Long> filterEmpposrelIdList = recordList.stream().map(record -> (Long) record.get("empposrel")).collect(Collectors.toList());
        pageCache.put("empposrelId", SerializationUtils.toJsonString(filterEmpposrelIdList));
        Boolean haveFilter = Boolean.FALSE;
        String filterPage = pageCache.get(PAGECACHE_FILTER_ID);
        IFormView filterView = this.getView().getView(filterPage);
        DynamicObject dataEntity = filterView.getModel().getDataEntity();
        List<String> taskStatusList = this.getTaskStatusList(dataEntity.getString("taskstatus"));
        if (!taskStatusList.isEmpty()) {
            haveFilter = Boolean.TRUE;
            recordList = recordList.stream().filter(record -> taskStatusList.contains((String) record.get("taskstatus"))).collect(Collectors.toList());
            if (recordList.isEmpty()) {
                emptyEntryData();
                return recordList;
            }
        }
        // Each base-data criterion holds the selected ids; a row passes only when its own id is
        // among them.
        List<Long> adminOrgIdList = getBaseDataList(dataEntity.getDynamicObjectCollection("adminorg"));
        if (!adminOrgIdList.isEmpty()) {
            haveFilter = Boolean.TRUE;
            recordList = recordList.stream().filter(record -> adminOrgIdList.contains((Long) record.get("adminorg"))).collect(Collectors.toList());
            if (recordList.isEmpty()) {
                emptyEntryData();
                return recordList;
            }
        }
        List<Long> positionIdList = getBaseDataList(dataEntity.getDynamicObjectCollection("position"));
        if (!positionIdList.isEmpty()) {
            haveFilter = Boolean.TRUE;
            recordList = recordList.stream().filter(record -> positionIdList.contains((Long) record.get("position"))).collect(Collectors.toList());
            if (recordList.isEmpty()) {
                emptyEntryData();
                return recordList;
            }
        }
        List<Long> jobIdList = getBaseDataList(dataEntity.getDynamicObjectCollection("job"));
        if (!jobIdList.isEmpty()) {
            haveFilter = Boolean.TRUE;
            recordList = recordList.stream().filter(record -> jobIdList.contains((Long) record.get("job"))).collect(Collectors.toList());
            if (recordList.isEmpty()) {
                emptyEntryData();
                return recordList;
            }
        }
        List<Long> empposrelIdList = getBaseDataList(dataEntity.getDynamicObjectCollection("empposrel"));
        if (!empposrelIdList.isEmpty()) {
            haveFilter = Boolean.TRUE;
            recordList = recordList.stream().filter(record -> empposrelIdList.contains((Long) record.get("empposrel"))).collect(Collectors.toList());
            if (recordList.isEmpty()) {
                emptyEntryData();
                return recordList;
            }
        }
        // Reached only when rows remain; the marker is visible when at least one criterion
        // narrowed the list.
        this.showCustomCtrlView(FILTERAP,"false");
        this.getView().setVisible(haveFilter, HAVE_FILTER_AP);
        return recordList;
    }

    /**
     * Invokes the nodata operation on the embedded filter form, with ishasright set. It then sends
     * that form's pending actions so the form can report that no row matched.
     */
    private void emptyEntryData() {
        IPageCache pageCache = this.getPageCache();
        String filterPage = pageCache.get(PAGECACHE_FILTER_ID);
        IFormView filterView = this.getView().getView(filterPage);
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        filterView.invokeOperation(NODATA, option);
        this.getView().sendFormAction(filterView);
    }

    /**
     * Reads the ids from a multi-select base data collection through each element's fbasedataid.
     * An empty collection gives an empty list.
     */
    private List<Long> getBaseDataList(DynamicObjectCollection basedatas) {
        List<Long> idList = new ArrayList<>(10);
        if (!basedatas.isEmpty()) {
            idList = basedatas.stream().map(bd -> bd.getLong("fbasedataid.id")).collect(Collectors.toList());
        }
        return idList;
    }

    /**
     * Sends a show flag to a custom popup control. The timestamp makes each payload different, so
     * repeated calls with the same flag still send new data.
     */
    private void showCustomCtrlView(String ctrlap, String isShow){
        Map<String, Object> map = new HashMap<>();
        CustomControl customcontrol = this.getView().getControl(ctrlap);
        map.put("show", isShow);
        map.put("timestamp", System.currentTimeMillis());
        customcontrol.setData(map);
    }

    /**
     * Splits the filter form's comma-separated status value and drops empty parts. Example:
     * ",a,,b" gives [a, b]. Null or empty input gives an empty list, which callers treat as no
     * status filter.
     */
    private List<String> getTaskStatusList(String taskStatus) {
        List<String> taskStatusList = new ArrayList<>(10);
        if (!HRStringUtils.isEmpty(taskStatus)) {
            taskStatusList = Arrays.asList(taskStatus.split(",")).stream().filter(taskStatusStr -> !taskStatusStr.isEmpty()).collect(Collectors.toList());
        }
        return taskStatusList;
    }

    /**
     * Highlights the row of the given task in the newly built entry, renders its detail panels and
     * stores it as the selection. recordList must be in the same order as the entry rows, which
     * holds because updateEntryData wrote the rows in that order.
     */
    private void selectRow(Long selectedTaskId, List<LinkedHashMap<String, Object>> recordList) {
        LinkedHashMap<String, Object> rowObj = recordList.stream().filter(obj -> selectedTaskId.equals(obj.get("flowrutask"))).findFirst().orElse(null);
        int selectedRow = recordList.indexOf(rowObj);
        IDataModel model = this.getModel();
        model.setValue("selected", "1", selectedRow);
        this.getView().updateView("entryentity");
        if (rowObj != null) {
            Long actEvalObjId = (Long) rowObj.get("actevalobj");
            showPersonalView(actEvalObjId, selectedTaskId);
        }
        this.getPageCache().put(SELECTED_TASK_ID, selectedTaskId.toString());
        setPrevAndNextEnable();
    }

    /**
     * Rebuilds all detail panels for one evaluation object and task unless the subPageOp flag is
     * present. The flag is removed either way, so it suppresses exactly one redraw.
     */
    private void showPersonalView(Long actEvalObjId, Long selectedTaskId) {
        String subPageOp = this.getView().getPageCache().get("subPageOp");
        if (HRStringUtils.isEmpty(subPageOp)) {
            this.showEvalInfo(actEvalObjId, selectedTaskId);
            this.showProcInfo(actEvalObjId, selectedTaskId);
            this.showIndInfo(actEvalObjId, selectedTaskId);
            this.showActEvalObjInfo(actEvalObjId, selectedTaskId);
            this.showTipsPersonInfo(actEvalObjId, selectedTaskId);
        }
        this.getView().getPageCache().remove("subPageOp");
    }

    /**
     * Stores the object and task ids in the page cache and attaches the personal info tips to the
     * employee name label. Nothing is attached when no assessment form is found for the object.
     */
    private void showTipsPersonInfo(Long actEvalObjId, Long selectedTaskId) {
        this.getView().getPageCache().put("ACT_EVAL_OBJ_ID",actEvalObjId.toString());
        this.getView().getPageCache().put("ACT_SEL_TASK_ID",selectedTaskId.toString());

        PerfEmployeeFiledService perfEmployeeFiledService = new PerfEmployeeFiledService();
        DynamicObject assessform = perfEmployeeFiledService.requireAssessForm(actEvalObjId);
        if (HRObjectUtils.isEmpty(assessform)){
            return;
        }
        Tips tips = perfEmployeeFiledService.showPersonInfoTips(assessform);
        Label employeeAp = this.getControl("employeename");
        employeeAp.addTips(tips);
    }

    /**
     * Embeds the adjustment detail form in the employeeal container. It opens in edit mode on the
     * existing adjustment record, in add mode when there is none, and in view mode whenever the
     * task is neither waiting nor processing. The evaluation object's year, period, activity and
     * org, and the task's node, role and process ids, are passed as custom parameters.
     */
    private void showEvalInfo(Long actEvalObjId, Long selectedTaskId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject adjAreaEvalObj = APP_SERVICE.queryAdjEvalRecord(selectedTaskId);
        DynamicObject flowrutaskObj = APP_SERVICE.queryTaskInfo(selectedTaskId);
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
        OperationStatus status = OperationStatus.ADDNEW;
        if (!HRObjectUtils.isEmpty(adjAreaEvalObj)) {
            baseShowParameter.setPkId(adjAreaEvalObj.getLong("id"));
            status = OperationStatus.EDIT;
        }
        // View mode overrides both add and edit, so only waiting or processing tasks can be edited
        // in the embedded form.
        String taskstatus = flowrutaskObj.getString("taskstatus");
        if (HRStringUtils.isNotEmpty(taskstatus)) {
            FlowRuTaskStatusEnum taskStatusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskstatus);
            if (!FlowRuTaskStatusEnum.WAITING.equals(taskStatusEnum) && !FlowRuTaskStatusEnum.PROCESSING.equals(taskStatusEnum)) {
                status = OperationStatus.VIEW;
            }
        }
        baseShowParameter.setStatus(status);
        baseShowParameter.setCustomParam("flowrutask", selectedTaskId);
        baseShowParameter.setCustomParam("actevalobj", actEvalObjId);
        baseShowParameter.setCustomParam("assessyear", actEvalObj.getString("assessyear"));
        baseShowParameter.setCustomParam("assessperiod", actEvalObj.getString("assessperiod"));
        baseShowParameter.setCustomParam("activity", actEvalObj.getLong("activity.id"));
        baseShowParameter.setCustomParam("perforg", actEvalObj.getLong("perforg.id"));
        baseShowParameter.setCustomParam("flowrunode", flowrutaskObj.getLong("flowrunode.id"));
        baseShowParameter.setCustomParam("flowrurole", flowrutaskObj.getLong("flowrurole.id"));
        baseShowParameter.setCustomParam("flowruproc", flowrutaskObj.getLong("flowruproc.id"));
        baseShowParameter.setFormId("epa_evaladj_detail");
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey(DETAIL_TARGET_KEY);
        baseShowParameter.setHasRight(true);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Embeds the process-node history form in evalap. It combines the summary and general area
     * records of the object to find the tasks involved, builds the per-node history with
     * assembleSumEvalData, and passes per-node sont values taken from the ndr records.
     */
    private void showProcInfo(Long actEvalObjId, Long taskId) {
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject[] actEvalObjSumRecord = APP_SERVICE.querySumRecordByActEvalObjId(actEvalObjId, taskId);
        DynamicObject[] actEvalObjAdjRecord = APP_SERVICE.queryAdjRecordByActEvalObjId(actEvalObjId, taskId);
        DynamicObject[] genAreaRecord = APP_SERVICE.queryGenRecordByActEvalObjId(actEvalObjId, taskId);
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        int numAccuracy = assessForm.getInt("numaccuracy");
        String scaleType = assessForm.getString("scaletype");
        List<Long> genTaskIdList = Arrays.stream(genAreaRecord).map(obj -> obj.getLong("flowrutask")).collect(Collectors.toList());
        DynamicObject[] ndrRecord = APP_SERVICE.queryNdrRecordByActEvalObjId(actEvalObjId);
        // For each node, the sont value is rounded to the form's accuracy and printed without
        // trailing zeros; a missing value becomes an empty string. Example: 85.50 with accuracy 2
        // gives "85.5".
        Map<Long, String> ndrMap = Arrays.stream(ndrRecord).collect(Collectors.toMap(x-> x.getLong("flowrunode"), y-> y.getBigDecimal("sont") == null ? "" :
                        y.getBigDecimal("sont").setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType())
                        .stripTrailingZeros().toPlainString(),
                (v1, v2) -> v2));
        // Task ids from summary and general area records, without duplicates, are the tasks whose
        // nodes may hide their sont value.
        List<Long> sumTaskIdList = Arrays.stream(actEvalObjSumRecord).map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        List<Long> mergedList = Stream.concat(sumTaskIdList.stream(), genTaskIdList.stream())
                .distinct()
                .collect(Collectors.toList());
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(mergedList);
        // Processed tasks keyed by their node id. When one node has several processed tasks, the
        // later one in the array wins.
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs)
                .filter(obj -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(obj.getString("taskstatus")))
                .collect(Collectors.toMap(x -> x.getLong("flowrunode.id"), Function.identity(), (v1, v2) -> v2));
        LinkedHashMap<String, Object> nodeMap = assembleSumEvalData(taskId, taskObjs, actEvalObjAdjRecord, actEvalObjSumRecord, assessForm);
        Map<String, Object> permissionConfig = APP_SERVICE.queryPermissionConfig(taskId);
        int currentNodeIndex = (Integer) permissionConfig.get("flowrunodeIndex");
        // Blanks the sont value of any node whose processed task sits after the current task's
        // node. Example: current node index 2 and a processed task on node index 3 set that node's
        // value to null. Nodes without a processed task keep their value.
        for (Long flowrunodeKey : ndrMap.keySet()) {
            DynamicObject taskObj = taskMap.get(flowrunodeKey);
            if (!HRObjectUtils.isEmpty(taskObj)) {
                int nodeIndex = taskObj.getInt("flowrunode.index");
                if (currentNodeIndex < nodeIndex) {
                    ndrMap.put(flowrunodeKey, null);
                }
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_actevalind_flownode");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(EVAL_TARGET_KEY);
        formShowParameter.setCustomParam("flowNodeMap", JSON.toJSONString(nodeMap));
        formShowParameter.setCustomParam("ndrMap", JSON.toJSONString(ndrMap));
        formShowParameter.setCustomParam("maxRoleCount", MAX_ROLE_COUNT);
        formShowParameter.setHasRight(true);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds the ordered node history map for the process view. Keys join node id and name with
     * __SEPARATOR__; for processed tasks the node weight without trailing zeros is added. Each
     * value lists per-evaluator maps with role name, handler name and picture, plus score, level
     * caption and comment when permission allows. Adjustment records are added first, then
     * processed summary records. Tasks that have an adjustment record are not repeated among the
     * processed ones.
     */
    private LinkedHashMap<String, Object> assembleSumEvalData(Long currTaskId, DynamicObject[] tasks, DynamicObject[] actEvalObjAdjRecord, DynamicObject[] actEvalObjSumRecord, DynamicObject assessForm) {

        LinkedHashMap<String, Object> evalRecordMap = new LinkedHashMap<String, Object>(16);

        Long sumperflevelId = assessForm.getLong("sumperflevel.id");
        int numAccuracy = assessForm.getInt("numaccuracy");
        String scaleType = assessForm.getString("scaletype");
        List<Long> adjTaskIdList = Arrays.stream(actEvalObjAdjRecord).map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        List<Long> sumTaskIdList = Arrays.stream(actEvalObjSumRecord).map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        List<Long> containCrossTaskIdList = Arrays.stream(tasks).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        List<Long> taskIdList = Stream.of(adjTaskIdList, sumTaskIdList)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        List<Long> mergedList = Stream.concat(taskIdList.stream(), containCrossTaskIdList.stream())
                .distinct()
                .collect(Collectors.toList());
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(mergedList);
        // Processed tasks without an adjustment record, sorted ascending by node index, role
        // turnover order and modify time and then reversed, so later nodes and later roles come
        // first.
        List<DynamicObject> processedTasks = Arrays.stream(taskObjs)
                .filter(obj -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(obj.getString("taskstatus")) && !adjTaskIdList.contains(obj.getLong("id")))
                .sorted(Comparator.comparing((DynamicObject x) -> x.getInt("flowrunode.index"))
                        .thenComparing(y -> y.getInt("flowrurole.turnoversort"))
                        .thenComparing(y -> y.getDate("modifytime")))
                .collect(Collectors.toList());
        Collections.reverse(processedTasks);
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        // Permission settings keyed by flow node definition id. The entry for the current task's
        // node definition becomes permissionConfig for every visibility check below.
        Map<Long, Object> permCfgMap = APP_SERVICE.queryBatchProcessPermSettingScope(mergedList);
        DynamicObject currTaskInfo = APP_SERVICE.queryTaskInfo(currTaskId);
        Long currNodeDefId = currTaskInfo.getLong("flowrunode.flownodedef.id");
        Map<String, Object> permissionConfig = (Map<String, Object>) permCfgMap.get(currNodeDefId);
        Long flowruprocId = currTaskInfo.getLong("flowruproc.id");
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjByFlowInsId(flowruprocId);
        Long personId = actEvalObj.getLong("employee.id");
        Map<Long, Long> userIdsByPersonIds = APP_SERVICE.getUserIdsByPersonIds(Collections.singletonList(personId));
        // User id of the evaluated person, used by isBeforeRole. It stays 0 when no user is mapped
        // to that person.
        Long userId = 0L ;
        if(userIdsByPersonIds !=null){
             Collection<Long> values = userIdsByPersonIds.values();
             if (values.size() > 0) {
                 userId = (Long) values.toArray()[0];
             }
        }
        // Adds the current task's context to the permission map. isBeforeRole,
        // isShowFieldByPermission and IndicatorDetailUtils.isShowBySelfAndPre read these keys.
        if (permissionConfig != null) {
            permissionConfig.put("currActEvalUserId", userId);
            permissionConfig.put("evalflowinsId",flowruprocId);
            permissionConfig.put("flowrunodeId",currTaskInfo.getLong("flowrunode.id"));
            permissionConfig.put("flowrunodeIndex",currTaskInfo.getInt("flowrunode.index"));
            permissionConfig.put("flowruroleId",currTaskInfo.getLong("flowrurole.id"));
            permissionConfig.put("turnoversort",currTaskInfo.getInt("flowrurole.turnoversort"));
        }
        Long currUserId = RequestContext.get().getCurrUserId();
        // Adjustment records produce one history item per non-cross-node record under its node
        // key, added after any items already collected for that node.
        for (DynamicObject evalRecord : actEvalObjAdjRecord) {
            Long taskId = evalRecord.getLong("flowrutask.id");
            DynamicObject taskInfo = taskMap.get(taskId);
            if (!HRObjectUtils.isEmpty(taskInfo)) {
                Boolean iscrossnode = taskInfo.getBoolean("flowrunode.iscrossnode");
                String flowrunodeName = taskInfo.getString("flowrunode.name");
                int flowrunodeIndex = taskInfo.getInt("flowrunode.index");
                Long modifierId = taskInfo.getLong("handler.id");
                Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
                String flowruroleName = taskInfo.getString("flowrurole.name");
                String flowrunodeId = taskInfo.getString("flowrunode.id");
                Long flowruroleId = taskInfo.getLong("flowrurole.id");
                int turnoversort = taskInfo.getInt("flowrurole.turnoversort");
                // histurnoversort and hisflowrurole are overwritten for each record before the
                // permission checks below, so they always describe the record being checked.
                Map<String, Object> anonymousCfg = (Map<String, Object>) permCfgMap.get(flowDefNodeId);
                String scoreContent = "";
                if (anonymousCfg !=null && permissionConfig != null) {
                    scoreContent = (String) anonymousCfg.get(ProcPermAnonymityEnum.ANONYMOUS.getCode());
                    permissionConfig.put("histurnoversort",turnoversort);
                    permissionConfig.put("hisflowrurole",flowruroleId);
                }
                String modifierPicturefield = taskInfo.getString("handler.picturefield");
                String modifierName = taskInfo.getString("handler.name");
                int currentNodeIndex = currTaskInfo.getInt("flowrunode.index");
                // hide the evaluator of an anonymous node from other users
                if (HRStringUtils.equals(scoreContent, ProcPermAnonymityEnum.ANONYMOUS.getCode())
                        && isBeforeRole(flowrunodeIndex,currentNodeIndex,permissionConfig,flowruroleId)
                        && !modifierId.equals(currUserId)) {
                    flowruroleName = ANONYMOUS_STR;
                    modifierName = ANONYMOUS_STR;
                    modifierPicturefield = "";
                }
                BigDecimal soe = evalRecord.getBigDecimal("atcs", true);
                String evaldesc = evalRecord.getString("ins");
                String ole = evalRecord.getString("atcl");
                String oleShowText = getOleShowText(sumperflevelId, ole);

                List<Map<String, Object>> hisItemList = (List<Map<String, Object>>) evalRecordMap.get(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__");
                if (hisItemList == null) {
                    hisItemList = new ArrayList<>(10);
                }
                // Cross-node tasks, or a missing permission config, still register their node key
                // but add no item to it.
                if (!iscrossnode && permissionConfig != null) {
                    Map<String, Object> flowrunodeMap = new HashMap<>(16);
                    flowrunodeMap.put("flowruroleName", flowruroleName);
                    flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
                    flowrunodeMap.put("modifierName", modifierName);
                    // Each field is included only when its scope in permissionConfig allows it.
                    // The adjustment score is printed with the form accuracy and no trailing
                    // zeros, or as an empty string when absent.
                    boolean isShowSoe = this.isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
                    if (isShowSoe) {
                        flowrunodeMap.put("soe", soe == null ? "" : soe.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString());
                    }
                    boolean isShowOle = this.isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
                    if (isShowOle) {
                        flowrunodeMap.put("ole", oleShowText);
                    }
                    boolean isShowEvaldesc = this.isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
                    if (isShowEvaldesc) {
                        flowrunodeMap.put("evaldesc", evaldesc);
                    }
                    hisItemList.add(flowrunodeMap);
                }
                evalRecordMap.put(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__", hisItemList);
            }
        }
        // Processed tasks take their item from the summary record of the same task; the score is
        // left out when that record has none.
        for (DynamicObject task : processedTasks) {
            Long taskId = task.getLong("id");
            DynamicObject taskInfo = taskMap.get(taskId);
            if (!HRObjectUtils.isEmpty(taskInfo)) {
                Boolean iscrossnode = taskInfo.getBoolean("flowrunode.iscrossnode");
                String flowrunodeName = taskInfo.getString("flowrunode.name");
                int flowrunodeIndex = taskInfo.getInt("flowrunode.index");
                Long modifierId = taskInfo.getLong("handler.id");
                Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
                BigDecimal flowrunodeWeight = taskInfo.getBigDecimal("flowrunode.nodeweight");
                String flowruroleName = taskInfo.getString("flowrurole.name");
                String flowrunodeId = taskInfo.getString("flowrunode.id");
                Long flowruroleId = taskInfo.getLong("flowrurole.id");
                int turnoversort = taskInfo.getInt("flowrurole.turnoversort");
                Map<String, Object> anonymousCfg = (Map<String, Object>) permCfgMap.get(flowDefNodeId);
                String scoreContent = "";
                if (anonymousCfg !=null && permissionConfig != null) {
                    scoreContent = (String) anonymousCfg.get(ProcPermAnonymityEnum.ANONYMOUS.getCode());
                    permissionConfig.put("histurnoversort",turnoversort);
                    permissionConfig.put("hisflowrurole",flowruroleId);
                }
                String modifierPicturefield = taskInfo.getString("handler.picturefield");
                String modifierName = taskInfo.getString("handler.name");
                int currentNodeIndex = currTaskInfo.getInt("flowrunode.index");
                if (HRStringUtils.equals(scoreContent, ProcPermAnonymityEnum.ANONYMOUS.getCode())
                        && isBeforeRole(flowrunodeIndex,currentNodeIndex,permissionConfig,flowruroleId)
                        && !modifierId.equals(currUserId)) {
                    flowruroleName = ANONYMOUS_STR;
                    modifierName = ANONYMOUS_STR;
                    modifierPicturefield = "";
                }
                // Cross-node tasks, or a missing permission config or summary record, add no item;
                // the node key keeps the items stored before, or an empty list.
                List<Map<String, Object>> hisItemList = (List<Map<String, Object>>) evalRecordMap.getOrDefault(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString(), new ArrayList<>(10));
                if (!iscrossnode && permissionConfig != null) {
                    DynamicObject evalRecord = Arrays.stream(actEvalObjSumRecord)
                            .filter(obj -> taskId.equals(obj.getLong("flowrutask.id"))).findFirst().orElse(null);
                    if (evalRecord != null) {
                        BigDecimal soe = evalRecord.getBigDecimal("ose");
                        String evaldesc = evalRecord.getString("eval");
                        String ole = evalRecord.getString("ole");
                        String oleShowText = getOleShowText(sumperflevelId, ole);

                        Map<String, Object> flowrunodeMap = new HashMap<>(16);
                        flowrunodeMap.put("flowruroleName", flowruroleName);
                        flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
                        flowrunodeMap.put("modifierName", modifierName);

                        boolean isShowSoe = this.isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
                        if (isShowSoe && soe != null) {
                            flowrunodeMap.put("soe", soe.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString());
                        }
                        boolean isShowOle = this.isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
                        if (isShowOle) {
                            flowrunodeMap.put("ole", oleShowText);
                        }
                        boolean isShowEvaldesc = this.isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
                        if (isShowEvaldesc) {
                            flowrunodeMap.put("evaldesc", evaldesc);
                        }
                        hisItemList.add(flowrunodeMap);
                    }
                }
                evalRecordMap.put(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString(), hisItemList);
            }
        }
        return evalRecordMap;
    }

    /**
     * Decides whether an anonymous evaluator's record is masked; the caller masks only when this
     * returns true and the record's handler is not the current user. It returns true when the
     * current user is the evaluated person, or when the record's node comes after the current
     * node. On the same node, it returns true when the record's role has a turnover order at or
     * after the current role's. Every other case returns false.
     */
    private boolean isBeforeRole(int flowrunodeIndex, int currentNodeIndex, Map<String, Object> permissionConfig , Long flowruroleId) {
        Long actEvalObjUserId = (Long) permissionConfig.get("currActEvalUserId");
        Long currUserId = RequestContext.get().getCurrUserId();
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        if (HRStringUtils.equals(String.valueOf(currUserId),String.valueOf(actEvalObjUserId))) {
            return true;
        }
        if (flowrunodeIndex > currentNodeIndex) {
            return true;
        }
        // Same-node case: the node at position currentNodeIndex - 1 of the run process is used.
        // Turnover orders default to 0 for the record's role and 1 for the current role, so a
        // record role not found in that node gives false. Example: record role order 2 and current
        // role order 1 give true.
        if (flowrunodeIndex == currentNodeIndex && currentNodeIndex > 0) {
            Long evalflowinsId = (Long) permissionConfig.get("evalflowinsId");
            WorkflowRuProcBo flowRuProcBo = APP_SERVICE.getRuProcInstance(evalflowinsId);
            List<FlowRuNodeBo> flowRuNodeBoList = flowRuProcBo.getFlowRuNodeBoList();
            if (flowRuNodeBoList!= null && flowRuNodeBoList.size() >= currentNodeIndex) {
                FlowRuNodeBo flowRuNodeBo = flowRuNodeBoList.get(currentNodeIndex - 1);
                if (flowRuNodeBo != null) {
                    List<FlowRuRoleBo> flowRuRoleBoList = flowRuNodeBo.getFlowRuRoleBoList();
                    Long currentFlowruroleId = (Long) permissionConfig.get("flowruroleId");
                    if (flowRuRoleBoList != null) {
                        int turnoversort = 0;
                        int currentTurnoversort = 1;
                        for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
                            Long pkValue = (Long) flowRuRoleBo.getFlowRuRole().getPkValue();
                            if (HRObjectUtils.equals(pkValue, flowruroleId)) {
                                turnoversort = (int) flowRuRoleBo.getFlowRuRole().get("turnoversort");
                            }
                            if (HRObjectUtils.equals(pkValue, currentFlowruroleId)) {
                                currentTurnoversort= (int) flowRuRoleBo.getFlowRuRole().get("turnoversort");
                            }
                        }
                        if (turnoversort >= currentTurnoversort) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks one field's visibility scope from permissionConfig, under the keys sum, level or
     * comment. show_self shows only the handler; show_selfnode only the current node; show_pre
     * current and earlier nodes; show_all always. show_selfandpre shows the handler and earlier
     * nodes, and on the same node defers to IndicatorDetailUtils. A missing or unknown scope hides
     * the field. Example: show_pre with record node 1 and current node 2 shows it.
     */
    private static boolean isShowFieldByPermission(Map<String, Object> permissionConfig, int flowrunodeIndex, long modifierId, String field) {
        boolean isShow = false;
        String scope = (String) permissionConfig.get(field);
        if (scope != null) {
            int currentNodeIndex = (Integer) permissionConfig.get("flowrunodeIndex");
            long currUserId = RequestContext.get().getCurrUserId();
            switch (scope) {
                case "show_self":
                    isShow = modifierId == currUserId;
                    break;
                case "show_selfnode":
                    isShow = flowrunodeIndex == currentNodeIndex;
                    break;
                case "show_pre":
                    isShow = flowrunodeIndex <= currentNodeIndex;
                    break;
                case "show_all":
                    isShow = true;
                    break;
                case "show_selfandpre":
                    if (modifierId == currUserId) {
                        return true;
                    }
                    if (flowrunodeIndex < currentNodeIndex) {
                        isShow = true;
                    } else if (flowrunodeIndex == currentNodeIndex) {
                        isShow = IndicatorDetailUtils.isShowBySelfAndPre(permissionConfig, modifierId, currUserId);
                    } else {
                        isShow = false;
                    }
                    break;
            }
        }
        return isShow;
    }

    /**
     * Returns the caption, in the current locale, of the level item whose value equals ole in the
     * given level rule. It returns null when ole is null or matches no item. The level items are
     * queried on every call.
     */
    private String getOleShowText(Long sumperflevelId, String ole) {
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(sumperflevelId);
        if (perfLevelItems != null) {
            for (ComboItem perfLevelItem : perfLevelItems) {
                if (perfLevelItem == null) {
                    continue;
                }
                String perfLevelItemValue = perfLevelItem.getValue();
                if(ole != null && ole.equals(perfLevelItemValue)) {
                    LocaleString caption = perfLevelItem.getCaption();
                    if (caption != null) {
                        return caption.getLocaleValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Lays out the indicator area views in indap. The assessment form's normal indicator,
     * plus/minus and custom area configs are taken in seq order and matched to the object's area
     * instances by areaconf. Normal areas show when ispartin and isalloweval are both set,
     * plus/minus areas when ispartin is set, and custom areas when the object has a custom area
     * record. Node area permissions can hide any of them. Each visible area gets its own child
     * panel hosting a read-only form.
     */
    private void showIndInfo(Long actEvalObjId, Long taskId) {
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaEntry");
        Map<Long, DynamicObject> areaConfMap = areaEntry.stream()
                .filter(obj ->
                        AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(obj.getLong("areareg.id"))
                   || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(obj.getLong("areareg.id"))
                   || AssessRuleConstants.CUSTOM_AREA_PK.equals(obj.getLong("areareg.id")))
                .collect(Collectors.toMap(x -> x.getLong("areaconf"), Function.identity(), (v1, v2) -> v2));
        Long activityId = actEvalObj.getLong("activity.id");
        DynamicObject assessformObj = APP_SERVICE.queryAssessFormByTaskId(taskId);
        String numAccuracy = assessformObj.getString("numaccuracy");
        String scaleType = assessformObj.getString("scaletype");
        String scoreCalcWay = assessformObj.getString("scorecalcway");
        List<DynamicObject> areaList = assessformObj.getDynamicObjectCollection("areaconfentry").stream()
                .filter(obj -> AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(obj.getLong("areareg.id"))
                            || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(obj.getLong("areareg.id"))
                            || AssessRuleConstants.CUSTOM_AREA_PK.equals(obj.getLong("areareg.id"))
                ).sorted(Comparator.comparing(obj -> obj.getInt("seq")))
                .collect(Collectors.toList());
        // Area permissions use the task id the page was opened with, not the selected task.
        Long nodeTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = AreaDisplayPermUtils.getNodeAreaPermMap(nodeTaskId,activityId);
        FlexPanelAp indPanelAp = new HRFlexPanelAp.Builder(IND_TARGET_KEY).setDirection("column").setAlignItems("stretch").setJustifyContent("flex-start").setWrap(false).setGrow(0).setShrink(0).build();
        for (int i = 0; i < areaList.size(); i++) {
            DynamicObject areaConfObj = areaList.get(i);
            Long areaConfId = areaConfObj.getLong("areaconf");
            DynamicObject areaInsObj = areaConfMap.get(areaConfId);
            // The instance is looked up by the config's areaconf, so each config in areaList needs
            // a matching area entry on the evaluation object.
            Long areaInsId = areaInsObj.getLong("areains");

            Long areaRegId = areaConfObj.getLong("areareg.id");
            String formId = "epa_gen_areains";
            Boolean isShow = Boolean.FALSE;
            if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                DynamicObject areaConf = APP_SERVICE.queryGenAreaConf(areaConfId);
                Boolean ispartIn = areaConf.getBoolean("ispartin");
                Boolean isAllowEval = areaConf.getBoolean("isalloweval");
                isShow = ispartIn && isAllowEval;
            }
            if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                DynamicObject areaConf = APP_SERVICE.queryAddSubAreaConf(areaConfId);
                isShow = areaConf.getBoolean("ispartin");
                formId = "epa_addsub_areains";
            }
            // Custom areas use the object's latest custom area record as the instance to show, and
            // are skipped when there is none.
            if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)) {
                ActEvalObjDetailApplicationService actEvalService = new ActEvalObjDetailApplicationService();
                DynamicObject customAreaEval = actEvalService.queryLastCustomAreaRecordByObj(actEvalObjId,areaConfId);
                if (ObjectUtils.isEmpty(customAreaEval)){
                    continue;
                }
                formId = "epa_custom_areains";
                isShow = true;
                areaInsId = (Long) customAreaEval.getPkValue();
            }
            // Panel keys use the area's position in areaList, for example areaap0 and areaap2;
            // skipped areas leave gaps in the numbering.
            if(isShow && !AreaDisplayPermUtils.isAreaHiddenByPerm(areaEntryEvaDtoMap,areaConfId)){
                String areaPanelKey = "areaap" + i;
                FlexPanelAp areaPanelAp = new HRFlexPanelAp.Builder(areaPanelKey).setShrink(0).setGrow(0).setBackColor("#ffffff").build();
                indPanelAp.getItems().add(areaPanelAp);
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setPkId(areaInsId);
                showParameter.setFormId(formId);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey(areaPanelKey);
                showParameter.setCloseCallBack(new CloseCallBack(this, formId));
                showParameter.setCustomParam("actevalobj", actEvalObjId);
                showParameter.setCustomParam("confid", areaConfId);
                showParameter.setCustomParam("taskId", taskId);
                showParameter.setCustomParam("numaccuracy", numAccuracy);
                showParameter.setCustomParam("scaletype", scaleType);
                showParameter.setCustomParam("scorecalcway", scoreCalcWay);
                showParameter.setHasRight(true);

                this.getView().showForm(showParameter);
            }
        }
        // The column panel holding every area panel is sent as new metadata for the indap
        // container.
        this.getView().updateControlMetadata(indPanelAp.getKey(), indPanelAp.createControl());
    }

    /**
     * Builds one row map per task in taskIdList order, skipping tasks without an evaluation
     * object. Accuracy, scale type, score system and level rule come from the first task's
     * assessment form and apply to every row. Rows with an adjustment record get the rounded
     * score, the level caption and code, and visibility flags. Rows without one get blank scores
     * and a visible status badge. taskIdList must be non-empty.
     */
    private List<LinkedHashMap<String, Object>> assembleEntryData(List<Long> taskIdList, Map<Long, DynamicObject> taskActEvalObjMap, Map<Long, String> taskStatusMap, Map<Long,DynamicObject> perffilesMap) {
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskIdList.get(0));
        int numaccuracy = assessForm.getInt("numaccuracy");
        String scaleType = assessForm.getString("scaletype");
        Long scoreSystemId = assessForm.getLong("scoresystem.id");
        DynamicObject sumperfLevel = assessForm.getDynamicObject("sumperflevel");
        Map<String, String> perfLevelMap = new HashMap<>(16);
        DynamicObject perfLevelObj = null;
        if (sumperfLevel != null) {
            Long sumperfLevelId = sumperfLevel.getLong("id");
            List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(sumperfLevelId);
            perfLevelMap = perfLevelItems.stream().collect(Collectors.toMap(x -> x.getValue(), y -> y.getCaption().toString(), (v1, v2) -> v2));
            perfLevelObj = APP_SERVICE.queryPerfLevelById(sumperfLevelId);
        }
        DynamicObject[] actEvalObjAdjRecord = APP_SERVICE.queryEvalObjAdjRecordByTaskId(taskIdList);
        // Tasks that already have an adjustment record; only these rows show stored scores and
        // levels.
        List<Long> sumAreaTaskIdList = Arrays.stream(actEvalObjAdjRecord).map(record -> record.getLong("flowrutask.id")).collect(Collectors.toList());
        List<LinkedHashMap<String, Object>> recordList = new ArrayList<>(10);
        if (taskIdList != null && !taskIdList.isEmpty()) {
            IPageCache pageCache = this.getView().getPageCache();
            String isShowOse = pageCache.get(IS_SHOW_OSE);
            String isShowOle = pageCache.get(IS_SHOW_OLE);
            for (int i = 0; i < taskIdList.size(); i++) {
                Long taskId = taskIdList.get(i);
                DynamicObject actEvalObj = taskActEvalObjMap.get(taskId);
                if (HRObjectUtils.isEmpty(actEvalObj)) {
                    continue;
                }
                LinkedHashMap<String, Object> record = new LinkedHashMap<>(16);
                record.put("actevalobj", actEvalObj.getLong("id"));
                record.put("perffile", actEvalObj.getLong("perffilev.id"));
                record.put("flowrutask", taskId);
                record.put("employee", actEvalObj.getLong("employee.id"));
                record.put("num", actEvalObj.getString("employee.empnumber"));
                record.put("adminorg", actEvalObj.getLong("affiliateadminorg.id"));
                record.put("position", actEvalObj.getLong("perffilev.position.id"));
                record.put("job", actEvalObj.getLong("perffilev.job.id"));
                record.put("empposrel", actEvalObj.getLong("perffilev.empposrel.id"));
                // Without a performance file the sort keys are blank and employee is set to 0.
                // With one, selected starts as an empty string.
                DynamicObject perffile = perffilesMap.get(actEvalObj.getLong("perffilev.id"));
                if (perffile != null) {
                    record.put("adminorgst", perffile.getString("adminorg.sortcode"));
                    record.put("positionindex", perffile.getString("position.index"));
                    record.put("selected", "");
                } else {
                    record.put("adminorgst", "");
                    record.put("positionindex", "");
                    record.put("employee", 0L);
                }
                record.put("headsculpture", HRImageUrlUtil.getImageFullUrl(String.valueOf(actEvalObj.getString("employee.headsculpture"))));
                String taskStatus = taskStatusMap.get(taskId);
                if (sumAreaTaskIdList.contains(taskId)) {
                    DynamicObject adjRecordObj = Arrays.stream(actEvalObjAdjRecord).filter(obj -> taskId.equals(obj.getLong("flowrutask.id"))).findFirst().orElse(null);
                    String atcl = adjRecordObj.getString("atcl");
                    BigDecimal atcs = adjRecordObj.getBigDecimal("atcs", true);
                    record.put("ose", !HRObjectUtils.isEmpty(atcs) ?
                            atcs.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()): null);
                    record.put("isshowose", (HRObjectUtils.isEmpty(atcs) || !HRStringUtils.equals(isShowOse, "1")) ? "0" : "1");
                    // For waiting tasks the level is derived from the adjusted score through
                    // calculateLevel instead of using the stored atcl.
                    if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                        atcl = calculateLevel(scoreSystemId, perfLevelObj, atcs);
                    }
                    record.put("ole", HRStringUtils.isNotEmpty(atcl) ? perfLevelMap.get(atcl) : "");
                    record.put("olevalue", HRStringUtils.isNotEmpty(atcl) ? atcl : "");
                    record.put("isshowole", (HRStringUtils.isNotEmpty(atcl) && HRStringUtils.equals(isShowOle, "1")) ? "1" : "0");
                    if ((atcs == null && HRStringUtils.isEmpty(atcl)) || FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                        record.put("isshowtaskstatus", "1");
                    } else {
                        record.put("isshowtaskstatus", "0");
                    }
                } else {
                    record.put("ose", null);
                    record.put("isshowose", "0");
                    record.put("ole", "");
                    record.put("olevalue", "");
                    record.put("isshowole", "0");
                    record.put("isshowtaskstatus", "1");
                }
                record.put("taskstatus", taskStatus);
                recordList.add(record);
            }
        }
        return recordList;
    }

    /**
     * Derives a level code from a score using the level rule's score mapping for the given score
     * system. No rule, no score, no mapping for that system, or a levelscoremap of "20" gives an
     * empty string. Otherwise it returns the seq of the first sub-entry whose bounds contain the
     * score. Operation "10" is a strict bound and "20" an inclusive one; any other operation
     * leaves that bound unchecked. Example: score 85 with maxscore 90 op 10 and minscore 80 op 20
     * matches.
     */
    private String calculateLevel(Long scoreSystemId, DynamicObject perfLevelObj, BigDecimal atcs) {
        if (perfLevelObj != null && atcs != null) {
            DynamicObjectCollection scoreMapEntry = perfLevelObj.getDynamicObjectCollection("scoremapentryentity");
            DynamicObject  scoreMapDy =scoreMapEntry.stream()
                    .filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId)
                    .findFirst().orElse(null);
            if(scoreMapDy == null){
                return "";
            }
            String levelScoreMap = scoreMapDy.getString("levelscoremap");
            if(HRStringUtils.equals(levelScoreMap,"20")){
                return "";
            }
            DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
            // first level whose score range contains the score; a zero or empty bound is not checked
            for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
                BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
                String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
                String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
                BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");

                boolean maxCompare = true;
                if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
                    if (HRStringUtils.equals(scoreMaxOperation, "10")) {
                        maxCompare = maxScore.compareTo(atcs) > 0;
                    } else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
                        maxCompare = maxScore.compareTo(atcs) >= 0;
                    }
                }
                boolean minCompare = true;
                if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
                    if (HRStringUtils.equals(scoreMinOperation, "10")) {
                        minCompare = atcs.compareTo(minScore) > 0;
                    } else if (HRStringUtils.equals(scoreMinOperation, "20")) {
                        minCompare = atcs.compareTo(minScore) >= 0;
                    }
                }
                if (maxCompare && minCompare) {
                    return scoreLevelMap.getString("seq");
                }
            }
        }
        return "";
    }



    /**
     * Replaces all entry rows with recordList. The columns are the union of the row maps' keys in
     * first-seen order, and a key missing from a row gives null in that column. Existing rows are
     * deleted, and the new ones are created in one batch between beginInit and endInit. An empty
     * list leaves the existing rows in place.
     */
    private void updateEntryData(List<LinkedHashMap<String, Object>> recordList) {
        TableValueSetter vs = new TableValueSetter();
        LinkedHashSet<String> allFields = new LinkedHashSet<>();
        for (Map<String, Object> r : recordList) {
            allFields.addAll(r.keySet());
        }
        for (String field : allFields) {
            vs.addField(field);
        }
        for (LinkedHashMap<String, Object> recordMap : recordList) {
            Object[] rowValues = new Object[allFields.size()];
            int i = 0;
            for (String field : allFields) {
                rowValues[i++] = recordMap.get(field);
            }
            vs.addRow(rowValues);
        }
        int count = vs.getCount();
        if (count > 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("entryentity");
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Fills the header labels and head image with the evaluated person's name, number, org,
     * position, activity, period and scheme, and the score system name from the selected task's
     * assessment form.
     */
    private void showActEvalObjInfo(Long actEvalObjId, Long selectedTaskId) {
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
        String personName = actEvalObj.getString("employee.name");
        Label personAp = this.getControl("employeename");
        personAp.setText(personName);
        String number = actEvalObj.getString("employee.empnumber");
        Label numberAp = this.getControl("employeenum");
        numberAp.setText(number);
        String headsculpture = actEvalObj.getString("employee.headsculpture");
        Image headimg = this.getControl("headimg");
        headimg.setUrl(HRImageUrlUtil.getImageFullUrl(headsculpture));
        String org = actEvalObj.getString("affiliateadminorg.name");
        Label orgAp = this.getControl("org");
        orgAp.setText(org);
        String pta = actEvalObj.getString("perffilev.position.name");
        Label ptaAp = this.getControl("pta");
        ptaAp.setText(pta);
        String activity = actEvalObj.getString("activity.name");
        Label activityAp = this.getControl("activity");
        activityAp.setText(activity);
        String period = actEvalObj.getString("activity.period");
        Label periodAp = this.getControl("period");
        periodAp.setText(period);
        String executescheme = actEvalObj.getString("activity.executescheme.name");
        Label executeschemeAp = this.getControl("executescheme");
        executeschemeAp.setText(executescheme);
        DynamicObject assessformObj = APP_SERVICE.queryAssessFormByTaskId(selectedTaskId);
        String scoresystem = assessformObj.getString("scoresystem.name");
        Label scoresystemAp = this.getControl("scoresystem");
        scoresystemAp.setText(scoresystem);
    }

    /**
     * Embeds the sort form in sortap. It passes the cached filter id lists, the ose/ole display
     * flags and an elementId built from the control key and this page id. It then records the sort
     * form's page id so that getDataBySort can find its view.
     */
    private void initSort() {
        FormShowParameter showParameter = getFilterCustomParam();
        showParameter.setFormId("epa_evaloverall_sort");
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(SORTAP);
        Map<String, String> customParams = new HashMap<>();
        customParams.put("elementId", SORTAP + this.getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);
        IPageCache pageCache = this.getView().getPageCache();
        String isShowOse = pageCache.get(IS_SHOW_OSE);
        String isShowOle = pageCache.get(IS_SHOW_OLE);
        showParameter.setCustomParam(IS_SHOW_OSE, isShowOse);
        showParameter.setCustomParam(IS_SHOW_OLE, isShowOle);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
        this.getView().getPageCache().put(PAGECACHE_SORT_ID, showParameter.getPageId());
    }

    /**
     * Embeds the filter form in filterap the same way and records its page id. getDataByFilter,
     * emptyEntryData and entryRowClick find the form through that id.
     */
    private void initFilters() {
        FormShowParameter showParameter = getFilterCustomParam();
        showParameter.setFormId("epa_evaloverall_filter");

        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FILTERAP);
        Map<String, String> customParams = new HashMap<String, String>();
        customParams.put("elementId", FILTERAP + this.getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
        this.getView().getPageCache().put(PAGECACHE_FILTER_ID, showParameter.getPageId());
    }

    /**
     * Starts a show parameter carrying the id lists cached by the latest list build (adminorgId,
     * positionId, jobId, empposrelId), each parsed from JSON into a Long list, plus any cached
     * taskstatusValue. Keys missing from the cache are not set.
     */
    private FormShowParameter getFilterCustomParam() {
        IPageCache pageCache = this.getPageCache();
        FormShowParameter showParameter = new FormShowParameter();
        String adminOrgIdStr = pageCache.get("adminorgId");
        if (!StringUtils.isEmpty(adminOrgIdStr)) {
            List<Long> orgIds = JSONObject.parseArray(adminOrgIdStr, Long.class);
            showParameter.setCustomParam("adminorgId", orgIds);
        }
        String positionIdStr = pageCache.get("positionId");
        if(!StringUtils.isEmpty(positionIdStr)) {
            List<Long> positionIds = JSONObject.parseArray(positionIdStr, Long.class);
            showParameter.setCustomParam("positionId", positionIds);
        }
        String jobIdStr = pageCache.get("jobId");
        if(!StringUtils.isEmpty(jobIdStr)) {
            List<Long> Ids = JSONObject.parseArray(jobIdStr, Long.class);
            showParameter.setCustomParam("jobId", Ids);
        }
        String empposrelIdStr = pageCache.get("empposrelId");
        if(!StringUtils.isEmpty(empposrelIdStr)) {
            List<Long> Ids = JSONObject.parseArray(empposrelIdStr, Long.class);
            showParameter.setCustomParam("empposrelId", Ids);
        }
        String taskStatusValue = pageCache.get("taskstatusValue");
        if(!StringUtils.isEmpty(taskStatusValue)) {
            showParameter.setCustomParam("taskstatusValue", taskStatusValue);
        }
        return showParameter;
    }

    /**
     * Sends the same payload as showCustomCtrlView; customEvent and the cancel operations use it.
     */
    private void showCustomCtrl(String ctrlap,String isShow){
        Map<String, Object> map = new HashMap<>();
        CustomControl customcontrol = (CustomControl) this.getView().getControl(ctrlap);
        map.put("show", isShow);
        map.put("timestamp", System.currentTimeMillis());
        customcontrol.setData(map);
    }
    /**
     * Reads the batch's task details using the batchTaskId parameter, which arrives as a string.
     * Without it an empty list is returned, and initPersonListCardEntry then closes the page. Each
     * map must carry taskId and actEvaObjId as Long values.
     */
    private List<Map<String, Object>> getTaskList(FormShowParameter parameter) {
        Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        if (batchTaskIdObj != null) {
            Long batchTaskId = Long.parseLong((String) batchTaskIdObj);
            return APP_SERVICE.getBatchTaskDetails(batchTaskId);
        }
        return new ArrayList<>(10);
    }

}
