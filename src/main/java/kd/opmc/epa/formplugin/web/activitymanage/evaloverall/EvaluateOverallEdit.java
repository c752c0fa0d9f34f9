/*
 * Drives a batch overall-evaluation grid. The form is opened with a batchTaskId, loads the current
 * user's workflow tasks from that batch, draws dynamic node-score and summary columns, and fills
 * one grid row per task. The user can edit the score (ose), level (ole) and eval, then save,
 * submit, reject, batch-evaluate or copy the previous node's score. Data flows from getTaskList
 * through initEvalOverlEntry, assembleData and addEntryRowAndSetInitData. Every toolbar action
 * re-queries task status from the server before acting and rebuilds the grid afterwards. State
 * shared between calls lives in the page cache (sumperflevel, isgradecompute, iscotask, coTaskMap,
 * cacheKey) and in the isShowLevel custom parameter.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import com.alibaba.fastjson.JSON;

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
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.domain.evaloverall.entity.EvalRecordwithPrevTaskDto;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.utils.EvaluteOverallDrawEntryUtil;
import kd.opmc.epa.formplugin.web.utils.LevelStatUtils;
import kd.opmc.epa.formplugin.web.utils.permission.CommonUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

/**
 * Form plugin that also listens to pager clicks and grid data binding. Cell colours and per-row
 * locks are set by row index, so they are reapplied each time the grid rows are redrawn.
 */
public final class EvaluateOverallEdit extends HRDataBaseEdit implements PagerClickListener, EntryGridBindDataListener {

    /**
     * Toolbar control key. registerListener attaches item-click handling to it, so every button
     * below reaches itemClick.
     */
    private static final String TOOLBAR = "toolbarap";
    /**
     * Toolbar item keys matched in itemClick. REJECT, CLOSE, EXPAND, COLLAPSE and SYNCSCORE also
     * serve as control keys that initToolBar and expandEvalNodes show or hide.
     */
    private static final String SUBMIT = "submit";
    private static final String REJECT = "reject";
    private static final String SAVE = "save";
    private static final String BATCHEVAL = "batcheval";
    private static final String VIEWWF = "viewwf";
    private static final String REFRESH = "refresh";
    private static final String CLOSE = "close";
    private static final String EXPAND = "expand";
    private static final String COLLAPSE = "collapse";
    private static final String SYNCSCORE = "syncscore";
    /**
     * expandEvalNodes toggles exactly the columns node1 through node18. assembleData writes one
     * nodeN key per node result it receives, so any column past this count is never toggled.
     */
    private static final int MAX_NODES = 18;
    /**
     * Label controls that initActivityInfo fills with the activity name, the evaluation period and
     * the assessment scope name, in that order.
     */
    private static final String ACAP = "acap";
    private static final String PERIODAP = "periodap";
    private static final String SCHEMEAP = "schemeap";
    /**
     * Close-callback action ids. closedCallBack uses them to tell a returning reject dialog from a
     * returning batch-eval dialog.
     */
    private static final String EPA_EVALOVERALL_REJECT = "epa_evaloverall_reject";
    private static final String EPA_EVALOVERALL_EVAL = "epa_evaloverall_eval";
    private static final String DETAIL = "detail";
    /**
     * closedCallBack recognises this action id but takes no action for it.
     */
    private static final String SUBMIT_TASK_CLOSE_BACK = "submit_task_close_back";
    /**
     * 批量处理失败信息类型：已处理
     */
    private static final String FAIL_PROCESSED_KEY = "processed";
    /**
     * 批量处理失败信息类型：已退回
     */
    private static final String FAIL_RETURNED_KEY = "returned";
    /**
     * 批量处理失败信息类型：已失效
     */
    private static final String FAIL_EXPIRED_KEY = "expired";
    /**
     * 批量处理失败信息类型：未激活
     */
    private static final String FAIL_NOTACTIVE_KEY = "notactive";
    /**
     * 批量处理失败信息类型：必填项未填写
     */
    private static final String FAIL_MUSTINPUT_KEY = "mustinput";


    /**
     * Written to only on the failure path of genHostTaskRecord.
     */
    private static final Log LOG = LogFactory.getLog(EvaluateOverallEdit.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Runs before the form exists and decides whether it may open: it cancels when the user
        // has no open tasks in the batch, or when none of them passes the service check.
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();
        // The platform-task permission flag is set first. setHasRight(true) below overrides the
        // form's right flag in every case, so opening is gated only by the task checks that
        // follow.
        CommonUtils.setHasRightForPlatformTask(e);
        List<Map<String, Object>> taskList = getTaskList(parameter);
        parameter.setHasRight(true);
        // An empty list covers two cases: no batchTaskId parameter, since getTaskList then returns
        // an empty list, and no task in a waiting, processing, processed or returned state for
        // this user.
        if (ObjectUtils.isEmpty(taskList)) {
            // The expired-task query only chooses which of the two expiry message resources is
            // shown. Either way the open is cancelled.
            List<Map<String, Object>> expiredTaskList = getExpiredTaskList(parameter);
            if (ObjectUtils.isEmpty(expiredTaskList)) {
                e.setCancelMessage(ResManager.loadKDString("任务已失效。", "EvaluateOverallEdit_16", "opmc-epa-formplugin",
                                new Object[0]));
            } else {
                e.setCancelMessage(ResManager.loadKDString("该任务已失效。", "EvaluateOverallEdit_1", "opmc-epa-formplugin",
                                new Object[0]));
            }
            e.setCancel(true);
            return;
        }
        // The detail maps are expected to carry the task id as a Long under taskId. The same key
        // is read by every later method.
        List<Long> taskIdList = taskList.stream().map(task -> (Long) task.get("taskId")).collect(Collectors.toList());
        List<Boolean> validateAllList = new ArrayList<>(10);
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        // Each task is checked separately and only the Boolean half of the pair is kept; the
        // message half is ignored.
        for (Long tid : taskIdList) {
            Pair<Boolean, String> checkResult = APP_SERVICE.checkTaskInfo(tid);
            validateAllList.add(checkResult.getKey());
        }
        // The form opens when at least one task passes. For example, three tasks checking false,
        // true, false still open the form; all false cancels it.
        if (!validateAllList.contains(Boolean.TRUE)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("该任务已失效。", "EvaluateOverallEdit_48", "opmc-epa-formplugin",
                            new Object[0]));
        }

    }

    @Override
    public void registerListener(EventObject e) {
        // Both listeners must be registered here, before the grid first binds, so
        // entryGridBindData already fires for the initial data load.
        super.registerListener(e);
        // 添加工具条监听事件
        this.addItemClickListeners(TOOLBAR);
        //注册分录数据绑定监听
        EntryGrid grid = this.getControl("entryentity");
        grid.addDataBindListener(this);
    }

    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        //初始化单元格字体颜色和是否可编辑
        initCellFontColorAndEditable();
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // The interface's default handling runs first; then styling is reapplied to whatever rows
        // the grid now holds.
        EntryGridBindDataListener.super.entryGridBindData(e);
        //初始化单元格字体颜色和是否可编辑
        initCellFontColorAndEditable();
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // Builds the dynamic grid columns before the form renders. Person-info and summary fields
        // come from the first task only, while node columns come from the whole task list. Nothing
        // is drawn when the batch yields no tasks.
        super.loadCustomControlMetas(e);
        //绘制动态字段
        FormShowParameter parameter = (FormShowParameter) e.getSource();
        List<Map<String, Object>> taskList = getTaskList(parameter);
        if (!taskList.isEmpty()) {
            Long taskId = (Long) taskList.get(0).get("taskId");
            ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
            //员工信息字段
            List<Map<String, Object>> employeeInfoFields = APP_SERVICE.queryOverallPersonInfoFields(taskId);
            //节点评估字段
            List<Map<String, Object>> evalObjNodeFields = APP_SERVICE.queryEvalObjNodes(taskList);
            //汇总维度
            List<Map<String, Object>> sumConfFields = APP_SERVICE.querySumConf(taskId);
            //是否显示绩效等级
            boolean isShowLevel = false;
            // The level column counts as shown only when some summary config entry has the id
            // "ole". The loop stops at the first match.
            for(Map<String, Object> sumConfField : sumConfFields) {
            	if("ole".equals(sumConfField.get("id"))) {
            		isShowLevel = true;
            		break;
            	}
            }
            // Stored as a custom parameter so that propertyChanged can read it later, when the ole
            // cell changes, without querying the service again.
            parameter.getCustomParams().put("isShowLevel", isShowLevel);
            //组装数据融入一个列表
            List<Map<String, Object>> entryFields = EvaluteOverallDrawEntryUtil.assembleToListFields(evalObjNodeFields,
                    sumConfFields);
            //进行绘制
            EvaluteOverallDrawEntryUtil.drawDynamicEntry(e, employeeInfoFields, entryFields);
        }
    }

    /**
     * 字段值自动计算绩效等级
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles any cell edit in three stages. An ose change triggers range checking and level
        // calculation, and an ole change may refresh level statistics. In every case a waiting
        // task is then moved to processing and the edited row is saved at once.
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        getTaskList(parameter);
        // Only the first entry of the change set is read. The row handled is the grid's current
        // row, looked up from the model rather than taken from the change data.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        int currentRow = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject rowObj = entries.get(currentRow);
        if (HRStringUtils.equals("ose", name)) {
            BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
            // The task id comes from the row itself. Rows of one batch can belong to different
            // tasks, so the task must be read per row.
            Long taskId = rowObj.getLong("flowrutask.id");
            //开始计算
            if (!HRObjectUtils.isEmpty(newValue)) {
                Long actEvalObjId = rowObj.getLong("actevalObj.id");
                calOle(taskId,actEvalObjId,newValue,oldValue,currentRow);
            }
        } else if (HRStringUtils.equals("ole", name)) {
        	// The flag is unboxed directly, so it relies on loadCustomControlMetas having stored
        	// it.
        	boolean isShowLevel = (boolean)this.getView().getFormShowParameter().getCustomParam("isShowLevel");
        	if(isShowLevel){
        		//有汇总绩效等级时刷新绩效等级统计
                Long sumperflevel = Long.valueOf(this.getPageCache().get("sumperflevel"));
                if(sumperflevel != 0) {
                	String newValue = (String) changeData.getNewValue();
                    String oldValue = (String) changeData.getOldValue();
                    // Both the previous and the new level are handed over, so the level statistics
                    // panel can be updated for this one edit without recounting the grid.
                    LevelStatUtils.refreshLevelStat(this.getView(), newValue, oldValue);
                }
        	}
        	
        }
        // Runs for every changed property, not only ose and ole. Any edit to a waiting row
        // therefore marks its task as processing.
        changeTaskStatus(rowObj, currentRow);
        int currentIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        // The row is taken from the full data entity at the current index and wrapped in a fresh
        // collection. This way saveSumRecord persists only the row just edited.
        DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("entryentity");
        DynamicObjectCollection dyObjs = new DynamicObjectCollection();
        dyObjs.add(dynamicObjects.get(currentIndex));
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        APP_SERVICE.saveSumRecord(dyObjs);
    }

    private void changeTaskStatus(DynamicObject rowObj, int currentRow) {
        // Only a row whose taskstatus code equals WAITING is promoted. Rows in any other status,
        // or a null row, are left untouched.
        if (rowObj != null) {
            Object taskstatus = rowObj.get("taskstatus");
            if (!HRObjectUtils.isEmpty(taskstatus)
                    && HRStringUtils.equals(taskstatus.toString(), FlowRuTaskStatusEnum.WAITING.getCode())) {
                Long taskId = rowObj.getLong("flowrutask.id");
                ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
                // The server-side task is switched first; the taskstatus cell is updated
                // afterwards so that the grid matches the server.
                APP_SERVICE.processTask(Collections.singletonList(taskId));
                //修改面板
                this.getModel().setValue("taskstatus", FlowRuTaskStatusEnum.PROCESSING.getCode(), currentRow);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        this.getView().getFormShowParameter();
        String key = evt.getItemKey();
        // Dispatches on the toolbar item key. Keys not listed here fall through the switch with no
        // action.
        switch (key) {
            case SUBMIT:
                submitTask();
                break;
            case REJECT:
                rejectTask();
                break;
            case SAVE:
                saveSumAreaRecord();
                break;
            case BATCHEVAL:
                batchEval();
                break;
            case VIEWWF:
                viewWF();
                break;
            case CLOSE:
                this.getView().close();
                break;
            case EXPAND:
                expandEvalNodes(true);
                break;
            case COLLAPSE:
                expandEvalNodes(false);
                break;
            case SYNCSCORE:
                syncPrevNodeScore();
                break;
        }

    }
    /**
     * 功能描述：同上一节点	
     */
    private void syncPrevNodeScore() {
    	// Copies each selected row's score from the previous node column into ose, computes the
    	// level when the node is configured for it, saves the rows, marks their tasks processing,
    	// and reloads the grid. Nothing happens when the batch has no tasks.
    	FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Map<String, Object>> taskList = getTaskList(parameter);
        if (!taskList.isEmpty()) {
        	//批量执行
            EntryGrid grid = this.getControl("entryentity");
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            //分录中全部待办任务id
            List<Long> taskIdList = entity.stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
            //1.批量查询待办任务信息
            ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
            DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
            if(taskObjs!=null && taskObjs.length>0) {
            	// The first returned task decides three things for all selected rows: whether
            	// grades are computed, which score system and level dimension apply, and which
            	// node index is used.
            	long taskId = taskObjs[0].getLong("id");
                //任务是否计算绩效等级
                NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
                Boolean isgradecompute = roleConfig.getIsgradecompute();
                //评分体系id
                long scoreSystemId = 0;
                //绩效等级维度
                DynamicObject sumPerfLevel = null;
                // Grade computation needs both a score system and a level dimension on the
                // assessment form. Without either, scoreSystemId stays 0 and sumPerfLevel stays
                // null, and the level step below is skipped.
                if(isgradecompute) {
                	//评估单
                	DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
                	if (assessForm.getDynamicObject("scoresystem") != null && assessForm.getDynamicObject("sumperflevel") != null) {
            	    	scoreSystemId = assessForm.getLong("scoresystem.id");
            	    	long sumPerfLevelId = assessForm.getLong("sumperflevel.id");
            	    	sumPerfLevel = APP_SERVICE.queryPerfLevelById(sumPerfLevelId);
                    }
                	
                }
                //当前节点索引
                long nodeIndex = taskObjs[0].getInt("flowrunode.index");
                //2.构建taskMap
                Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs).collect(
                        Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
                //选中的行
                DynamicObject[] objs = grid.getEntryData().getDataEntitys();
                int[] selectRows = grid.getSelectRows();
                // The empty-selection check runs only after the task and config queries, and
                // returns before anything is written.
                if (selectRows == null || selectRows.length <= 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。",
                                    "EvaluateOverallEdit_0", "opmc-epa-formplugin", new Object[0]));
                    return;
                }
                DynamicObjectCollection dyObjs = new DynamicObjectCollection();
                //已处理
                List<String> processedList = new ArrayList<>(10);
                //已退回
                List<String> returnedList = new ArrayList<>(10);
                //已失效
                List<String> expiredList = new ArrayList<>(10);
                //未激活
                List<String> notActiveList = new ArrayList<>(10);
                for (int selectRow : selectRows) {
                    DynamicObject rowObj = objs[selectRow];
                    //待办
                    DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                    Long selectTaskId = flowrutask.getLong("id");
                    //姓名 工号
                    String name = rowObj.getString("name");
                    String number = rowObj.getString("number");
                    // Status is read from the freshly queried task record, not from the grid cell,
                    // so a change made elsewhere since the grid loaded is respected.
                    DynamicObject task = taskMap.get(selectTaskId);
                    //待办任务状态
                    String taskStatusStr = task.getString("taskstatus");
                    FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
                    //任务状态为【已处理】、【已退回】、【已失效】或【未激活】
                    if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)
                            || FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)
                            || FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)
                            || FlowRuTaskStatusEnum.NOT_ACTIVE.equals(taskStatus)) {
                        processedList.add(ResManager
                                .loadKDString("{0}（{1}）：状态为“待评估、评估中”的任务才能“同上一节点”操作。", "EvaluateOverallEdit_58",
                                        "opmc-epa-formplugin", new Object[]{name, number}));
                    } else if (FlowRuTaskStatusEnum.WAITING.equals(taskStatus) || FlowRuTaskStatusEnum.PROCESSING.equals(taskStatus)) {
                        //任务状态为【待评估】 或者【评估中】
                    	//获取上一节点综合得分
                    	BigDecimal prevNodeScore = rowObj.getBigDecimal("node" + (nodeIndex-1));
                    	//设置当前节点本期得分
						rowObj.set("ose", prevNodeScore);	
						// The level is recalculated only when grade computation is on and both
						// configuration values were found. An empty result keeps the row's current
						// ole.
						if(isgradecompute && scoreSystemId != 0 && sumPerfLevel != null) {
							//绩效等级赋值
							String ole = calcLevel(prevNodeScore, sumPerfLevel, scoreSystemId);
							if (HRStringUtils.isNotEmpty(ole)) {
								rowObj.set("ole", ole);
							}	
		                }
                        dyObjs.add(rowObj);
                    }
                }
               //保存成功
                if (processedList.isEmpty() && returnedList.isEmpty() && expiredList.isEmpty() && notActiveList.isEmpty()) {
                    //调用apps存档地法
                	APP_SERVICE.saveSumRecord(dyObjs);
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("保存成功。", "EvaluateOverallEdit_3", "opmc-epa-formplugin",
                                    new Object[0]));
                } else if (selectRows.length == 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能“同上一节点”操作。", "EvaluateOverallEdit_59", "opmc-epa-formplugin",
                            new Object[0]));
                    return;
                } else if (selectRows.length == processedList.size() || selectRows.length == returnedList.size()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能“同上一节点”操作。", "EvaluateOverallEdit_59", "opmc-epa-formplugin",
                            new Object[0]));
                    return;
                } else {
                    //未全部成功
                    Map<String, Object> failMap = new HashMap<>(16);
                    failMap.put(FAIL_PROCESSED_KEY, processedList);
                    failMap.put(FAIL_RETURNED_KEY, returnedList);
                    failMap.put(FAIL_EXPIRED_KEY, expiredList);
                    failMap.put(FAIL_NOTACTIVE_KEY, notActiveList);
                    // A mixed result: for example, 5 selected rows with 2 closed give success 3.
                    // The summary dialog shows 5 and 3, and only the 3 updated rows are saved.
                    int success = selectRows.length - processedList.size() - returnedList.size()
                                    - expiredList.size() - notActiveList.size();
                    showBatchForm(selectRows.length, success, failMap, ResManager.loadKDString("同上一节点",
                            "EvaluateOverallEdit_60", "opmc-epa-formplugin", new Object[0]));
                    //调用apps存档地法
                    if (success != 0) APP_SERVICE.saveSumRecord(dyObjs);
                }
                //调用apps处理方法
                List<Long> successTaskIdList = (List) dyObjs.stream()
                        .map(obj -> obj.getLong("flowrutask.id"))
                        .collect(Collectors.toList());
                APP_SERVICE.processTask(successTaskIdList);
                List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                // The grid is rebuilt from server data with isInit false, so an empty result would
                // clear the rows.
                this.initEvalOverlEntry(entryTaskIdList, false);
            }
            this.getView().updateView("entryentity");
        }
	}
    /**
     * 功能描述：根据得分和评分绩效映射计算绩效等级（ole）
     */
    private String calcLevel(BigDecimal ose,DynamicObject sumPerfLevel,long scoreSystemId) {
    	//根据评分体系id获取评分绩效映射
		DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
		// Maps a score to a level seq through the level dimension's score-map entries. It uses the
		// first entry whose score system matches the given id, and returns an empty string
		// whenever no level can be derived.
		DynamicObject scoreMapDy = scoreMapEntry.stream().filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId).findFirst()
				.orElse(null);
		if(scoreMapDy == null) {
			return "";
		}
		String levelScoreMap = scoreMapDy.getString("levelscoremap");
		// A mapping whose levelscoremap equals the code "20" yields no level at all.
		if (HRStringUtils.equals(levelScoreMap, "20")) {
			return "";
		}
		// 根据分值区间 计算绩效等级
		DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
		// Bands are scanned in stored order and the first band that matches wins, so overlapping
		// bands resolve by their order.
		for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
			BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
			String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
			String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
			BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
			// 判断最大值
			boolean maxCompare = true;
			// A null or zero maximum leaves the band with no upper bound. Code "10" compares
			// strictly, code "20" inclusively, and any other code leaves the bound unchecked.
			if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
				if (HRStringUtils.equals(scoreMaxOperation, "10")) {
					maxCompare = maxScore.compareTo(ose) > 0;
				} else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
					maxCompare = maxScore.compareTo(ose) >= 0;
				}
			}
			// 判断最小值
			boolean minCompare = true;
			// The minimum works the same way, so a zero minimum accepts any score under the
			// maximum, negatives included. Example: score 85 with min 80 (code "20") and max 90
			// (code "10") passes both tests, while 90 fails the strict maximum and moves on to the
			// next band.
			if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
				if (HRStringUtils.equals(scoreMinOperation, "10")) {
					minCompare = ose.compareTo(minScore) > 0;
				} else if (HRStringUtils.equals(scoreMinOperation, "20")) {
					minCompare = ose.compareTo(minScore) >= 0;
				}
			}
			//赋值
			if (maxCompare && minCompare) {
				// The band's seq is returned as a string and is what gets written into ole.
				return scoreLevelMap.getString("seq");
			}
		}
		return "";
    }

	/**
	 * Shows or hides every node column, then swaps the expand and collapse buttons so that only
	 * the opposite action stays visible.
	 */
	private void expandEvalNodes(boolean isExpand) {
        for (int i = 0; i < MAX_NODES; i++) {
            this.getView().setVisible(isExpand, new String[]{"node" + (i + 1)});
        }
        if (isExpand) {
            this.getView().setVisible(false, new String[]{"expand"});
            this.getView().setVisible(true, new String[]{"collapse"});
        } else {
            this.getView().setVisible(true, new String[]{"expand"});
            this.getView().setVisible(false, new String[]{"collapse"});
        }
    }
    

    @Override
    public void beforeBindData(EventObject e) {
        // Column freezing is applied before data binding, so the grid is drawn with the name and
        // number columns already fixed.
        super.beforeBindData(e);
        //设置哪几列冻结
        this.freezeEntryCol();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Sets the platform page-cache switch BOS.setRowDataByNumberAutoAddRow to "false" before
        // any rows are written.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Map<String, Object>> taskList = getTaskList(parameter);
        // Order matters. The level statistics panel is initialised before initEvalOverlEntry,
        // whose assembleData pushes the first counts. The co-task map is cached last, and
        // genHostTaskRecord reads it later on submit.
        if (!taskList.isEmpty()) {
            //初始化绩效等级维度
            LevelStatUtils.initLevelStatFlex(this.getView(),(Long)taskList.get(0).get("taskId"));
            //初始化活动相关信息
            initActivityInfo(taskList);
            //初始化个人总体评估界面
            initEvalOverlEntry(taskList, true);
            //工具条
            initToolBar(taskList);
            //缓存协同父子任务Map
            cacheCoTaskMap(taskList);
        }
    }

    /**
     * 如果是协同任务，则缓存父子任务映射关系
     *
     * @param taskList
     */
    private void cacheCoTaskMap(List<Map<String, Object>> taskList) {
        // Co-task mode is decided by the first task alone. The map from child task id to its
        // hosttask id is stored as JSON in the page cache, because page cache values are strings.
        if (taskList != null && taskList.size() > 0) {
            Object isCotask = taskList.get(0).get("iscotask");
            if (isCotask != null && HRStringUtils.equals(isCotask.toString(), "true")) {
                this.getPageCache().put("iscotask", "true");
                Map<Long, Long> coTaskMap = taskList.stream()
                        .collect(Collectors.toMap(task -> (Long) task.get("taskId"), task -> (Long) task.get("hosttask"), (v1, v2) -> v2));
                if (coTaskMap != null) {
                    this.getPageCache().put("coTaskMap", JSON.toJSONString(coTaskMap));
                }
            }
        }
    }

    /**
     * 功能描述：freeze entryentity
     */
    private void freezeEntryCol() {
        // Pins the name and number columns of the grid. A missing grid control is ignored.
        EntryGrid entryGrid = getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.setColumnProperty("name", "isFixed", true);
            entryGrid.setColumnProperty("number", "isFixed", true);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // When a cacheKey exists in the page cache, the shared "epa" application cache loses both
        // that key and the key with "pageId" appended, and the page-cache entry is removed too. An
        // empty or absent key does nothing.
        String cacheKey = this.getPageCache().get("cacheKey");
        if (HRStringUtils.isNotEmpty(cacheKey)) {
            IHRAppCache cache = HRAppCache.get("epa");
            cache.remove(cacheKey);
            cache.remove(cacheKey + "pageId");
            this.getPageCache().remove(cacheKey);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
    	// No handling beyond the base class.
    	super.customEvent(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Routes dialog results by action id. The reject and eval branches both re-check status at
        // callback time, apply changes to eligible rows, and report failures through
        // showBatchForm.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        switch (actionId) {
            //退回
            case EPA_EVALOVERALL_REJECT:
                // Does nothing when the dialog returned no data.
                if (!HRObjectUtils.isEmpty(returnData)) {
                    Map<String, Object> data = (Map<String, Object>) returnData;
                    List<Long> taskIdList = new ArrayList<>(10);
                    String reason = (String) data.get("reason");
                    EntryGrid grid = this.getControl("entryentity");
                    DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
                    // The selection is read again now, at callback time, so rows selected after
                    // rejectTask opened the dialog are the ones processed.
                    int[] selectRows = grid.getSelectRows();
                    //已处理
                    List<String> processedList = new ArrayList<>(10);
                    //已退回
                    List<String> returnedList = new ArrayList<>(10);
                    //已失效
                    List<String> expiredList = new ArrayList<>(10);
                    //未激活
                    List<String> notActiveList = new ArrayList<>(10);
                    //查询得到待办任务id
                    List<Long> selectedTaskIdList = new ArrayList<>(10);
                    for (int selectRow : selectRows) {
                        DynamicObject rowObj = (DynamicObject) entity.get(selectRow);
                        DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                        selectedTaskIdList.add(flowrutask.getLong("id"));
                    }
                    //查询得到状态Map
                    Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);
                    for (int row : selectRows) {
                        DynamicObject dynamicObject = (DynamicObject) entity.get(row);
                        Long tId = dynamicObject.getLong("flowrutask.id");
                        String taskStatusStr = taskStatusMap.get(tId);
                        //姓名 工号
                        String name = dynamicObject.getString("name");
                        String number = dynamicObject.getString("number");
                        // A status code that maps to no known status falls into the final else
                        // branch, and that task is rolled back.
                        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
                        if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
                            processedList.add(ResManager.loadKDString("{0}（{1}）：任务已评估，不支持退回。",
                                    "EvaluateOverallEdit_8", "opmc-epa-formplugin", new Object[]{name, number}));
                        } else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
                            returnedList.add(ResManager.loadKDString("{0}（{1}）：任务已退回。",
                                    "EvaluateOverallEdit_9", "opmc-epa-formplugin", new Object[]{name, number}));
                        } else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                            expiredList.add(ResManager.loadKDString("{0}（{1}）：任务已失效，不支持退回。",
                                    "EvaluateOverallEdit_15", "opmc-epa-formplugin", new Object[]{name, number}));
                        } else if (FlowRuTaskStatusEnum.NOT_ACTIVE.equals(taskStatus)) {
                            notActiveList.add(ResManager.loadKDString("{0}（{1}）：任务未激活，不支持退回。",
                                    "EvaluateOverallEdit_64", "opmc-epa-formplugin", new Object[]{name, number}));
                        } else {
                            taskIdList.add((long) dynamicObject.getLong("flowrutask.id"));
                        }
                    }
                    //返回处理结果
                    String successMsg = ResManager.loadKDString("退回成功。", "EvaluateOverallEdit_11",
                            "opmc-epa-formplugin", new Object[0]);
                    // When every selected task is eligible, all of them are rolled back with the
                    // entered reason, the grid is reloaded and a success message is shown.
                    if (returnedList.isEmpty() && processedList.isEmpty() && expiredList.isEmpty() && notActiveList.isEmpty()) {
                        List<RollbackParamBo> rollbackParamBoList = assembleRollbackParam(taskIdList, reason);
                        APP_SERVICE.rollbackToLastNodeOrRole(rollbackParamBoList);
                        List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                        this.initEvalOverlEntry(entryTaskIdList, false);
                        this.getView().showSuccessNotification(successMsg);
                    } else {
                        Map<String, Object> failMap = new HashMap<>(16);
                        failMap.put(FAIL_PROCESSED_KEY, processedList);
                        failMap.put(FAIL_RETURNED_KEY, returnedList);
                        failMap.put(FAIL_EXPIRED_KEY, expiredList);
                        failMap.put(FAIL_NOTACTIVE_KEY, notActiveList);
                        // Success is the selected count minus all failures. For example, 4
                        // selected rows with 1 processed and 1 expired give success 2.
                        int success = selectRows.length - processedList.size() - returnedList.size() - expiredList.size() - notActiveList.size();
                        showBatchForm(selectRows.length, success, failMap, ResManager.loadKDString("批量退回。", "EvaluateOverallEdit_29", "opmc-epa-formplugin", new Object[0]));
                        //调用apps处理方法
                        if (success != 0) {
                            List<RollbackParamBo> rollbackParamBoList = assembleRollbackParam(taskIdList, reason);
                            APP_SERVICE.rollbackToLastNodeOrRole(rollbackParamBoList);
                        }
                        List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                        this.initEvalOverlEntry(entryTaskIdList, false);
                    }
                }
                break;
            //评估
            case EPA_EVALOVERALL_EVAL:
                // Applies one set of values from the batch dialog (ose, ole and eval) to every
                // selected row that is still waiting or processing.
                if (!HRObjectUtils.isEmpty(returnData)) {
                    Map<String, Object> data = (Map<String, Object>) returnData;
                    //获取批量评估弹窗返回数据
                    BigDecimal ose = (BigDecimal) data.get("ose");
                    String ole = (String) data.get("ole");
                    // A null or empty level is stored as an empty string, so the ole cell is never
                    // set to null.
                    if (HRStringUtils.isEmpty(ole)) ole = "";
                    String eval = (String) data.get("eval");
                    EntryGrid grid = this.getControl("entryentity");
                    DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
                    int[] selectRows = grid.getSelectRows();
                    DynamicObjectCollection dyObjs = new DynamicObjectCollection();
                    //已处理
                    List<String> processedList = new ArrayList<>(10);
                    //已退回
                    List<String> returnedList = new ArrayList<>(10);
                    //已失效
                    List<String> expiredList = new ArrayList<>(10);
                    //未激活
                    List<String> notActiveList = new ArrayList<>(10);
                    //查询得到待办任务id
                    List<Long> selectedTaskIdList = new ArrayList<>(10);
                    for (int selectRow : selectRows) {
                        DynamicObject rowObj = (DynamicObject) entity.get(selectRow);
                        DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                        selectedTaskIdList.add(flowrutask.getLong("id"));
                    }
                    //查询得到状态Map
                    Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);
                    for (int row : selectRows) {
                        DynamicObject evalSumObj = (DynamicObject) entity.get(row);
                        String name = evalSumObj.getString("name");
                        String number = evalSumObj.getString("number");
                        Long tId = evalSumObj.getLong("flowrutask.id");
                        String taskStatusStr = taskStatusMap.get(tId);
                        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
                        if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
                            processedList.add(ResManager.loadKDString("{0}（{1}）：任务已评估，不支持批量评估。",
                                    "EvaluateOverallEdit_25", "opmc-epa-formplugin", new Object[]{name, number}));
                        } else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
                            returnedList.add(ResManager.loadKDString("{0}（{1}）：任务已退回，不支持批量评估。",
                                    "EvaluateOverallEdit_26", "opmc-epa-formplugin", new Object[]{name, number}));
                        } else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                            expiredList.add(ResManager.loadKDString("{0}（{1}）：任务已失效，不支持批量评估。",
                                    "EvaluateOverallEdit_27", "opmc-epa-formplugin", new Object[]{name, number}));
                        } else if (FlowRuTaskStatusEnum.NOT_ACTIVE.equals(taskStatus)) {
                            notActiveList.add(ResManager.loadKDString("{0}（{1}）：任务未激活，不支持批量评估。",
                                    "EvaluateOverallEdit_62", "opmc-epa-formplugin", new Object[]{name, number}));
                        } else if (FlowRuTaskStatusEnum.WAITING.equals(taskStatus) || FlowRuTaskStatusEnum.PROCESSING.equals(taskStatus)) {
                            evalSumObj.set("ose", ose);
                            evalSumObj.set("ole", ole);
                            evalSumObj.set("eval", eval);
                            dyObjs.add(evalSumObj);

                        }
                    }
                    //返回处理结果
                    if (returnedList.isEmpty() && processedList.isEmpty() && expiredList.isEmpty() && notActiveList.isEmpty()) {
                        //调用apps存档地法
                        APP_SERVICE.saveSumRecord(dyObjs);
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EvaluateOverallEdit_3", "opmc-epa-formplugin", new Object[0]));
                    } else {
                        Map<String, Object> failMap = new HashMap<>(16);
                        failMap.put(FAIL_PROCESSED_KEY, processedList);
                        failMap.put(FAIL_RETURNED_KEY, returnedList);
                        failMap.put(FAIL_EXPIRED_KEY, expiredList);
                        failMap.put(FAIL_NOTACTIVE_KEY, notActiveList);
                        // The dialog receives total and success counts. The save afterwards is
                        // skipped when no row succeeded.
                        int success = selectRows.length - processedList.size() - returnedList.size() - expiredList.size() - notActiveList.size();
                        showBatchForm(selectRows.length, success, failMap, ResManager.loadKDString("批量评估", "EvaluateOverallEdit_30", "opmc-epa-formplugin", new Object[0]));
                        //调用apps存档地法
                        if (success != 0) APP_SERVICE.saveSumRecord(dyObjs);
                    }
                    //调用apps处理方法
                    List<Long> taskIdList = (List) dyObjs.stream()
                            .map(obj -> obj.getLong("flowrutask.id"))
                            .collect(Collectors.toList());
                    APP_SERVICE.processTask(taskIdList);
                    List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                    this.initEvalOverlEntry(entryTaskIdList, false);
                }
                break;
            case SUBMIT_TASK_CLOSE_BACK:
                break;
            default:
                break;
        }

    }

    /**
     * 组装退回参数
     *
     * @param taskIdList 待办任务id
     * @param reason     退回原因
     * @return 退回参数列表
     */
    private List<RollbackParamBo> assembleRollbackParam(List<Long> taskIdList, String reason) {
        // Builds one rollback parameter per task id, in input order. Process and node ids come
        // from a fresh query of those tasks; if the query returns duplicate ids, the later record
        // is used.
        List<RollbackParamBo> rollbackParamBoList = new ArrayList<>(10);
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs).collect(
                Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        for (int i = 0; i < taskIdList.size(); i++) {
            Long taskId = taskIdList.get(i);
            DynamicObject taskObj = taskMap.get(taskId);
            RollbackParamBo rollbackParamBo = new RollbackParamBo();
            rollbackParamBo.setRuProcId(taskObj.getLong("flowruproc.id"));
            rollbackParamBo.setRuNodeId(taskObj.getLong("flowrunode.id"));
            // Every parameter carries rollback type "2" and mergeTask false, together with the
            // same reason.
            rollbackParamBo.setRollbackType("2");
            rollbackParamBo.setMergeTask(false);
            rollbackParamBo.setRuTaskId(taskId);
            rollbackParamBo.setReason(reason);
            rollbackParamBoList.add(rollbackParamBo);
        }
        return rollbackParamBoList;
    }

    /**
     * 批量评估
     */
    private void batchEval() {
        // Checks the selection, collects the selected rows' task ids and evaluation-object ids,
        // and stops at the first row in a closed status. Otherwise it opens the batch-eval dialog,
        // whose result comes back through closedCallBack.
        Boolean checkFlag = checkValidate();
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        if (checkFlag) {
            EntryGrid grid = this.getControl("entryentity");
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            int[] selectRows = grid.getSelectRows();
            List<Long> taskIdList = new ArrayList<>(10);
            List<Long> actEvalObjIdList = new ArrayList<>(10);
            for (int selectRow : selectRows) {
                DynamicObject rowObj = (DynamicObject) entity.get(selectRow);
                //待办
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                Long taskId = flowrutask.getLong("id");
                taskIdList.add(taskId);
                //评估对象
                DynamicObject actevalobj = rowObj.getDynamicObject("actevalobj");
                Long actEvalObjId = actevalobj.getLong("id");
                actEvalObjIdList.add(actEvalObjId);
            }
            //查询得到状态Map
            Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
            Boolean invalidFlag = Boolean.FALSE;
            for (int selectRow : selectRows) {
                DynamicObject rowObj = (DynamicObject) entity.get(selectRow);
                //待办
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                Long tId = flowrutask.getLong("id");
                String taskStatusStr = taskStatusMap.get(tId);
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
                // Checking stops at the first closed row found, and the same message is shown
                // whatever the status was.
                if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
                    //任务状态为【已处理】
                    this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能批量评估。",
                            "EvaluateOverallEdit_32", "opmc-epa-formplugin", new Object[0]));
                    invalidFlag = Boolean.TRUE;
                    break;
                } else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
                    //任务状态为【已退回】
                    this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能批量评估。",
                            "EvaluateOverallEdit_32", "opmc-epa-formplugin", new Object[0]));
                    invalidFlag = Boolean.TRUE;
                    break;
                } else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                    //任务状态为【已失效】
                    this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能批量评估。",
                            "EvaluateOverallEdit_32", "opmc-epa-formplugin", new Object[0]));
                    invalidFlag = Boolean.TRUE;
                    break;
                } else if (FlowRuTaskStatusEnum.NOT_ACTIVE.equals(taskStatus)) {
                    //任务状态为【未激活】
                    this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能批量评估。",
                            "EvaluateOverallEdit_32", "opmc-epa-formplugin", new Object[0]));
                    invalidFlag = Boolean.TRUE;
                    break;
                }
            }
            // The grid is rebuilt before returning so that the status that blocked the action
            // becomes visible.
            if (invalidFlag) {
                List<Map<String, Object>> taskList = getTaskList(this.getView().getFormShowParameter());
                this.initEvalOverlEntry(taskList, false);
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_batcheval");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Both id lists travel to the dialog as JSON strings in custom parameters.
            showParameter.setCustomParam("taskIdList", JSON.toJSONString(taskIdList));
            showParameter.setCustomParam("actEvalObjIdList", JSON.toJSONString(actEvalObjIdList));
            // Registering the callback with this plugin routes the dialog's return data to the
            // EPA_EVALOVERALL_EVAL branch of closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, EPA_EVALOVERALL_EVAL));
            showParameter.setHasRight(true);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("580px");
            styleCss.setHeight("354px");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            // Carries this form's platform-task permission context over to the dialog.
            CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), showParameter);
            this.getView().showForm(showParameter);
        }

    }


    /**
     * 功能描述：退回
     */
    private void rejectTask() {
        // Same gating as batchEval. When every selected task is waiting or processing, the reject
        // dialog opens with the task ids, and the rollback itself happens in closedCallBack.
        Boolean checkFlag = checkValidate();
        if (checkFlag) {
            EntryGrid grid = this.getControl("entryentity");
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            int[] selectRows = grid.getSelectRows();
            List<Long> taskIdList = new ArrayList<>(10);
            for (int selectRow : selectRows) {
                DynamicObject rowObj = (DynamicObject) entity.get(selectRow);
                //待办
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                Long taskId = flowrutask.getLong("id");
                taskIdList.add(taskId);
            }
            //查询得到状态Map
            ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
            Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
            Boolean invalidFlag = Boolean.FALSE;
            for (int selectRow : selectRows) {
                DynamicObject rowObj = (DynamicObject) entity.get(selectRow);
                //待办
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                Long tId = flowrutask.getLong("id");
                String taskStatusStr = taskStatusMap.get(tId);
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
                if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
                    //任务状态为【已处理】
                    this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能退回。",
                            "EvaluateOverallEdit_31", "opmc-epa-formplugin", new Object[0]));
                    invalidFlag = Boolean.TRUE;
                    break;
                } else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
                    //任务状态为【已退回】
                    this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能退回。",
                            "EvaluateOverallEdit_31", "opmc-epa-formplugin", new Object[0]));
                    invalidFlag = Boolean.TRUE;
                    break;
                } else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                    //任务状态为【已失效】
                    this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能退回。",
                            "EvaluateOverallEdit_31", "opmc-epa-formplugin", new Object[0]));
                    invalidFlag = Boolean.TRUE;
                    break;
                } else if (FlowRuTaskStatusEnum.NOT_ACTIVE.equals(taskStatus)) {
                    //任务状态为【未激活】
                    this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能退回。",
                            "EvaluateOverallEdit_31", "opmc-epa-formplugin", new Object[0]));
                    invalidFlag = Boolean.TRUE;
                    break;
                }
            }
            if (invalidFlag) {
                List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                this.initEvalOverlEntry(entryTaskIdList, false);
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_batchreject");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Only task ids are sent to the reject dialog. The returned reason is applied to
            // whatever rows are selected when the dialog closes.
            showParameter.setCustomParam("taskIdList", JSON.toJSONString(taskIdList));
            showParameter.setCloseCallBack(new CloseCallBack(this, EPA_EVALOVERALL_REJECT));
            showParameter.setHasRight(true);
            CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), showParameter);
            this.getView().showForm(showParameter);
        }

    }


    /**
     * Saves the selected rows when all of them are in an editable status. Unlike the other
     * actions, there is no upfront selection check: an empty selection ends at the final tip.
     */
    private void saveSumAreaRecord() {
        EntryGrid grid = this.getControl("entryentity");
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        int[] selectRows = grid.getSelectRows();
        List<Map<String, Object>> taskList = getTaskList(this.getView().getFormShowParameter());
        // The status map covers every task in the batch rather than just the selection. A row
        // whose task is missing from that list gets a null status.
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId"))
                .collect(Collectors.toList());
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
        DynamicObjectCollection dyObjs = new DynamicObjectCollection();
        Boolean invalidFlag = Boolean.FALSE;
        for (int selectRow : selectRows) {
            DynamicObject rowObj = (DynamicObject) entity.get(selectRow);
            DynamicObject taskObj = rowObj.getDynamicObject("flowrutask");
            Long tId = taskObj.getLong("id");
            String taskStatusStr = taskStatusMap.get(tId);
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
            // A null status blocks the save here, while the submit and batch actions let unknown
            // codes through.
            if (taskStatus == null || FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
                //任务状态未知或为【已处理】
                this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能保存。",
                        "EvaluateOverallEdit_46", "opmc-epa-formplugin", new Object[0]));
                invalidFlag = Boolean.TRUE;
                break;
            } else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
                //任务状态为【已退回】
                this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能保存。",
                        "EvaluateOverallEdit_46", "opmc-epa-formplugin", new Object[0]));
                invalidFlag = Boolean.TRUE;
                break;
            } else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                //任务状态为【已失效】
                this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能保存。",
                        "EvaluateOverallEdit_46", "opmc-epa-formplugin", new Object[0]));
                invalidFlag = Boolean.TRUE;
                break;
            } else if (FlowRuTaskStatusEnum.NOT_ACTIVE.equals(taskStatus)) {
                //任务状态为【未激活】
                this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能保存。",
                        "EvaluateOverallEdit_46", "opmc-epa-formplugin", new Object[0]));
                invalidFlag = Boolean.TRUE;
                break;
            } else {
                dyObjs.add(rowObj);
            }
        }
        // Nothing is saved when any row is blocked. With a valid selection, every selected row is
        // saved together.
        if (!invalidFlag) {
            if (dyObjs.size() > 0) {
                APP_SERVICE.saveSumRecord(dyObjs);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "EvaluateOverallEdit_50", "opmc-epa-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "EvaluateOverallEdit_0", "opmc-epa-formplugin", new Object[0]));
            }
        }
        // The grid is rebuilt on every path, including after an error.
        this.initEvalOverlEntry(taskList, false);
    }

    /**
     * Returns true when at least one row is selected; otherwise it shows a tip and returns false.
     * Callers test the boxed result directly.
     */
    private Boolean checkValidate() {
        Boolean checkFlag = true;
        EntryGrid grid = this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            checkFlag = false;
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "EvaluateOverallEdit_0",
                            "opmc-epa-formplugin", new Object[0]));
        }
        return checkFlag;
    }

    private void submitTask() {
        // Validates statuses and required fields, saves the valid rows, copies them to host tasks
        // for co-tasks, submits their tasks, and reports any rows skipped for missing fields.
        Boolean checkFlag = checkValidate();
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        if (checkFlag) {
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            //必填获取
            Long firstTaskId = entity.get(0).getLong("flowrutask.id");
            Map<String, Boolean> mustInputMap = APP_SERVICE.querySumMustInputMap(firstTaskId);
            Map<String, String> sumCustNameMap = APP_SERVICE.querySumCustNameMap(firstTaskId);
            // oseMustInput is unboxed directly in the check below, while the ole and eval flags
            // are tested for null first.
            Boolean oseMustInput = mustInputMap.get("ose");
            Boolean oleMustInput = mustInputMap.get("ole");
            Boolean evalMustInput = mustInputMap.get("eval");
            EntryGrid grid = this.getControl("entryentity");
            int[] selectRows = grid.getSelectRows();
            //查询得到任务状态
            List<Long> selectedTaskIdList = new ArrayList<>(10);
            for (int selectRow : selectRows) {
                DynamicObject rowObj = (DynamicObject) entity.get(selectRow);
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                selectedTaskIdList.add(flowrutask.getLong("id"));
            }
            //任务状态Map
            Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);
            //有效的评估汇总
            DynamicObjectCollection dyObjs = new DynamicObjectCollection();
            //提交的待办任务
            List<Long> taskIdList = new ArrayList<>(10);
            //提交错误
            Map<String, Object> failMap = new HashMap<>(16);
            //已处理
            List<String> processedList = new ArrayList<>(10);
            //已退回
            List<String> returnedList = new ArrayList<>(10);
            //已失效
            List<String> expiredList = new ArrayList<>(10);
            //未激活
            List<String> notActiveList = new ArrayList<>(10);
            //校验必填
            List<String> mustInputInvalidList = new ArrayList<>(10);
            for (int selectRow : selectRows) {
                DynamicObject rowObj = (DynamicObject) entity.get(selectRow);
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                Long tId = flowrutask.getLong("id");
                String taskStatusStr = taskStatusMap.get(tId);
                //姓名 工号
                String name = rowObj.getString("name");
                String number = rowObj.getString("number");
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
                if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
                    processedList.add(ResManager.loadKDString("{0}（{1}）：任务已评估，不支持提交。",
                            "EvaluateOverallEdit_22", "opmc-epa-formplugin", new Object[]{name, number}));
                } else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
                    returnedList.add(ResManager.loadKDString("{0}（{1}）：任务已退回，不支持提交。",
                            "EvaluateOverallEdit_23", "opmc-epa-formplugin", new Object[]{name, number}));
                } else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                    expiredList.add(ResManager.loadKDString("{0}（{1}）：任务已失效，不支持提交。",
                            "EvaluateOverallEdit_24", "opmc-epa-formplugin", new Object[]{name, number}));
                } else if (FlowRuTaskStatusEnum.NOT_ACTIVE.equals(taskStatus)) {
                    notActiveList.add(ResManager.loadKDString("{0}（{1}）：任务未激活，不支持提交。",
                            "EvaluateOverallEdit_61", "opmc-epa-formplugin", new Object[]{name, number}));
                } else {
                	// A field counts as missing only when it is empty, configured as required, and
                	// has a non-empty display name in sumCustNameMap.
                	List<String> mustInputErrorList = new ArrayList<>(10);
                	//校验必填
                	//本期得分
                	BigDecimal ose = rowObj.getBigDecimal("ose");
                	String oseFiledName = sumCustNameMap.get("ose");
                	if(HRObjectUtils.isEmpty(ose) && oseMustInput && !HRStringUtils.isEmpty(oseFiledName)) {
                		mustInputErrorList.add(oseFiledName);
                	}
                	//绩效等级
                	String ole = rowObj.getString("ole");
                	String oleFieldName = sumCustNameMap.get("ole");
                	if(HRObjectUtils.isEmpty(ole) && oleMustInput != null && oleMustInput && !HRStringUtils.isEmpty(oleFieldName)) {
                		mustInputErrorList.add(oleFieldName);
                	}
                	//评估
                	String eval = rowObj.getString("eval");
                	String evalFieldName = sumCustNameMap.get("eval");
                	if(HRObjectUtils.isEmpty(eval) && evalMustInput != null && evalMustInput && !HRStringUtils.isEmpty(evalFieldName)) {
                		mustInputErrorList.add(evalFieldName);
                	}
                	// One to three missing fields produce one message, whose parameters are the
                	// name, the number and then the missing display names. A row with none missing
                	// is queued for saving and submitting.
                	if(mustInputErrorList.size()==1) {
                		mustInputInvalidList.add(ResManager.loadKDString("请填写字段“{0}”、“{1}”、“{2}”。",
                                "EvaluateOverallEdit_10", "opmc-epa-formplugin", new Object[]{name, number, mustInputErrorList.get(0)}));
                	}else if(mustInputErrorList.size()==2) {
                		mustInputInvalidList.add(ResManager.loadKDString("请填写字段：“{0}”、“{1}”、“ {2}”、“{3}”。",
                                "EvaluateOverallEdit_17", "opmc-epa-formplugin", new Object[]{name, number, mustInputErrorList.get(0),mustInputErrorList.get(1)}));
                	}else if(mustInputErrorList.size()==3) {
                		mustInputInvalidList.add(ResManager.loadKDString("请填写字段：“{0}”、“{1}”、“{2}”、“{3}”、“{4}”。",
                                "EvaluateOverallEdit_18", "opmc-epa-formplugin", new Object[]{name, number, mustInputErrorList.get(0),mustInputErrorList.get(1),mustInputErrorList.get(2)}));
                	}else {
                		dyObjs.add(rowObj);
                        //待办任务
                        Long taskId = flowrutask.getLong("id");
                        taskIdList.add(taskId);
                	}
                }
                
            }
            // Any row in a closed status aborts the whole submit before anything is saved, unlike
            // the reject and eval callbacks, which go ahead with the eligible rows.
            if (!processedList.isEmpty() || !returnedList.isEmpty() || !expiredList.isEmpty() || !notActiveList.isEmpty()) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("状态为“待评估、评估中”的任务才能提交。", "EvaluateOverallEdit_47",
                                "opmc-epa-formplugin", new Object[0]));
                List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                this.initEvalOverlEntry(entryTaskIdList, false);
                return;
            }
            //保存
            APP_SERVICE.saveSumRecord(dyObjs);
            //创建宿主任务
            genHostTaskRecord(taskIdList, dyObjs);
            if (!taskIdList.isEmpty()) {
                //提交待办 taskIdList
                APP_SERVICE.submitTask(taskIdList);
            }
            failMap.put(FAIL_PROCESSED_KEY, processedList);
            failMap.put(FAIL_RETURNED_KEY, returnedList);
            failMap.put(FAIL_EXPIRED_KEY, expiredList);
            failMap.put(FAIL_NOTACTIVE_KEY, notActiveList);
            failMap.put(FAIL_MUSTINPUT_KEY, mustInputInvalidList);
            // By this point only required-field failures remain possible. For example, 4 selected
            // rows with 1 incomplete row give total 4 and success 3, shown in the summary dialog.
            if (selectRows.length == taskIdList.size()) {
                //全部成功
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。",
                        "EvaluateOverallEdit_4", "opmc-epa-formplugin", new Object[0]));
            } else {
                showBatchForm(selectRows.length, taskIdList.size(), failMap, ResManager.loadKDString("存在必填项未填写。", "EvaluateOverallEdit_28", "opmc-epa-formplugin", new Object[0]));
            }
            // The grid is rebuilt after every submit attempt that gets past the status check.
            List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
            this.initEvalOverlEntry(entryTaskIdList, false);
        }

    }

    /**
     * 如果是协同任务，则根据父子任务的映射关系，创建宿主任务的评估汇总记录
     *
     * @param taskIdList
     */
    private void genHostTaskRecord(List<Long> taskIdList, DynamicObjectCollection dyObjs) {
        // For co-task forms, each saved row is cloned, re-pointed at its host task, and saved as
        // another summary record. Forms without the page-cache iscotask flag do nothing.
        try {
            String iscotask = this.getPageCache().get("iscotask");
            if (HRStringUtils.equals(iscotask, "true")) {
                String coTaskMapStr = this.getPageCache().get("coTaskMap");
                if (coTaskMapStr != null) {
                    //映射关系map <子任务，主任务>
                    Map<Long, Long> coTaskMap = JSON.parseObject(coTaskMapStr, Map.class);
                    List<Long> hostTaskIdList = new ArrayList<>(10);
                    for (Long taskId : taskIdList) {
                        // Tasks without a host id are skipped.
                        Long hostTaskId = coTaskMap.get(taskId);
                        if (hostTaskId != null) {
                            hostTaskIdList.add(hostTaskId);
                        }
                    }
                    ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
                    //主任务
                    DynamicObject[] dynamicObjects = APP_SERVICE.queryTaskByIds(hostTaskIdList);
                    //克隆工具
                    CloneUtils cloneUtils = new CloneUtils(false, true);
                    DynamicObjectCollection hostDyObjs = new DynamicObjectCollection();
                    for (DynamicObject dyObj : dyObjs) {
                        // Each row is cloned before its flowrutask is changed. The host copy then
                        // takes process, node and role from the matching host task record.
                        DynamicObject hostDyObj = (DynamicObject) cloneUtils.clone(dyObj);
                        DynamicObject flowrutask = hostDyObj.getDynamicObject("flowrutask");
                        Long taskId = flowrutask.getLong("id");
                        Long hostTaskId = coTaskMap.get(taskId);
                        if (hostTaskId != null) {
                            for (DynamicObject dynamicObject : dynamicObjects) {
                                // The host task is matched by primary key against the records just
                                // queried for the host ids.
                                if (hostTaskId.equals(dynamicObject.getPkValue())) {
                                    flowrutask.set("flowruproc", dynamicObject.getDynamicObject("flowruproc"));
                                    flowrutask.set("flowrunode", dynamicObject.getDynamicObject("flowrunode"));
                                    flowrutask.set("flowrurole", dynamicObject.getDynamicObject("flowrurole"));
                                }
                            }
                            // The task id is replaced after the references are copied, so the
                            // clone now points at the host task.
                            flowrutask.set("id", hostTaskId);
                            hostDyObj.set("flowrutask", flowrutask);
                            hostDyObjs.add(hostDyObj);
                        }
                    }
                    APP_SERVICE.saveSumRecord(hostDyObjs);
                }
            }
        } catch (Exception e) {
            // Any failure is logged with the task ids and rethrown as a system-error
            // KDBizException, which aborts the submit in the caller.
            LOG.error("coTaskIdList:{},genHostTaskRecord error：{}", taskIdList, e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }

    }

    /**
     * 显示批量操作结果
     */
    private void showBatchForm(int total, int success, Map<String, Object> failMap, String caption) {
        // The map must hold a list under each of the four status keys. The required-field list is
        // optional, since only submitTask supplies it.
        List<String> processedList = (List<String>) failMap.get(FAIL_PROCESSED_KEY);
        List<String> expiredList = (List<String>) failMap.get(FAIL_EXPIRED_KEY);
        List<String> returnedList = (List<String>) failMap.get(FAIL_RETURNED_KEY);
        List<String> notActiveList = (List<String>) failMap.get(FAIL_NOTACTIVE_KEY);
        List<String> mustInputInvalidList = (List<String>) failMap.get(FAIL_MUSTINPUT_KEY);
        //状态不正确错误信息
        List<String> failList = Stream.of(processedList, expiredList, returnedList,notActiveList).flatMap(Collection::stream)
                .collect(Collectors.toList());
        // When every row failed for one single reason, a short error replaces the dialog. Checks
        // run in order: returned, processed, required fields, expired, not-active. For example,
        // total 3 all returned gives "task returned", while 2 returned plus 1 expired opens the
        // dialog.
        if (total == returnedList.size()) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已退回。",
                    "EvaluateOverallEdit_2", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        if(total == processedList.size()){
            this.getView().showErrorNotification(ResManager.loadKDString("任务已评估。",
                    "EvaluateOverallEdit_51", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        if (mustInputInvalidList != null && !mustInputInvalidList.isEmpty()) {
            if (total == mustInputInvalidList.size()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。",
                        "EvaluateOverallEdit_14", "opmc-epa-formplugin", new Object[0]));
                return;
            }
            failList.addAll(mustInputInvalidList);
        }
        if (total == expiredList.size()) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。",
                    "EvaluateOverallEdit_52", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        if(total == notActiveList.size()){
            this.getView().showErrorNotification(ResManager.loadKDString("任务未激活。",
                    "EvaluateOverallEdit_63", "opmc-epa-formplugin", new Object[0]));
            return;
        }

        // The summary dialog receives the total, the success count and the message list as JSON.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("total", total);
        formShowParameter.setCustomParam("success", success);
        formShowParameter.setCustomParam("fail", JSON.toJSONString(failList));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("epa_evaloverall_batchmsg");
        formShowParameter.setCaption(caption);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("460px");
        styleCss.setHeight("294px");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), formShowParameter);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 查看流程
     */
    private void viewWF() {
        // Opens the workflow view for exactly one selected row. Status comes from a map of all
        // batch tasks, so a row whose task is missing from that list is treated like an expired
        // one.
        List<Map<String, Object>> taskList = getTaskList(this.getView().getFormShowParameter());
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId"))
                .collect(Collectors.toList());
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
        EntryGrid grid = this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "EvaluateOverallEdit_53", "opmc-epa-formplugin", new Object[0]));
        } else if (selectRows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "EvaluateOverallEdit_7", "opmc-epa-formplugin", new Object[0]));
        } else {
            DynamicObjectCollection entries =
                    this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("entryentity");
            Long taskId = ((DynamicObject) entries.get(selectRows[0])).getLong("flowrutask.id");
            String taskStatusStr = taskStatusMap.get(taskId);
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
            // Expired or unknown tasks show an error and the grid is rebuilt so that the current
            // statuses appear.
            if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus) || taskStatus == null) {
                //任务状态为【已失效】
                this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。",
                        "EvaluateOverallEdit_54", "opmc-epa-formplugin", new Object[0]));
                this.initEvalOverlEntry(taskList, false);
                return;
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                // The process record of the task is passed to the workflow form as evalflowinsId,
                // together with the task id.
                DynamicObject evalflowinsObj = APP_SERVICE.queryFlowRuProcByTaskId(taskId);
                formShowParameter.setCustomParam("evalflowinsId", evalflowinsObj.getLong("id"));
                formShowParameter.setCustomParam("taskId", taskId);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("epa_workflow_proc");
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("600");
                styleCss.setHeight("600");
                formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                formShowParameter.setHasRight(true);
                CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), formShowParameter);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * 获取参数中的待办任务列表
     *
     * @param parameter
     * @return
     */
    private List<Map<String, Object>> getTaskList(FormShowParameter parameter) {
        // Returns one detail map per task in the batch for the current user. Other methods read
        // these keys: taskId, actEvaObjId, iscotask, hosttask and iscrossevaluate. Without a
        // batchTaskId, an empty list comes back.
        Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
        if (batchTaskIdObj != null) {
            // batchTaskId is expected as a String holding a long value. Any other type fails the
            // cast.
            Long batchTaskId = Long.parseLong((String) batchTaskIdObj);
            //默认查待评估、评估中、已处理、已退回的任务；状态为done时只查已处理、已退回
            List<String> taskStatus = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
                    FlowRuTaskStatusEnum.PROCESSING.getCode(),FlowRuTaskStatusEnum.PROCESSED.getCode(),FlowRuTaskStatusEnum.RETURNED.getCode());
            // The status parameter "done" narrows the query to processed and returned tasks only.
            String pageResource = (String) parameter.getCustomParam("status");
            if (HRStringUtils.equals("done", pageResource)) {
                taskStatus = Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(),FlowRuTaskStatusEnum.RETURNED.getCode());
            }
            QFilter taskStatusFilter = new QFilter("taskstatus", "in", taskStatus);
            // Only tasks handled by the logged-in user are returned.
            taskStatusFilter.and("handler", "=", RequestContext.get().getCurrUserId());
            FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE
                    = new FlowRuSecondDomainService();
            List<Map<String, Object>> list = FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
            return list;
        }
        return new ArrayList<>(10);
    }

    private List<Map<String, Object>> getExpiredTaskList(FormShowParameter parameter) {
        // Lists the batch's expired tasks without filtering on handler. preOpenForm uses it only
        // to choose its cancel message.
        Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
        if (batchTaskIdObj != null) {
            Long batchTaskId = Long.parseLong((String) batchTaskIdObj);
            // 已失效
            QFilter taskStatusFilter = new QFilter("taskstatus", "in",
                    Collections.singletonList(FlowRuTaskStatusEnum.EXPIRED.getCode()));
            ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
            List<Map<String, Object>> list = APP_SERVICE.getBatchTaskList(batchTaskId,
                    taskStatusFilter);
            return list;
        }
        return new ArrayList<>(10);
    }


    /**
     * Fills the header labels from the activity of the first task. When the activity has no
     * execute scheme or no assessment scope, flexpanelap2 is hidden instead of the scheme label
     * being filled.
     */
    private void initActivityInfo(List<Map<String, Object>> taskList) {
        //活动
        Long taskId = (Long) taskList.get(0).get("taskId");
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject activityObj = APP_SERVICE.queryActivityByTaskId(taskId);
        String activityName = (String) activityObj.getString("name");
        Label acap = this.getView().getControl(ACAP);
        acap.setText(activityName);
        //评估期间
        String activityPeriod = (String) activityObj.getString("period");
        Label periodap = this.getView().getControl(PERIODAP);
        periodap.setText(activityPeriod);
        //评估方案
        if (activityObj.getDynamicObject("executescheme") != null && activityObj.getDynamicObject("executescheme.assessscope") != null) {
            DynamicObject assessscopeObj = activityObj.getDynamicObject("executescheme.assessscope");
            Label schemeap = this.getView().getControl(SCHEMEAP);
            schemeap.setText(assessscopeObj.getString("name"));
        } else {
            this.getView().setVisible(false, new String[]{"flexpanelap2"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // No handling beyond the base class.
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        // Runs after form operations. The task status map is queried for every operation, before
        // the key is known.
        super.afterDoOperation(eventArgs);
        List<Map<String, Object>> taskList = getTaskList(this.getView().getFormShowParameter());
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId"))
                .collect(Collectors.toList());

        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
        String key = eventArgs.getOperateKey();
        switch (key) {
            case DETAIL:
                // The detail view uses the grid's current row, not the multi-row selection.
                int selectedRow = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject dyObj = this.getModel().getEntryRowEntity("entryentity", selectedRow);
                Long actEvalObjId = dyObj.getLong("actevalobj.id");
                Long taskId = dyObj.getLong("flowrutask.id");
                String taskStatusStr = taskStatusMap.get(taskId);
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
                // Expired or unknown tasks get an error and a grid rebuild instead of the detail
                // view.
                if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus) || taskStatus == null) {
                    //任务状态为【已失效】
                    this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。",
                            "EvaluateOverallEdit_55", "opmc-epa-formplugin", new Object[0]));
                    this.initEvalOverlEntry(taskList, false);
                    return;
                } else {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("epa_evalmulti_detail");
                    formShowParameter.setStatus(OperationStatus.VIEW);
                    formShowParameter.setHasRight(true);
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCustomParam("taskId", taskId);
                    formShowParameter.setCustomParam("actevalobj", actEvalObjId);
                    // The batchTaskId is passed on so that the detail form can resolve the same
                    // batch.
                    formShowParameter.setCustomParam("batchTaskId",
                            this.getView().getFormShowParameter().getCustomParam("batchTaskId"));
                    CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), formShowParameter);
                    this.getView().showForm(formShowParameter);
                    break;
                }
            case REFRESH:
                // A refresh rebuilds the rows from server data without the initial-load guard.
                this.initEvalOverlEntry(taskList, false);
                break;
        }
    }

    /**
     * 功能描述：个人评估面板初始化
     */
    private void initEvalOverlEntry(List<Map<String, Object>> taskList, Boolean isInit) {
        // With no tasks at all, the grid is emptied, whatever isInit says.
        if (taskList == null || taskList.size() == 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
            return;
        }
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        //查询评估对象信息
        List<Long> actEvalObjIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("actEvaObjId"))
                .collect(Collectors.toList());
        DynamicObject[] actEvalObjs = APP_SERVICE.queryEvalObjById(actEvalObjIdList);
        //评估对象Map
        Map<Long, DynamicObject> actEvalObjMap = Arrays.asList(actEvalObjs).stream().collect(
                Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        List<Long> perffilesIdList = Arrays.asList(actEvalObjs).stream()
                .map(actEvalObj -> actEvalObj.getLong("perffilev.id")).collect(Collectors.toList());
        DynamicObject[] perffiles = APP_SERVICE.queryPerffileById(perffilesIdList);
        Map<Long, DynamicObject> perffilesMap = Arrays.asList(perffiles).stream().collect(
                Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        //待办任务id
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId"))
                .collect(Collectors.toList());
        //TaskMap
        Map<Long, DynamicObject> taskActEvalObjMap = taskList.stream().filter(obj -> actEvalObjMap.get(
                        (Long) obj.get("actEvaObjId")) != null)
                .collect(Collectors.toMap(
                        x -> (Long) x.get("taskId"),
                        y -> actEvalObjMap.get((Long) y.get("actEvaObjId")),
                        (v1, v2) -> v2));
        //查询个人评估得到汇总数据
        DynamicObject[] actEvalObjSumRecord = APP_SERVICE.queryEvalObjSumRecordByTaskId(taskIdList);
        //查询节点评估得到所有结果
        Map<Long, List<BigDecimal>> ndrMap = APP_SERVICE.queryObjNodeResRecordByTaskIdList(taskIdList);
        //组装
        List<LinkedHashMap<String, Object>> recordList = assembleData(taskIdList, taskActEvalObjMap, perffilesMap,
                actEvalObjSumRecord, ndrMap);

        //重新排序
         recordList = recordList.stream().sorted(
                Comparator.comparing((Object obj) -> ((LinkedHashMap<String, Object>) obj).get("taskstatus").toString())
                        .thenComparing((Object obj) -> ((LinkedHashMap<String, Object>) obj).get("number").toString())
        ).collect(Collectors.toList());
        //组装完成 判断是否需要删除initEntry中的数据
        if (!isInit && recordList.isEmpty()) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
            return;
        }
        // Rows are written first and styled afterwards, because styling reads the status of each
        // row already in the model.
        addEntryRowAndSetInitData(recordList);
        //设置待办、任务状态行颜色
        initCellFontColorAndEditable();

    }

    /**
     * 功能描述：组装数据
     *
     * @param taskIdList        待办任务id
     * @param taskActEvalObjMap 待办任务id-评估对象
     * @param actEvalObjSumRecord
     * @return
     */
    private List<LinkedHashMap<String, Object>> assembleData(List<Long> taskIdList, Map<Long, DynamicObject> taskActEvalObjMap, Map<Long, DynamicObject> perffilesMap, DynamicObject[] actEvalObjSumRecord, Map<Long, List<BigDecimal>> ndrMap) {
        // Builds one value map per grid row in two passes. Tasks without a saved summary get
        // default values, and tasks with one get the stored values. Previous-node level and eval
        // may be carried over in both passes, and level counts are pushed to the statistics panel
        // at the end.
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
        //待办任务是否已退回
        Map<Long, Boolean> isRollBackedMap = Arrays.asList(taskObjs).stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getBoolean("isrollbacked"),
                        (v1, v2) -> v2));
        //待办任务状态
        Map<Long, String> taskStatusMap = Arrays.asList(taskObjs).stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("taskstatus"),
                        (v1, v2) -> v2));

        //执行对象所在流程引擎
        Map<Long, Long> taskProcMap = Arrays.asList(taskObjs).stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("flowruproc.id"),
                        (v1, v2) -> v2));
        //当前节点
        Map<Long, Long> taskNodeMap = Arrays.asList(taskObjs).stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("flowrunode.id"),
                        (v1, v2) -> v2));

        //已有汇总记录的待办任务
        List<Long> sumAreaTaskIdList = Arrays.asList(actEvalObjSumRecord).stream()
                .map(record -> record.getLong("flowrutask.id"))
                .collect(Collectors.toList());
        List<LinkedHashMap<String, Object>> recordList = new ArrayList<>(10);
        // 绩效等级维度统计
        Map<String, Integer> levelStatMap = new HashMap<>(8);
        //获取上节点数据
        Map<Long, EvalRecordwithPrevTaskDto> prevEvalRecords = APP_SERVICE.queryPrevEvalTasks(taskIdList);
        //初始化节点评估数据
        for (int i = 0; i < taskIdList.size(); i++) {
            Long taskId = taskIdList.get(i);
            Long flowRupPocId = taskProcMap.get(taskId);
            //如果没有评估数据
            if (!sumAreaTaskIdList.contains(taskId)) {
                LinkedHashMap<String, Object> record = new LinkedHashMap<>(16);
                DynamicObject actEvalObj = taskActEvalObjMap.get(taskId);
                // A task without a known evaluation object gets no row.
                if (HRObjectUtils.isEmpty(actEvalObj)) {
                    continue;
                }
                record.put("actevalobj", actEvalObj.getLong("id"));
                record.put("perffile", actEvalObj.getLong("perffilev.id"));
                record.put("flowrutask", taskId);
                record.put("name", actEvalObj.getString("employee.name"));
                record.put("number", actEvalObj.getString("employee.empnumber"));
                record.put("adminorg", actEvalObj.getString("perffilev.adminorg.name"));
                record.put("position", actEvalObj.getString("perffilev.position.name"));
                record.put("job", actEvalObj.getString("perffilev.job.name"));
                record.put("joblevel", actEvalObj.getString("perffilev.joblevel.name"));
                record.put("jobseq", actEvalObj.getString("perffilev.jobseq.name"));
                //行政组织基础id
                record.put("adminorgbd", actEvalObj.getLong("perffilev.adminorg.id"));
                //岗位基础id
                record.put("positionbd", actEvalObj.getLong("perffilev.position.id"));
                //工作基础id
                record.put("jobbd", actEvalObj.getLong("perffilev.job.id"));
                // Without a performance file, the sort fields are blank and employee is set to 0.
                DynamicObject perfFile = perffilesMap.get(actEvalObj.getLong("perffilev.id"));
                if (perfFile != null) {
                    record.put("adminorgst", perfFile.getString("adminorg.sortcode"));
                    record.put("positionindex", perfFile.getString("position.index"));
                    record.put("employee", perfFile.getLong("employee.id"));
                } else {
                    record.put("adminorgst", "");
                    record.put("positionindex", "");
                    record.put("employee", 0L);
                }
                //各节点评估结果
                List<BigDecimal> ndrList = ndrMap.get(flowRupPocId);
                if (!HRObjectUtils.isEmpty(ndrList)) {
                    for (int j = 0; j < ndrList.size(); j++) {
                        BigDecimal sont = ndrList.get(j);
                        String nodeKey = "node" + (j + 1);
                        record.put(nodeKey, sont);
                    }
                }

                // sumareains 0 marks a row with no saved summary. ose starts as null, and level
                // and eval as empty strings.
                record.put("sumareains", 0L);
                BigDecimal initOse = null;
                record.put("ose", initOse);
                record.put("ole", "");
                record.put("eval", "");

                //对于ole需要判断上一节点是否回显
                EvalRecordwithPrevTaskDto evalRecordwithPrevTaskDto = prevEvalRecords.get(taskId);
                if (HRObjectUtils.isEmpty(evalRecordwithPrevTaskDto)) {
                    //无须回显
                } else {
                    DynamicObject prevGradeRecord = evalRecordwithPrevTaskDto.getPrevGradeRecord();
                    // The previous node's level is carried over unless the record is missing or
                    // its ole equals the $$NOTNEEDCARRY$$ marker. eval follows the same rule.
                    if (HRObjectUtils.isEmpty(prevGradeRecord) || HRStringUtils.equals("$$NOTNEEDCARRY$$", prevGradeRecord.getString("ole"))) {
                        //默认为空
                    } else {
                        //回显ole
                        record.put("ole", prevGradeRecord.getString("ole"));
                    }
                    DynamicObject prevEvalRecord = evalRecordwithPrevTaskDto.getPrevEvalRecord();
                    if (HRObjectUtils.isEmpty(prevEvalRecord) || HRStringUtils.equals("$$NOTNEEDCARRY$$", prevEvalRecord.getString("eval"))) {
                        //默认为空
                    } else {
                        //回显eval
                        record.put("eval", prevEvalRecord.getString("eval"));
                    }
                }
                //待办任务状态
                record.put("taskstatus", taskStatusMap.get(taskId));
                //绩效等级维度统计初始化
                String oleStr = (String) record.get("ole");
                Integer levelStat = levelStatMap.get(oleStr);
                if (levelStat == null) {
                    levelStat = 0;
                }
                levelStat += 1;
                levelStatMap.put(oleStr, levelStat);
                recordList.add(record);
            }
        }
        //遍历已有的评估数据，进行汇总数据的绘制，和初始化数据
        for (int i = 0; i < actEvalObjSumRecord.length; i++) {
            LinkedHashMap<String, Object> record = new LinkedHashMap<>(16);
            DynamicObject sumRecordObj = actEvalObjSumRecord[i];
            Long taskId = sumRecordObj.getLong("flowrutask.id");
            Long flowRupRocId = taskProcMap.get(taskId);
            Long actEvalObjId = sumRecordObj.getLong("actevalobj.id");
            DynamicObject actEvalObj = taskActEvalObjMap.get(taskId);
            if (HRObjectUtils.isEmpty(actEvalObj)) {
                continue;
            }
            record.put("actevalobj", actEvalObjId);
            record.put("perffile", actEvalObj.get("perffilev.id"));
            record.put("flowrutask", taskId);
            record.put("name", actEvalObj.getString("employee.name"));
            record.put("number", actEvalObj.getString("employee.empnumber"));
            record.put("adminorg", actEvalObj.getString("perffilev.adminorg.name"));
            record.put("position", actEvalObj.getString("perffilev.position.name"));
            record.put("job", actEvalObj.getString("perffilev.job.name"));
            record.put("joblevel", actEvalObj.getString("perffilev.joblevel.name"));
            record.put("jobseq", actEvalObj.getString("perffilev.jobseq.name"));
            //行政组织基础id
            record.put("adminorgbd", actEvalObj.getLong("perffilev.adminorg.id"));
            //岗位基础id
            record.put("positionbd", actEvalObj.getLong("perffilev.position.id"));
            //工作基础id
            record.put("jobbd", actEvalObj.getLong("perffilev.job.id"));
            DynamicObject perffile = perffilesMap.get(actEvalObj.getLong("perffilev.id"));
            if (perffile != null) {
                record.put("adminorgst", perffile.getString("adminorg.sortcode"));
                record.put("positionindex", perffile.getString("position.index"));
                record.put("employee", perffile.getLong("employee.id"));
            } else {
                record.put("adminorgst", "");
                record.put("positionindex", "");
                record.put("employee", 0L);
            }
            //各节点评估结果
            List<BigDecimal> ndrList = ndrMap.get(flowRupRocId);
            if (!HRObjectUtils.isEmpty(ndrList)) {
                for (int j = 0; j < ndrList.size(); j++) {
                    BigDecimal sont = ndrList.get(j);
                    String nodeKey = "node" + (j + 1);
                    record.put(nodeKey, sont);
                }
            }
            // sumareains now holds the summary record id, which tells these rows apart from the
            // first-pass rows holding 0.
            record.put("sumareains", sumRecordObj.getLong("id"));
            record.put("ose", sumRecordObj.getBigDecimal("ose", true));
            record.put("ole", sumRecordObj.get("ole"));
            record.put("eval", sumRecordObj.getString("eval"));
            //待办任务状态 页面判断是否可操作的依据
            record.put("taskstatus", taskStatusMap.get(taskId));
            //判断是否为被退回的数据，如果不是则进行数据回显
            boolean isrollbacked = isRollBackedMap.get(taskId);
            String taskStatus = taskStatusMap.get(taskId);
            if (!isrollbacked) {
                //对于ole需要判断上一节点是否回显
                EvalRecordwithPrevTaskDto evalRecordwithPrevTaskDto = prevEvalRecords.get(taskId);
                if (HRObjectUtils.isEmpty(evalRecordwithPrevTaskDto)) {
                    //无须回显
                } else {
                    DynamicObject prevGradeRecord = evalRecordwithPrevTaskDto.getPrevGradeRecord();
                    if (HRObjectUtils.isEmpty(prevGradeRecord) || HRStringUtils.equals("$$NOTNEEDCARRY$$", prevGradeRecord.getString("ole"))) {
                        //默认为空
                    } else {
                        //回显ole
                        record.put("ole", prevGradeRecord.getString("ole"));
                    }
                    DynamicObject prevEvalRecord = evalRecordwithPrevTaskDto.getPrevEvalRecord();
                    if (HRObjectUtils.isEmpty(prevEvalRecord) || HRStringUtils.equals("$$NOTNEEDCARRY$$", prevEvalRecord.getString("eval"))) {
                        //默认为空
                    } else {
                        //回显eval
                        record.put("eval", prevEvalRecord.getString("eval"));
                    }
                }
            }
            recordList.add(record);
            //绩效等级维度统计初始化
            String oleStr = (String) record.get("ole");
            Integer levelStat = levelStatMap.get(oleStr);
            if (levelStat == null) {
                levelStat = 0;
            }
            levelStat += 1;
            levelStatMap.put(oleStr, levelStat);
        }
        //绩效等级维度统计初始化
        levelStatMap.put("total", recordList.size());
        LevelStatUtils.initLevelStat(this.getView(), null, levelStatMap);
        return recordList;
    }

    /**
     * 功能描述：组装完成后,写入组装好的数据到page
     *
     * @param recordList
     */
    private void addEntryRowAndSetInitData(List<LinkedHashMap<String, Object>> recordList) {
        // The maps are turned into one table value setter. The columns are the union of all keys
        // in first-seen order, and a row missing a key gets null. For example, if row A has node1
        // and node2 but row B only node1, B's node2 is null.
        TableValueSetter vs = new TableValueSetter();
        if (!recordList.isEmpty()) {
            // 收集所有可能的字段名
            LinkedHashSet<String> allFields = new LinkedHashSet<>();
            for (LinkedHashMap<String, Object> r : recordList) {
                allFields.addAll(r.keySet());
            }
            // 为所有字段创建列
            for (String field : allFields) {
                vs.addField(field);
            }
            // 添加每一行数据
            for (LinkedHashMap<String, Object> recordMap : recordList) {
                Object[] rowValues = new Object[allFields.size()];
                int i = 0;
                // 按字段顺序填充数据
                for (String field : allFields) {
                    rowValues[i++] = recordMap.get(field);
                }
                vs.addRow(rowValues);
            }
            int count = vs.getCount();
            //删除原有分录后批量创建
            if (count > 0) {
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                model.deleteEntryData("entryentity");
                model.beginInit();
                model.batchCreateNewEntryRow("entryentity", vs);
                model.endInit();
                this.getView().updateView("entryentity");
            }
        }
    }

    /**
     * 初始化工具条
     *
     * @param taskList
     */
    private void initToolBar(List<Map<String, Object>> taskList) {
        // 判断是否是第一个节点 ,隐藏退回按钮
        Long taskId = (Long) taskList.get(0).get("taskId");
        //判断是否是跨部门评估
        boolean isCrossOver = (boolean) taskList.get(0).get("iscrossevaluate");
        //跨部门评估 隐藏退回按钮和汇总字段
        if (isCrossOver) {
            // The cross-evaluate flag is unboxed from the first task. Cross-department evaluation
            // hides the reject button and the ose, ole and eval columns. Otherwise the first node
            // hides reject, expand, collapse and sync, and later nodes start with the collapse
            // button showing.
            this.getView().setVisible(Boolean.FALSE, REJECT, "ose", "ole", "eval");
        } else {
            ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
            Boolean isfirstNode = APP_SERVICE.isFirstNode(taskId);
            if (isfirstNode) {
                this.getView().setVisible(Boolean.FALSE, REJECT, COLLAPSE, EXPAND, SYNCSCORE);
            } else {
                this.getView().setVisible(false, EXPAND);
                this.getView().setVisible(true, COLLAPSE);
                this.getView().setVisible(true, SYNCSCORE);
            }
        }
        String isFromPlatformTask = (String) this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        // When the form was opened from a platform task (isFromPlatformTask "1"), the close button
        // is hidden.
        if ("1".equals(isFromPlatformTask)) {
            this.getView().setVisible(false, CLOSE);
        }
    }

    /**
     * Rebuilds the full list of cell styles for the taskstatus column on every call. Waiting or
     * processing, processed, and returned rows each get their own colour. Processed and returned
     * rows also have ose, ole and eval locked.
     */
    private void initCellFontColorAndEditable() {
        EntryGrid grid = this.getControl("entryentity");
        List<CellStyle> cellStyles = new ArrayList<>(10);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject rowObj = (DynamicObject) entity.get(i);
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(rowObj.getString("taskstatus"));
            // Expired and not-active rows get no style and no lock from this method.
            if (FlowRuTaskStatusEnum.WAITING.equals(taskStatus) || FlowRuTaskStatusEnum.PROCESSING.equals(taskStatus)) {
                CellStyle cellStyle = new CellStyle();
                //字段标识
                cellStyle.setFieldKey("taskstatus");
                //行
                cellStyle.setRow(i);
                cellStyle.setForeColor("#FF5F1F");
                cellStyles.add(cellStyle);
            }
            if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
                CellStyle cellStyle = new CellStyle();
                //字段标识
                cellStyle.setFieldKey("taskstatus");
                //行
                cellStyle.setRow(i);
                cellStyle.setForeColor("#1BA854");
                cellStyles.add(cellStyle);
                //设置不可编辑
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"ose", "ole", "eval"});
            }
            if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
                CellStyle cellStyle = new CellStyle();
                //字段标识
                cellStyle.setFieldKey("taskstatus");
                //行
                cellStyle.setRow(i);
                cellStyle.setForeColor("#FB2323");
                cellStyles.add(cellStyle);
                //设置不可编辑
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"ose", "ole", "eval"});
            }
        }
        // The whole style list is set at once, replacing the styles from the previous pass.
        grid.setCellStyle(cellStyles);
    }

    /**
     * 校验本期得分范围并计算绩效等级
     *
     * @param taskId
     * @param actEvalObjId
     * @param currentRow
     */
    private void calOle(Long taskId, Long actEvalObjId, BigDecimal newValue, BigDecimal oldValue, int currentRow) {

        // Clamps the entered score into the allowed range, passes it through the calculation
        // extension point, writes it back, and derives ole when the node computes grades.
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        Long assessFormId = assessForm.getLong("id");

        //校验范围
        Tuple<BigDecimal, BigDecimal> scoreRange = ObjEvaluationUtils.initEvalScoreRange(assessForm, this.getView(),
                actEvalObjId, false);
        BigDecimal minScore = scoreRange.item1;
        BigDecimal maxScore = scoreRange.item2;
        // An out-of-range score is replaced by the nearer bound, a tip is shown, and level
        // calculation is skipped. For example, with range 0 to 100, entering 120 sets 100 and the
        // tip shows 0, 100 and 100.
        if (newValue.compareTo(minScore) < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。",
                    "EvaluateOverallEdit_57", "opmc-epa-formplugin", new Object[]{minScore, maxScore, minScore}));
            this.getModel().setValue("ose", minScore, currentRow);
            return;
        } else if (newValue.compareTo(maxScore) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。",
                    "EvaluateOverallEdit_57", "opmc-epa-formplugin", new Object[]{minScore, maxScore, maxScore}));
            this.getModel().setValue("ose", maxScore, currentRow);
            return;
        }
        //扩展点
        BigDecimal ose = newValue;
        // The extension point may change the score. The returned value is what gets stored and
        // graded.
        ose = ObjEvaluationUtils.extPointCalculateScore(this.getView(), ose);
        //设置处理后的绩效ose
        this.getModel().setValue("ose", ose, currentRow);
        // The node's grade-computation setting is looked up once and cached in the page cache as
        // "true" or "false". An empty value means it has not been looked up yet.
        String isgradecomputeStr = this.getPageCache().get("isgradecompute");
        if (HRStringUtils.isEmpty(isgradecomputeStr)) {
            //任务的节点角色
            NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
            Boolean isgradecompute = roleConfig.getIsgradecompute();
            // On the first lookup, ole is set only when the calculated level is non-empty. On
            // later edits, the cached path sets ole whenever the result is not null, including an
            // empty string.
            if (isgradecompute) {
                //存入pagecache
                this.getPageCache().put("isgradecompute", "true");
                //计算考核等级
                String ole = APP_SERVICE.calculateLevel(assessFormId, ose);
                //设置ole
                if (HRStringUtils.isNotEmpty(ole)) this.getModel().setValue("ole", ole, currentRow);
            } else {
                this.getPageCache().put("isgradecompute", "false");
            }
        } else if (HRStringUtils.equals(isgradecomputeStr, "true")) {
            //计算考核等级
            String ole = APP_SERVICE.calculateLevel(assessFormId, ose);
            //设置ole
            if (ole != null) this.getModel().setValue("ole", ole, currentRow);
        }
    }
}
