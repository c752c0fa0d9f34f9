/*
 * Runs a page for reviewing several employees' overall evaluations one at a time. A left card list
 * holds the evaluation tasks of one batch, and the rest of the page shows child forms for
 * whichever task is selected. The page cache carries the shared state: display flags set in
 * afterCreateNewData, the page ids of the embedded filter and sort forms, option id lists for the
 * filter form, a Base64 string of the current row order, and the selected task id. Loading runs
 * initEmployeeListCardEntry, then assembleEntryData, filtering and sorting, updateEntryData and
 * selectRow, which opens the child forms through showEmployeealView. Row clicks, the prev and next
 * buttons, and filter or sort confirmation all go back through initEmployeeListCardEntry or
 * selectRowWithoutQuery.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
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
 * 综合评价详情多人编辑表单插件
 */
public final class EvalOverallMultiDetailEdit extends HRDynamicFormBasePlugin implements RowClickEventListener{
    //是否开启总体建议
    private static final String IS_SHOW_OSE = "isshowose";
    //是否开启总体建议定性等级
    private static final String IS_SHOW_OLE = "isshowole";
    //排序
    private static final String SORTAP = "sortap";
    //排序缓存
    private static final String PAGECACHE_SORT_ID = "pagecache_sort_id";
    //筛选
    private static final String FILTERAP = "filterap";
    //筛选缓存
    private static final String PAGECACHE_FILTER_ID = "pagecache_filter_id";
    //导航栏启动筛选
    private static final String HAVE_FILTER_AP = "havefilterap";
    //筛选重置
    private static final String FILTER_RESET = "filter_reset";
    //筛选取消
    private static final String FILTER_CANCEL = "filter_cancel";
    //筛选确定
    private static final String FILTER_CONFIRM = "filter_confirm";
    //筛选空行
    private static final String NODATA = "nodata";
    //排序重置
    private static final String SORT_RESET = "sort_reset";
    //排序取消
    private static final String SORT_CANCEL = "sort_cancel";
    //排序确定
    private static final String SORT_CONFIRM = "sort_confirm";
    //关闭员工列表按钮
    private static final String CLOSE_LEFT = "closeleft";
    //开启员工列表按钮
    private static final String SHOW_LEFT = "showleft";
    //关闭员工列表箭头
    private static final String CLOSE_LEFT_VECTOR = "closeleftvector";
    //开启员工列表箭头
    private static final String SHOW_LEFT_VECTOR = "showleftvector";
    //任务状态标签
    private static final String TASK_STATUS_AP = "taskstatusap";
    //总体意见面板
    private static final String OSEAP = "oseap";
    //整体建议定性等级面板
    private static final String OLEAP = "oleap";
    //左侧面板
    private static final String SIDERAP = "siderap";
    // 节点权限配置最大角色数
    private static final int MAX_ROLE_COUNT = Integer.MAX_VALUE;
    // 查看员工详情容器key
    private static final String DETAIL_TARGET_KEY = "employeeal";
    // 指标区域目标容器key
    private static final String IND_TARGET_KEY = "indap";
    // 流程节点容器key
    private static final String EVAL_TARGET_KEY = "evalap";
    // 无查看权限默认字符
    private static final String ANONYMOUS_STR = "***";
    //上一个
    private static final String PREV = "prev";
    //下一个
    private static final String NEXT = "next";
    /**
     * Cache key for the selected task id, stored as decimal text. click and setPrevAndNextEnable
     * parse it with Long.parseLong, so selectRow or selectRowWithoutQuery must have stored it
     * before either of them runs.
     */
    private static final String SELECTED_TASK_ID = "selectedTaskId";

    /**
     * Row clicks on the card entry "entryentity" go to entryRowClick. PREV and NEXT are registered
     * both as item-click and as click sources, and their handling lives in click below; the
     * remaining keys are the sidebar toggles and the panels of the status box and the ose and ole
     * cells.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        CardEntry cardEntry=(CardEntry)this.getView().getControl("entryentity");
        cardEntry.addRowClickListener(this);
        addItemClickListeners(new String[]{PREV,NEXT});
        this.addClickListeners(new String[]{CLOSE_LEFT, SHOW_LEFT, CLOSE_LEFT_VECTOR, SHOW_LEFT_VECTOR, TASK_STATUS_AP, OSEAP, OLEAP, PREV, NEXT});
    }

    /**
     * 初始化数据
     */
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The page's own task id. It is used here only to look up the display permissions that
        // decide whether ose and ole values may be shown in the list.
        Long taskId = (Long)parameter.getCustomParam("taskId");

        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        // The permission map holds an "ose" entry and an "ole" entry, each a map whose
        // "fielddisplayitem" flag decides visibility. Each flag is cached as "1" or "0"; a missing
        // or empty entry gives "0". These cached flags must exist before the list is built,
        // because assembleEntryData, updateRow and selectRowWithoutQuery AND them with whether a
        // value is present.
        Map<String, Object> permissionMap = APP_SERVICE.querySumPermMap(taskId);
        IPageCache pageCache = this.getView().getPageCache();

        Map<String, Boolean> oseMap = (Map<String, Boolean>)permissionMap.get("ose");
        if(oseMap!=null && !oseMap.isEmpty()){
            Boolean oseDisplayItem = oseMap.get("fielddisplayitem");
            if (oseDisplayItem) {
                pageCache.put(IS_SHOW_OSE, "1");
            } else {
                pageCache.put(IS_SHOW_OSE, "0");
            }
        } else{
            pageCache.put(IS_SHOW_OSE, "0");
        }

        // Same rule as for ose, applied to ole. Example: an "ole" map with fielddisplayitem true
        // caches "1", and a row's isshowole then becomes "1" only when that row also has a
        // non-empty ole.
        Map<String, Boolean> oleMap = (Map<String, Boolean>)permissionMap.get("ole");
        if(oleMap!=null && !oleMap.isEmpty()){
            Boolean oleDisplayItem = oleMap.get("fielddisplayitem");
            if (oleDisplayItem) {
                pageCache.put(IS_SHOW_OLE, "1");
            } else {
                pageCache.put(IS_SHOW_OLE, "0");
            }
        } else{
            pageCache.put(IS_SHOW_OLE, "0");
        }
    }

    /**
     * 查询申请数据
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //关闭开启员工列表按钮
        this.getView().setVisible(Boolean.FALSE, SHOW_LEFT);
        //隐藏已启用筛选标识
        this.getView().setVisible(Boolean.FALSE, HAVE_FILTER_AP);
        //根据标识判断是否需要初始化筛选条件、排序和entry数据,主要针对未确定的总体评价确定用
        String subPageOp = this.getView().getPageCache().get("subPageOp");
        // With no subPageOp marker the page opens the filter and sort forms and builds the list.
        // initFilters and initSort run before initEmployeeListCardEntry, which writes the option
        // id lists to the cache. A first open therefore passes the filter form only those lists
        // the cache already held.
        if(HRStringUtils.isEmpty(subPageOp)){
            initFilters();
            initSort();
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Long taskId = (Long)parameter.getCustomParam("taskId");
            // isInit TRUE orders the rows by task status and then by employee number. It ignores
            // the filter and sort forms, whose values are read only when isInit is false.
            initEmployeeListCardEntry(taskId, Boolean.TRUE);
        }
    }

    /**
     * The custom controls report their current visibility as the event argument. "false" means the
     * panel is closed, so it is opened and the other panel is closed, which keeps at most one of
     * filter and sort open. Any other argument closes the panel that sent the event.
     */
    @Override
    public void customEvent(CustomEventArgs e){
        super.customEvent(e);
        String eventKey = e.getKey();
        String isShow = e.getEventArgs();
        if(HRStringUtils.equals(eventKey, FILTERAP)){
            if(HRStringUtils.equals(isShow,"false")){
                showCustomCtrl(FILTERAP,"true");
                showCustomCtrl(SORTAP,"false");
            }else{
                showCustomCtrl(FILTERAP,"false");
            }
        }
        if(HRStringUtils.equals(eventKey,SORTAP)){
            if(HRStringUtils.equals(isShow,"false")){
                showCustomCtrl(SORTAP,"true");
                showCustomCtrl(FILTERAP,"false");
            }else{
                showCustomCtrl(SORTAP,"false");
            }
        }
    }

    /**
     * Before this page closes, the parent runs its "refresh" operation with the ishasright
     * variable set. sendFormAction then sends the parent's pending view actions in this response,
     * because the parent is not the view that handles this request.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e){
        super.beforeClosed(e);
        IFormView parentView = this.getView().getParentView();
        OperateOption option =  OperateOption.create();
        option.setVariableValue("ishasright","true");
        parentView.invokeOperation("refresh",option);
        this.getView().sendFormAction(parentView);
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Every click, including the sidebar toggles, parses the cached selected task id first. A
        // click before any row has been selected therefore fails here.
        Long selectedTaskId = Long.parseLong(getPageCache().get(SELECTED_TASK_ID));
        // 查询流程实例任务
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(selectedTaskId);
        String taskStatus = taskObj.getString("taskstatus");
        // An expired task only produces a notification. The switch below still runs for the
        // clicked key.
        if(FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)){
            this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "EvalOverallMultiDetailEdit_0", "opmc-epa-formplugin"));
        }
        DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Finds the position of the selected task in the entry as it stands now, after any
        // filtering and sorting, by matching the row's flowrutask against the cached id. Prev and
        // next move relative to this position.
        Optional<Integer> rowIndexList = entrys.stream().filter(obj -> selectedTaskId.equals(obj.getLong("flowrutask")))
                .map(entrys::indexOf).findFirst();
        // The sidebar cases swap which of the close and show controls is visible. The prev and
        // next cases rebuild the list with the neighbouring task selected.
        switch (key) {
            case CLOSE_LEFT:
            case CLOSE_LEFT_VECTOR:
                //当点击关闭员工列表按钮或关闭箭头图标时
                this.getView().setVisible(Boolean.FALSE, SIDERAP, CLOSE_LEFT);
                this.getView().setVisible(Boolean.TRUE, SHOW_LEFT);
                break;
            case SHOW_LEFT:
            case SHOW_LEFT_VECTOR:
                //当点击开启员工列表按钮或开启箭头图标时
                this.getView().setVisible(Boolean.TRUE, SIDERAP, CLOSE_LEFT);
                this.getView().setVisible(Boolean.FALSE, SHOW_LEFT);
                break;
            // Example: rows hold tasks t1, t2, t3 and t2 is selected at index 1. Prev picks index
            // 0, and initEmployeeListCardEntry(t1, false) rebuilds the list with the current
            // filter and sort and selects t1. At index 0 nothing happens.
            case PREV:
                if (rowIndexList.isPresent()) {
                    //获取选中行索引
                    int rowIndex = rowIndexList.get();
                    int prevRowIndex = rowIndex - 1;
                    if (prevRowIndex >= 0) {
                        DynamicObject prevObj = entrys.get(prevRowIndex);
                        Long prevTaskId = prevObj.getLong("flowrutask");
                        initEmployeeListCardEntry(prevTaskId,false);
                        setPrevAndNextEnable();
                    }
                }
                break;
            // Mirror of prev. Example: with three rows and index 2 selected, nextRowIndex 3 is not
            // below the size 3, so nothing happens.
            case NEXT:
                if (rowIndexList.isPresent()) {
                    int rowIndex = rowIndexList.get();
                    int nextRowIndex = rowIndex + 1;
                    if (nextRowIndex < entrys.size()) {
                        DynamicObject nextObj = entrys.get(nextRowIndex);
                        Long nextTaskId = nextObj.getLong("flowrutask");
                        initEmployeeListCardEntry(nextTaskId,false);
                        setPrevAndNextEnable();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles a click on a list row. It first refreshes the previously selected row from storage,
     * then drops expired tasks and selects the clicked one. When the filter form restricts task
     * statuses and either task's status no longer matches it, the list is rebuilt instead.
     */
    @Override
    public void entryRowClick(RowClickEvent evt){
        RowClickEventListener.super.entryRowClick(evt);
        IPageCache pageCache = this.getPageCache();
        //获取所选行的业务行数据
        int selectRow = evt.getRow();
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
        DynamicObject entryObj = entryColl.get(selectRow);
        Long selectedTaskId = entryObj.getLong("flowrutask");
        List<Long> taskIdList = entryColl.stream().map(obj -> obj.getLong("flowrutask")).collect(Collectors.toList());
        // 查询流程实例任务
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        // Statuses for every row are fetched in one query and keyed by task id. The merge keeps
        // the later value if an id comes back twice. A task missing from the result gives a null
        // status.
        DynamicObject[] taskObjList = APP_SERVICE.queryTaskById(taskIdList);
        Map<Long, String> taskStatusMap = Arrays.stream(taskObjList).collect(Collectors.toMap(x -> x.getLong("id"),
                y -> y.getString("taskstatus"), (v1, v2) -> v2));
        String taskStatus = taskStatusMap.get(selectedTaskId);
        String preSelectedTaskIdStr = this.getPageCache().get(SELECTED_TASK_ID);
        // The filter form's page id exists only after initFilters has run. Without it, or without
        // the form view, taskStatusList stays empty and no status check is done.
        String filterPage = pageCache.get(PAGECACHE_FILTER_ID);
        List<String> taskStatusList = new ArrayList<>(10);
        if (filterPage != null) {
            IFormView filterView = this.getView().getView(filterPage);
            if (filterView != null) {
                DynamicObject dataEntity = filterView.getModel().getDataEntity();
                taskStatusList = getTaskStatusList(dataEntity.getString("taskstatus"));
            }
        }
        if (!HRStringUtils.isEmpty(preSelectedTaskIdStr)) {
            Long preSelectedTaskId = Long.parseLong(preSelectedTaskIdStr);
            String preTaskStatus = taskStatusMap.get(preSelectedTaskId);
            // Example: the filter allows only "waiting", and the clicked task has meanwhile become
            // processed. The list is rebuilt with default selection so the filter applies again.
            // If only the previous task no longer matches, the list is rebuilt with the clicked
            // task selected. Both paths return before the expired-task cleanup below.
            if (!taskStatusList.isEmpty()) {
                if (!taskStatusList.contains(taskStatus)) {
                    initEmployeeListCardEntry(null,false);
                    return;
                }
                if(!taskStatusList.contains(preTaskStatus)) {
                    initEmployeeListCardEntry(selectedTaskId,false);
                    return;
                }
            }
            // The previous row is refreshed from storage so its ose, ole and status cells show the
            // current saved state. Expired tasks are skipped, since the block below removes them.
            if (!FlowRuTaskStatusEnum.EXPIRED.getCode().equals(preTaskStatus)) {
                updateRow(preSelectedTaskId);
            }
        }
        // Expired tasks are removed from the list. Example: four rows with rows 1 and 3 expired
        // give expiredRows {1, 3}, and both are deleted together. If the clicked task was one of
        // them, the task in entryColl's first row is selected and a notification is shown.
        if (taskObjList != null && taskObjList.length > 0) {
            //过滤出已失效任务
            List<DynamicObject> expiredTaskList = Arrays.stream(taskObjList).filter(obj ->
                    FlowRuTaskStatusEnum.EXPIRED.getCode().equals(obj.getString("taskstatus"))).collect(Collectors.toList());
            if (expiredTaskList.isEmpty()) {
                selectRowWithoutQuery(selectedTaskId);
            } else {
                // When every row is expired there is nothing left to select, so the page notifies
                // and closes.
                if(entryColl.size() == expiredTaskList.size()){
                    this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "EvalOverallMultiDetailEdit_0", "opmc-epa-formplugin"));
                    this.getView().close();
                    return;
                }
                List<Long> expiredTaskIdList = expiredTaskList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
                // The array is sized by the number of expired tasks and filled in entry order,
                // giving the row indexes that deleteEntryRows removes.
                int[] expiredRows = new int[expiredTaskIdList.size()];
                int index = 0;
                for(int i = 0; i < entryColl.size(); i++) {
                    Long taskId = entryColl.get(i).getLong("flowrutask");
                    if (expiredTaskIdList.contains(taskId)) {
                        expiredRows[index++] = i;
                    }
                }
                //删除已失效任务并选中第一行
                this.getModel().deleteEntryRows("entryentity", expiredRows);
                if(expiredTaskIdList.contains(selectedTaskId)) {
                    selectedTaskId = entryColl.get(0).getLong("flowrutask");
                    selectRowWithoutQuery(selectedTaskId);
                    this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "EvalOverallMultiDetailEdit_0", "opmc-epa-formplugin"));
                } else {
                    selectRowWithoutQuery(selectedTaskId);
                }
            }
        }
    }

    /**
     * 更新上一个选中行数据
     * @param selectedTaskId 任务id
     */
    private void updateRow(Long selectedTaskId){
        IDataModel model = this.getModel();
        // 查询流程实例任务
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject taskObj = APP_SERVICE.queryTaskInfoById(selectedTaskId);
        String taskStatus = taskObj.getString("taskstatus");

        //查询考核应用
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(selectedTaskId);
        // numaccuracy is the number of decimals, and scaletype chooses through ScalaTypeEnum the
        // rounding mode passed to setScale. Example: ose 87.456 with numaccuracy 2 under a half-up
        // mode is written as 87.46.
        int numaccuracy = assessForm.getInt("numaccuracy");
        String scaleType = assessForm.getString("scaletype");
        DynamicObject sumperfLevel = assessForm.getDynamicObject("sumperflevel");
        //存放定性等级id与值映射
        Map<String, String> perfLevelMap = new HashMap(16);
        if(sumperfLevel != null) {
            Long sumperfLevelId = sumperfLevel.getLong("id");
            //查询定型等级
            List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(sumperfLevelId);
            // Maps each level combo value to its caption text so the row can show the caption
            // while olevalue keeps the raw value. If a value appears twice, the later caption
            // wins.
            perfLevelMap  = perfLevelItems.stream().collect(Collectors.toMap(
                    x -> x.getValue(),
                    y -> y.getCaption().toString(), (v1,v2) -> v2));
        }

        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
        // The row is found by matching flowrutask. If the id is not in the list, selectedRow stays
        // 0. With a null id, row 0's task is used.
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
        //查询综合评价总体确定记录
        DynamicObject sumAreaRecord = APP_SERVICE.querySumAreaEvalRecord(selectedTaskId);
        if(sumAreaRecord != null){
            IPageCache pageCache = this.getView().getPageCache();
            String isShowOse = pageCache.get(IS_SHOW_OSE);
            String isShowOle = pageCache.get(IS_SHOW_OLE);
            //总体建议按精度格式化
            BigDecimal ose = sumAreaRecord.getBigDecimal("ose", true);
            String ole = sumAreaRecord.getString("ole");
            model.setValue("ose", ose == null ? null: ose.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()), selectedRow);
            // isshowose is "1" only when ose has a value and the cached ose flag is "1". Example:
            // ose 90 with a cached flag of "0" gives "0", and so does a null ose with a flag of
            // "1".
            model.setValue("isshowose", !HRObjectUtils.isEmpty(ose) && HRStringUtils.equals(isShowOse, "1") ? "1" : "0", selectedRow);
            model.setValue("ole", HRStringUtils.isNotEmpty(ole)? perfLevelMap.get(ole) : "", selectedRow);
            model.setValue("olevalue", HRStringUtils.isNotEmpty(ole)? ole : "", selectedRow);
            // After this, the status box flag is set. Because && binds tighter than ||, the box
            // shows when both ose and ole are empty, or when the task is returned or waiting,
            // whatever the record holds.
            model.setValue("isshowole", HRStringUtils.isNotEmpty(ole) && HRStringUtils.equals(isShowOle, "1") ? "1" : "0", selectedRow);
            //若未确定时，显示任务状态框
            if(ose == null && HRStringUtils.isEmpty(ole) || FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)
                    || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                //展示任务状态框
                model.setValue("isshowtaskstatus", "1", selectedRow);
            } else {
                //重置任务状态框
                model.setValue("isshowtaskstatus", "0", selectedRow);
            }
            model.setValue("taskstatus", taskStatus, selectedRow);
        }else{
            // Without a sum record the box shows only for returned or waiting tasks.
            // assembleEntryData, in contrast, always shows it for a task with no record.
            if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)
                    || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                //展示任务状态框
                model.setValue("isshowtaskstatus", "1", selectedRow);
            } else {
                //重置任务状态框
                model.setValue("isshowtaskstatus", "0", selectedRow);
            }
            model.setValue("taskstatus", taskStatus, selectedRow);
        }
        // Pushes the changed entry cells to the client. Without this call the setValue changes
        // stay in the model only.
        this.getView().updateView("entryentity");
    }

    /**
     * 刷新选中行数据并展示员工详情
     * @param selectedTaskId 当前任务id
     */
    private void selectRowWithoutQuery(Long selectedTaskId) {
        IDataModel model = this.getModel();
        // 查询流程实例任务
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject taskObj = APP_SERVICE.queryTaskInfoById(selectedTaskId);
        String taskStatus = taskObj.getString("taskstatus");

        //查询考核应用
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(selectedTaskId);
        int numaccuracy = assessForm.getInt("numaccuracy");
        String scaleType = assessForm.getString("scaletype");
        DynamicObject sumperfLevel = assessForm.getDynamicObject("sumperflevel");
        //存放定性等级id与值映射
        Map<String, String> perfLevelMap = new HashMap(16);
        if(sumperfLevel != null) {
            Long sumperfLevelId = sumperfLevel.getLong("id");
            //查询定型等级
            List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(sumperfLevelId);
            perfLevelMap  = perfLevelItems.stream().collect(Collectors.toMap(
                    x -> x.getValue(),
                    y -> y.getCaption().toString(), (v1,v2) -> v2));
        }
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
        // Clears the marker on every row first, so exactly one row carries "1" after the setValue
        // below.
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
        //查询综合评价总体确定记录
        DynamicObject sumAreaRecord = APP_SERVICE.querySumAreaEvalRecord(selectedTaskId);
        if(sumAreaRecord != null){
            IPageCache pageCache = this.getView().getPageCache();
            String isShowOse = pageCache.get(IS_SHOW_OSE);
            String isShowOle = pageCache.get(IS_SHOW_OLE);
            //总体建议按精度格式化
            BigDecimal ose = sumAreaRecord.getBigDecimal("ose", true);
            String ole = sumAreaRecord.getString("ole");
            model.setValue("ose", ose == null ? null: ose.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()), selectedRow);
            model.setValue("isshowose", !HRObjectUtils.isEmpty(ose) && HRStringUtils.equals(isShowOse, "1") ? "1" : "0", selectedRow);
            model.setValue("ole", HRStringUtils.isNotEmpty(ole)? perfLevelMap.get(ole) : "", selectedRow);
            model.setValue("olevalue", HRStringUtils.isNotEmpty(ole)? ole : "", selectedRow);
            model.setValue("isshowole", HRStringUtils.isNotEmpty(ole) && HRStringUtils.equals(isShowOle, "1") ? "1" : "0", selectedRow);
            //若未确定时，显示任务状态框
            if(ose == null && HRStringUtils.isEmpty(ole) || FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)
                    || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                //展示任务状态框
                model.setValue("isshowtaskstatus", "1", selectedRow);
            } else {
                //重置任务状态框
                model.setValue("isshowtaskstatus", "0", selectedRow);
            }
            model.setValue("taskstatus", taskStatus, selectedRow);
        }else{
            if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)
                    || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                //展示任务状态框
                model.setValue("isshowtaskstatus", "1", selectedRow);
            } else {
                //重置任务状态框
                model.setValue("isshowtaskstatus", "0", selectedRow);
            }
            model.setValue("taskstatus", taskStatus, selectedRow);
        }
        this.getView().updateView("entryentity");
        if(selectedRowObj != null) {
            Long actEvalObjId = selectedRowObj.getLong("actevalobj.id");
            // The subPageOp marker is removed before showEmployeealView, because that method opens
            // the child forms only when the marker is empty. A click therefore always reopens
            // them.
            this.getView().getPageCache().remove("subPageOp");
            showEmployeealView(actEvalObjId,selectedTaskId);
        }
        // The id is cached after the child forms are opened. setPrevAndNextEnable reads it back,
        // so this order matters.
        this.getPageCache().put(SELECTED_TASK_ID, selectedTaskId.toString());
        setPrevAndNextEnable();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        IPageCache pageCache = this.getPageCache();
        // Filter and sort confirmation remove the subPageOp marker and rebuild with isInit false,
        // so the forms' current values apply and the first remaining row is selected. The reset
        // cases clear cached selections, and the cancel cases close the panel.
        switch(operateKey){
            case FILTER_RESET:
                //筛选重置后清空缓存并隐藏已启用筛选标识
                this.getView().setVisible(Boolean.FALSE, HAVE_FILTER_AP);
                // Filter reset clears the cached selections for each criterion by writing null to
                // their keys.
                pageCache.put("selected_adminorgId", null);
                pageCache.put("selected_positionId", null);
                pageCache.put("selected_jobId", null);
                pageCache.put("selected_empposrelId", null);
                pageCache.put("selected_taskstatus", null);
                break;
            case FILTER_CANCEL:
                showCustomCtrl(FILTERAP,"false");
                break;
            case FILTER_CONFIRM:
                this.getView().getPageCache().remove("subPageOp");
                initEmployeeListCardEntry(null,false);
                break;
            case SORT_RESET:
                pageCache.put("sortfield", null);
                pageCache.put("sortorder", null);
                break;
            case SORT_CANCEL:
                showCustomCtrl(SORTAP,"false");
                break;
            case SORT_CONFIRM:
                this.getView().getPageCache().remove("subPageOp");
                initEmployeeListCardEntry(null,false);
                break;
            // "refresh_entry" rebuilds the list and is then cancelled, so only the rebuild runs
            // and the operation itself goes no further.
            case "refresh_entry":
                initEmployeeListCardEntry(null, false);
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs){
        super.afterDoOperation(eventArgs);
        String key = eventArgs.getOperateKey();
        FormOperate source = (FormOperate)eventArgs.getSource();
        // After "refresh", the list is rebuilt with the task named in the operation option
        // selected. The caller must put flowrutask in the option as numeric text, because the
        // empty default cannot be parsed.
        if(HRStringUtils.equals(key,"refresh")){
            String selectedTaskIdStr = source.getOption().getVariableValue("flowrutask", "");
            Long selectedTaskId = Long.parseLong(selectedTaskIdStr);
            initEmployeeListCardEntry(selectedTaskId,false);
        }
    }

    //设置上一条下一条按钮启用与禁用状态
    private void setPrevAndNextEnable() {
        Long selectedTaskId = Long.parseLong(getPageCache().get(SELECTED_TASK_ID));
        DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        Optional<Integer> rowIndexList = entrys.stream().filter(obj -> selectedTaskId.equals(obj.getLong("flowrutask"))).map(entrys::indexOf).findFirst();
        if (rowIndexList.isPresent()) {
            int rowIndex = rowIndexList.get();
            if(entrys.size()>1) {
                if (rowIndex == 0) {
                    //置灰上一个
                    getView().setEnable(false, PREV);
                    //启用下一个
                    getView().setEnable(true, NEXT);
                } else if (rowIndex == entrys.size() - 1) {
                    //启用上一个
                    getView().setEnable(true, PREV);
                    //置灰下一个
                    getView().setEnable(false, NEXT);
                } else {
                    //启用上一个
                    getView().setEnable(true, PREV);
                    //启用下一个
                    getView().setEnable(true, NEXT);
                }
            }else{
                //上一个
                getView().setEnable(false, PREV);
                //下一个
                getView().setEnable(false, NEXT);
            }
        }
    }

    /**
     * 员工列表数据卡片
     * @param isInit 代表根据任务状态升序，员工工号升序初始化排序初始化数据，true表示初始化
     */
    private void initEmployeeListCardEntry(Long selectedTaskId,Boolean isInit){
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 根据batchTaskId获取任务列表
        List<Map<String,Object>> taskList = getTaskList(parameter);
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        if(!taskList.isEmpty()){
            List<Long> taskIdList = taskList.stream().map(obj -> (Long) obj.get("taskId")).collect(Collectors.toList());
            DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
            // 通过任务id得到任务状态（转入处理中、已退回等）
            Map<Long, String> taskStatusMap = Arrays.asList(taskObjs)
                    .stream().collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("taskstatus"), (v1, v2) -> v2));

            //查询被考核对象
            List<Long> actEvaObjIdList = taskList.stream().map(obj -> (Long) obj.get("actEvaObjId")).collect(Collectors.toList());
            DynamicObject[] actEvalObjs = APP_SERVICE.queryEvalObjById(actEvaObjIdList);
            //actEvalObjMap<K：考核对象id；V:考核对象>
            Map<Long, DynamicObject> actEvalObjMap = Arrays.asList(actEvalObjs).stream()
                    .collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1,v2) -> v2));
            // Tasks whose evaluated object was not found are dropped from this map.
            // assembleEntryData then skips them, so they never become rows.
            Map<Long, DynamicObject> taskActEvalObjMap = taskList.stream()
                    .filter(obj -> actEvalObjMap.get((Long)obj.get("actEvaObjId")) != null)
                    .collect(Collectors.toMap(x -> (Long) x.get("taskId"),
                            y -> actEvalObjMap.get((Long)y.get("actEvaObjId")), (v1,v2) -> v2));
            //绩效档案id集合
            List<Long> perffilesIdList = Arrays.asList(actEvalObjs).stream().map(actEvalObj -> actEvalObj.getLong("perffilev.id")).collect(Collectors.toList());
            DynamicObject[] perffiles = APP_SERVICE.queryPerffileById(perffilesIdList);
            //perffilesMap<K：绩效档案id；V:绩效档案对象>
            Map<Long,DynamicObject> perffilesMap = Arrays.asList(perffiles).stream()
                    .collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1,v2) -> v2));

            // Records come back in batch order, one per task that has an evaluated object. Their
            // keys are the entry field names that updateEntryData writes.
            List<LinkedHashMap<String, Object>> recordList = assembleEntryData(taskIdList, taskActEvalObjMap, taskStatusMap, perffilesMap);

            //将所有任务对应组织、岗位、职务、任职记录数据存入缓存以供筛选
            IPageCache pageCache = this.getPageCache();
            // 筛选项为行政组织
            List<Long> filterAdminOrgIdList = recordList.stream().map(record -> (Long) record.get("adminorg")).collect(Collectors.toList());
            pageCache.put("adminorgId", SerializationUtils.toJsonString(filterAdminOrgIdList));
            // 筛选项为岗位
            List<Long> filterPositionIdList = recordList.stream().map(record -> (Long) record.get("position")).collect(Collectors.toList());
            pageCache.put("positionId", SerializationUtils.toJsonString((filterPositionIdList)));
            // 筛选项为职务
            List<Long> filterJobIdList = recordList.stream().map(record -> (Long) record.get("job")).collect(Collectors.toList());
            pageCache.put("jobId", SerializationUtils.toJsonString((filterJobIdList)));
            // 筛选项为任职记录
            List<Long> filterEmpposrelIdList = recordList.stream().map(record -> (Long) record.get("empposrel")).collect(Collectors.toList());
            pageCache.put("empposrelId", SerializationUtils.toJsonString((filterEmpposrelIdList)));

            String subPageOp = this.getView().getPageCache().get("subPageOp");
            // Both keys are compared as text, so employee numbers order by character. Example:
            // "10" sorts before "9". Rows with equal status are grouped, and inside each group
            // they follow this text order.
            if (isInit){
                //获取初始化entry序列，以任务状态为基础，再以员工工号为基础进行排序
                recordList = recordList.stream().sorted(Comparator
                        .comparing((LinkedHashMap<String, Object> obj) -> obj.get("taskstatus").toString())
                        .thenComparing((LinkedHashMap<String, Object> obj) -> obj.get("num").toString()))
                        .collect(Collectors.toList());
            }else{
                //根据筛选器筛选
                recordList = getDataByFilter(recordList);
                if(!recordList.isEmpty()) {
                    //根据排序筛选器排序
                    recordList = getDataBySort(recordList);
                }
            }
            // When subPageOp is set, the new records are put back into the row order saved by the
            // previous build. The saved string is the Base64 of the comma-joined task ids written
            // below. Records whose id is not in that saved order are dropped.
            if(!HRStringUtils.isEmpty(subPageOp)){
                String cacheTaskCode = this.getView().getPageCache().get("cacheTaskCode");
                if(HRStringUtils.isNotEmpty(cacheTaskCode)) {
                    byte[] taskIdsBytes = Base64.getDecoder().decode(cacheTaskCode.getBytes());
                    String taskIdsCode = new String(taskIdsBytes);
                    List<String> taskIds = new ArrayList<>(Arrays.asList(taskIdsCode.split(",")));
                    recordList = sortAsOriginal(recordList, taskIds);
                }
            }
            // The current order is saved on every build, even an empty one, so the next build with
            // subPageOp set can restore it. Example: tasks 11, 12, 13 are saved as the Base64 of
            // "11,12,13".
            List<String> taskIds = recordList.stream().map(obj -> obj.get("flowrutask").toString()).collect(Collectors.toList());
            String taskIdsCode = taskIds.stream().collect(Collectors.joining(","));
            byte[] taskIdsBytes = Base64.getEncoder().encode(taskIdsCode.getBytes());
            String cacheTaskCode = new String(taskIdsBytes);
            this.getView().getPageCache().put("cacheTaskCode", cacheTaskCode);
            // When filtering leaves no rows, the entry keeps its previous rows and nothing is
            // selected. emptyEntryData has already told the filter form.
            if (!recordList.isEmpty()) {
                updateEntryData(recordList);
                // The task is looked up even when the id is null. A null id, a task that is not
                // found or one not in the list falls back to the first record's task.
                DynamicObject taskObj = APP_SERVICE.queryTaskInfo(selectedTaskId);
                if (HRObjectUtils.isEmpty(selectedTaskId) || taskObj == null
                        || recordList.stream().map(obj -> obj.get("flowrutask")).noneMatch(selectedTaskId::equals)) {
                    selectedTaskId = (Long)recordList.get(0).get("flowrutask");
                }
                if(taskObj != null) {
                    String taskStatus = taskObj.getString("taskstatus");
                    // A selected task that has expired is reported on the parent view, and the
                    // first record is selected instead.
                    if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                        IFormView parentView = this.getView().getParentView();
                        parentView.showErrorNotification(ResManager.loadKDString("任务已失效。", "EvalOverallMultiDetailEdit_0", "opmc-epa-formplugin"));
                        selectedTaskId = (Long)recordList.get(0).get("flowrutask");
                    }
                }
                selectRow(selectedTaskId, recordList);
            }
        }else{
            //无数据则直接关闭页面
            IFormView parentView = this.getView().getParentView();
            parentView.updateView();
            this.getView().sendFormAction(parentView);
            this.getView().close();
        }
    }

    /**
     * 按照原先方式排序
     * @param recordList 数据
     * @param taskIds 任务id
     * @return 排序结果
     */
    private List<LinkedHashMap<String, Object>> sortAsOriginal(List<LinkedHashMap<String, Object>> recordList, List<String> taskIds) {
        List<LinkedHashMap<String, Object>> newRecordList = new ArrayList<>();
        for (String taskId: taskIds) {
            LinkedHashMap<String, Object> record = recordList.stream().filter(obj -> HRStringUtils.equals(taskId, obj.get("flowrutask").toString()))
                    .findFirst().orElse(null);
            if (!HRObjectUtils.isEmpty(record)) {
                newRecordList.add(record);
            }
        }
        return newRecordList;
    }

    /**
     * 根据排序器排序
     * @param recordList 数据
     * @return 排序结果
     */
    private List<LinkedHashMap<String, Object>> getDataBySort(List<LinkedHashMap<String, Object>> recordList){
        IPageCache pageCache = this.getPageCache();
        //获取排序筛选器的字段与顺序
        String sortPage = pageCache.get(PAGECACHE_SORT_ID);
        IFormView sortView = this.getView().getView(sortPage);
        DynamicObject sortEntity = sortView.getModel().getDataEntity();
        String sortFieldStr = sortEntity.getString("sortfield");
        if(HRStringUtils.isNotEmpty(sortFieldStr)) {
            String sortField = SortFieldEnum.get(sortFieldStr).getField();
            String sortCode = sortEntity.getString("sortorder");
            // ose and olevalue are compared as numbers through BigDecimal, so olevalue must be
            // numeric text. Empty values get Integer.MIN_VALUE under descending order and
            // Integer.MAX_VALUE otherwise. Because the list is always sorted ascending and
            // reversed for descending, empty values end up last. Example: 80, empty, 95 ascending
            // gives 80, 95, empty; descending gives 95, 80, empty.
            if (HRStringUtils.equals(sortField, "ose") || HRStringUtils.equals(sortField, "olevalue")) {
                recordList = recordList.stream().sorted(Comparator
                        .comparing(
                                (LinkedHashMap<String, Object> obj) -> {
                                    Object o = obj.get(sortField);
                                    if (HRObjectUtils.isEmpty(o)) {
                                        o = SortOrderEnum.DESC.getCode().equals(sortCode) ?
                                                Integer.MIN_VALUE : Integer.MAX_VALUE;
                                    }
                                    return new BigDecimal(o.toString());
                                })
                        .thenComparing(
                                (LinkedHashMap<String, Object> obj) -> obj.get("num").toString()))
                        .collect(Collectors.toList());
            } else {
                // Other fields are compared as text. An empty value is replaced by the decimal
                // text of the same MIN or MAX placeholder, so where blank rows land depends on how
                // that text orders against the field's values.
                recordList = recordList.stream().sorted(Comparator
                        .comparing(
                                (LinkedHashMap<String, Object> obj) -> {
                                    Object o = obj.get(sortField);
                                    if (HRObjectUtils.isEmpty(o)) {
                                        o = SortOrderEnum.DESC.getCode().equals(sortCode) ?
                                                Integer.MIN_VALUE : Integer.MAX_VALUE;
                                    }
                                    return o.toString();
                                })
                        .thenComparing(
                                (LinkedHashMap<String, Object> obj) -> obj.get("num").toString()))
                        .collect(Collectors.toList());
            }
            // Descending is produced by reversing the ascending result, which also reverses the
            // employee-number tie-break. Rows with equal values therefore appear in descending
            // number order.
            if (SortOrderEnum.DESC.getCode().equals(sortCode)) {
                Collections.reverse(recordList);
            }
            showCustomCtrlView(SORTAP, "false");
        }
        return recordList;
    }

    /**
     * 根据筛选器筛选
     * @param recordList 数据
     * @return 筛选结果
     */
    private List<LinkedHashMap<String, Object>> getDataByFilter(List<LinkedHashMap<String, Object>> recordList) {
        IPageCache pageCache = this.getPageCache();
        // 将筛选项相关的所有任务对应组织、岗位、职务、任职记录数据存入缓存以供筛选
        // 筛选项为行政组织
        List<Long> filterAdminOrgIdList = recordList.stream().map(record -> (Long) record.get("adminorg")).collect(Collectors.toList());
        pageCache.put("adminorgId", SerializationUtils.toJsonString(filterAdminOrgIdList));
        // 筛选项为岗位
        List<Long> filterPositionIdList = recordList.stream().map(record -> (Long) record.get("position")).collect(Collectors.toList());
        pageCache.put("positionId", SerializationUtils.toJsonString((filterPositionIdList)));
        // 筛选项为职务
        List<Long> filterJobIdList = recordList.stream().map(record -> (Long) record.get("job")).collect(Collectors.toList());
        pageCache.put("jobId", SerializationUtils.toJsonString((filterJobIdList)));
        // 筛选项为任职记录
        List<Long> filterEmpposrelIdList = recordList.stream().map(record -> (Long) record.get("empposrel")).collect(Collectors.toList());
        pageCache.put("empposrelId", SerializationUtils.toJsonString((filterEmpposrelIdList)));

        //筛选结果与初始化entry条件筛选结果相交集
        Boolean haveFilter = Boolean.FALSE;
        //获取筛选结果
        String filterPage = pageCache.get(PAGECACHE_FILTER_ID);
        // The filter form must have been opened by initFilters; its page id is what locates its
        // model here.
        IFormView filterView = this.getView().getView(filterPage);
        DynamicObject dataEntity = filterView.getModel().getDataEntity();
        //任务状态过滤
        List<String> taskStatusList = getTaskStatusList(dataEntity.getString("taskstatus"));
        if(!taskStatusList.isEmpty()){
            haveFilter = Boolean.TRUE;
            recordList = recordList.stream().filter(record -> taskStatusList.contains((String)record.get("taskstatus"))).collect(Collectors.toList());
            if(recordList.isEmpty()){
                //通知筛选页面无数据
                emptyEntryData();
                return recordList;
            }
        }
        //行政组织过滤
        List<Long> adminOrgIdList = getBaseDataList(dataEntity.<DynamicObject>getDynamicObjectCollection("adminorg"));
        if(!adminOrgIdList.isEmpty()){
            haveFilter = Boolean.TRUE;
            recordList = recordList.stream().filter(record -> adminOrgIdList.contains((Long)record.get("adminorg"))).collect(Collectors.toList());
            if(recordList.isEmpty()){
                //通知筛选页面无数据
                emptyEntryData();
                return recordList;
            }
        }
        //岗位过滤
        List<Long> positionIdList = getBaseDataList(dataEntity.<DynamicObject>getDynamicObjectCollection("position"));
        if(!positionIdList.isEmpty()){
            haveFilter = Boolean.TRUE;
            recordList = recordList.stream().filter(record -> positionIdList.contains((Long)record.get("position"))).collect(Collectors.toList());
            if(recordList.isEmpty()){
                //通知筛选页面无数据
                emptyEntryData();
                return recordList;
            }
        }
        //职务过滤
        List<Long> jobIdList = getBaseDataList(dataEntity.<DynamicObject>getDynamicObjectCollection("job"));
        if(!jobIdList.isEmpty()){
            haveFilter = Boolean.TRUE;
            recordList = recordList.stream().filter(record -> jobIdList.contains((Long)record.get("job"))).collect(Collectors.toList());
            if(recordList.isEmpty()){
                //通知筛选页面无数据
                emptyEntryData();
                return recordList;
            }
        }
        //任职记录过滤
        List<Long> empposrelIdList = getBaseDataList(dataEntity.<DynamicObject>getDynamicObjectCollection("empposrel"));
        if(!empposrelIdList.isEmpty()){
            haveFilter = Boolean.TRUE;
            recordList = recordList.stream().filter(record -> empposrelIdList.contains((Long)record.get("empposrel"))).collect(Collectors.toList());
            if(recordList.isEmpty()){
                //通知筛选页面无数据
                emptyEntryData();
                return recordList;
            }
        }
        // On success the panel closes, and the filter indicator shows only when at least one
        // criterion narrowed the list.
        showCustomCtrlView(FILTERAP, "false");
        this.getView().setVisible(haveFilter, HAVE_FILTER_AP);
        return recordList;
    }

    /**
     * 当所有员工均被筛选掉时调用，执行筛选页面的nodata操作
     */
    private void emptyEntryData(){
        IPageCache pageCache = this.getPageCache();
        String filterPage = pageCache.get(PAGECACHE_FILTER_ID);
        IFormView filterView = this.getView().getView(filterPage);
        OperateOption option =  OperateOption.create();
        option.setVariableValue("ishasright","true");
        filterView.invokeOperation(NODATA,option);
        this.getView().sendFormAction(filterView);
    }

    /**
     * 获取基础资料
     */
    private List<Long> getBaseDataList(DynamicObjectCollection basedatas){
        List<Long> idList = new ArrayList<>(10);
        if(!basedatas.isEmpty()){
            idList = basedatas.stream().map(bd -> bd.getLong("fbasedataid.id")).collect(Collectors.toList());
        }
        return idList;
    }

    /**
     * 显隐 customcontrol控件
     */
    private void showCustomCtrlView(String ctrlap,String isShow){
        Map<String,Object> map = new HashMap<>();
        CustomControl customcontrol=(CustomControl)this.getView().getControl(ctrlap);
        map.put("show",isShow);
        map.put("timestamp", System.currentTimeMillis());
        customcontrol.setData(map);
    }

    /**
     * 截取任务状态的值
     */
    private List<String> getTaskStatusList(String taskStatus) {
        List<String> taskStatusList = new ArrayList<>(10);
        if (!HRStringUtils.isEmpty(taskStatus)) {
            taskStatusList = Arrays.asList(taskStatus.split(","))
                    .stream().filter(taskStatusStr -> !taskStatusStr.isEmpty()).collect(Collectors.toList());
        }
        return taskStatusList;
    }

    /**
     * Marks the row at the record's position in recordList. This works because updateEntryData has
     * just rebuilt the entry rows in that same order. The other rows need no clearing, since the
     * rebuild wrote their "selected" cells afresh. It then opens the child forms, caches the id
     * and updates the prev and next buttons.
     */
    private void selectRow(Long selectedTaskId, List<LinkedHashMap<String, Object>> recordList) {
        LinkedHashMap<String, Object> rowObj = recordList.stream().filter(obj -> selectedTaskId.equals(obj.get("flowrutask"))).findFirst().orElse(null);
        int selectedRow = recordList.indexOf(rowObj);
        IDataModel model = this.getModel();
        model.setValue("selected", "1", selectedRow);
        this.getView().updateView("entryentity");
        if(rowObj != null) {
            Long actEvalObjId = (Long)rowObj.get("actevalobj");
            showEmployeealView(actEvalObjId,selectedTaskId);
        }
        this.getPageCache().put(SELECTED_TASK_ID, selectedTaskId.toString());
        setPrevAndNextEnable();
    }

    /**
     *查看员工详情框
     */
    private void showEmployeealView(Long actEvalObjId,Long selectedTaskId){
        //根据标识判断是否放行，主要针对未确定的总体评价确定用
        String subPageOp = this.getView().getPageCache().get("subPageOp");
        if(HRStringUtils.isEmpty(subPageOp)){
            //展示要评价的被考核对象评价指标信息
            showEvalInfo(actEvalObjId, selectedTaskId);
            //展示出含审批流程的流程区域信息
            showProcInfo(actEvalObjId, selectedTaskId);
            //指标区域
            showIndInfo(actEvalObjId, selectedTaskId);
            //要评价的被考核对象信息
            showActEvalObjInfo(actEvalObjId,selectedTaskId);
            showTipsEmployeeInfo(actEvalObjId,selectedTaskId);
        }
        this.getView().getPageCache().remove("subPageOp");
    }

    /**
     * Caches both ids as text for later use, then attaches the employee tips to the name label.
     * When no assess form is found for the object, the ids are still cached but no tips are added.
     */
    private void showTipsEmployeeInfo(Long actEvalObjId,Long selectedTaskId) {
        this.getView().getPageCache().put("ACT_EVAL_OBJ_ID", actEvalObjId.toString());
        this.getView().getPageCache().put("ACT_SEL_TASK_ID", selectedTaskId.toString());
        PerfEmployeeFiledService perfEmployeeFiledService = new PerfEmployeeFiledService();
        DynamicObject assessForm = perfEmployeeFiledService.requireAssessForm(actEvalObjId);
        if(HRObjectUtils.isEmpty(assessForm)){
            return;
        }
        Tips tips = perfEmployeeFiledService.showPersonInfoTips(assessForm);
        Label employeeAp = this.getControl("employeename");
        employeeAp.addTips(tips);
    }

    /**
     * 显示展示要评价的被考核对象评价指标信息
     */
    private void showEvalInfo(Long actEvalObjId, Long selectedTaskId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        //查询综合评价总体确定记录，存在则以编辑状态打开
        DynamicObject sumAreaEvalObj = APP_SERVICE.querySumAreaEvalRecord(selectedTaskId);
        DynamicObject flowrutaskObj = APP_SERVICE.queryTaskInfo(selectedTaskId);
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
        OperationStatus status = OperationStatus.ADDNEW;
        if(!HRObjectUtils.isEmpty(sumAreaEvalObj)){
            baseShowParameter.setPkId(sumAreaEvalObj.getLong("id"));
            status = OperationStatus.EDIT;
        }
        String taskstatus = flowrutaskObj.getString("taskstatus");
        if(HRStringUtils.isNotEmpty(taskstatus)) {
            FlowRuTaskStatusEnum taskStatusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskstatus);
            if (!(FlowRuTaskStatusEnum.WAITING.equals(taskStatusEnum) || FlowRuTaskStatusEnum.PROCESSING.equals(taskStatusEnum))) {
                //任务不是待处理或处理中时，查看表单
                status = OperationStatus.VIEW;
            }
        }
        //要评价的被考核对象的流程评价任务信息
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
        baseShowParameter.setFormId("epa_evaloverall_detail");
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey(DETAIL_TARGET_KEY);
        baseShowParameter.setHasRight(true);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 展示出含审批流程的流程区域信息
     */
    private void showProcInfo(Long actEvalObjId, Long taskId) {
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject[] actEvalObjSumRecord = APP_SERVICE.querySumRecordByActEvalObjId(actEvalObjId, taskId);
        DynamicObject[] actEvalObjAdjRecord = APP_SERVICE.queryAdjRecordByActEvalObjId(actEvalObjId, taskId);
        DynamicObject[] genAreaRecord = APP_SERVICE.queryGenRecordByActEvalObjId(actEvalObjId, taskId);
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        int numAccuracy = assessForm.getInt("numaccuracy");
        String scaleType = assessForm.getString("scaletype");
        List<Long> genTaskIdList = Arrays.asList(genAreaRecord).stream().map(obj -> obj.getLong("flowrutask")).collect(Collectors.toList());
        DynamicObject[] ndrRecord = APP_SERVICE.queryNdrRecordByActEvalObjId(actEvalObjId);
        // <K:流程节点ID，V:汇总得分>
        Map<Long, String> ndrMap = Arrays.asList(ndrRecord).stream()
                .collect(Collectors.toMap(x -> x.getLong("flowrunode"), y -> y.getBigDecimal("sont") == null ? "" :
                        y.getBigDecimal("sont").setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType())
                                .stripTrailingZeros().toPlainString(), (v1, v2) -> v2));

        List<Long> sumTaskIdList = Arrays.asList(actEvalObjSumRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        // 两个任务id集合合并去重
        List<Long> mergedList = Stream.concat(sumTaskIdList.stream(), genTaskIdList.stream()).distinct().collect(Collectors.toList());
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(mergedList);

        // 已处理任务, <K:流程节点ID，V:任务>
        Map<Long, DynamicObject> taskMap = Arrays.asList(taskObjs).stream().filter(obj -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(obj.getString("taskstatus")))
                .collect(Collectors.toMap(x -> x.getLong("flowrunode.id"), Function.identity(), (v1, v2) -> v2));

        LinkedHashMap<String, Object> nodeMap = assembleSumEvalData(taskId, taskObjs, actEvalObjAdjRecord, actEvalObjSumRecord,
                assessForm);

        Map<String, Object> permissionConfig = APP_SERVICE.queryPermissionConfig(taskId);
        // 当前流程节点序号
        int currentNodeIndex = (int)permissionConfig.get("flowrunodeIndex");
        // 查看权限处理（根据节点控制通用区域得分）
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
     * 根据节点权限配置处理流程节点评价数据
     * @param tasks 全部节点
     * @param actEvalObjAdjRecord 总体调整
     * @param actEvalObjSumRecord 总体汇总
     */
    private LinkedHashMap<String, Object> assembleSumEvalData(Long currTaskId, DynamicObject[] tasks, DynamicObject[] actEvalObjAdjRecord, DynamicObject[] actEvalObjSumRecord, DynamicObject assessForm) {
        LinkedHashMap<String, Object> evalRecordMap = new LinkedHashMap(16);
        Long sumperflevelId = assessForm.getLong("sumperflevel.id");
        int numAccuracy = assessForm.getInt("numaccuracy");
        String scaleType = assessForm.getString("scaletype");
        List<Long> adjTaskIdList = Arrays.asList(actEvalObjAdjRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        List<Long> sumTaskIdList = Arrays.asList(actEvalObjSumRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        List<Long> containCrossTaskIdList = Arrays.asList(tasks).stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        List<Long> taskIdList = Stream.of(adjTaskIdList, sumTaskIdList)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        //两个任务id集合去重
        List<Long> mergedList = Stream.concat(taskIdList.stream(), containCrossTaskIdList.stream()).distinct().collect(Collectors.toList());
        // 1.查询流程实例任务
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(mergedList);
        // 获得已处理且没修改过的任务
        List<DynamicObject> processedTasks = Arrays.stream(taskObjs)
                .filter(obj -> {
                    boolean isProcessed = FlowRuTaskStatusEnum.PROCESSED.getCode().equals(obj.getString("taskstatus"));
                    boolean isNotAdjusted = !adjTaskIdList.contains(obj.getLong("id"));
                    return isProcessed && isNotAdjusted;
                })
                .sorted(Comparator.comparing((DynamicObject x) -> x.getInt("flowrunode.index"))
                        .thenComparing(y -> y.getInt("flowrurole.turnoversort"))
                        .thenComparing(y -> y.getDate("modifytime")))// 按照流程节点顺序、流程实例回转顺序、修改时间排序
                .collect(Collectors.toList());
        Collections.reverse(processedTasks);

        // <K:任务id，V:流程实例任务信息>
        Map<Long, DynamicObject> taskMap = Arrays.asList(taskObjs).stream().collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        //任务id -权限
        Map<Long, Object> permCfgMap = APP_SERVICE.queryBatchProcessPermSettingScope(mergedList);

        // 当前评价节点id
        DynamicObject currTaskInfo = APP_SERVICE.queryTaskInfo(currTaskId);
        Long currNodeDefId = currTaskInfo.getLong("flowrunode.flownodedef.id");
        // 当前节点权限
        Map<String, Object> permissionConfig = (Map<String, Object>) permCfgMap.get(currNodeDefId);

        Long flowruprocId = currTaskInfo.getLong("flowruproc.id");
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjByFlowInsId(flowruprocId);
        Long employeeId = actEvalObj.getLong("employee.id");
        Map<Long, Long> userIdsByEmployeeIds = APP_SERVICE.getUserIdsByPersonIds(Collections.singletonList(employeeId));
        // The evaluated employee's user id defaults to 0 when no mapping exists; otherwise the
        // first mapped value is used. isBeforeRole compares it with the current user to detect the
        // evaluated person looking at their own history.
        Long userId = 0L;
        if (userIdsByEmployeeIds != null) {
            Collection<Long> values = userIdsByEmployeeIds.values();
            if (values.size() > 0) {
                userId = (Long) values.toArray()[0];
            }
        }
        // Adds the current task's process, node, node index, role and turnoversort to the current
        // node's permission map. isBeforeRole and isShowFieldByPermission both read these values,
        // so this has to happen before the loops.
        if (permissionConfig != null) {
            permissionConfig.put("currActEvalUserId", userId);
            permissionConfig.put("evalflowinsId", flowruprocId);
            permissionConfig.put("flowrunodeId", currTaskInfo.getLong("flowrunode.id"));
            permissionConfig.put("flowrunodeIndex", currTaskInfo.getInt("flowrunode.index"));
            permissionConfig.put("flowruroleId", currTaskInfo.getLong("flowrurole.id"));
            permissionConfig.put("turnoversort", currTaskInfo.getInt("flowrurole.turnoversort"));
        }
        // 当前登录人id
        Long currUserId = RequestContext.get().getCurrUserId();


        //调整数据
        for (DynamicObject evalRecord : actEvalObjAdjRecord) {
            Long taskId = evalRecord.getLong("flowrutask.id");
            // 流程节点信息, 流程角色信息
            DynamicObject taskInfo = taskMap.get(taskId);
            if (!HRObjectUtils.isEmpty(taskInfo)) {
                // Adjustment records take their soe, evaldesc and ole from atcs, ins and atcl.
                // Their key has no weight part, so they form separate groups from the
                // processed-task entries below.
                Boolean iscrossnode = taskInfo.getBoolean("flowrunode.iscrossnode");
                String flowrunodeName = taskInfo.getString("flowrunode.name");
                int flowrunodeIndex = taskInfo.getInt("flowrunode.index");
                Long modifierId = taskInfo.getLong("handler.id");
                Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
                String flowruroleName = taskInfo.getString("flowrurole.name");
                String flowrunodeId = taskInfo.getString("flowrunode.id");
                Long flowruroleId = taskInfo.getLong("flowrurole.id");
                int turnoversort = taskInfo.getInt("flowrurole.turnoversort");
                // 权限map， K:评价者匿名、V:关联评价内容
                Map<String, Object> anonymousCfg = (Map<String, Object>) permCfgMap.get(flowDefNodeId);
                // 评价结果：显示内容
                String scoreContent = "";
                if (anonymousCfg != null && permissionConfig != null) {
                    scoreContent = (String) anonymousCfg.get(ProcPermAnonymityEnum.ANONYMOUS.getCode());
                    // The record's role and turnoversort are written into the shared permission
                    // map before the checks for this record. The map is mutable, so each later
                    // record overwrites them.
                    permissionConfig.put("histurnoversort", turnoversort);
                    permissionConfig.put("hisflowrurole", flowruroleId);
                }

                String modifierPicturefield = taskInfo.getString("handler.picturefield");
                String modifierName = taskInfo.getString("handler.name");
                // 登录人流程节点序号
                int currentNodeIndex = permissionConfig == null ? 0 : (int)permissionConfig.get("flowrunodeIndex");
                // 无查看权限逻辑
                if (HRStringUtils.equals(scoreContent, ProcPermAnonymityEnum.ANONYMOUS.getCode())
                        &&
                        isBeforeRole(flowrunodeIndex, currentNodeIndex, permissionConfig, flowruroleId)
                        && !modifierId.equals(currUserId)) {
                    flowruroleName = ANONYMOUS_STR;
                    modifierName = ANONYMOUS_STR;
                    modifierPicturefield = "";
                }

                BigDecimal soe = evalRecord.getBigDecimal("atcs", true);
                String evaldesc = evalRecord.getString("ins");
                String ole = evalRecord.getString("atcl");

                // getOleShowText queries the level items on each call, so every record makes its
                // own query.
                String oleShowText = getOleShowText(sumperflevelId, ole);

                List<Map<String, Object>> hisItemList = (List<Map<String, Object>>) evalRecordMap.get(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__");
                if (hisItemList == null) {
                    hisItemList = new ArrayList<>(10);
                }

                //除了跨节点
                if (!iscrossnode && permissionConfig != null) {
                    Map<String, Object> flowrunodeMap = new HashMap<>(16);
                    flowrunodeMap.put("flowruroleName", flowruroleName);
                    flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
                    flowrunodeMap.put("modifierName", modifierName);
                    // Each field is checked against its own scope in the permission map: "sum" for
                    // soe, "level" for ole and "comment" for evaldesc. A hidden field is left out
                    // of the map entirely rather than blanked.
                    boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
                    if (isShowSoe) {
                        flowrunodeMap.put("soe", soe == null ? null : soe.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString());
                    }
                    boolean isShowOle = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
                    if (isShowOle) {
                        flowrunodeMap.put("ole", oleShowText);
                    }
                    boolean isShowEvaldesc = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
                    if (isShowEvaldesc) {
                        flowrunodeMap.put("evaldesc", evaldesc);
                    }
                    hisItemList.add(flowrunodeMap);
                }

                evalRecordMap.put(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__", hisItemList);
            }
        }

        // 遍历已处理任务
        for (DynamicObject task : processedTasks) {
            Long taskId = task.getLong("id");
            // 流程节点信息, 流程角色信息
            DynamicObject taskInfo = taskMap.get(taskId);
            if (!HRObjectUtils.isEmpty(taskInfo)) {
                Boolean iscrossnode = taskInfo.getBoolean("flowrunode.iscrossnode");
                String flowrunodeName = taskInfo.getString("flowrunode.name");
                int flowrunodeIndex = taskInfo.getInt("flowrunode.index");
                Long modifierId = taskInfo.getLong("handler.id");
                Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
                BigDecimal flowrunodeWeight = taskInfo.getBigDecimal("flowrunode.nodeweight");
                String flowruroleName = taskInfo.getString("flowrurole.name");
                Long flowrunodeId = taskInfo.getLong("flowrunode.id");
                Long flowruroleId = taskInfo.getLong("flowrurole.id");
                int turnoversort = taskInfo.getInt("flowrurole.turnoversort");
                // 权限map， K:评价者匿名、V:关联评价内容
                Map<String, Object> anonymousCfg = (Map<String, Object>) permCfgMap.get(flowDefNodeId);
                // 评价结果：显示内容
                String scoreContent = "";
                if (anonymousCfg != null && permissionConfig != null) {
                    scoreContent = (String) anonymousCfg.get(ProcPermAnonymityEnum.ANONYMOUS.getCode());
                    permissionConfig.put("histurnoversort", turnoversort);
                    permissionConfig.put("hisflowrurole", flowruroleId);
                }

                String modifierPicturefield = taskInfo.getString("handler.picturefield");
                String modifierName = taskInfo.getString("handler.name");
                // 登录人流程节点序号
                int currentNodeIndex = permissionConfig == null ? 0 : (int)permissionConfig.get("flowrunodeIndex");

                // 无查看权限逻辑
                if (HRStringUtils.equals(scoreContent, ProcPermAnonymityEnum.ANONYMOUS.getCode())
                        &&
                        isBeforeRole(flowrunodeIndex, currentNodeIndex, permissionConfig, flowruroleId)
                        && !modifierId.equals(currUserId)) {
                    flowruroleName = ANONYMOUS_STR;
                    modifierName = ANONYMOUS_STR;
                    modifierPicturefield = "";
                }
                // The weight is shown without trailing zeros. Example: 0.50 becomes "0.5" in the key,
                // so the key depends on the weight's value rather than its scale.
                List<Map<String, Object>> hisItemList = (List<Map<String, Object>>) evalRecordMap.getOrDefault(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString(), new ArrayList<>(10));
                //除了跨节点
                if (!iscrossnode && permissionConfig != null) {
                    DynamicObject evalRecord = (DynamicObject) Arrays.stream(actEvalObjSumRecord)
                            .filter(obj -> taskId.equals(obj.getLong("flowrutask.id")))
                            .findFirst()
                            .orElse(null);
                    if (evalRecord != null) {
                        BigDecimal soe = evalRecord.getBigDecimal("ose");
                        String evaldesc = evalRecord.getString("eval");
                        String ole = evalRecord.getString("ole");

                        String oleShowText = getOleShowText(sumperflevelId, ole);

                        Map<String, Object> flowrunodeMap = new HashMap<>(16);
                        flowrunodeMap.put("flowruroleName", flowruroleName);
                        flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
                        flowrunodeMap.put("modifierName", modifierName);
                        boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
                        if (isShowSoe && soe != null) {
                            flowrunodeMap.put("soe", soe.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString());
                        }
                        boolean isShowOle = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
                        if (isShowOle) {
                            flowrunodeMap.put("ole", oleShowText);
                        }
                        boolean isShowEvaldesc = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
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
     * 是否是流程上一个或最早一个
     * @param flowrunodeIndex 流程节点序号
     * @param currentNodeIndex 当前操作节点序号
     * @param permissionConfig 当前操作人的权限配置
     * @param flowruroleId 流程角色ID
     * @return true or false
     */
    private boolean isBeforeRole(int flowrunodeIndex, int currentNodeIndex, Map<String, Object> permissionConfig, Long flowruroleId) {
        // 查询被考核对象对应的访问用户Id
        Long actEvalObjUserId = (Long) permissionConfig.get("currActEvalUserId");
        // 当前登录人id
        Long currUserId = RequestContext.get().getCurrUserId();

        // 如果是被考核对象
        if (HRStringUtils.equals(String.valueOf(currUserId), String.valueOf(actEvalObjUserId))) {
            return true;
        }
        // 历史节点在当前节点之后
        if (flowrunodeIndex > currentNodeIndex) {
            return true;
        }
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        // 当前登录人是否是同一节点且是上一个留痕角色   当前所在流程节点不是起始节点  实例节点序号 大于等于 流程节点序号
        if (flowrunodeIndex == currentNodeIndex && currentNodeIndex > 0) {
            // 找到上一个留痕的角色
            Long evalflowinsId = (Long) permissionConfig.get("evalflowinsId");
            WorkflowRuProcBo flowRuProcBo = APP_SERVICE.getRuProcInstance(evalflowinsId);
            List<FlowRuNodeBo> flowRuNodeBoList = flowRuProcBo.getFlowRuNodeBoList();
            // The node list is read at currentNodeIndex - 1. Example: current index 2 reads the
            // second node, so the size check needs at least that many nodes.
            if (flowRuNodeBoList != null && flowRuNodeBoList.size() >= currentNodeIndex) {
                FlowRuNodeBo flowRuNodeBo = flowRuNodeBoList.get(currentNodeIndex -1);
                if (flowRuNodeBo != null) {
                    List<FlowRuRoleBo> flowRuRoleBoList = flowRuNodeBo.getFlowRuRoleBoList();
                    Long currentFlowruroleId = (Long) permissionConfig.get("flowruroleId");
                    if (flowRuRoleBoList != null) {
                        // The defaults 0 and 1 make the comparison false when neither role is
                        // found in the node. Example: record role sort 3 and current role sort 2
                        // gives true; sort 1 against 2 gives false.
                        int turnoversort = 0;
                        int currentTurnoversort = 1;
                        for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
                            Long pkValue = (Long)flowRuRoleBo.getFlowRuRole().getPkValue();
                            if (HRObjectUtils.equals(pkValue, flowruroleId)) {
                                turnoversort = (int)flowRuRoleBo.getFlowRuRole().get("turnoversort");
                            }
                            if (HRObjectUtils.equals(pkValue, currentFlowruroleId)) {
                                currentTurnoversort = (int)flowRuRoleBo.getFlowRuRole().get("turnoversort");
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
     * Maps a scope to visibility. show_self is true only for the current user's own records,
     * show_selfnode only for the current node, and show_pre for the current and earlier nodes.
     * show_all is always true. show_selfandpre accepts own records and earlier nodes, and
     * delegates the same-node case. A missing scope hides the field.
     */
    private static boolean isShowFieldByPermission(Map<String, Object> permissionConfig, int flowrunodeIndex, long modifierId, String field) {
        boolean isShow = false;
        String scope = (String) permissionConfig.get(field);
        if (scope != null) {
            int currentNodeIndex = (int)permissionConfig.get("flowrunodeIndex");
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
                        break;
                    } else if (flowrunodeIndex == currentNodeIndex) {
                        isShow = IndicatorDetailUtils.isShowBySelfAndPre(permissionConfig, modifierId, currUserId);
                        break;
                    } else {
                        isShow = false;
                    }
                default:
                    break;
            }
        }
        return isShow;
    }

    /**
     * Finds the caption for a level value by scanning the level items and skipping null items. It
     * returns null when ole is null, when nothing matches, or when the match has no caption.
     * Example: ole "A" with an item whose value is "A" returns that item's localized caption.
     */
    private String getOleShowText(Long sumperflevelId, String ole) {
        // 获取定性等级 查询定型等级
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(sumperflevelId);
        if(perfLevelItems != null) {
            for (ComboItem perfLevelItem : perfLevelItems) {
                if(perfLevelItem == null){
                    continue;
                }
                String perfLevelItemValue = perfLevelItem.getValue();
                if (ole != null && ole.equals(perfLevelItemValue)) {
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
     * 指标区域
     */
    private void showIndInfo(Long actEvalObjId, Long taskId){
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaEntry");
        //只获取常规区域、加减分区域或自定义区域的数据
        Map<Long, DynamicObject> areaConfMap = areaEntry.stream().filter(obj -> AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(obj.getLong("areareg.id"))
                        || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(obj.getLong("areareg.id"))
                        || AssessRuleConstants.CUSTOM_AREA_PK.equals(obj.getLong("areareg.id")))
                .collect(Collectors.toMap(x -> x.getLong("areaconf"), Function.identity(), (v1, v2) -> v2));

        // 考核应用
        Long activityId = actEvalObj.getLong("activity.id");
        DynamicObject activityObj = APP_SERVICE.queryExecuteSchemeByActivityID(activityId);
        Long assessFormId = activityObj.getLong("assessform.id");
        DynamicObject assessformObj = APP_SERVICE.queryAssessForm(assessFormId);
        String numAccuracy = assessformObj.getString("numaccuracy");
        String scaleType = assessformObj.getString("scaletype");
        String scoreCalcWay = assessformObj.getString("scorecalcway");

        List<DynamicObject> areaList = assessformObj.getDynamicObjectCollection("areaconfentry").stream()
                .filter(obj -> AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(obj.getLong("areareg.id"))
                || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(obj.getLong("areareg.id"))
                || AssessRuleConstants.CUSTOM_AREA_PK.equals(obj.getLong("areareg.id")))
                .sorted(Comparator.comparing(obj -> obj.getInt("seq")))
                .collect(Collectors.toList());
        // Node-level area display permissions are taken from the page's own taskId parameter, not
        // from the selected row's task.
        Long nodeTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = AreaDisplayPermUtils.getNodeAreaPermMap(nodeTaskId, activityId);
        FlexPanelAp indPanelAp = new HRFlexPanelAp.Builder(IND_TARGET_KEY).setDirection("column")
                .setAlignItems("stretch")
                .setJustifyContent("flex-start")
                .setWrap(false)  //不换行
                .setGrow(0)
                .setShrink(0)
                .build();
        for (int i = 0; i < areaList.size(); i++){
            DynamicObject areaConfObj = areaList.get(i);
            Long areaConfId = areaConfObj.getLong("areaconf");
            DynamicObject areaInsObj = areaConfMap.get(areaConfId);
            Long areaInsId = areaInsObj.getLong("areains");
            //区域注册id
            Long areaRegId = areaConfObj.getLong("areareg.id");
            String formId = "epa_gen_areains";
            Boolean isShow = Boolean.FALSE;
            //常规区域
            if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                DynamicObject areaConf = APP_SERVICE.queryGenAreaConf(areaConfId);
                Boolean ispartIn = areaConf.getBoolean("ispartin");
                Boolean isAllowEval = areaConf.getBoolean("isalloweval");
                isShow = ispartIn && isAllowEval;
            }
            //加减分
            if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                DynamicObject areaConf = APP_SERVICE.queryAddSubAreaConf(areaConfId);
                isShow = areaConf.getBoolean("ispartin");
                formId = "epa_addsub_areains";
            }
            //自定义区域
            if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)) {
                ActEvalObjDetailApplicationService actEvalService = new ActEvalObjDetailApplicationService();
                DynamicObject customAreaEval = actEvalService.queryLastCustomAreaRecordByObj(actEvalObjId, areaConfId);
                if (ObjectUtils.isEmpty(customAreaEval)) {
                    continue;
                }
                formId = "epa_custom_areains";
                isShow = Boolean.TRUE;
                areaInsId = (Long) customAreaEval.getPkValue();
            }
            if (isShow && !AreaDisplayPermUtils.isAreaHiddenByPerm(areaEntryEvaDtoMap, areaConfId)) {
                // Panel keys use the area's position in areaList, so a skipped area leaves a gap.
                // Example: if area 1 is skipped, the panels are "areaap0" and "areaap2".
                String areaPanelKey = "areaap"+ i;
                FlexPanelAp areaPanelAp = new HRFlexPanelAp.Builder(areaPanelKey)
                        .setShrink(0)
                        .setGrow(0)
                        .setBackColor("#ffffff")
                        .build();
                indPanelAp.getItems().add(areaPanelAp);
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setPkId(areaInsId);
                showParameter.setFormId(formId);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey(areaPanelKey);
                showParameter.setCloseCallBack(new CloseCallBack(this, formId));
                showParameter.setCustomParam("actevalobj",actEvalObjId);
                showParameter.setCustomParam("confid", areaConfId);
                showParameter.setCustomParam("taskId", taskId);
                showParameter.setCustomParam("numaccuracy", numAccuracy);
                showParameter.setCustomParam("scaletype", scaleType);
                showParameter.setCustomParam("scorecalcway", scoreCalcWay);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
            }
        }
        // The rebuilt container metadata replaces the indicator panel's metadata on the client,
        // which adds the child panels that the area forms were opened into.
        this.getView().updateControlMetadata(indPanelAp.getKey(),indPanelAp.createControl());
    }

    /**
     * 数据存储格式化，将所有人任务排序的数据存放在该数据结构以供后续操作
     * @param taskIdList 任务id集合
     * @param taskActEvalObjMap K:任务id,V:考核对象
     * @param taskStatusMap K：任务id，V:任务状态
     * @param perffilesMap K：绩效档案id，V:绩效档案对象
     */
    private List<LinkedHashMap<String, Object>> assembleEntryData(List<Long> taskIdList, Map<Long, DynamicObject> taskActEvalObjMap, Map<Long, String> taskStatusMap, Map<Long, DynamicObject> perffilesMap) {
        //查询考核应用
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskIdList.get(0));
        int numaccuracy = assessForm.getInt("numaccuracy");
        String scaleType = assessForm.getString("scaletype");
        DynamicObject sumperfLevel = assessForm.getDynamicObject("sumperflevel");
        //存放定性等级id与值映射
        Map<String, String> perfLevelMap = new HashMap(16);
        if(sumperfLevel != null) {
            Long sumperfLevelId = sumperfLevel.getLong("id");
            //查询定型等级
            List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(sumperfLevelId);
            perfLevelMap  = perfLevelItems.stream().collect(Collectors.toMap(
                    x -> x.getValue(),
                    y -> y.getCaption().toString(), (v1,v2) -> v2));
        }

        //查询综合评价总体确定记录,根据任务id查询
        DynamicObject[] actEvalObjSumRecord = APP_SERVICE.queryEvalObjSumRecordByTaskId(taskIdList);
        List<Long> sumAreaTaskIdList = Arrays.asList(actEvalObjSumRecord).stream().map(record -> record.getLong("flowrutask.id")).collect(Collectors.toList());

        List<LinkedHashMap<String, Object>> recordList = new ArrayList<>(10);
        // This check comes after taskIdList.get(0) above, so an empty list has already failed
        // there; callers pass a non-empty list.
        if (taskIdList != null && !taskIdList.isEmpty()) {
            IPageCache pageCache = this.getView().getPageCache();
            String isShowOse = pageCache.get(IS_SHOW_OSE);
            String isShowOle = pageCache.get(IS_SHOW_OLE);

            for (int i = 0; i < taskIdList.size(); i++) {
                Long taskId = taskIdList.get(i);
                DynamicObject actEvalObj = taskActEvalObjMap.get(taskId);
                if (!HRObjectUtils.isEmpty(actEvalObj)) {
                    LinkedHashMap<String, Object> record = new LinkedHashMap(16);
                    record.put("actevalobj", actEvalObj.getLong("id"));
                    record.put("flowrutask", taskId);
                    record.put("perffile", actEvalObj.getLong("perffilev.id"));
                    record.put("employee", actEvalObj.getLong("employee.id"));
                    //员工工号
                    record.put("num", actEvalObj.getString("employee.empnumber"));
                    record.put("adminorg", actEvalObj.getLong("affiliateadminorg.id"));
                    record.put("position", actEvalObj.getLong("perffilev.position.id"));
                    record.put("job", actEvalObj.getLong("perffilev.job.id"));
                    record.put("empposrel", actEvalObj.getLong("perffilev.empposrel.id"));
                    DynamicObject perfFile = perffilesMap.get(actEvalObj.getLong("perffilev.id"));
                    // When no performance file is found, the sort code and position index are
                    // blank and employee is set to 0. The "selected" key is then absent, which
                    // updateEntryData turns into null.
                    if (perfFile != null) {
                        record.put("adminorgst", perfFile.getString("adminorg.sortcode"));
                        record.put("positionindex", perfFile.getString("position.index"));
                        record.put("selected", "");
                    } else {
                        record.put("adminorgst", "");
                        record.put("positionindex", "");
                        record.put("employee", 0L);
                    }
                    record.put("headsculpture", HRImageUrlUtil.getImageFullUrl(String.valueOf(actEvalObj.getString("employee.headsculpture")))); //员工头像
                    //任务状态
                    String taskStatus = taskStatusMap.get(taskId);
                    //若有综合评价记录
                    if (sumAreaTaskIdList.contains(taskId)) {
                        DynamicObject sumRecordObj = Arrays.stream(actEvalObjSumRecord).filter(obj -> taskId.equals(obj.getLong("flowrutask.id")))
                                .findFirst().orElse(null);
                        // A task listed among the sum records but not found in them is skipped and
                        // gets no row.
                        if(sumRecordObj == null){
                            continue;
                        }
                        //总体建议按精度格式化
                        BigDecimal ose = sumRecordObj.getBigDecimal("ose", true);
                        String ole = sumRecordObj.getString("ole");
                        // ose is scaled the same way as in updateRow. isshowose needs both a value
                        // and the cached flag "1", and isshowole needs both a non-empty ole and
                        // the cached flag "1".
                        record.put("ose", !HRObjectUtils.isEmpty(ose)?ose.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()) : null);
                        record.put("isshowose", !HRObjectUtils.isEmpty(ose) && HRStringUtils.equals(isShowOse,"1") ? "1" : "0");
                        record.put("ole", HRStringUtils.isNotEmpty(ole)? perfLevelMap.get(ole) : "");
                        record.put("olevalue", HRStringUtils.isNotEmpty(ole)? ole : "");
                        record.put("isshowole", HRStringUtils.isNotEmpty(ole) && HRStringUtils.equals(isShowOle,"1") ? "1" : "0");
                        //若未确定时，显示任务状态框
                        if(ose == null && HRStringUtils.isEmpty(ole) || FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)
                                || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                            //展示任务状态框
                            record.put("isshowtaskstatus", "1");
                        }else{
                            //重置任务状态框
                            record.put("isshowtaskstatus", "0");
                        }
                    } else {
                        record.put("ose", null);
                        record.put("isshowose", "0");
                        record.put("ole", "");
                        record.put("olevalue", "");
                        record.put("isshowole", "0");
                        //展示任务状态框
                        record.put("isshowtaskstatus", "1");
                    }
                    record.put("taskstatus", taskStatus);
                    recordList.add(record);
                }
            }
        }
        return recordList;
    }

    /**
     * 给个人评价卡片表格更新数据
     */
    private void updateEntryData(List<LinkedHashMap<String, Object>> recordList){
        // Columns are the union of keys across all records, in the order they were first seen. A
        // record without a key gives null in that column. Rows follow recordList order, which
        // selectRow relies on.
        TableValueSetter vs = new TableValueSetter();
        LinkedHashSet<String> allFields = new LinkedHashSet<>();
        for (LinkedHashMap<String, Object> r : recordList) {
            allFields.addAll(r.keySet());
        }
        for (String field : allFields){
            vs.addField(field);
        }
        for (LinkedHashMap<String, Object> recordMap : recordList) {
            Object[] rowValues = new Object[allFields.size()];
            int i = 0;
            for(String field : allFields){
                rowValues[i++] = recordMap.get(field);
            }
            vs.addRow(rowValues);
        }
        int count = vs.getCount();
        // With at least one row, the old rows are deleted and the new ones created together
        // between beginInit and endInit, then pushed to the client. With none, the entry is left
        // unchanged.
        if (count>0){
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // 清空原缓存数据
            model.deleteEntryData("entryentity");
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity",vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 显示要评价的被考核对象信息
     */
    private void showActEvalObjInfo(Long actEvalObjId, Long selectedTaskId){
        // Fills the header labels from the evaluated object. The score system name is the only
        // value taken from the assess form of the selected task.
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);

        String employeeName = actEvalObj.getString("employee.name");
        Label employeeAp = this.getControl("employeename");
        employeeAp.setText(employeeName);

        String number= actEvalObj.getString("employee.empnumber");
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

        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(selectedTaskId);
        String scoresystem = assessForm.getString("scoresystem.name");
        Label scoresystemAp = this.getControl("scoresystem");
        scoresystemAp.setText(scoresystem);
    }

    /**
     * 打开排序筛选界面
     */
    private void initSort(){
        FormShowParameter showParameter = getFilterCustomParam();
        showParameter.setFormId("epa_evaloverall_sort");
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(SORTAP);

        Map<String, String> customParams = new HashMap<>();
        customParams.put("elementId", SORTAP+ this.getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);
        IPageCache pageCache = this.getView().getPageCache();
        String isShowOse = pageCache.get(IS_SHOW_OSE);
        String isShowOle = pageCache.get(IS_SHOW_OLE);
        showParameter.setCustomParam(IS_SHOW_OSE, isShowOse);
        showParameter.setCustomParam(IS_SHOW_OLE, isShowOle);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);

        this.getView().getPageCache().put(PAGECACHE_SORT_ID,showParameter.getPageId());
    }


    /**
     * 打开筛选界面
     */
    private void initFilters() {
        FormShowParameter showParameter = getFilterCustomParam();
        showParameter.setFormId("epa_evaloverall_filter");
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FILTERAP);

        Map<String, String> customParams = new HashMap<>();
        customParams.put("elementId", FILTERAP+ this.getView().getPageId());

        showParameter.getOpenStyle().setCustParam(customParams);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);

        this.getView().getPageCache().put(PAGECACHE_FILTER_ID, showParameter.getPageId());
    }

    /**
     * Passes the cached option id lists to a child form as Long lists parsed from their JSON
     * arrays, plus the raw taskstatusValue text. Any key missing from the cache sets no parameter.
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
        if (!StringUtils.isEmpty(positionIdStr)) {
            List<Long> positionIds = JSONObject.parseArray(positionIdStr, Long.class);
            showParameter.setCustomParam("positionId", positionIds);
        }

        String jobIdStr = pageCache.get("jobId");
        if (!StringUtils.isEmpty(jobIdStr)) {
            List<Long> Ids = JSONObject.parseArray(jobIdStr, Long.class);
            showParameter.setCustomParam("jobId", Ids);
        }

        String empposrelIdStr = pageCache.get("empposrelId");
        if (!StringUtils.isEmpty(empposrelIdStr)) {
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
     * Shows or hides a custom control the same way as showCustomCtrlView, with a timestamp so that
     * each call sends different data.
     */
    private void showCustomCtrl(String ctrlap,String isShow){
        Map<String,Object> map = new HashMap<>();
        CustomControl customcontrol=(CustomControl)this.getView().getControl(ctrlap);
        map.put("show",isShow);
        map.put("timestamp", System.currentTimeMillis());
        customcontrol.setData(map);
    }

    /*
     *根据batchTaskId获取批量任务明细列表
     */
    private List<Map<String,Object>> getTaskList(FormShowParameter parameter){
        // The batch id arrives as text and is parsed to a Long. Without it the empty list makes
        // initEmployeeListCardEntry refresh the parent and close this page.
        Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");

        if(batchTaskIdObj!=null){
            Long batchTaskId = Long.parseLong((String)batchTaskIdObj);
            ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
            return APP_SERVICE.getBatchTaskDetails(batchTaskId);
        }
        return new ArrayList<>(10);
    }

}
