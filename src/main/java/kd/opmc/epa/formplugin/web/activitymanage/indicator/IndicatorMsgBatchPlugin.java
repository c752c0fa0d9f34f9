/*
 * Drives a batch page that lists the current user's indicator tasks as person cards and shows the
 * chosen card's indicator form in a side container. The card list is built from tasks handed in by
 * the opener or queried for the batch task, is filtered through a second embedded filter page, and
 * can be switched into a batch mode with checkboxes. Batch submit checks that must-input indicator
 * data is cached for every area, then hands the selected tasks to a background task, whose result
 * comes back through closedCallBack and triggers a refresh. The page cache holds the shared state:
 * batch mode, filter values, child page ids and node type.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.indicator.enums.AuditStatusEnum;
import kd.opmc.epa.business.domain.indicator.enums.ConfStatusEnum;
import kd.opmc.epa.business.domain.indicator.enums.InDStatusEnum;
import kd.opmc.epa.business.task.SubmitBatchIndicatorTask;
import kd.opmc.epa.common.utils.DispatchUtil;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 批量-考评活动指标制定插件
 */
public final class IndicatorMsgBatchPlugin extends HRDataBaseEdit implements RowClickEventListener {

    /**
     * Form id of the filter page that showFilterFrom embeds in the custom control container; its
     * view is later found again through the cached "filter_page" id.
     */
    private static final String EPA_INDICATOR_BATCH_FILTER = "epa_indicator_batchfilter";

    /**
     * Form id of the single-person indicator page that showSingPerson opens in the
     * SINGLE_PERSON_AP container for the selected card.
     */
    private static final String EPA_INDICATOR_SINGLE = "epa_indicator_single";

    /**
     * Key of the marker that is shown while a filter is active, and also a clickable control that
     * opens or closes the filter page.
     */
    private static final String HAVE_FILTER_AP = "havefilterap";
    private static final String BTN_CANCEL = "btncancel";
    private static final String SELECT_CHECK_AP = "selectcheckap";
    private static final String BATCH_AP = "batchap";
    private static final String BATCH = "batch";
    private static final String BTN_BATCH = "btnbatch";
    private static final String CANCE = "cance";
    /**
     * Operation key invoked after a batch submit finishes; afterDoOperation handles it by
     * rebuilding the card list through refreshBatchPersonCart.
     */
    private static final String REFRESH_ENTRY = "refresh_entry";
    private static final String SINGLE_PERSON_AP = "singlepersonap";
    /**
     * Page-cache key for the page id of the embedded single-person page, read by
     * isHideChildrenSubmit to reach that child view.
     */
    private static final String CHILDREN_PAGE = "children_page";
    /**
     * Page-cache key for the evaluation object id shown in the child page, read by showBottomType
     * to find the flow of that object.
     */
    private static final String CHILDREN_OBJ_ID = "children_objid";

    /**
     * Action id given to the dispatched submit task, which closedCallBack matches to read the
     * batch result.
     */
    private static final String SUBMIT_TASK_CLOSE_BACK = "submit_task_close_back";
    /**
     * Used in three roles: the custom control that hosts the filter page, the key of its custom
     * events, and a page-cache key holding "true" or "false" for whether the filter is open.
     */
    private static final String CUSTOMCONTROLAP = "customcontrolap";
    private static final Log LOG = LogFactory.getLog(IndicatorMsgBatchPlugin.class);

    /**
     * Runs once the data is bound. The order matters: initPersonCart fills the card entry first,
     * showFilterFrom and showBatchAp then read those rows, and showRollbackBtn reads their task
     * ids. If no tasks are found, initPersonCart closes the page before the later steps run.
     */
    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[] {"showleft"});
        initPersonCart(true);
        showFilterFrom();
        showBatchAp();
        showRollbackBtn();
    }

    /**
     * Hides the batch controls and every card's checkbox unless at least one row has status "20"
     * or "30". An empty entry returns at once and leaves the controls as they are.
     */
    private void showBatchAp() {

        IDataModel model = this.getModel();
        // 获取所有的分录行数据
        DynamicObjectCollection entryEntity = model.getEntryEntity("employeecartentity");
        if (entryEntity.isEmpty()) {
            return;
        }
        // 校验状态
        boolean isHide = true;
        for (DynamicObject dy : entryEntity) {
            String taskStatus = dy.getString("status");

            // The first matching row is enough; the loop stops there and the batch controls stay
            // visible.
            if ("20".equals(taskStatus) || "30".equals(taskStatus)) {
                isHide = false;
                break;
            }
        }

        if (isHide) {
            // 隐藏按钮，设置checkbox不可见

            this.getPageCache().put("is_batch", "");
            // isHide is true on this path, so !isHide passes false and hides the cancel button,
            // the checkbox area, the batch panel and the batch button. Clearing "is_batch" puts
            // the rest of the page back into non-batch mode as well.
            this.getView().setVisible(!isHide, new String[] {BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP, BTN_BATCH});

            CardEntry cardEntry = this.getView().getControl("employeecartentity");

            // Card entry children are hidden per row index, so each row needs its own call.
            for (int i = 0; i < entryEntity.size(); i++) {
                cardEntry.setChildVisible(false, i, new String[] {"selectcheck"});
            }

        }
    }

    /**
     * 是否显示回退按钮
     */
    private void showRollbackBtn() {
        IDataModel model = this.getModel();
        // 获取所有的分录行数据
        DynamicObjectCollection entryEntity = model.getEntryEntity("employeecartentity");
        if (entryEntity.isEmpty()) {
            return;
        }
        // 任务序号全部为1时隐藏回退按钮
        List<Long> taskIdList = entryEntity.stream().map(dy -> dy.getLong("taskid")).collect(Collectors.toList());
        FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = new FlowRuProcApplicationService();
        // The service returns one index per task id. The rollback button is hidden only when every
        // task maps to 1. For example, indexes {1, 1} hide it, while {1, 2} keep it visible.
        Map<Long, Integer> taskIdIndexMap = FLOW_RU_PROC_APPLICATION_SERVICE.getTaskIdIndexMap(taskIdList);
        boolean isNotAllOne = false;
        // 遍历
        for (Long taskId : taskIdList) {
            // The loop exits on the first task whose index is not 1, since one such task is enough
            // to keep rollback available.
            if(!(taskIdIndexMap.get(taskId) == 1)){
                isNotAllOne = true;
                break;
            }
        }
        // 隐藏
        if(!isNotAllOne){
            this.getView().setVisible(Boolean.FALSE, new String[] {"rollback"});
        }
    }

    /**
     * Handles events raised by the filter container. The event argument is cached as the new open
     * state. "false" reopens the filter and reloads its data, and any other value collapses it.
     */
    @Override
    public void customEvent(CustomEventArgs e) {

        if (HRStringUtils.equals(e.getKey(), CUSTOMCONTROLAP)) {
            this.getPageCache().put(CUSTOMCONTROLAP, e.getEventArgs());
            // openFilterView writes "true" into the same cache key right after the event argument
            // "false" was stored, so the cached state ends up as open.
            if (HRStringUtils.equals(e.getEventArgs(), "false")) {
                openFilterView();
                // 重新加载过滤页面
                reloadFilterView();
            } else {
                closeFilterView();
            }
        }
    }

    /**
     * 打开过滤器
     */
    private void openFilterView() {

        // Records the filter as open, then sends show=true to the custom control. closeFilterView
        // does the same with "false"; the click handler and customEvent choose between the two
        // from this cached flag.
        this.getPageCache().put(CUSTOMCONTROLAP, "true");

        Map<String, Object> map = new HashMap<>();
        CustomControl customcontrol = this.getView().getControl(CUSTOMCONTROLAP);
        map.put("show", "true");
        // The current time is sent with the flag, so two calls with the same show value still
        // carry different data to the control.
        map.put("date", new Date());
        customcontrol.setData(map);

    }

    /**
     * 根据批量任务ID获取该批量任务的待办信息
     * 待办-待处理 包含 等待中、处理中、已处理、退回；已办 包含 已处理、退回，均按任务的处理人查询
     * @param batchTaskId batchTaskId 批量任务ID
     * @return List<Map <String, Object>>
     */
    private List<Map<String, Object>> getTaskList(Long batchTaskId) {
        // Picks the task statuses by the page source. The "done" source queries only processed and
        // returned tasks; any other source also includes waiting and processing. Both cases are
        // limited to tasks whose handler is the current user.
        List<String> taskStatusList = null;
        if ("done".equals(getPageResource())) {
            taskStatusList = Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode());
        }else{
            taskStatusList = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
                FlowRuTaskStatusEnum.PROCESSING.getCode(),
                FlowRuTaskStatusEnum.PROCESSED.getCode(),
                FlowRuTaskStatusEnum.RETURNED.getCode());
        }
        // 查询条件
        QFilter taskStatusFilter = new QFilter("taskstatus", "in", taskStatusList);
        // The handler condition is ANDed onto the status filter, so other users' tasks in the same
        // batch task never appear on the cards.
        taskStatusFilter.and("handler", "=", RequestContext.get().getCurrUserId());
        //让domain服务进行查询
        FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = new FlowRuSecondDomainService();
        return FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
    }

    /**
     * 初始化任务列表
     * 初始时只显示待办中任务，如果存在
     */
    private List<Map<String, Object>> initTaskList() {
        // 打开个人批量节点页面存的数据
        Object baseMaps = this.getView().getFormShowParameter().getCustomParam("maps");
        // The opener passes every task as a Base64-serialized list under "maps". Only waiting and
        // processing tasks are kept, so the first view opens on pending work when there is any.
        List<Map<String, Object>> maps = baseMaps == null ? null
            : (List<Map<String, Object>> )SerializationUtils.deSerializeFromBase64(baseMaps.toString());

        // 由于传进来的是所有任务，这里过滤只要待办中
        if (maps != null && maps.size() > 0) {
            // 过滤只要待办和处理中数据
            List<Map<String, Object>> mapList = (List<Map<String, Object>>)maps.stream()
                    .filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), task.get("taskStatus")) ||
                    HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), task.get("taskStatus")))
                    .collect(Collectors.toList());
            //判断是否有待办任务
            if (mapList.size() > 0) {
                // 设置初始化筛选过滤
                this.getPageCache().put("has_default_filter", Boolean.TRUE.toString());
                // 筛选按钮标记出来
                this.getView().setVisible(Boolean.TRUE, new String[] {HAVE_FILTER_AP});
                // Returning the filtered list makes the default filter visible through the marker,
                // and "has_default_filter" records that this initial filter was applied.
                return mapList;
            }
        }
        // When there is nothing pending, the full deserialized list is returned unchanged, or null
        // when nothing was passed. initPersonCart then falls back to a query.
        this.getView().setVisible(Boolean.FALSE, new String[] {HAVE_FILTER_AP});
        return maps;
    }

    /**
     * 初始化页面
     * 初次进入、过滤刷新使用
     */
    private void initPersonCart(boolean isInit) {
        // Rebuilds the card entry. On the first call of a non-"done" page, the tasks passed in by
        // the opener are used; every later call, and the "done" page, queries them through
        // getTaskList. The page closes when no task remains. Rows are then filled with task,
        // evaluation object, employee, avatar and status, and the first row is selected.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String batchTaskId = (String)formShowParameter.getCustomParam("batchTaskId");
        // 打开指定进评价对象
        String urlEvalObjId = (String)formShowParameter.getCustomParam("evalObjId");

        // batchTaskId is a required string parameter; every reload parses it again from the show
        // parameters.
        Long batchTaskLong = Long.valueOf(batchTaskId);
        //查询用户该有的任务
        List<Map<String, Object>> taskListMaps = null;
        //不是已办过来的才判断默认过滤待办中
        if (!"done".equals(getPageResource())) {
            IPageCache pageCache = this.getPageCache();
            // The "isinit" cache flag makes the passed-in list a one-time source. A filter reset
            // calls this with isInit false and always queries fresh data.
            if (isInit && HRStringUtils.isEmpty(pageCache.get("isinit"))) {
                taskListMaps = initTaskList();
                pageCache.put("isinit", Boolean.TRUE.toString());
            }
        }
        //没有待办任务
        if (ObjectUtils.isEmpty(taskListMaps)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{HAVE_FILTER_AP});
            // query操作，页面初次进入时使用
            taskListMaps = getTaskList(batchTaskLong);
        }
        // With no task at all, there is nothing to show or select, so the page closes instead of
        // rendering an empty card list.
        if (taskListMaps == null || ObjectUtils.isEmpty(taskListMaps)) {
            this.getView().close();
            return;
        }
        // 查看界面整行数据收集
        List<Long> actEvaObjId = taskListMaps.stream().map(map -> (Long)map.get("actEvaObjId")).collect(Collectors.toList());
        List<Long> taskIds = taskListMaps.stream().map(ma -> (Long)ma.get("taskId")).collect(Collectors.toList());
        // 获取节点类型
        Map<Long, Long> typeMap = getTypeMap(taskIds);
        // 调用BO服务获取评价对象数据
        ActivityEvaluationObjectApplicationService APPLICATION_SERVICE =
            new ActivityEvaluationObjectApplicationService();
        // Loads the evaluation objects for all task rows. Ids that come back missing have their
        // tasks dropped from the list further down.
        DynamicObject[] actEvalObjDynObjArr = APPLICATION_SERVICE.queryById("employee", actEvaObjId);
        // 临时存放 评价对象id，评价对象
        Map<Long, DynamicObject> objPersonMap = new HashMap<>(16);
        // Maps evaluation object id to its loaded record, for the employee and avatar lookups done
        // per row.
        for (DynamicObject actEvalObj : actEvalObjDynObjArr) {
            objPersonMap.put(actEvalObj.getLong("id"), actEvalObj);
        }
        // 评价对象ID，
        Map<Long, DynamicObject> actEvalObjIdMap =
            Arrays.stream(actEvalObjDynObjArr)
                .collect(Collectors.toMap(actEvalObj -> actEvalObj.getLong("id"), actEvalObj -> actEvalObj, (v1, v2) -> v2));
        // 页面默认排序
        sortTask(taskListMaps, urlEvalObjId);
        // 填充界面数据
        IDataModel model = this.getModel();
        // 删除整个分录数据
        model.deleteEntryData("employeecartentity");
        // row stays 0, so after the rebuild the first card, which sortTask may have set to the
        // URL's evaluation object, is the selected one.
        int row = 0;
        // 若评价对象无效，去除对应的任务
        Iterator<Map<String, Object>> iterator = taskListMaps.iterator();
        // Tasks whose evaluation object was not returned are removed in place, so task indexes
        // line up with entry row indexes in the fill loop.
        while (iterator.hasNext()) {
            Map<String, Object> taskMap = iterator.next();
            Long objId = (Long)taskMap.get("actEvaObjId");
            if (actEvalObjIdMap.get(objId) == null) {
                iterator.remove();
            }
        }
        // Old rows were deleted above. One row for each remaining task is created in one batch and
        // then filled by index in the loop below.
        model.batchCreateNewEntryRow("employeecartentity", taskListMaps.size());
        for (int index = 0; index < taskListMaps.size(); index++) {
            Long objId = (Long)taskListMaps.get(index).get("actEvaObjId");
            Long taskId = (Long)taskListMaps.get(index).get("taskId");
            model.setValue("taskid", taskId, index);
            model.setValue("evalobj", objId, index);

            DynamicObject dynamicObject = objPersonMap.get(objId);
            // 判空
            if (!HRObjectUtils.isEmpty(dynamicObject)) {
                // The employee and avatar are set only when the evaluation object was loaded;
                // status and node type are set for every row.
                model.setValue("employee", dynamicObject.getLong("employee.id"), index);
                model.setValue("headsculpture",
                    HRImageUrlUtil.getImageFullUrl(String.valueOf(dynamicObject.getString("employee.headsculpture"))), index);
            }
            // 状态
            setStatus(model, taskListMaps.get(index), index, typeMap);
        }
        // 提示选择
        this.getView().updateView("employeecartentity");
        // Each rebuild starts outside batch mode: batch controls hidden and every row's batch flag
        // set to "0".
        this.getView().setVisible(Boolean.FALSE, new String[] {BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP});
        this.setBatch("0");
        // Selecting the row also opens that evaluation object's single-person form in the side
        // container.
        selectPerson(row);

    }

    /**
     * 设置默认选中的评价对象
     *
     * @param tasks           批量节点任务
     * @param urlEvalObjId url设置的评价对象ID
     */
    private void sortTask(List<Map<String, Object>> tasks, String urlEvalObjId) {
        // Moves the task of the evaluation object named in the URL to the front, so it becomes the
        // card selected first. Nothing changes with no id, no tasks or a single task.
        if (HRStringUtils.isEmpty(urlEvalObjId) || tasks == null || tasks.isEmpty()) {
            return;
        }
        if (tasks.size() <= 1) {
            return;
        }
        // This is a swap, not a shift. For tasks [A, B, C] with the URL pointing at C, the result
        // is [C, B, A]. Only the first match moves.
        for (int index = 0; index < tasks.size(); index++) {
            Map<String, Object> map = tasks.get(index);
            Long actEvaObjId = (Long)map.get("actEvaObjId");
            if (HRObjectUtils.equals(actEvaObjId, Long.parseLong(urlEvalObjId))) {
                Map<String, Object> tempMap = tasks.get(0);
                tasks.set(0, map);
                tasks.set(index, tempMap);
                break;
            }
        }
    }

    /**
     * 设置过滤条件
     */
    private void initFilterValue() {
        // Collects the option values the filter page needs (organisations, positions, jobs,
        // employment relations and the distinct task statuses) from all of the user's current
        // tasks. Each is stored in the page cache as a JSON list and read by showFilterFrom.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String batchTaskId = (String)formShowParameter.getCustomParam("batchTaskId");
        Long batchTaskLong = Long.valueOf(batchTaskId);
        List<Map<String, Object>> maps = getTaskList(batchTaskLong);
        // 查看界面整行数据收集
        List<Long> actEvaObjId = maps.stream().map(map -> (Long)map.get("actEvaObjId")).collect(Collectors.toList());
        // 调用BO服务获取评价对象数据
        ActivityEvaluationObjectApplicationService APPLICATION_SERVICE =
            new ActivityEvaluationObjectApplicationService();
        DynamicObject[] dynamicObjects =
            APPLICATION_SERVICE.queryById("id,affiliateadminorg,employee,perffilev", actEvaObjId);

        List<Long> orgId = new ArrayList<>(16);
        List<Long> jobId = new ArrayList<>(16);
        List<Long> positionId = new ArrayList<>(16);
        List<Long> empposrelId = new ArrayList<>(16);
        List<String> allTaskStatus = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            orgId.add(dynamicObject.getLong("affiliateadminorg.id"));
            positionId.add(dynamicObject.getLong("perffilev.position.id"));
            jobId.add(dynamicObject.getLong("perffilev.job.id"));
            empposrelId.add(dynamicObject.getLong("perffilev.empposrel.id"));

            // 根据评价对象id查询对应任务，取找到的第一条任务
            long objId = dynamicObject.getLong("id");
            // An evaluation object can have more than one task. Only the status of the first
            // matching task is recorded for it.
            Map<String, Object> evaObjId = maps.stream().filter(map -> HRObjectUtils.equals(map.get("actEvaObjId"), objId))
                .findFirst().orElse(null);
            if (evaObjId != null) {
                String taskStatus = (String)evaObjId.get("taskStatus");
                allTaskStatus.add(taskStatus);
            }
        }
        // 过滤条件需要，传递过去
        IPageCache pageCache = this.getPageCache();
        pageCache.put("orgId",  SerializationUtils.toJsonString(orgId));
        pageCache.put("jobId",  SerializationUtils.toJsonString(jobId));
        pageCache.put("positionId", SerializationUtils.toJsonString(positionId));
        pageCache.put("empposrelId", SerializationUtils.toJsonString(empposrelId));
        // Only the status list is de-duplicated. The id lists keep one entry per evaluation
        // object, repeats included.
        pageCache.put("allTaskStatus", SerializationUtils.toJsonString(allTaskStatus.stream().distinct().collect(Collectors.toList())));
    }

    /**
     * 设置状态
     *
     * @param model model
     * @param evaObjId evaObjId
     * @param index 分录行索引
     * @param typeMap typeMap
     */
    private void setStatus(IDataModel model, Map<String, Object> evaObjId, int index, Map<Long, Long> typeMap) {
        // Fills one row's status fields. The node type comes from the batch-queried map, with a
        // single-task query as fallback. The node type then chooses which page status family
        // (formulate, audit or confirm) the raw flow task status is translated into.
        String taskStatus = (String)evaObjId.get("taskStatus");
        Long taskId = (Long)evaObjId.get("taskId");
        // 获取节点类型
        Long typeId = typeMap.get(taskId);
        LOG.info("==========batch========taskId:{},typeId:{}", taskId, typeId);
        // 批量查询未取到时按单个任务查询
        if (ObjectUtils.isEmpty(typeId)) {
            // Fallback for a task missing from the batch result, so every row still gets a node
            // type when the single query finds one.
            typeId = getNodeType(taskId);
            LOG.info("********taskId:{},typeId:{}**********", taskId, typeId);
        }
        // 根据节点类型和任务状态设置指标状态
        if (NodeTypeConstants.INDICATOR_FORMULATE.equals(typeId)) {
            this.setIndStatus(model, index, taskStatus);
        } else if (NodeTypeConstants.INDICATOR_AUDIT.equals(typeId)) {
            this.setAuditStatus(model, index, taskStatus);
        } else if (NodeTypeConstants.INDICATOR_CONFIRM.equals(typeId)) {
            this.setConfirmStatus(model, index, taskStatus);
        }
        LOG.info("============taskId:{},typeId:{}", taskId, typeId);
        // The raw flow task status and the node type are stored in every case, even when the node
        // type matched none of the three branches and the taskstatus field was left unset.
        model.setValue("status", taskStatus, index);
        model.setValue("nodetype", typeId, index);
    }

    /**
     * 返回流程定义节点对应的类型
     *
     * @param taskId
     * @return Long
     */
    private Long getNodeType(Long taskId) {
        // Single-task node type lookup, used only when the batch map in setStatus has no entry for
        // the task.
        FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE =
            new FlowRuProcApplicationService();
        return FLOW_RU_PROC_APPLICATION_SERVICE.queryDefNodeByTaskId(taskId);
    }

    /**
     * 获取任务对应的节点类型
     *
     * @param taskIds
     * @return Map<Long, Long>
     */
    private Map<Long, Long> getTypeMap(List<Long> taskIds) {
        // Batch node type lookup keyed by task id; one call covers all rows.
        FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE =
            new FlowRuProcApplicationService();
        return FLOW_RU_PROC_APPLICATION_SERVICE.queryDefNodeByTaskIds(taskIds);
    }

    /**
     * 设置指标状态
     *
     * @param model model
     * @param index 下标
     * @param taskStatus taskStatus
     */
    private void setIndStatus(IDataModel model, int index, String taskStatus) {
        // Maps flow task status to the formulate-step status. Waiting and processing both show as
        // "to indicator". Returned, processed and expired each map to their own value. Any other
        // status leaves the field untouched.
        if (HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus)
            || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)) {
            // 根据任务状态进行界面的处理赋值
            model.setValue("taskstatus", InDStatusEnum.TO_INDICATOR.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), taskStatus)) {
            model.setValue("taskstatus", InDStatusEnum.BACK_INDICATOR.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), taskStatus)) {
            model.setValue("taskstatus", InDStatusEnum.DONE_INDICATOR.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), taskStatus)) {
            model.setValue("taskstatus", InDStatusEnum.LOSE_INDICATOR.getStatusCode(), index);
        }
    }

    /**
     * 设置审核环节指标状态
     *
     * @param model model
     * @param index 下标
     * @param taskStatus taskStatus
     */
    private void setAuditStatus(IDataModel model, int index, String taskStatus) {
        // Same mapping as setIndStatus, but into the audit status enum for rows whose node is the
        // audit step.
        if (HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus)
            || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)) {
            // 根据任务状态进行界面的处理赋值
            model.setValue("taskstatus", AuditStatusEnum.TO_AUDIT.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), taskStatus)) {
            model.setValue("taskstatus", AuditStatusEnum.BACK_AUDIT.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), taskStatus)) {
            model.setValue("taskstatus", AuditStatusEnum.DONE_AUDIT.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), taskStatus)) {
            model.setValue("taskstatus", AuditStatusEnum.LOSE_AUDIT.getStatusCode(), index);
        }
    }

    /**
     * 设置确认环节指标状态
     *
     * @param model model
     * @param index 下标
     * @param taskStatus taskStatus
     */
    private void setConfirmStatus(IDataModel model, int index, String taskStatus) {
        // Same mapping for the confirm step. Its returned status uses the BACK_AUDIT constant of
        // ConfStatusEnum, and setTaskStatus maps that same constant back to the returned status.
        if (HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus)
            || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)) {
            // 根据任务状态进行界面的处理赋值
            model.setValue("taskstatus", ConfStatusEnum.TO_CONFIRM.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), taskStatus)) {
            model.setValue("taskstatus", ConfStatusEnum.BACK_AUDIT.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), taskStatus)) {
            model.setValue("taskstatus", ConfStatusEnum.DONE_CONFIRM.getStatusCode(), index);
        } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), taskStatus)) {
            model.setValue("taskstatus", ConfStatusEnum.LOSE_CONFIRM.getStatusCode(), index);
        }
    }

    /**
     * 全选
     */
    private void selectAll() {

        // Copies the "select all" value onto each row's checkbox, so ticking or unticking select
        // all applies to every card.
        IDataModel model = this.getModel();
        // 获取所有的分录行数据
        DynamicObjectCollection entryEntity = model.getEntryEntity("employeecartentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            model.setValue("selectcheck", model.getValue("selectall"), index);
        }
        // 刷新分录
        this.getView().updateView("employeecartentity");

    }

    /**
     * 控制全选
     */
    private void isSelectAll() {

        // Keeps "select all" in step with the rows. It is true only when every row is checked. An
        // empty entry also gives true, because 0 equals a size of 0.
        int checkNum = 0;
        IDataModel model = this.getModel();
        // 获取所有的分录行数据
        DynamicObjectCollection entryEntity = model.getEntryEntity("employeecartentity");
        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject.getBoolean("selectcheck")) {
                checkNum++;
            }
        }
        model.setValue("selectall", checkNum == entryEntity.size());
        // 刷新分录
        this.getView().updateView("employeecartentity");
    }


    @Override
    public void registerListener(EventObject e) {

        // Registers this plugin as click listener on the card containers, the filter marker and
        // vector, the select-all and checkbox areas, and the left navigation buttons. Every one of
        // these clicks is routed through click.
        super.registerListener(e);

        // 卡片中选择人员点击切换
        Container cardEntry = this.getView().getControl("cardentrynumberlap");
        // 注册控件点击事件
        cardEntry.addClickListener(this);

        // 筛选人员
        Container filterAp = this.getView().getControl(HAVE_FILTER_AP);
        // 注册控件点击事件
        filterAp.addClickListener(this);

        Container cardEntrySelect = this.getView().getControl("cardentryinfolap");
        // 注册控件点击事件
        cardEntrySelect.addClickListener(this);
        // 打开、关闭过滤器
        Vector filterVec = this.getView().getControl("filtervectorap");
        // 注册控件点击事件
        filterVec.addClickListener(this);

        // 全选
        Container selectAllAp = this.getView().getControl("selectallap");
        // selectallap and SELECT_CHECK_AP are registered both as containers here and through
        // addClickListeners below.
        selectAllAp.addClickListener(this);
        Container selectCheckAp = this.getView().getControl(SELECT_CHECK_AP);
        selectCheckAp.addClickListener(this);

        // 注册控件点击事件
        this.addClickListeners(new String[] {"closeleft", "showleft", "closeleftvector", "showleftvector", "selectallap",
            SELECT_CHECK_AP});
    }

    /**
     * 打开单条指标制定页面
     *
     * @param id id
     * @param taskId taskId
     * @param nodeType nodeType
     * @param taskStatus taskStatus
     */
    private void showSingPerson(Long id, String taskId, Long nodeType, String taskStatus) {

        // Opens the single-person indicator form for one evaluation object in edit mode inside the
        // side container. It carries the task id, batch flag, node type, task status and the to-do
        // origin flags, then caches the child page id, object id and task id for later lookups.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setPkId(id);
        baseShowParameter.setCustomParam("taskId", taskId);
        String isBatch = this.getPageCache().get("is_batch");
        // In batch mode, the batch button is made visible again whenever a card is opened.
        if ("true".equals(isBatch)) {
            this.getView().setVisible(true, new String[] {BTN_BATCH});
        }
        baseShowParameter.setCustomParam("is_batch", isBatch);
        baseShowParameter.setCustomParam("nodetype", nodeType);
        baseShowParameter.setCustomParam("taskstatus", taskStatus);
        baseShowParameter.setCustomParam("isCtrlPermission", Boolean.TRUE);
        // 设置页面
        baseShowParameter.setFormId(EPA_INDICATOR_SINGLE);
        // inContain混入
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 混入到容器
        baseShowParameter.getOpenStyle().setTargetKey(SINGLE_PERSON_AP);
        // 新增Add 编辑Edit 查看View
        baseShowParameter.setStatus(OperationStatus.EDIT);
        // The child form is opened with rights granted, together with isCtrlPermission=true.
        baseShowParameter.setHasRight(true);
        // 是否从pss待办进来
        String isFromPssToDo = (String)this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
        baseShowParameter.setCustomParam("isFromPssToDo", isFromPssToDo);
        // 是否从平台待办进来
        String isFromPlatformTask = (String)this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        baseShowParameter.setCustomParam("isFromPlatformTask", isFromPlatformTask);
        // 打开页面
        this.getView().showForm(baseShowParameter);
        // 存储子页面关系
        this.getPageCache().put(CHILDREN_PAGE, baseShowParameter.getPageId());
        // 评价对象ID，同一个页面
        this.getPageCache().put(CHILDREN_OBJ_ID, String.valueOf(id));
        // These cache entries are overwritten on each selection, so they always describe the card
        // shown last.
        this.getPageCache().put("taskId", taskId);
    }

    /**
     * 选中人员处理
     *
     * @param row 分录行的序号
     */
    private void selectPerson(int row) {

        // 清除旧的必填指标缓存
        Map<String, String> allPageCache = this.getPageCache().getAll();
        // Before switching cards, every "indicatorMustInput_" entry is removed from the page
        // cache, so entries collected for the previous evaluation object don't count toward the
        // completeness check in assindSubmit.
        List<String> oldCache = new ArrayList<>(16);
        if (!HRObjectUtils.isEmpty(allPageCache)) {
            for (Map.Entry<String, String> pageCacheEntry : allPageCache.entrySet()) {
                String cacheKey = pageCacheEntry.getKey();
                if (HRStringUtils.isNotEmpty(cacheKey) && cacheKey.startsWith("indicatorMustInput_")) {
                    oldCache.add(cacheKey);
                }
            }
        }
        for (String cache : oldCache) {
            this.getPageCache().remove(cache);
        }
        IDataModel model = this.getModel();
        // 获取所有的分录行数据
        DynamicObjectCollection entryEntity = model.getEntryEntity("employeecartentity");
        // 控制选中样式
        for (int index = 0; index < entryEntity.size(); index++) {
            // Only one row can carry select "1". All rows are reset to "0" first, then the chosen
            // row is marked.
            model.setValue("select", "0", index);
        }
        model.setValue("select", "1", row);
        // 右侧切换
        showSingPerson(entryEntity.get(row).getLong("evalobj.id"),
            entryEntity.get(row).getString("taskid"),
            entryEntity.get(row).getLong("nodetype"),
            entryEntity.get(row).getString("taskstatus"));
        this.getView().updateView("employeecartentity");

    }

    /**
     * 取消分页，使用卡片组件
     */
    private void canCelSplitPage() {

        // Turns off paging on the card entry so every card stays in one list. The card, checkbox
        // and operation handlers call it before changing rows.
        EntryGrid entryGrid = this.getControl("employeecartentity");
        entryGrid.setSplitPage(Boolean.FALSE);
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        // Dispatches clicks by control key. Card clicks select the first selected row and then
        // reapply the batch-mode layout, because showing a new child page resets its controls.
        // Filter clicks open or close the filter page, and the left navigation buttons toggle the
        // navigation panel.
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("cardentryinfolap".equals(key) || "cardentrynumberlap".equals(key)) {
            EntryGrid entryGrid = this.getView().getControl("employeecartentity");
            int[] rows = entryGrid.getSelectRows();
            // A click with no selected row does nothing.
            if (rows.length > 0) {
                // 取消分页,卡片布局
                canCelSplitPage();
                // 卡片切换
                selectPerson(rows[0]);
                initBatchPersonCart();
            }
        } else if ("filtervectorap".equals(key) || HAVE_FILTER_AP.equals(key)) {
            // 打开过滤条件
            String filterPageStatus = this.getPageCache().get(CUSTOMCONTROLAP);
            // Only an explicit "false" opens the filter. A missing cache value counts as open and
            // leads to closing.
            if (HRStringUtils.equals(filterPageStatus, "false")) {
                openFilterView();
                reloadFilterView();
            } else {
                closeFilterView();
            }

        } else if ("selectallap".equals(key)) {
            // 全选
            canCelSplitPage();
            selectAll();
        } else if (SELECT_CHECK_AP.equals(key)) {
            // 控制全选状态
            canCelSplitPage();
            isSelectAll();
        } else if ("showleft".equals(key) || "showleftvector".equals(key)) {
            // 打开导航
            this.getView().setVisible(Boolean.TRUE, new String[] {"leftap", "closeleft"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"showleft"});
        } else if ("closeleft".equals(key) || "closeleftvector".equals(key)) {
            // 关闭导航
            this.getView().setVisible(Boolean.FALSE, new String[] {"leftap", "closeleft"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"showleft"});
        }

    }

    /**
     * 打开过滤条件页面
     */
    private void showFilterFrom() {

        // initFilterValue must run first, because the option lists passed below are read back from
        // the page cache it fills.
        initFilterValue();

        IPageCache pageCache = this.getPageCache();
        FormShowParameter showParameter = new FormShowParameter();
        String orgIdStr = pageCache.get("orgId");
        // Option lists from initFilterValue: each is passed only when it was cached.
        if (!StringUtils.isEmpty(orgIdStr)) {
            List<Long> orgIds = JSONObject.parseArray(orgIdStr, Long.class);
            // 加入参数
            showParameter.setCustomParam("orgId", orgIds);
        }
        String positionIdStr = pageCache.get("positionId");
        if (!StringUtils.isEmpty(positionIdStr)) {
            List<Long> positionIds = JSONObject.parseArray(positionIdStr, Long.class);
            // 加入参数
            showParameter.setCustomParam("positionId", positionIds);
        }
        String jobIdsStr = pageCache.get("jobId");
        if (!StringUtils.isEmpty(jobIdsStr)) {
            List<Long> Ids = JSONObject.parseArray(jobIdsStr, Long.class);
            // 加入参数
            showParameter.setCustomParam("jobId", Ids);
        }
        String empposrelIdsStr = pageCache.get("empposrelId");
        if (!StringUtils.isEmpty(empposrelIdsStr)) {
            List<Long> Ids = JSONObject.parseArray(empposrelIdsStr, Long.class);
            // 加入参数
            showParameter.setCustomParam("empposrelId", Ids);
        }

        // Keys written by setCartEntryAndCache with the values last chosen, so a reopened filter
        // page can show the current selection. A filter reset clears them.
        String affIdsStr = pageCache.get("affiliateadminorg");
        if (!StringUtils.isEmpty(affIdsStr)) {
            List<Long> Ids = JSONObject.parseArray(affIdsStr, Long.class);
            // 加入参数
            showParameter.setCustomParam("affiliateadminorg", Ids);
        }
        String jobsStr = pageCache.get("job");
        if (!StringUtils.isEmpty(jobsStr)) {
            List<Long> Ids = JSONObject.parseArray(jobsStr, Long.class);
            // 加入参数
            showParameter.setCustomParam("job", Ids);
        }
        String empposrelStr = pageCache.get("empposrel");
        if (!StringUtils.isEmpty(empposrelStr)) {
            List<Long> Ids = JSONObject.parseArray(empposrelStr, Long.class);
            // 加入参数
            showParameter.setCustomParam("empposrel", Ids);
        }
        String positionsStr = pageCache.get("position");
        if (!StringUtils.isEmpty(positionsStr)) {
            List<Long> Ids = JSONObject.parseArray(positionsStr, Long.class);
            // 加入参数
            showParameter.setCustomParam("position", Ids);
        }

        // 用于筛选显示数据
        showParameter.setCustomParam("status", getPageResource());

        // 设置页面
        showParameter.setFormId(EPA_INDICATOR_BATCH_FILTER);
        // 不显示title
        showParameter.setShowTitle(false);
        // 混入
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 混入容器
        showParameter.getOpenStyle().setTargetKey(CUSTOMCONTROLAP);

        // 自定义参数，告诉子界面
        Map<String, String> customParams = new HashMap<>();
        // 自定义参数名
        customParams.put("elementId", CUSTOMCONTROLAP + this.getView().getPageId());
        // The embedded filter page receives "elementId" built from the container key plus this
        // page's id.
        showParameter.getOpenStyle().setCustParam(customParams);
        showParameter.setHasRight(true);
        // 打开页面
        this.getView().showForm(showParameter);

        // 存储子页面的页面ID
        this.getView().getPageCache().put("filter_page", showParameter.getPageId());

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        // Handles the result of the dispatched batch submit. The return map carries "taskinfo" as
        // JSON whose "data" field is itself a JSON string with total, success, fail and msgList.
        // It shows a summary with one line per message, then invokes the refresh operation so the
        // cards reflect the new task states.
        String actionId = closedCallBackEvent.getActionId();
        // 批量提交任务的返回结果
        Object returnData = closedCallBackEvent.getReturnData();
        if (SUBMIT_TASK_CLOSE_BACK.equals(actionId) && !ObjectUtils.isEmpty(returnData)
            && returnData instanceof Map) {
            Map<String, Object> resultMap = (Map<String, Object>)returnData;
            if (!resultMap.containsKey("taskinfo")) {
                return;
            }
            // The payload is parsed twice: first the task info, then its "data" string into the
            // counters and message list.
            JSONObject taskInfo = JSONObject.parseObject(String.valueOf(resultMap.get("taskinfo")));
            JSONObject resultDate = JSONObject.parseObject((String) taskInfo.get("data"));
            List<String> msGs = (List)resultDate.get("msgList");
            Integer success = (Integer)resultDate.get("success");
            Integer fail = (Integer)resultDate.get("fail");
            Integer total = (Integer)resultDate.get("total");
            IFormView view = this.getView();
            String typeIdStr = this.getPageCache().get("nodeTypeId");
            // The node type is the one cached by showBottomType. It falls back to 0 when nothing
            // was cached, in which case no branch below matches and text stays null.
            Long typeId = HRStringUtils.isEmpty(typeIdStr) ? 0 : Long.parseLong(typeIdStr);
            String text = null;
            if (typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
                text = ResManager.loadKDString("数据总条数：{0}，提交成功：{1}，失败：{2}。",
                    "IndicatorMsgBatchPlugin_0", "opmc-epa-formplugin", new Object[] {total, success, fail});
            } else if (typeId.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
                text = ResManager.loadKDString("数据总条数：{0}，提交成功：{1}，失败：{2}。",
                    "IndicatorMsgBatchPlugin_1", "opmc-epa-formplugin", new Object[] {total, success, fail});
            } else if (typeId.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
                text = ResManager.loadKDString("数据总条数：{0}，提交成功：{1}，失败：{2}。",
                    "IndicatorMsgBatchPlugin_2", "opmc-epa-formplugin", new Object[] {total, success, fail});
            }
            // Messages are joined with line breaks. For example, ["a", "b"] becomes "a\nb" as the
            // detail text.
            view.showMessage(text, String.join("\n", msGs), MessageTypes.Default);
            // 刷新界面,从pss待办或平台待办进来时需要传参表示单据有权限
            String isFromPssToDo = (String)this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
            String isFromPlatformTask = (String)this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
            // Pages opened from a PSS to-do ("true") or a platform task ("1") pass ishasright=true
            // with the refresh; the same rule is used for every operation this page invokes on
            // itself or on the filter page.
            if ("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                view.invokeOperation(REFRESH_ENTRY, option);
            } else {
                view.invokeOperation(REFRESH_ENTRY);
            }
            // Sends the queued view actions back to the client, so the message and the refreshed
            // entry appear in this response.
            view.sendFormAction(view);
        }
    }

    /**
     * 初始化批量卡片
     */
    private void initBatchPersonCart() {

        // Reapplies the batch-mode layout from the "is_batch" cache flag. An empty flag means
        // normal mode; otherwise batch controls are shown and the bottom panels are recomputed.
        // Both paths update the child page's operation panel.
        if (HRStringUtils.isEmpty(this.getPageCache().get("is_batch"))) {
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP});
            this.getView().setVisible(Boolean.TRUE, new String[] {BTN_BATCH});
            this.getView().updateView("employeecartentity");
            setBatch("0");
            // 控制子页面处理按钮
            isHideChildrenSubmit();
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP});
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_BATCH});
            setBatch("1");
            this.getPageCache().put("is_batch", Boolean.TRUE.toString());
            // 按钮展示
            showBottomType();
            // 控制子页面处理按钮
            isHideChildrenSubmit();
        }

    }

    /**
     * 刷新批量的卡片
     */
    private void refreshBatchPersonCart() {
        // 禁用分页
        canCelSplitPage();

        // Rebuilds the cards from a fresh task query plus the filter page's current values. Chosen
        // indicator statuses are translated into flow task statuses and narrow the task list. When
        // nothing survives, the filter page is reset. Otherwise the evaluation objects are loaded
        // and passed to setCartEntryAndCache for the remaining field filters.
        IPageCache pageCache = this.getPageCache();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String batchTaskId = (String)formShowParameter.getCustomParam("batchTaskId");
        Long batchTaskLong = Long.valueOf(batchTaskId);
        List<Map<String, Object>> taskList = getTaskList(batchTaskLong);
        List<Map<String, Object>> filterTaskList = new ArrayList<>(16);
        // If the user has no task left in this batch, the page closes instead of showing an empty
        // list.
        if (ObjectUtils.isEmpty(taskList)) {
            this.getView().close();
            return;
        }
        // 获取筛选选择的过滤条件
        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        // The filter page's data entity holds the selected values. It is found through the page id
        // cached when showFilterFrom opened it.
        DynamicObject dataEntity = filterView.getModel().getDataEntity();
        // 指标状态
        String indStatus = dataEntity.getString("indstatus");
        List<Long> actEvaObjId = taskList.stream().map(map -> (Long)map.get("actEvaObjId")).collect(Collectors.toList());
        if (HRStringUtils.isNotEmpty(indStatus)) {
            String[] strings = indStatus.split(",");
            ArrayList<String> list = new ArrayList<>(strings.length);
            Collections.addAll(list, strings);
            // 过滤为空的
            List<String> inds =
                list.stream().filter(str -> HRStringUtils.isNotEmpty(str)).collect(Collectors.toList());
            if (!ObjectUtils.isEmpty(inds)) {
                // 按照第一行的节点类型处理过滤条件
                DynamicObjectCollection personEntry = this.getModel().getEntryEntity("employeecartentity");
                // All cards are assumed to share the first card's node type, which decides how the
                // chosen status codes are mapped.
                Long nodeType = personEntry.get(0).getLong("nodetype");
                // 选择了条件状态
                List<String> status = new ArrayList<>(16);
                // setTaskStatus appends into status, so it starts empty here. If no chosen code
                // maps for this node type, status stays empty and the lists are not narrowed in
                // this branch.
                setTaskStatus(inds, nodeType, status);
                if (!ObjectUtils.isEmpty(status)) {
                    // 根据任务状态筛选
                    actEvaObjId = taskList.stream()
                        .filter(obj -> status.contains((String)obj.get("taskStatus")))
                        .map(map -> (Long)map.get("actEvaObjId")).collect(Collectors.toList());
                    // 筛选后的任务列表
                    filterTaskList = (List<Map<String, Object>>)taskList.stream()
                        .filter(obj -> status.contains((String)obj.get("taskStatus"))).collect(Collectors.toList());
                }
            }
        } else {
            actEvaObjId = taskList.stream().map(map -> (Long)map.get("actEvaObjId")).collect(Collectors.toList());
            // Without a status filter, every queried task is kept, in query order.
            filterTaskList = taskList.stream().collect(Collectors.toList());
        }
        // With no evaluation object left, the batch flag is cleared and the filter page runs its
        // "reset" operation.
        if (actEvaObjId.isEmpty()) {
            this.getPageCache().put("is_batch", "");
            // 重置数据,从待办进来的情况不同
            String isFromPssToDo = (String)this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
            String isFromPlatformTask =
                (String)this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
            // The reset runs with the same rights option rule as the other operations invoked from
            // this page.
            if ("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                filterView.invokeOperation("reset", option);
            } else {
                filterView.invokeOperation("reset");
            }
            this.getView().sendFormAction(filterView);
        }

        // 调用BO服务获取评价对象数据
        ActivityEvaluationObjectApplicationService APPLICATION_SERVICE =
            new ActivityEvaluationObjectApplicationService();
        // Only the fields used by the org, position, job and employment relation filters are
        // loaded.
        DynamicObject[] dynamicObjects =
            APPLICATION_SERVICE.queryById("id,affiliateadminorg,employee,perffilev", actEvaObjId);

        // An empty result makes the filter page run "nodata" and leaves the current cards as they
        // are.
        if (!ObjectUtils.isEmpty(dynamicObjects)) {
            setCartEntryAndCache(dynamicObjects, filterTaskList);
        } else {
            // 无数据,从待办进来的情况不同
            if (!ObjectUtils.isEmpty(filterView)) {
                String isFromPssToDo = (String)this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
                String isFromPlatformTask =
                    (String)this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
                if ("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask)) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", "true");
                    filterView.invokeOperation("nodata", option);
                } else {
                    filterView.invokeOperation("nodata");
                }
                this.getView().sendFormAction(filterView);
            }
        }
    }

    /**
     * 重新加载过滤界面
     */
    private void reloadFilterView() {

        // 重新设置过滤条件
        initFilterValue();
        // Rebuilds the cached option lists and then has the embedded filter page run its
        // "loaddata" operation, so it reloads with current options when it is reopened.
        IPageCache pageCache = this.getPageCache();
        // 获取过滤条件页面
        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);

        // 进行展示处理
        String isFromPssToDo = (String)this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
        String isFromPlatformTask = (String)this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        if ("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            filterView.invokeOperation("loaddata", option);
        } else {
            filterView.invokeOperation("loaddata");
        }
        this.getView().sendFormAction(filterView);

    }

    /**
     * 设置分录，设置缓存
     * @param dynamicObjects
     * @param taskListMaps
     */
    private void setCartEntryAndCache(DynamicObject[] dynamicObjects, List<Map<String, Object>> taskListMaps) {
        // Applies the filter page's basedata selections to the loaded evaluation objects and
        // rebuilds the cards from what remains. On a non-empty result it also caches the selection
        // for the next opening of the filter page, selects the first card and closes the filter.
        // It always reapplies batch mode and the select-all state at the end.
        IPageCache pageCache = this.getPageCache();
        IDataModel model = this.getModel();
        // 获取筛选选择的过滤条件
        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        DynamicObject dataEntity = filterView.getModel().getDataEntity();

        // The objects go into a mutable list that each active filter below replaces with a
        // narrower one.
        List<DynamicObject> collect =  Arrays.stream(dynamicObjects).collect(Collectors.toList());
        // 对查出来的数据用过滤条件过滤
        List<String> inds = new ArrayList<>(16);
        // 指标状态
        String indStatus = dataEntity.getString("indstatus");
        // The indicator status string is a comma-separated list. Empty pieces are dropped: ",a,,b"
        // gives [a, b]. It is only used here to decide haveFilter and what to cache; the status
        // narrowing already happened in refreshBatchPersonCart.
        if (HRStringUtils.isNotEmpty(indStatus)) {
            String[] strings = indStatus.split(",");
            ArrayList<String> list = new ArrayList<>(strings.length);
            Collections.addAll(list, strings);
            // 过滤为空的
            inds =
                list.stream().filter(str -> HRStringUtils.isNotEmpty(str)).collect(Collectors.toList());
        }

        // 部门过滤
        DynamicObjectCollection orGs = dataEntity.getDynamicObjectCollection("affiliateadminorg");
        // Each multi-select field stores ids under fbasedataid.id. The filters are ANDed: an
        // object must match every non-empty field. Empty fields don't filter.
        if (!ObjectUtils.isEmpty(orGs)) {
            List<Long> orgId =
                orGs.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
            collect =
                collect.stream().filter(dynamicObject -> orgId.contains(dynamicObject.getLong("affiliateadminorg.id")))
                    .collect(Collectors.toList());
        }
        // 岗位过滤
        DynamicObjectCollection positions = dataEntity.getDynamicObjectCollection("position");
        if (!ObjectUtils.isEmpty(positions)) {
            List<Long> positionId =
                positions.stream().map(position -> position.getLong("fbasedataid.id")).collect(Collectors.toList());
            collect = collect.stream()
                .filter(dynamicObject -> positionId.contains(dynamicObject.getLong("perffilev.position.id")))
                .collect(Collectors.toList());
        }
        // 职务过滤
        DynamicObjectCollection jobs = dataEntity.getDynamicObjectCollection("job");
        if (!ObjectUtils.isEmpty(jobs)) {
            List<Long> jobId =
                jobs.stream().map(job -> job.getLong("fbasedataid.id")).collect(Collectors.toList());
            collect =
                collect.stream().filter(dynamicObject -> jobId.contains(dynamicObject.getLong("perffilev.job.id")))
                    .collect(Collectors.toList());
        }
        // 任职过滤
        DynamicObjectCollection empposrels = dataEntity.getDynamicObjectCollection("empposrel");
        if (!ObjectUtils.isEmpty(empposrels)) {
            List<Long> empposrelId =
                empposrels.stream().map(empposrel -> empposrel.getLong("fbasedataid.id")).collect(Collectors.toList());
            collect =
                collect.stream()
                    .filter(dynamicObject -> empposrelId.contains(dynamicObject.getLong("perffilev.empposrel.id")))
                    .collect(Collectors.toList());
        }
        // An empty result leaves the existing cards untouched and only tells the filter page that
        // nothing matched.
        if (collect.size() > 0) {

            // Set to true when any condition is active, and used to show or hide the filter
            // marker.
            Boolean haveFilter = Boolean.FALSE;
            // 设置缓存，用于再次打开过滤器时展示过滤条件
            if (!ObjectUtils.isEmpty(orGs)) {
                haveFilter = Boolean.TRUE;
                List<Long> orgId =
                    orGs.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
                pageCache.put("affiliateadminorg", SerializationUtils.toJsonString(orgId));
            } else {
                // Null removes a previously cached value, so showFilterFrom does not pass a
                // selection that has since been cleared.
                pageCache.put("affiliateadminorg", null);
            }
            if (!ObjectUtils.isEmpty(positions)) {
                haveFilter = Boolean.TRUE;
                List<Long> positionId = positions.stream()
                    .map(position -> position.getLong("fbasedataid.id")).collect(Collectors.toList());
                pageCache.put("position", SerializationUtils.toJsonString(positionId));
            } else {
                pageCache.put("position", null);
            }
            if (!ObjectUtils.isEmpty(jobs)) {
                haveFilter = Boolean.TRUE;
                List<Long> jobId =
                    jobs.stream().map(job -> job.getLong("fbasedataid.id")).collect(Collectors.toList());
                pageCache.put("job", SerializationUtils.toJsonString(jobId));
            } else {
                pageCache.put("job", null);
            }
            if (!ObjectUtils.isEmpty(empposrels)) {
                haveFilter = Boolean.TRUE;
                List<Long> empposrelId =
                    empposrels.stream().map(empposrel -> empposrel.getLong("fbasedataid.id")).collect(Collectors.toList());
                pageCache.put("empposrel", SerializationUtils.toJsonString(empposrelId));
            } else {
                pageCache.put("empposrel", null);
            }
            if (!ObjectUtils.isEmpty(inds)) {
                haveFilter = Boolean.TRUE;
                pageCache.put("indstatus", indStatus);
            } else {
                pageCache.put("indstatus", null);
            }
            // 设置分录数据
            this.setPersonEntry(taskListMaps, model, collect);
            // 选中第一行
            this.selectPerson(0);
            // 关闭过滤器
            closeFilterView();
            // 根据是否有筛选条件控制 显示筛选按钮
            this.getView().setVisible(haveFilter, new String[] {HAVE_FILTER_AP});
        } else {
            // 无数据,从待办进来的情况不同
            if (!ObjectUtils.isEmpty(filterView)) {
                String isFromPssToDo = (String)this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
                String isFromPlatformTask =
                    (String)this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
                if ("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask)) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", "true");
                    filterView.invokeOperation("nodata", option);
                } else {
                    filterView.invokeOperation("nodata");
                }

                this.getView().sendFormAction(filterView);
            }
        }
        // 设置批量还是全选
        initBatchPersonCart();
        // 刷新全选按钮
        isSelectAll();
    }

    /**
     * 设置分录数据
     * @param taskListMaps
     * @param model
     * @param collect
     */
    private void setPersonEntry(List<Map<String, Object>> taskListMaps, IDataModel model, List<DynamicObject> collect) {
        // Rebuilds the entry from the task list, keeping only tasks whose evaluation object
        // survived the filters. Task order is kept. Exactly one row is created per kept task, and
        // rows are filled by index with the same fields as initPersonCart.
        Map<Long, DynamicObject> objPersonMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : collect) {
            objPersonMap.put(dynamicObject.getLong("id"), dynamicObject);
        }
        // 删除原有的数据，重新设置
        model.deleteEntryData("employeecartentity");
        // 减少新增行，只设置有效行
        List<Map<String, Object>> filterTaskListMaps = new ArrayList<>(16);
        // Tasks are pre-filtered here so the number of created rows matches the number of rows
        // filled.
        for (Map<String, Object> taskListMap : taskListMaps) {
            Long objId = (Long)taskListMap.get("actEvaObjId");
            DynamicObject dynamicObject = objPersonMap.get(objId);
            if (!HRObjectUtils.isEmpty(dynamicObject)) {
                filterTaskListMaps.add(taskListMap);
            }
        }
        model.batchCreateNewEntryRow("employeecartentity", filterTaskListMaps.size());
        // Node types are fetched for the whole unfiltered task list in one call, which covers
        // every kept task.
        List<Long> taskIds = taskListMaps.stream().map(ma -> (Long)ma.get("taskId")).collect(Collectors.toList());
        Map<Long, Long> typeMap = getTypeMap(taskIds);

        for (int index = 0; index < filterTaskListMaps.size(); index++) {
            Long objId = (Long)filterTaskListMaps.get(index).get("actEvaObjId");
            Long taskId = (Long)filterTaskListMaps.get(index).get("taskId");
            // 设置数据，并设置批量状态按钮
            DynamicObject dynamicObject = objPersonMap.get(objId);
            // 判空
            if (HRObjectUtils.isEmpty(dynamicObject)) {
                // The pre-filter already removed such tasks, so this guard does not skip a created
                // row.
                continue;
            }
            model.setValue("taskid", taskId, index);
            // 评价对象
            model.setValue("evalobj", objId, index);
            // 人员id
            model.setValue("employee", dynamicObject.getLong("employee.id"), index);
            // 头像
            model.setValue("headsculpture",
                HRImageUrlUtil.getImageFullUrl(String.valueOf(dynamicObject.getString("employee.headsculpture"))), index);
            // 状态
            setStatus(model, filterTaskListMaps.get(index), index, typeMap);
        }
    }

    /**
     * 设置任务状态
     * @param inds 筛选条件的指标状态
     * @param nodeType 任务节点类型
     * @param status 返回待处理任务状态
     */
    private void setTaskStatus(List<String> inds, Long nodeType, List<String> status) {
        // Turns the indicator status codes chosen in the filter into flow task statuses, appended
        // to status, using the status family of the node type. The "to" status maps to both
        // waiting and processing. For example, choosing the to-confirm and done-confirm codes on a
        // confirm node gives [WAITING, PROCESSING, PROCESSED]. An unknown node type adds nothing.
        if (nodeType.equals(NodeTypeConstants.INDICATOR_FORMULATE)){
            // 指标制定环节
            if (inds.contains(InDStatusEnum.TO_INDICATOR.getStatusCode())) {
                // 待制定指标
                status.add(FlowRuTaskStatusEnum.WAITING.getCode());
                status.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
            }
            if (inds.contains(InDStatusEnum.BACK_INDICATOR.getStatusCode())) {
                // 退回指标
                status.add(FlowRuTaskStatusEnum.RETURNED.getCode());
            }
            if (inds.contains(InDStatusEnum.DONE_INDICATOR.getStatusCode())) {
                // 已制定指标
                status.add(FlowRuTaskStatusEnum.PROCESSED.getCode());
            }
            if (inds.contains(InDStatusEnum.LOSE_INDICATOR.getStatusCode())) {
                // 过期任务
                status.add(FlowRuTaskStatusEnum.EXPIRED.getCode());
            }
        } else if (nodeType.equals(NodeTypeConstants.INDICATOR_AUDIT)){
            // 指标审核节点
            if (inds.contains(AuditStatusEnum.TO_AUDIT.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.WAITING.getCode());
                status.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
            }
            if (inds.contains(AuditStatusEnum.BACK_AUDIT.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.RETURNED.getCode());
            }
            if (inds.contains(AuditStatusEnum.DONE_AUDIT.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.PROCESSED.getCode());
            }
            if (inds.contains(AuditStatusEnum.LOSE_AUDIT.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.EXPIRED.getCode());
            }
        } else if (nodeType.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
            // 指标确认节点
            if (inds.contains(ConfStatusEnum.TO_CONFIRM.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.WAITING.getCode());
                status.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
            }
            if (inds.contains(ConfStatusEnum.DONE_CONFIRM.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.PROCESSED.getCode());
            }
            if (inds.contains(ConfStatusEnum.LOSE_CONFIRM.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.EXPIRED.getCode());
            }
            if (inds.contains(ConfStatusEnum.BACK_AUDIT.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.RETURNED.getCode());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // Routes operations before they run. Batch submit and rollback can cancel the operation
        // through args. The filter cancel, reset and confirm operations are handled fully here on
        // this page. Filter reset clears every cached selection and rebuilds the cards from a
        // fresh query.
        super.beforeDoOperation(args);
        final AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        IPageCache pageCache = this.getPageCache();
        // 批量提交指标
        if (HRStringUtils.equals(operateKey, "assindsubmit")) {

            assindSubmit(args);
        } else if (HRStringUtils.equals(operateKey, "filter_cancel")) {
            // 收缩过滤器
            closeFilterView();
        } else if (HRStringUtils.equals(operateKey, "filter_reset")) {

            // 隐藏筛选按钮
            this.getView().setVisible(Boolean.FALSE, new String[] {HAVE_FILTER_AP});
            // Clearing these keys stops showFilterFrom from passing stale selections the next time
            // the filter page is built.
            pageCache.put("affiliateadminorg", null);
            pageCache.put("job", null);
            pageCache.put("position", null);
            pageCache.put("empposrel", null);
            pageCache.put("indstatus", null);
            // 重新初始化
            initPersonCart(false);
            initBatchPersonCart();
            // 刷新全选按钮
            isSelectAll();
            // 收缩过滤器
            closeFilterView();
        } else if (HRStringUtils.equals(operateKey, "rollback")) {
            // 弹出回退确认框
            showRollBackConfirm(args);
        }

        // Checked separately from the chain above, but the keys are distinct, so one operation
        // still triggers only one branch.
        if (HRStringUtils.equals(operateKey, "filter_confirm")) {
            // 确认筛选
            confirmFilter();
        }

    }

    /**
     * 关闭过滤器
     */
    private void closeFilterView() {

        // Records the filter as closed and sends show=false with a timestamp to the custom
        // control.
        this.getPageCache().put(CUSTOMCONTROLAP, "false");
        CustomControl customcontrol = this.getView().getControl(CUSTOMCONTROLAP);
        Map<String, Object> map = new HashMap<>();
        map.put("show", "false");
        map.put("date", new Date());
        customcontrol.setData(map);
    }

    private void confirmFilter() {

        // Confirming the filter is a full card refresh using the filter page's current values.
        refreshBatchPersonCart();
    }

    private void assindSubmit(BeforeDoOperationEventArgs args) {
        // 只获取选择的人员对应的评价对象
        DynamicObject billObj = this.getModel().getDataEntity(true);
        // Collects the checked rows' evaluation object and task ids, in row order, plus a
        // task-to-object map built from all rows where a later row wins on a duplicate task id. It
        // cancels with a hint when nothing is checked or when the must-input cache is incomplete.
        // Otherwise it runs the server check and either dispatches directly or asks for
        // confirmation.
        DynamicObjectCollection dynamicObjectCollection = billObj.getDynamicObjectCollection("employeecartentity");
        // 分录信息
        List<Long> objIds = dynamicObjectCollection.stream()
            .filter(dynamicObject -> dynamicObject.getBoolean("selectcheck"))
            .map(dyc -> dyc.getLong("evalobj.id")).collect(Collectors.toList());
        // 任务
        List<Long> taskIds = dynamicObjectCollection.stream()
            .filter(dynamicObject -> dynamicObject.getBoolean("selectcheck")).map(dyc -> dyc.getLong("taskid"))
            .collect(Collectors.toList());
        // 任务和评价对象的关系
        Map<Long, Long> taskMap = dynamicObjectCollection.stream()
            .collect(Collectors.toMap(dyc -> dyc.getLong("taskid"),
                dyc -> dyc.getLong("evalobj.id"), (v1, v2) -> v2));
        // With nothing checked, a tip is shown and the operation is cancelled.
        if (ObjectUtils.isEmpty(objIds)) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("请选择数据", "IndicatorMsgBatchPlugin_3", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 区域的数量
        String areaNum = this.getPageCache().get("area_num");

        // Collects every cached "indicatorMustInput_" entry, each a JSON list parsed under its
        // full cache key.
        Map<String, List<String>> indicatorMustInputMap = Maps.newHashMapWithExpectedSize(10);

        Map<String, String> allPageCache = this.getPageCache().getAll();
        if (!HRObjectUtils.isEmpty(allPageCache)){
            for (Map.Entry<String, String> pageCacheEntry : allPageCache.entrySet()) {
                String cacheKey = pageCacheEntry.getKey();
                if (HRStringUtils.isNotEmpty(cacheKey)
                    && cacheKey.startsWith("indicatorMustInput_")){
                    String value = pageCacheEntry.getValue();
                    indicatorMustInputMap.put(cacheKey, JSON.parseObject(value, List.class));
                }
            }
        }

        // The number of collected entries must equal the cached "area_num". For example, area_num
        // "3" with two entries cached cancels with a "still loading, try again" hint, and so does
        // a missing area_num.
        if (HRStringUtils.isEmpty(areaNum) || indicatorMustInputMap.size() != Integer.parseInt(areaNum) ){
            // 必填指标缓存未收集完整，提示稍后重试
            this.getView().showTipNotification(ResManager.loadKDString("页面正在加载中，请稍后重试。",
                "IndicatorMsgBatchPlugin_4", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 校验所选人员是否已制定指标
        ActivityEvaluationObjectApplicationService APP_SERVICE = new ActivityEvaluationObjectApplicationService();
        // The service returns "result", "message" and, when invalid, the evaluation object ids it
        // flagged.
        Map<String, Object> res = APP_SERVICE.batchCheckIndicatorExist(objIds);
        boolean isvalid = (Boolean)res.get("result");
        if (!isvalid) {
            // 弹出由业务提示用户的消息内容
            String message = (String)res.get("message");
            List<Long> actEvalObjIdList = (List<Long>)res.get("actEvalObjIds");
            // The flagged ids are kept in the page cache because the confirm dialog answers in a
            // later request; validateDispatch reads them from there.
            getPageCache().put("verifyEvalObjIds", JSON.toJSONString(actEvalObjIdList));
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("assindsubmit", this));
            args.setCancel(true);
        } else {
            // 下发任务，调用domain提交指标
            validateDispatch(objIds, taskIds, taskMap, indicatorMustInputMap, true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        // Continues a batch submit after the confirm dialog started by assindSubmit. Only a Yes
        // result with callback id "assindsubmit" proceeds.
        super.confirmCallBack(messageBoxClosedEvent);
        // 获取弹出框的回调ID
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 获取选中的内容
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Each condition is required: a different callback id or any other result leaves the
        // submit abandoned.
        if (MessageBoxResult.Yes.equals(result) && HRStringUtils.equals(callBackId, "assindsubmit")) {
            // 批量提交指标
            // 只获取选择的人员对应的评价对象
            DynamicObject billObj = this.getModel().getDataEntity(true);
            DynamicObjectCollection dynamicObjectCollection = billObj.getDynamicObjectCollection("employeecartentity");
            List<Long> objIds = dynamicObjectCollection.stream()
                .filter(dynamicObject -> dynamicObject.getBoolean("selectcheck"))
                .map(dyc -> dyc.getLong("evalobj.id")).collect(Collectors.toList());
            List<Long> taskIds = dynamicObjectCollection.stream()
                .filter(dynamicObject -> dynamicObject.getBoolean("selectcheck")).map(dyc -> dyc.getLong("taskid"))
                .collect(Collectors.toList());
            Map<Long, Long> taskMap =
                dynamicObjectCollection.stream().collect(Collectors.toMap(dyc -> dyc.getLong("taskid"),
                    dyc -> dyc.getLong("evalobj.id"), (v1, v2) -> v2));
            // The selection and must-input map are rebuilt from the current model and cache. The
            // area count check is not repeated, and dispatch runs with doValidate false.
            Map<String, List<String>> indicatorMustInputMap = Maps.newHashMapWithExpectedSize(10);

            Map<String, String> allPageCache = this.getPageCache().getAll();
            if (!HRObjectUtils.isEmpty(allPageCache)){
                for (Map.Entry<String, String> pageCacheEntry : allPageCache.entrySet()) {
                    String cacheKey = pageCacheEntry.getKey();
                    if (HRStringUtils.isNotEmpty(cacheKey)
                        && cacheKey.startsWith("indicatorMustInput_")){
                        String value = pageCacheEntry.getValue();
                        indicatorMustInputMap.put(cacheKey, JSON.parseObject(value, List.class));
                    }
                }
            }
            // 下发任务，调用domain提交指标
            validateDispatch(objIds, taskIds, taskMap, indicatorMustInputMap, false);
        }
    }

    /**
     * 打开弹框，填写回退意见
     * @param args args
     */
    private void showRollBackConfirm(BeforeDoOperationEventArgs args) {
        // 只获取选择的人员对应的评价对象
        DynamicObject billObj = this.getModel().getDataEntity(true);
        // Collects the checked rows' task ids and opens the rollback opinion dialog as a modal,
        // passing the ids as one comma-separated string. The operation is cancelled when nothing
        // is checked.
        DynamicObjectCollection dynamicObjectCollection = billObj.getDynamicObjectCollection("employeecartentity");
        // 任务
        List<Long> taskIdList = dynamicObjectCollection.stream()
                .filter(dynamicObject -> dynamicObject.getBoolean("selectcheck")).map(dyc -> dyc.getLong("taskid"))
                .collect(Collectors.toList());
        // A tip is shown and the operation is cancelled when no row is checked.
        if(ObjectUtils.isEmpty(taskIdList) || taskIdList.isEmpty()){
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择数据", "IndicatorMsgBatchPlugin_3", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        StringBuilder taskIdsSB = new StringBuilder();
        for(Long taskId : taskIdList){
            taskIdsSB.append(taskId).append(",");
        }
        // The trailing comma is cut off. Ids [11, 12] build "11,12," and become "11,12". The empty
        // check above guarantees at least one id, so length - 1 is never negative.
        String taskIdsStr = taskIdsSB.substring(0, taskIdsSB.length() - 1);
        // 打开弹框回退页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("batchTaskIds", taskIdsStr);
        showParameter.setFormId("epa_indicatorback_confirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 从pss待办或平台待办过来时设置有权限
        String isFromPssToDo = (String)this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
        String isFromPlatformTask = (String)this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        showParameter.setCustomParam("isFromPlatformTask", isFromPlatformTask);
        showParameter.setCustomParam("isFromPssToDo", isFromPssToDo);
        // The dialog gets the to-do origin flags, and it opens with rights only when the page came
        // from a PSS to-do or a platform task.
        if ("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask)) {
            showParameter.setHasRight(true);
        }
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // After "batch", it enters batch mode by showing the checkboxes, storing the flag in the
        // cache and computing the bottom panel. After "cance", it leaves batch mode. After the
        // refresh operation, it rebuilds the cards. Both mode changes also update the child page's
        // operation panel.
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // 进入批量
        if (HRStringUtils.equals(BATCH, key)) {
            // 取消分页
            canCelSplitPage();
            // 显示取消按钮
            this.getView().setVisible(Boolean.TRUE, new String[] {BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP});
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_BATCH});
            // Every row's batchselect becomes "1", and "is_batch" is cached as "true" for
            // showSingPerson, initBatchPersonCart and isHideChildrenSubmit.
            setBatch("1");
            this.getPageCache().put("is_batch", Boolean.TRUE.toString());
            // 判断是否展示提交按钮
            showBottomType();
            // 控制子页面处理按钮
            isHideChildrenSubmit();
        } else if (HRStringUtils.equals(CANCE, key)) {
            // 关闭批量按钮、checkbox
            canCelSplitPage();
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP});
            this.getView().setVisible(Boolean.TRUE, new String[] {BTN_BATCH});
            this.getView().updateView("employeecartentity");
            setBatch("0");
            // An empty "is_batch" is how the rest of the code detects normal mode; every check
            // uses emptiness or "true".
            this.getPageCache().put("is_batch", "");
            // 控制子页面处理按钮
            isHideChildrenSubmit();
        } else if (REFRESH_ENTRY.equals(key)) {
            // 回退或者提交后刷新分录
            canCelSplitPage();
            // Reloads the cards after a submit or rollback, keeping the filter page's current
            // selection.
            refreshBatchPersonCart();
        }
    }

    /** 下发任务 */
    private void validateDispatch(List<Long> objIds, List<Long> taskIds, Map<Long, Long> taskMap,
        Map<String, List<String>> indicatorMustInputMap, boolean doValidate) {
        // 序列化关键数据，然后反序列化获取
        Map<String, Object> params = new HashMap<>(16);
        // 评价对象
        params.put("evaluationObjectIds", SerializationUtils.serializeToBase64(objIds));
        // 评价任务
        params.put("taskIds", SerializationUtils.serializeToBase64(taskIds));
        // Every value is Base64-serialized, so the background task receives only strings in its
        // parameter map.
        params.put("taskMap", SerializationUtils.serializeToBase64(taskMap));
        // 以下内容用于校验必填指标录入校验
        params.put("indicatorMustInputMap", SerializationUtils.serializeToBase64(indicatorMustInputMap));
        //verifyEvalObjIds
        String verifyEvalObjIdsStr = this.getPageCache().get("verifyEvalObjIds");
        // Defaults to an empty list when no confirm round cached flagged ids.
        List<Long> verifyEvalObjIds = new ArrayList<>(10);
        if (HRStringUtils.isNotEmpty(verifyEvalObjIdsStr)){
            verifyEvalObjIds = JSON.parseArray(verifyEvalObjIdsStr, Long.class);
        }
        params.put("verifyEvalObjIds", SerializationUtils.serializeToBase64(verifyEvalObjIds));

        // doValidate
        if (doValidate){
            // The flag travels as the string "true" or "false". The direct path sends "true", and
            // the confirmed path sends "false".
            params.put("doValidate", "true");
        }else {
            params.put("doValidate", "false");
        }
        String kdString =
            ResManager.loadKDString("指标制定", "IndicatorMsgBatchPlugin_5", "opmc-epa-formplugin", new Object[0]);
        try {
            // Runs SubmitBatchIndicatorTask with this plugin and the localized title. The
            // SUBMIT_TASK_CLOSE_BACK action id makes closedCallBack receive the result.
            DispatchUtil.dispatch(this, params, SubmitBatchIndicatorTask.class.getName(), kdString, false,
                SUBMIT_TASK_CLOSE_BACK);
        } catch (Exception e) {
            // Any failure from the dispatch is rethrown as a business exception with the system
            // error code.
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }


    /**
     *  控制子页面处理按钮
     */
    private void isHideChildrenSubmit() {
        // The child page's operation panel is visible only outside batch mode and when the child's
        // task is waiting or processing. In batch mode the batch panel on this page is used
        // instead. Nothing happens to the child when its view is not found, but showBatchAp always
        // runs afterwards.
        String pageId = this.getPageCache().get(CHILDREN_PAGE);
        String isBatch = this.getPageCache().get("is_batch");
        // 控制子界面是否显示提交按钮
        IFormView view = this.getView().getView(pageId);
        if (!ObjectUtils.isEmpty(view)) {
            // 根据任务状态判断单据可操作性
            String taskStatus = (String)view.getFormShowParameter().getCustomParam("taskstatus");
            boolean isCanOperation = HRObjectUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode())
                || HRObjectUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode());
            // The double negation reads as: "is_batch" is empty and the task can be operated.
            if (!HRStringUtils.isNotEmpty(isBatch) && isCanOperation) {
                view.setVisible(Boolean.TRUE, new String[] {"opreationap"});
            } else {
                view.setVisible(Boolean.FALSE, new String[] {"opreationap"});
            }
            // 刷新界面
            this.getView().sendFormAction(view);
        }
        // Runs last, so it can hide the batch controls again when no row has status "20" or "30",
        // even right after they were shown.
        showBatchAp();
    }


    /**
     * 设置批量状态
     * @param value
     */
    private void setBatch(String value) {

        // Sets batchselect to the given value on every row and refreshes the entry; "1" and "0"
        // are the only values passed.
        IDataModel model = this.getModel();
        // 获取所有的分录行数据
        DynamicObjectCollection entryEntity = model.getEntryEntity("employeecartentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            model.setValue("batchselect", value, index);
        }
        // 刷新分录
        this.getView().updateView("employeecartentity");
    }

    /**
     * 进入批量模式后控制底部按钮
     */
    private void showBottomType() {

        // Shows the bottom panel for the current step. All three panels are hidden first. The
        // child page's evaluation object gives its formulate flow and the matching process
        // instance, whose current node is cached with its entry sequence. The first row's task
        // then gives the node type, which chooses the panel and is cached for closedCallBack.
        this.getView().setVisible(Boolean.FALSE, new String[] {"formulateap", "auditap", "confirmap"});
        // 子界面的评价对象ID
        String objId = this.getPageCache().get(CHILDREN_OBJ_ID);
        List<Long> objIds = new ArrayList<>(16);
        objIds.add(Long.valueOf(objId));
        // 评价对象查询对应的流程ID
        ActivityEvaluationObjectApplicationService APPLICATION_SERVICE =
            new ActivityEvaluationObjectApplicationService();
        DynamicObject[] billObjs = APPLICATION_SERVICE.queryById("formulateflow", objIds);
        // With no evaluation object found, all three panels stay hidden and no node type is
        // cached.
        if (HRArrayUtils.isEmpty(billObjs)) {
            return;
        }
        DynamicObject billObj = billObjs[0];
        long flowId = billObj.getLong("formulateflow.id");
        FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE =
            new FlowRuProcApplicationService();
        DynamicObject[] dynamicObjects = FLOW_RU_PROC_APPLICATION_SERVICE.queryProcByEvaObjIds(objIds);
        // 过滤出当前流程的实例
        List<DynamicObject> objects = Arrays.stream(dynamicObjects)
            .filter(dynamicObject -> HRObjectUtils.equals(dynamicObject.getLong("flowv.id"), flowId))
            .collect(Collectors.toList());
        // Only process instances of the object's formulate flow count, and the first one is used.
        if (!ObjectUtils.isEmpty(objects)) {
            long currentNode = objects.get(0).getLong("currentnode.id");
            // A current node id of 0 skips caching the node and its entry sequence, but the panel
            // is still chosen.
            if (currentNode != 0) {
                this.getPageCache().put("currentNodeId", String.valueOf(currentNode));
                // 根据流程当前节点实例获取定义节点
                FlowRuNodeBo ruNodeInstance = FLOW_RU_PROC_APPLICATION_SERVICE.getRuNodeInstance(currentNode);
                DynamicObject flowDefNode = ruNodeInstance.getFlowDefNode();
                String entrySeq = flowDefNode.getString("entryseq");
                this.getPageCache().put("entryseq", entrySeq);
            }
            // 根据节点类型显示不同内容
            DynamicObjectCollection entryEntity =
                this.getModel().getEntryEntity("employeecartentity");
            if (!ObjectUtils.isEmpty(entryEntity)) {
                // The node type comes from the first row's task alone and is applied to the whole
                // batch.
                long taskId = entryEntity.get(0).getLong("taskid");
                Long typeId = FLOW_RU_PROC_APPLICATION_SERVICE.queryDefNodeByTaskId(taskId);
                if (typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"formulateap"});
                } else if (typeId.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"auditap"});
                } else if (typeId.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"confirmap"});
                }
                // Overwritten on each call; closedCallBack picks the result message by this value.
                this.getPageCache().put("nodeTypeId", String.valueOf(typeId));
            }
        }
    }

    /**
     * 获取页面从哪一块点进来的
     * @return 待办/已办
     */
    private String getPageResource(){
        // Returns the "status" parameter the page was opened with. Only "done" is checked in this
        // code; it switches the queries and defaults to completed tasks.
        return (String) this.getView().getFormShowParameter().getCustomParam("status");
    }
}
