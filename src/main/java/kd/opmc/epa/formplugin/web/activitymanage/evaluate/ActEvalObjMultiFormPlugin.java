package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluateUtil;
import kd.opmc.epa.formplugin.web.activitymanage.process.ActivityJobForm;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

/**
 * 批量评估主界面
 */
public final class ActEvalObjMultiFormPlugin extends HRDataBaseEdit implements RowClickEventListener {

    /**
     * 子页面ID
     */
    private static final String CHILDREN_PAGE = "children_page";
    private static final String CHILDREN_OBJ_ID = "children_objid";
    private static final String HAVE_FILTER_AP = "havefilterap";
    private static final String BTN_CANCEL = "btncancel";
    private static final String SELECT_CHECK_AP = "selectcheckap";
    private static final String BATCH_AP = "batchap";
    private static final String BATCH = "batch";
    private static final String BTN_BATCH = "btnbatch";
    private static final String CANCE = "cance";
    private static final String CUSTOMCONTROLAP = "customcontrolap";
    private static final String ORDERCONTROLAP = "ordercontrolap";
    private static final String ADMINORG = "adminorg";
    private static final String POSITION = "position";
    private static final String EMPLOYEE = "employee";
    private static final String JOB = "job";
    private static final String JOB_ID = "jobId";
    private static final String EMPPOSREL = "empposrel";
    private static final String EMPPOSREL_ID = "empposrelId";
    private static final String EVALSTATUS = "evalstatus";
    private static final String ORDERWAY = "orderway";
    private static final String ORDERSORT = "ordersort";
    private static final String REFRESH_ENTRY = "refresh_entry";
    private static final String REFRESH = "refresh";
    private static final String APP_ID = "epa";
    private static final String SUBMIT_TASK_CLOSE_BACK = "submit_task_close_back";
    /**
     * Class name of the background task that the batch-submit job runs; it is handed to JobInfo by
     * name in batchSubmitTask.
     */
    private static final String SUBMIT_TASK_CLAZZ = "kd.opmc.epa.business.task.SubmitBatchEvalObjTask";
    private static final String EPA_BATCHREJECT = "epa_batchreject";
    private static final String TASK_ID_LIST = "taskIdList";
    private static final String EPA_EVALOBJ_REJECT = "epa_evalobj_reject";
    /**
     * Page-cache flag that is "true" only around a refresh started by order confirm or by the
     * submit and reject callbacks. When that refresh finds no rows, it widens the filter and
     * refreshes again instead of showing the no-data state.
     */
    private static final String ISEMPTYPAGE = "isEmptyPage";
    private static final String SINGLE_EMPLOYEE_AP = "singleemployeeap";
    /**
     * Keys for the last applied filter and order values. setInitCache seeds them, setPrevCache
     * overwrites them after a successful filter, and rollBackPrev writes them back into the panels
     * when the filter is cancelled.
     */
    private static final String PREVORDERWAY = "prevOrderway";
    private static final String PREVORDERSORT = "prevOrdersort";
    private static final String PREVADMINORG = "prevAdminorg";
    private static final String PREVPOSITION = "prevPosition";
    private static final String PREV_EMPLOYEE = "prevEmployee";
    private static final String PREV_JOB = "prevJob";
    private static final String PREV_EMPPOSREL = "prevEmpposrel";
    private static final String PREVEVALSTATUS = "prevEvalstatus";
    private static final String BUTTONAP = "buttonap";
    /**
     * Keys of the failure message lists in a failMap; showBatchForm concatenates the lists in this
     * order.
     */
    private static final String FAIL_PROCESSED_KEY = "processed";
    private static final String FAIL_RETURNED_KEY = "returned";
    private static final String FAIL_EXPIRED_KEY = "expired";
    private static final String FAIL_NOTACTIVE_KEY = "notactive";
    private static final String OSE = "ose";
    private static final String OLE = "ole";
    private static final String IS_SHOW_ASSESSSTATUS = "isshowassessstatus";
    private static final String IS_SHOW_OSE = "isshowose";
    private static final String IS_SHOW_OLE = "isshowole";
    private static final String ASSESSSTATUSLAP = "assessstatuslap";
    private static final String OSEAP = "oseap";
    private static final String OLEAP = "oleap";
    /**
     * Page-cache flags holding "true" or "false", written by setOseAndOleDisplayCache from the
     * field permissions of the batch's first task; they gate the score, level and distribution
     * display.
     */
    private static final String IS_DISPLAYOSE_BYPERM = "isDisplayOseByPerm";
    private static final String IS_DISPLAYOLE_BYPERM = "isDisplayOleByPerm";
    private static final String IS_CROSSEVALUATE = "iscrossevaluate";
    private static final String LEVEL_DIST = "leveldist";
    private static final String LEVEL_DIST_PANEL = "leveldistpanel";
    private static final String EVAL_COUNT = "evalcount";
    private static final String EVAL_TOTAL = "evaltotal";
    private static final String IS_SHOW_LEVELDIST = "isShowLevelDist";
    private static final String LEVEL_DIST_LABEL = "leveldistlabel";
    private static final String VECTORAP = "vectorap";
    private static final String LEVEL_DIST_CONTAINER = "leveldistcontainer";
    /**
     * Highest suffix of the levelN, levelcountN, percentN and levelcontainerN controls, so the
     * distribution has 20 slots, numbered 0 to 19.
     */
    private static final int LEVEL_MAX = 19;
    private static final String EMPLOYEE_CONTAINER = "employeecontainer";

    private static final Log LOG = LogFactory.getLog(ActEvalObjMultiFormPlugin.class);
    /**
     * Embeds the filter and order panels before data binding, so their page ids (filter_page,
     * order_page) are already in the page cache when any later refresh looks them up.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        showFilterFrom();
        showOrderForm();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(Boolean.FALSE, "showleft");
        initEmployeeCart(true);
        setLevelDist();
    }

    /**
     * Builds the cart from the batch task list in the show parameter and does nothing when that
     * list is null. isInit is true only from afterBindData; it also seeds the filter and
     * previous-value caches.
     */
    private void initEmployeeCart(boolean isInit) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 通过任务生成的列表，调用时获取的全量list
        List<Map<String, Object>> batchTaskDetaiList = EvaluateUtil.getBatchTaskList(formShowParameter, false);
        if (batchTaskDetaiList != null) {
            // Collects all task ids of the batch so the summary-area evaluation records come back
            // in one query instead of one query per row.
            List<Long> taskIds = batchTaskDetaiList.stream().map(batchTask -> (Long) batchTask.get("taskId")).collect(Collectors.toList());
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            DynamicObject[] sumAreaEvalRecordObjs = APP_SERVICE.querySumAreaEvalRecordByTaskIds(taskIds);
            // The assessment form settings and the permission flags are read from the first task,
            // so they are cached only when at least one task exists.
            if (batchTaskDetaiList.size() > 0) {
                setAssessformCache(batchTaskDetaiList);
                setOseAndOleDisplayCache(batchTaskDetaiList);
            }
            // Only the first build seeds the filter and cancel caches; later rebuilds go through
            // refreshBatchEmployeeCart.
            if(isInit) {
                setInitCache(batchTaskDetaiList);
            }
            // The cart starts in normal mode, with the cancel button, the select-all checkbox and
            // the batch area hidden.
            getView().setVisible(Boolean.FALSE, BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP);
            List<Long> actEvaObjId = batchTaskDetaiList.stream().map(map -> (Long)map.get("actEvaObjId")).collect(Collectors.toList());
            ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = new ActivityEvaluationObjectEntityService();
            DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.query("id,perffilev,perffilev.adminorg,perffilev.position," +
                            "affiliateadminorg,employee,perffilev.job",
                    new QFilter[]{new QFilter("id", "in", actEvaObjId)});
            // Attaches each task's employee number as employeeNum, which is empty when the object
            // or the number is missing. The sort below calls toString on it as a tie breaker, so
            // every map needs the key.
            for(int i = 0; i < batchTaskDetaiList.size(); i++) {
                Long id = (Long) batchTaskDetaiList.get(i).get("actEvaObjId");
                String employeeNum = "";
                for(int j = 0; j < dynamicObjects.length; j++) {
                    if(dynamicObjects[j].getLong("id") == id) {
                        if(dynamicObjects[j].get("employee.empnumber") != null) {
                            employeeNum = dynamicObjects[j].get("employee.empnumber").toString();
                        }
                    }
                }
                batchTaskDetaiList.get(i).put("employeeNum", employeeNum);
            }
            //过滤已完成的待办
            List<String> processingCode = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode());
            List<Map<String, Object>> newBatchTaskDetaiList = batchTaskDetaiList.stream().filter(s -> processingCode.contains(s.get("taskStatus").toString())).collect(Collectors.toList());
            // When no task is waiting or processing, every task is listed instead and the batch
            // button and filter marker are hidden, with no previous status filter. Otherwise the
            // default status filter "20,30" is recorded; setTaskStatus maps those values to
            // WAITING and PROCESSING.
            if(ObjectUtils.isEmpty(newBatchTaskDetaiList)) {
                newBatchTaskDetaiList = batchTaskDetaiList;
                getPageCache().put("isShowAll", "true");
                getPageCache().put(PREVEVALSTATUS, null);
                getView().setVisible(Boolean.FALSE, BTN_BATCH, HAVE_FILTER_AP);
            } else {
                getPageCache().put("isShowAll", "false");
                String prevEvalStatus = "20,30";
                getPageCache().put(PREVEVALSTATUS, prevEvalStatus);
                getView().setVisible(Boolean.TRUE, BTN_BATCH);
            }
            //根据状态排序
            newBatchTaskDetaiList = newBatchTaskDetaiList.stream()
                    .sorted(Comparator.comparing((Map<String, Object> o1) -> Integer.parseInt(o1.get("taskStatus").toString()))
                            .thenComparing(o1 -> o1.get("employeeNum").toString())).collect(Collectors.toList());
            // Indexes the queried objects by id so each row finds its object without another scan.
            Map<Long, DynamicObject> actEvalObjMaps = new HashMap<>();
            Arrays.asList(dynamicObjects).stream().forEach(obj -> actEvalObjMaps.put(obj.getLong("id"), obj));
            this.getView().setVisible(Boolean.TRUE, "employeecartentity");
            IDataModel model = this.getModel();
            //获取新值前先删除数据，再手动加载条目
            model.deleteEntryData("employeecartentity");
            // The task matching maskId is moved to the front after sorting, so it beats the status
            // order; selectEmployee(0) at the end then opens that task.
            newBatchTaskDetaiList = getMovedBatchTaskList(newBatchTaskDetaiList);
            // Rows are created for every task up front. Filling uses curIndex, which advances only
            // for tasks whose object was found, so filled rows stay contiguous from row 0. For
            // example, with 3 tasks and the middle object missing, rows 0 and 1 are filled.
            model.batchCreateNewEntryRow("employeecartentity", newBatchTaskDetaiList.size());
            // 加载新数据
            int curIndex = 0; // 防止评估脏数据导致该批次任务部分取不到实际的评估表单数据
            for (int index = 0; index < newBatchTaskDetaiList.size(); index++) {
                Map<String, Object> batchMap = newBatchTaskDetaiList.get(index);
                if (batchMap != null) {
                    // Copies the cross-evaluate flag from the task maps into the page cache.
                    // setOseAndOle reads it for the same row, so it must be set before that call;
                    // the last non-null value wins.
                    Object iscrossevaluate = batchMap.get(IS_CROSSEVALUATE);
                    if(iscrossevaluate != null) {
                        getPageCache().put(IS_CROSSEVALUATE, iscrossevaluate.toString());
                    }
                    Long taskId = (Long) batchMap.get("taskId");
                    DynamicObject actEvaLObj = actEvalObjMaps.get(newBatchTaskDetaiList.get(index).get("actEvaObjId"));
                    if(actEvaLObj == null) {
                        LOG.info("initEmployeeCart actEvaLObj is null for actEvaObjId={}, actEvalObjMaps keys={}, newBatchTaskDetaiList[{}]={}",
                                newBatchTaskDetaiList.get(index).get("actEvaObjId"), actEvalObjMaps.keySet(), index, newBatchTaskDetaiList.get(index));
                    } else {
                        // The merged task ids are stored comma-joined, so [101, 102] becomes
                        // "101,102". rejectTask and the reject callback split them back into Long
                        // lists.
                        List<Long> mergeTaskIdList = (List<Long>) newBatchTaskDetaiList.get(index).get("mergedTaskIds");
                        String mergeTaskIds = mergeTaskIdList.stream().map(obj -> obj.toString()).collect(Collectors.joining(","));
                        model.setValue(EMPLOYEE, actEvaLObj.getLong(EMPLOYEE + ".id"), curIndex);
                        model.setValue("employeenamelab", actEvaLObj.getString(EMPLOYEE + ".name"), curIndex);
                        long objId = actEvaLObj.getLong("id");
                        model.setValue("evalobj", objId, curIndex);
                        model.setValue("taskid", taskId, curIndex);
                        Long flowRuNodeId = (Long)batchMap.get("flowrunode");
                        model.setValue("flowrunode", flowRuNodeId, curIndex);
                        // status keeps the raw code used by validation and filtering, while
                        // assessstatuslab holds its localized label from getAssessStatus.
                        String taskStatusStr = (String) batchMap.get("taskStatus");
                        String taskStatus = getAssessStatus(taskStatusStr);
                        model.setValue("status", taskStatusStr, curIndex);
                        model.setValue("mergetaskids", mergeTaskIds, curIndex);
                        model.setValue("headsculpture", HRImageUrlUtil.getImageFullUrl(String.valueOf(actEvaLObj.getString(EMPLOYEE + ".headsculpture"))), curIndex);
                        // Only rolled-back tasks get score and level display from their summary
                        // record; other rows show only the status label.
                        boolean isRollBacked = (boolean) newBatchTaskDetaiList.get(index).get("isrollbacked");
                        if(isRollBacked) {
                            setOseAndOle(sumAreaEvalRecordObjs, taskId, model, curIndex);
                        } else {
                            model.setValue(IS_SHOW_ASSESSSTATUS, "1", curIndex);
                        }
                        model.setValue("assessstatuslab", taskStatus, curIndex);
                        curIndex++;
                    }
                }
            }
            this.getView().updateView("employeecartentity");
            // Clears batchselect on every row. Then, if any task remains, it opens the task in row
            // 0, because selectEmployee reads that entry row directly.
            setBatch("0");
            if(!ObjectUtils.isEmpty(newBatchTaskDetaiList)) selectEmployee(0);
        }
    }

    /**
     * 将maskId对应的评估对象任务移动到任务列表第一位展示
     */
    private List<Map<String, Object>> getMovedBatchTaskList(List<Map<String, Object>> batchTaskDetaiList) {
        int movedRow = 0;
        Long maskId = 0L;
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object mask = formShowParameter.getCustomParam("maskId");
        // The maskId custom parameter is cast straight to Long, so it must be passed as a Long.
        if(!HRObjectUtils.isEmpty(mask)) {
            maskId = (Long) mask;
            Map<String, Object> moveToFirstTask = null;
            for(int index = 0; index < batchTaskDetaiList.size(); index++) {
                Map<String, Object> batchTaskMap = batchTaskDetaiList.get(index);
                Long actEvaObjId = (Long)batchTaskMap.get("actEvaObjId");
                if(maskId.equals(actEvaObjId)) {
                    moveToFirstTask = batchTaskMap;
                    movedRow = index;
                }
            }
            if(movedRow != 0) {
                batchTaskDetaiList.remove(movedRow);
                batchTaskDetaiList.add(0, moveToFirstTask);
            }
        }
        return batchTaskDetaiList;
    }

    /**
     * Sets the status, score and level display flags of one cart row from the summary-area record
     * whose flowrutask id equals taskId. It starts with status shown and score and level hidden,
     * so a row without a matching record or without a cached ruleid keeps showing its status.
     */
    private void setOseAndOle(DynamicObject[] sumAreaEvalRecordObjs, Long taskId, IDataModel model, int index) {
        model.setValue(IS_SHOW_ASSESSSTATUS, "1", index); //默认显示评估状态
        model.setValue(IS_SHOW_OSE, "0", index); //默认隐藏赋值分数、绩效等级
        model.setValue(IS_SHOW_OLE, "0", index);
        if (!HRObjectUtils.isEmpty(sumAreaEvalRecordObjs) && sumAreaEvalRecordObjs.length > 0) {
            IPageCache pageCache = getPageCache();
            // ruleid is cached only when setAssessformCache found an assessment form primary key.
            // Without it no rounding settings or level items are known, so the row keeps its
            // defaults.
            if (pageCache.get("ruleid") == null) {
                return;
            }
            String perfLevelItemsStr = pageCache.get("perfLevelItems");
            List<ComboItem> perfLevelItems = null;
            if(perfLevelItemsStr != null) {
                // setPerfLevelItemsCache caches the level items as JSON; they are parsed back here
                // to turn the stored level value into its caption.
                perfLevelItems = JSON.parseArray(perfLevelItemsStr, ComboItem.class);
            }
            String numAccuracy = pageCache.get("numaccuracy");
            String scaleType = pageCache.get("scaletype");
            String iscrossevaluate = pageCache.get(IS_CROSSEVALUATE);
            for (int i = 0; i < sumAreaEvalRecordObjs.length; i++) {
                DynamicObject sumAreaEvalRecordObj = sumAreaEvalRecordObjs[i];
                long sumAreaEvalRecordTaskId = sumAreaEvalRecordObj.getLong("flowrutask.id");
                // taskId is a Long compared with a long, so it is unboxed and compared by value.
                if (taskId == sumAreaEvalRecordTaskId) {
                    String taskstatus = sumAreaEvalRecordObj.getString("flowrutask.taskstatus");
                    String taskStatusStr = getAssessStatus(taskstatus);
                    // The status from the record replaces the row's status, so the label reflects
                    // the latest task state, not the state in the batch list.
                    model.setValue("status", taskstatus, index);
                    model.setValue("assessstatuslab", taskStatusStr, index);
                    // Score and level are shown only for these three statuses. Any other status
                    // takes the else branch, which shows the status label.
                    if (HRStringUtils.equals(taskstatus, FlowRuTaskStatusEnum.WAITING.getCode()) || HRStringUtils.equals(taskstatus, FlowRuTaskStatusEnum.PROCESSING.getCode()) || HRStringUtils.equals(taskstatus, FlowRuTaskStatusEnum.PROCESSED.getCode())) {
                        BigDecimal ose = sumAreaEvalRecordObj.getBigDecimal(OSE);
                        String isDisplayOseByPrem = pageCache.get(IS_DISPLAYOSE_BYPERM);
                        if(ose != null) {
                            // The scale comes from numaccuracy (default "2") and the rounding mode
                            // from the cached scaletype integer. With accuracy 2, a score of
                            // 87.456 is stored with two decimals. The score is written even when
                            // its display flag stays off.
                            model.setValue(OSE, ose.setScale(Integer.parseInt(numAccuracy), Integer.parseInt(scaleType)), index);
                            // The score replaces the status label only when its permission flag is
                            // "true" and the task is not a cross evaluation.
                            if (!HRObjectUtils.isEmpty(ose) && HRStringUtils.equals(isDisplayOseByPrem, "true") && HRStringUtils.equals(iscrossevaluate, "false")) {
                                model.setValue(IS_SHOW_OSE, "1", index); //控制赋值分数显隐
                                model.setValue(IS_SHOW_ASSESSSTATUS, "0", index);
                            }
                        }
                        String ole = sumAreaEvalRecordObj.getString(OLE);
                        if(HRStringUtils.isNotEmpty(ole)) {
                            String oleShowText = getOleShowText(perfLevelItems, ole);
                            if(oleShowText != null) {
                                // When the score is also visible, the level caption gets the
                                // prefix "/ " so the row reads "<score> / <level caption>".
                                if (!HRObjectUtils.isEmpty(ose) && HRStringUtils.equals(isDisplayOseByPrem, "true") && HRStringUtils.equals(iscrossevaluate, "false")) {
                                    model.setValue(OLE, "/ " + oleShowText, index);
                                } else {
                                    model.setValue(OLE, oleShowText, index);
                                }
                            }
                            String isDisplayOleByPrem = pageCache.get(IS_DISPLAYOLE_BYPERM);
                            // Level display has its own permission flag. Showing either the score
                            // or the level hides the status label.
                            if (!HRStringUtils.isEmpty(ole) && HRStringUtils.equals(isDisplayOleByPrem, "true") && HRStringUtils.equals(iscrossevaluate, "false")) {
                                model.setValue(IS_SHOW_OLE, "1", index); //控制评估状态和绩效等级显隐
                                model.setValue(IS_SHOW_ASSESSSTATUS, "0", index);
                            }
                        }
                    } else {
                        // Statuses outside the three shown above reset the flags, in case an
                        // earlier call on this row had set them.
                        model.setValue(IS_SHOW_OSE, "0", index); //默认隐藏赋值分数、绩效等级
                        model.setValue(IS_SHOW_OLE, "0", index);
                        model.setValue(IS_SHOW_ASSESSSTATUS, "1", index); //显示评估状态
                    }
                }
            }
        }
    }
    /**
     * Reads the activity id from the first task map and returns that activity's executable
     * assessment form, so the first task decides the form for the whole batch. The list must not
     * be empty.
     */
    private DynamicObject getAssessformDy(List<Map<String, Object>> allbatchTaskDetaiList) {
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        Long activityId = (Long) allbatchTaskDetaiList.get(0).get("activity");
        DynamicObject activityObj = APP_SERVICE.queryActivityById(activityId);
        Long assessFormId = activityObj.getLong("assessform.id");
        return APP_SERVICE.queryExecuteAssessForm(assessFormId);
    }

    /**
     * Caches what setOseAndOle and the distribution need: ruleid and its level items, numaccuracy
     * (defaulting to "2" when null), scaletype as the integer of its ScalaTypeEnum entry, sumconf,
     * and the sumperflevel id that setLevelDistSummary and getOleOrderMaps read.
     */
    private void setAssessformCache(List<Map<String, Object>> allbatchTaskDetaiList) {
        DynamicObject assessFormDy = getAssessformDy(allbatchTaskDetaiList);
        Object rule = assessFormDy.getPkValue();
        if(rule != null) {
            Long ruleId = (Long) rule;
            getPageCache().put("ruleid", ruleId.toString());
            setPerfLevelItemsCache(ruleId);
        }
        String numAccuracy = assessFormDy.getString("numaccuracy") == null ? "2" : assessFormDy.getString("numaccuracy");
        getPageCache().put("numaccuracy", numAccuracy);
        String scaleTypeStr = assessFormDy.getString("scaletype");
        int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
        getPageCache().put("scaletype", String.valueOf(scaleType));
        getPageCache().put("sumconf", assessFormDy.getString("sumconf"));
        getPageCache().put("sumperflevel", assessFormDy.getString("sumperflevel.id"));
    }
    /**
     * Stores the rule's level items as a JSON array string, because IPageCache.put takes strings;
     * setOseAndOle parses them back.
     */
    private void setPerfLevelItemsCache(Long ruleId) {
        if(ruleId != null) {
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(ruleId);
            getPageCache().put("perfLevelItems", JSON.toJSONString(perfLevelItems));
        }
    }
    /**
     * Turns the sum permissions of the first task into two "true"/"false" flags. A missing or
     * empty ose or ole entry yields "false", so the fields stay hidden unless fielddisplayitem
     * explicitly allows them.
     */
    private void setOseAndOleDisplayCache(List<Map<String, Object>> allbatchTaskDetaiList) {
        Long taskId = (Long) allbatchTaskDetaiList.get(0).get("taskId");
        ActEvalObjOverallApplicationService ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE = new ActEvalObjOverallApplicationService();
        Map<String, Object> permissionMap = ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE.querySumPermMap(taskId);
        IPageCache pageCache = getView().getPageCache();
        Map<String, Boolean> oseMap = (Map<String, Boolean>) permissionMap.get(OSE);
        if(oseMap != null && !oseMap.isEmpty()) {
            Boolean oleDisplayItem = oseMap.get("fielddisplayitem");
            if(oleDisplayItem) {
                pageCache.put(IS_DISPLAYOSE_BYPERM, "true");
            } else {
                pageCache.put(IS_DISPLAYOSE_BYPERM, "false");
            }
        } else {
            pageCache.put(IS_DISPLAYOSE_BYPERM, "false");
        }
        Map<String, Boolean> oleMap = (Map<String, Boolean>) permissionMap.get(OLE);
        if(oleMap != null && !oleMap.isEmpty()) {
            Boolean oleDisplayItem = oleMap.get("fielddisplayitem");
            if(oleDisplayItem) {
                pageCache.put(IS_DISPLAYOLE_BYPERM, "true");
            } else {
                pageCache.put(IS_DISPLAYOLE_BYPERM, "false");
            }
        } else {
            pageCache.put(IS_DISPLAYOLE_BYPERM, "false");
        }
    }

    /**
     * Returns the localized caption of the first level item whose value equals ole. It returns
     * null when no item or caption matches; the caller then leaves the ole field unchanged.
     */
    private String getOleShowText(List<ComboItem> perfLevelItems, String ole) {
        if(perfLevelItems != null) {
            for (ComboItem perfLevelItem : perfLevelItems) {
                if(perfLevelItem == null) {
                    continue;
                }
                String perfLevelItemValue = perfLevelItem.getValue();
                if (ole != null && ole.equals(perfLevelItemValue)) {
                    LocaleString caption = perfLevelItem.getCaption();
                    if(caption != null) {
                        return caption.getLocaleValue();
                    }
                }
            }
        }
        return null;
    }
    /**
     * 设置查询条件和排序需要用到的缓存、初始化查询条件表单参数
     */
    private void setInitCache(List<Map<String, Object>> allbatchTaskDetaiList) {
        IPageCache pageCache = getPageCache();
        setFilterCache(allbatchTaskDetaiList, pageCache);
        pageCache.put(PREVORDERWAY, "40");
        pageCache.put(PREVORDERSORT, "10");
        pageCache.put(PREVADMINORG, null);
        pageCache.put(PREVPOSITION, null);
        pageCache.put(PREV_EMPLOYEE, null);
        pageCache.put(PREV_JOB, null);
        pageCache.put(PREV_EMPPOSREL, null);
        pageCache.put(PREVEVALSTATUS, "20,30");
    }

    /**
     * Collects the admin org, position, job and employee-position relation ids of the given tasks'
     * objects and caches them as JSON arrays. showFilterFrom and refreshFilter use them to limit
     * what the filter panel offers. Ids are added once per task, so duplicates are kept, and a
     * task whose object is not found adds nothing.
     */
    private void setFilterCache(List<Map<String, Object>> allbatchTaskDetaiList, IPageCache pageCache) {
        List<Long> orgIds = new ArrayList<>(16);
        List<Long> positionIds = new ArrayList<>(16);
        List<Long> jobIds = new ArrayList<>(16);
        List<Long> empposrelIds = new ArrayList<>(16);
        List<Long> actEvaObjIds = allbatchTaskDetaiList.stream().map(map -> (Long)map.get("actEvaObjId")).collect(Collectors.toList());
        ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = new ActivityEvaluationObjectEntityService();
        DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.query("id,perffilev,perffilev.adminorg,perffilev.position," +
                        "affiliateadminorg,employee,perffilev.job,perffilev.empposrel",
                new QFilter[]{new QFilter("id", "in", actEvaObjIds)});
        int size = allbatchTaskDetaiList.size();
        for (int index = 0; index < size; index++) {
            Map<String, Object> batchMap = allbatchTaskDetaiList.get(index);
            if (batchMap != null) {
                Long actEvaObjId = (Long) batchMap.get("actEvaObjId");
                // Searches the objects linearly for each task; == between a long and the Long
                // actEvaObjId unboxes and compares values.
                DynamicObject actEvaLObj = Arrays.stream(dynamicObjects).filter(dynamicObject -> dynamicObject.getLong("id") == actEvaObjId).findFirst().orElse(null);
                if(actEvaLObj != null) {
                    if (actEvaLObj.get("perffilev.adminorg") != null){
                        orgIds.add(actEvaLObj.getLong("perffilev.adminorg.id"));
                    }
                    if (actEvaLObj.get("perffilev.position") != null) {
                        positionIds.add(actEvaLObj.getLong("perffilev.position.id"));
                    }
                    if (actEvaLObj.get("perffilev.job") != null) {
                        jobIds.add(actEvaLObj.getLong("perffilev.job.id"));
                    }
                    if (actEvaLObj.get("perffilev.empposrel") != null) {
                        empposrelIds.add(actEvaLObj.getLong("perffilev.empposrel.id"));
                    }
                }
            }
        }
        pageCache.put("orgId", SerializationUtils.toJsonString(orgIds));
        pageCache.put("positionId", SerializationUtils.toJsonString(positionIds));
        pageCache.put(JOB_ID, SerializationUtils.toJsonString(jobIds));
        pageCache.put(EMPPOSREL_ID, SerializationUtils.toJsonString(empposrelIds));
    }

    /**
     * Opens the filter form inside CUSTOMCONTROLAP and passes the cached id lists as custom
     * parameters. Each parameter is set only when its cache entry is non-empty.
     */
    private void showFilterFrom() {
        IPageCache pageCache = getPageCache();
        FormShowParameter showParameter = new FormShowParameter();
        String orgIdStr = pageCache.get("orgId");
        if (!StringUtils.isEmpty(orgIdStr)) {
            List<Long> orgIds = JSONObject.parseArray(orgIdStr, Long.class);
            showParameter.setCustomParam("orgId", orgIds);
        }
        String positionIdStr = pageCache.get("positionId");
        if (!StringUtils.isEmpty(positionIdStr)) {
            List<Long> positionIds = JSONObject.parseArray(positionIdStr, Long.class);
            showParameter.setCustomParam("positionId", positionIds);
        }
        String jobIdStr = pageCache.get(JOB_ID);
        if (!StringUtils.isEmpty(jobIdStr)) {
            List<Long> jobIds = JSONObject.parseArray(jobIdStr, Long.class);
            showParameter.setCustomParam(JOB_ID, jobIds);
        }
        String empposrelIdStr = pageCache.get(EMPPOSREL_ID);
        if (!StringUtils.isEmpty(empposrelIdStr)) {
            List<Long> empposrelIds = JSONObject.parseArray(empposrelIdStr, Long.class);
            showParameter.setCustomParam(EMPPOSREL_ID, empposrelIds);
        }
        String affIdsStr = pageCache.get("affiliateadminorg");
        if (!StringUtils.isEmpty(affIdsStr)) {
            List<Long> Ids = JSONObject.parseArray(affIdsStr, Long.class);
            showParameter.setCustomParam("affiliateadminorg", Ids);
        }
        // The filter form's page id lands under filter_page, which every later filter lookup uses.
        showCustomForm(showParameter, "epa_evalobj_batchfilter", CUSTOMCONTROLAP, "filter_page");
    }


    /**
     * Opens the order form inside ORDERCONTROLAP; its page id is cached under order_page for
     * getEvaObjMapsOrder, setPrevCache and rollBackPrev.
     */
    private void showOrderForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showCustomForm(showParameter, "epa_evalobj_order", ORDERCONTROLAP, "order_page");
    }

    /**
     * Embeds formId in the container customcontrolKey and records the child page id under
     * pageCacheKey. Later code finds the child view through getView(pageCache.get(pageCacheKey)),
     * so this must run before any filter or order lookup.
     */
    private void showCustomForm(FormShowParameter showParameter, String formId, String customcontrolKey, String pageCacheKey) {
        showParameter.setFormId(formId);
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(customcontrolKey);

        Map<String, String> customParams = new HashMap<String, String>();
        // elementId joins the container key with this page's id, so two open pages get different
        // element ids for the same container.
        customParams.put("elementId", customcontrolKey + this.getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);
        showParameter.setHasRight(true);
        showParameter.setCustomParam("status", this.getPageResource());
        this.getView().showForm(showParameter);
        this.getView().getPageCache().put(pageCacheKey, showParameter.getPageId());
    }
    /**
     * Returns this page's own status custom parameter, which is forwarded unchanged to the
     * embedded forms.
     */
    private String getPageResource() {
        return (String) this.getView().getFormShowParameter().getCustomParam("status");
    }

    /**
     * Maps a task status code to its localized cart label. Empty input and statuses not listed
     * return an empty string.
     */
    private String getAssessStatus(String taskStatus) {
        if (HRStringUtils.isNotEmpty(taskStatus)) {
            FlowRuTaskStatusEnum flowRuTaskStatusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus);
            switch (flowRuTaskStatusEnum) {
                case WAITING:
                    return ResManager.loadKDString("待评估", "ActEvalObjMultiFormPlugin_1", "opmc-epa-formplugin");
                case PROCESSING:
                    return ResManager.loadKDString("评估中", "ActEvalObjMultiFormPlugin_2", "opmc-epa-formplugin");
                case PROCESSED:
                    return ResManager.loadKDString("已评估", "ActEvalObjMultiFormPlugin_3", "opmc-epa-formplugin");
                case EXPIRED:
                    return ResManager.loadKDString("已失效", "ActEvalObjMultiFormPlugin_4", "opmc-epa-formplugin");
                case RETURNED:
                    return ResManager.loadKDString("已退回", "ActEvalObjMultiFormPlugin_5", "opmc-epa-formplugin");
                default:
                    break;
            }
        }
        return "";
    }
    /**
     * Writes batchselect on every cart row. Only "1" (entering batch mode) and "0" (leaving it)
     * are used; the grid is redrawn afterwards.
     */
    private void setBatch(String value) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("employeecartentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            model.setValue("batchselect", value, index);
        }
        this.getView().updateView("employeecartentity");
    }
    /**
     * Makes row the current task. It caches the row index, clears the must-input caches of the
     * previous child form, re-reads the task status from the server and opens the task in the
     * embedded evaluation form. A row must exist at that index.
     */
    private void selectEmployee(int row) {
        this.getPageCache().put("selectedRowNum", String.valueOf(row));
        removeCacheArea();
        IDataModel model = getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("employeecartentity");
        long taskId = entryEntity.get(row).getLong("taskid");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject taskInfo = APP_SERVICE.queryTaskInfo(taskId);
        String taskstatusStr = taskInfo.getString("taskstatus");
        // A status of "60" is checked before anything changes. The user gets a tip naming the
        // employee, the cart is rebuilt, and no child form is opened.
        if(HRStringUtils.equals(taskstatusStr, "60")) {
            this.getView().showTipNotification(ResManager.loadKDString("{0}评估任务已失效", "ActEvalObjMultiFormPlugin_6", "opmc-epa-formplugin", entryEntity.get(row).getString("employee.name")));
            refreshBatchEmployeeCart();
            return;
        }
        // A WAITING task is relabelled with code "30" in its row once it is opened; only the row
        // values change here.
        if (HRStringUtils.equals(taskstatusStr, FlowRuTaskStatusEnum.WAITING.getCode())) {
            taskstatusStr = "30";
        }
        // Exactly one row carries select "1", so all rows are reset first.
        for (int index = 0; index < entryEntity.size(); index++) {
            model.setValue("select", "0", index);
        }
        model.setValue("select", "1", row);
        String taskstatus = getAssessStatus(taskstatusStr);
        model.setValue("status", taskstatusStr, row);
        model.setValue("assessstatuslab", taskstatus, row);
        Long actEvalObjId = entryEntity.get(row).getLong("evalobj.id");
        Long flowRuNodeId = entryEntity.get(row).getLong("flowrunode");
        // The row's evalobj reference supplies the object id and its stored flowrunode the node
        // passed to the child form.
        showSingEmployee(actEvalObjId, taskId, flowRuNodeId);
        this.getView().updateView("employeecartentity");
    }

    /**
     * Nulls the entries in the map returned by getPageCache().getAll() whose keys are one of the
     * three fixed must-input area keys or start with NORMAREAMUST_, CUSTAREAMUST_ or
     * isAllImportIndicators_. These are the same keys that getMustInputFieldsMap and
     * getIsAllImportIndicatorsMap read for submit.
     */
    private void removeCacheArea() {
        List<String> cacheAreaKeys = getCacheAreaKeys();
        Map<String, String> allPageCache = getPageCache().getAll();
        if(!HRObjectUtils.isEmpty(allPageCache)) {
            for(Map.Entry<String, String> pageCacheEntry : allPageCache.entrySet()) {
                String normAreaKey = pageCacheEntry.getKey();
                if(HRStringUtils.isNotEmpty(normAreaKey) && (cacheAreaKeys.contains(normAreaKey)
                        || normAreaKey.startsWith("NORMAREAMUST_") || normAreaKey.startsWith("CUSTAREAMUST_")
                        || normAreaKey.startsWith("isAllImportIndicators_"))) {
                    allPageCache.put(normAreaKey, null);
                }
            }
        }
    }

    /**
     * Opens the evaluation form for one object inside singleemployeeap, passing the task, the node
     * and the parent page's is_batch value. The form is shown only when the batchTaskId custom
     * parameter is non-zero. When the matching task map is found, it is serialized to Base64 as
     * selectedTask.
     */
    private void showSingEmployee(Long id, Long taskId, Long flowRuNodeId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setPkId(id);
        baseShowParameter.setCustomParam("taskId", taskId);
        baseShowParameter.setCustomParam("flowrunode", flowRuNodeId);
        String isBatch = this.getView().getParentView().getPageCache().get("is_batch");
        baseShowParameter.setCustomParam("is_batch", isBatch);
        baseShowParameter.setFormId("epa_actevalobj_eval");
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("singleemployeeap");
        baseShowParameter.setHasRight(true);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long batchTaskId = (Long) formShowParameter.getCustomParam("batchTaskId");

        if(batchTaskId != null && batchTaskId != 0L) {
            List<Map<String, Object>> batchTaskDetaiList = EvaluateUtil.getBatchTaskList(formShowParameter, false);
            if(batchTaskDetaiList != null && !batchTaskDetaiList.isEmpty()) {
                Map<String,Object> selectedTaskMap = batchTaskDetaiList.stream()
                        .filter(obj -> taskId.equals(obj.get("taskId")))
                        .findFirst()
                        .orElse(null);
                if(selectedTaskMap != null) {
                    baseShowParameter.setCustomParam("selectedTask",
                            SerializationUtils.serializeToBase64(selectedTaskMap));
                }
            }
            this.getView().showForm(baseShowParameter);
        }
        // These keys are written even when no form was shown. invokeSaveOp, isHideChildrenSubmit
        // and the click handler rely on children_page and taskId pointing at the current
        // selection.
        this.getPageCache().put("children_page", baseShowParameter.getPageId());
        this.getPageCache().put(CHILDREN_OBJ_ID, String.valueOf(id));
        this.getPageCache().put("taskId", String.valueOf(taskId));
        // Applies the batch-mode button visibility to the child form right after it opens.
        isHideChildrenSubmit();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Container cardEntrySelect = getView().getControl("cardentryinfolap");
        cardEntrySelect.addClickListener(this);
        this.addClickListeners("closeleft", "showleft", "closeleftvector", "showleftvector", "selectallap", SELECT_CHECK_AP,
                ASSESSSTATUSLAP, OSEAP, OLEAP, LEVEL_DIST, LEVEL_DIST_LABEL, VECTORAP);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IPageCache pageCache = this.getPageCache();
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            // A click on any part of a row switches the current task, but only when the clicked
            // task differs from the cached taskId.
            case "cardentryinfolap":
            case ASSESSSTATUSLAP:
            case OSEAP:
            case OLEAP: {
                EntryGrid entryGrid = (EntryGrid)this.getView().getControl("employeecartentity");
                // Only the first selected row counts; with no selection nothing happens.
                int[] rows = entryGrid.getSelectRows();
                if (rows.length > 0) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("employeecartentity");
                    Long taskId = entryEntity.get(rows[0]).getLong("taskid");
                    ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
                    DynamicObject currTaskObj = APP_SERVICE.queryTaskInfo(taskId);
                    // A task that no longer exists is logged and the click is ignored.
                    if (currTaskObj == null) {
                        LOG.info("clickedTaskId:{}", taskId);
                        return;
                    }
                    String currTaskStatus = currTaskObj.getString("taskstatus");
                    String preTaskIdStr = this.getPageCache().get("taskId");
                    // The previously shown task is re-read, so status changes made in the child
                    // form since it opened are seen. The cached taskId must be present here.
                    DynamicObject preTaskObj = APP_SERVICE.queryTaskInfo(Long.valueOf(preTaskIdStr));
                    String prevTaskStatus = preTaskObj.getString("taskstatus");
                    String currTaskIdStr = String.valueOf(taskId);
                    if (!currTaskIdStr.equals(preTaskIdStr)) {
                        // Paging is turned off and the previous task is saved before anything is
                        // rebuilt or switched.
                        this.canCelSplitPage();
                        this.invokeSaveOp();
                        IFormView filterView = null;
                        String filterPage = pageCache.get("filter_page");
                        Object evalStatusObj = null;
                        if(HRStringUtils.isNotEmpty(filterPage)) {
                            filterView = this.getView().getView(filterPage);
                            evalStatusObj = filterView.getModel().getValue("evalstatus");
                        }
                        String evalStatusStr = "";
                        String[] evalStatusArr = new String[0];
                        // If the clicked task is expired, the cart is rebuilt and nothing is
                        // selected here.
                        if(FlowRuTaskStatusEnum.EXPIRED.getCode().equals(currTaskStatus)) {
                            this.refreshBatchEmployeeCart();
                            return;
                        }
                        // If the previous task became expired, the cart is rebuilt and the clicked
                        // task is found again by taskid, because its row index may have shifted.
                        // For example, clicking row 3 after the task in row 1 expired finds it at
                        // row 2.
                        if(FlowRuTaskStatusEnum.EXPIRED.getCode().equals(prevTaskStatus)) {
                            this.refreshBatchEmployeeCart();
                            entryEntity = this.getModel().getEntryEntity("employeecartentity");
                            Optional<DynamicObject> selectOptional = entryEntity.stream()
                                    .filter(obj -> taskId.equals(obj.getLong("taskid")))
                                    .findFirst();
                            int newIndex = selectOptional.map(entryEntity::indexOf).orElse(-1);
                            if(newIndex != -1) {
                                this.selectEmployee(newIndex);
                            }
                            return;
                        }
                        // The filter's status selection is a comma list. If the clicked task no
                        // longer matches it, the cart is rebuilt. If only the previous task fell
                        // out, the cart is rebuilt and the clicked task is reselected by id.
                        if( evalStatusObj != null) {
                            evalStatusStr = evalStatusObj.toString();
                            evalStatusArr = evalStatusStr.split(",");
                            if(!Arrays.asList(evalStatusArr).contains(currTaskStatus)) {
                                this.refreshBatchEmployeeCart();
                                return;
                            }
                            if(!Arrays.asList(evalStatusArr).contains(prevTaskStatus)) {
                                this.refreshBatchEmployeeCart();
                                entryEntity = this.getModel().getEntryEntity("employeecartentity");
                                Optional<DynamicObject> selectOptional = entryEntity.stream()
                                        .filter(obj -> taskId.equals(obj.getLong("taskid")))
                                        .findFirst();
                                int newIndex = selectOptional.map(entryEntity::indexOf).orElse(-1);
                                if(newIndex != -1) {
                                    this.selectEmployee(newIndex);
                                }
                                return;
                            }
                        }
                        // updateOseAndOle runs before and after selectEmployee. The first call
                        // still sees the old taskId and selectedRowNum and refreshes the row just
                        // left; the second refreshes the new row after selectEmployee has cached
                        // it.
                        updateOseAndOle();
                        this.selectEmployee(rows[0]);
                        updateOseAndOle();
                        // The distribution is recounted because the save above may have changed a
                        // level.
                        setLevelDistSummary();
                        this.getView().updateView("employeecartentity");
                    }
                }
                return;
            }
            // Collapses the left cart panel and shows the "show" toggle; the next case reverses
            // this.
            case "closeleft":
            case "closeleftvector": {
                this.getView().setVisible(Boolean.FALSE, "leftap", "closeleft");
                this.getView().setVisible(Boolean.TRUE, "showleft");
                return;
            }
            case "showleft":
            case "showleftvector": {
                this.getView().setVisible(Boolean.TRUE, "leftap", "closeleft");
                this.getView().setVisible(Boolean.FALSE, "showleft");
                return;
            }
            // Copies the header selectall value to every row's selectcheck.
            case "selectallap": {
                this.canCelSplitPage();
                this.selectAll();
                return;
            }
            // Recomputes selectall from the row checkboxes after a single row was toggled.
            case "selectcheckap": {
                this.canCelSplitPage();
                this.isSelectAll();
                return;
            }
            // Each click on these controls toggles the distribution panel and recounts it.
            case LEVEL_DIST:
            case LEVEL_DIST_LABEL:
            case VECTORAP: {
                this.setLevelDist();
                return;
            }
        }
    }

    /**
     * Toggles visibility first and then fills the counts, so the content is recomputed on every
     * toggle.
     */
    private void setLevelDist() {
        setLevelDistVisible();
        setLevelDistSummary();
    }

    /**
     * 绩效等级分布显隐
     */
    private void setLevelDistVisible() {
        IPageCache pageCache = this.getView().getPageCache();
        String isShowLevelDist = pageCache.get(IS_SHOW_LEVELDIST);
        String isDisplayOle = pageCache.get(IS_DISPLAYOLE_BYPERM);
        if(StringUtils.isNotEmpty(isDisplayOle) && isDisplayOle.equals("true")) {
            Vector vector = (Vector)this.getView().getControl(VECTORAP);
            if(StringUtils.isNotEmpty(isShowLevelDist) && isShowLevelDist.equals("false")) {
                this.getView().setVisible(true, LEVEL_DIST_PANEL);
                pageCache.put(IS_SHOW_LEVELDIST, "true");
                vector.setFontClass("kdfont kdfont-shouqi7");
            } else {
                this.getView().setVisible(false, LEVEL_DIST_PANEL);
                pageCache.put(IS_SHOW_LEVELDIST, "false");
                vector.setFontClass("kdfont kdfont-zhankai4");
            }
            this.getView().setVisible(true, LEVEL_DIST_CONTAINER);
        } else {
            // Without permission, the container is hidden and the employee container's metadata is
            // updated with a nested s, m, t entry of 50px.
            this.getView().setVisible(false, LEVEL_DIST_CONTAINER);
            Map<String, Object> propsMap = new HashMap<>(16);
            Map<String, Object> s = new HashMap<>();
            Map<String, Object> m = new HashMap<>();
            m.put("t", "50px");
            s.put("m", m);
            propsMap.put("s", s);
            this.getView().updateControlMetadata(EMPLOYEE_CONTAINER, propsMap);
        }
        this.getView().updateView(LEVEL_DIST_CONTAINER);
    }

    /**
     * 绩效等级分布汇总
     */
    private void setLevelDistSummary() {
        IFormView formView = this.getView();
        IPageCache pageCache = this.getView().getPageCache();
        String isDisplayOle = pageCache.get(IS_DISPLAYOLE_BYPERM);
        if(StringUtils.isNotEmpty(isDisplayOle) && isDisplayOle.equals("true")) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Long batchTaskId = (Long) formShowParameter.getCustomParam("batchTaskId");
            if(batchTaskId != null && batchTaskId != 0L) {
                List<Map<String, Object>> allbatchTaskDetaiList = null;
                allbatchTaskDetaiList = EvaluateUtil.getBatchTaskList(formShowParameter, true);
                List<Long> batchTaskIdList = allbatchTaskDetaiList.stream().map(obj -> (Long) obj.get("taskId")).collect(Collectors.toList());
                ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
                DynamicObject[] sumAreaRecords = APP_SERVICE.querySumAreaEvalRecordByTaskIds(batchTaskIdList);
                // evalTotal counts every task of the batch, evaluated or not, so shares are of the
                // whole batch. evalCount sums only the counts of the listed levels.
                int evalTotal = batchTaskIdList.size();
                if(evalTotal > 0) {
                    Label evaltotalLabel = (Label)this.getControl(EVAL_TOTAL);
                    evaltotalLabel.setText(String.valueOf(evalTotal));
                    long evalCount = 0L;
                    Map<String, Long> levelDistMap = new HashMap<>(16);
                    if (sumAreaRecords != null && sumAreaRecords.length > 0) {
                        // Groups the summary records by their ole string; levels with no record
                        // count as 0 below.
                        levelDistMap = Arrays.stream(sumAreaRecords).collect(Collectors.groupingBy(obj -> obj.getString("ole"), Collectors.counting()));
                    }
                    String sumperflevel = pageCache.get("sumperflevel");
                    Map<String, String> perfLevelMap = new LinkedHashMap<>(16);
                    if(!HRStringUtils.isEmpty(sumperflevel)) {
                        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByLevel(Long.valueOf(sumperflevel));
                        if(perfLevelItems != null && perfLevelItems.size() > 0) {
                            for(int i = 0; i < perfLevelItems.size(); i++) {
                                ComboItem perfLevelItem = perfLevelItems.get(i);
                                // Maps each level value to its caption. perfLevelMap is a
                                // LinkedHashMap, so slot order follows the order of the level list.
                                perfLevelMap.put(perfLevelItem.getValue(), perfLevelItem.getCaption().getLocaleValue());
                            }
                        }
                    }
                    int seq = 0;
                    for(Map.Entry<String, String> entry : perfLevelMap.entrySet()) {
                        String levelKey = entry.getKey();
                        String levelName = entry.getValue();
                        long count = levelDistMap.get(levelKey) == null ? 0L : levelDistMap.get(levelKey);
                        evalCount += count;
                        // Slot controls are found by suffix: level0, levelcount0, percent0 and
                        // levelcontainer0 for the first slot, and so on.
                        Label level = (Label)formView.getControl("level" + seq);
                        level.setText(levelName);
                        Label levelCount = (Label)formView.getControl("levelcount" + seq);
                        levelCount.setText(String.valueOf(count));
                        Label percent =(Label) formView.getControl("percent" + seq);
                        String percentText = formatBigDecimalPercent(count, evalTotal);
                        percent.setText(percentText);
                        formView.setVisible(true, "levelcontainer" + seq);
                        seq++;
                    }
                    Label evalcountLabel = (Label)formView.getControl(EVAL_COUNT);
                    evalcountLabel.setText(String.valueOf(evalCount));
                    // Hides the unused slots from seq up to LEVEL_MAX; with 5 levels,
                    // levelcontainer5 to levelcontainer19 are hidden.
                    for(int i = seq; i <= LEVEL_MAX; i++) {
                        formView.setVisible(false, "levelcontainer" + i);
                    }
                }
            }
        }
    }

    /**
     * Formats count/evalTotal as a percentage with one decimal, rounded HALF_UP, dropping a
     * trailing .0. For example, 1 of 3 gives 33.3%, and 2 of 4 gives 50.0, printed as 50%. 4 of 4
     * gives 100.0, whose stripped form 1E+2 has scale -2, so it prints 100%. A zero count returns
     * 0% without dividing; callers pass evalTotal > 0.
     */
    private String formatBigDecimalPercent(long count, int evalTotal) {
        if (count == 0) {
            return "0%";
        }
        BigDecimal roundedNumber = new BigDecimal(count).multiply(new BigDecimal(100)).divide(new BigDecimal(evalTotal), 1, RoundingMode.HALF_UP);
        // After the divide the scale is always 1, so the strip check only tests whether that
        // decimal digit is zero.
        if (roundedNumber.scale() > 0 && roundedNumber.stripTrailingZeros().scale() <= 0) {
            return roundedNumber.toBigInteger() + "%";
        } else {
            return roundedNumber + "%";
        }
    }

    /**
     * Refreshes the score and level display of the row at the cached selectedRowNum (0 when
     * missing) from the summary record of the cached taskId. Nothing changes unless exactly one
     * record comes back.
     */
    private void updateOseAndOle() {
        IDataModel model = getModel();
        String selectedRowNumStr = this.getPageCache().get("selectedRowNum");
        int selectedRowNum = selectedRowNumStr == null ? 0 : Integer.parseInt(selectedRowNumStr);
        String taskId = this.getPageCache().get("taskId");
        if(taskId != null) {
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            DynamicObject[] sumAreaEvalRecordObjs = APP_SERVICE.querySumAreaEvalRecordByTaskIds(Collections.singletonList(Long.valueOf(taskId)));
            if(!HRObjectUtils.isEmpty(sumAreaEvalRecordObjs) && sumAreaEvalRecordObjs.length == 1) {
                setOseAndOle(sumAreaEvalRecordObjs, Long.valueOf(taskId), model, selectedRowNum);
            }
        }
    }

    private void selectAll() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("employeecartentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            model.setValue("selectcheck", model.getValue("selectall"), index);
        }
        this.getView().updateView("employeecartentity");
    }

    /**
     * Clears every row checkbox and the header selectall; used when batch mode is cancelled.
     */
    private void selectAllFalse() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("employeecartentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            model.setValue("selectcheck", Boolean.FALSE, index);
        }
        model.setValue("selectall", Boolean.FALSE);
        this.getView().updateView("employeecartentity");
    }

    /**
     * Sets selectall to true exactly when every row is checked. An empty cart gives 0 == 0, so
     * selectall becomes true.
     */
    private void isSelectAll() {
        int checkNum = 0;
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("employeecartentity");
        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject.getBoolean("selectcheck")) ++checkNum;
        }
        model.setValue("selectall", Boolean.valueOf(checkNum == entryEntity.size()));
        this.getView().updateView("employeecartentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        String currentShowTaskId = this.getView().getPageCache().get("taskId");
        String taskStatus = "";
        if (HRStringUtils.isNotEmpty(currentShowTaskId)) {
            Long taskId = Long.parseLong(currentShowTaskId);
            DynamicObjectCollection entryCollection = getModel().getDataEntity(true).getDynamicObjectCollection("employeecartentity");
            Optional<DynamicObject> taskObjOptional = entryCollection.stream()
                    .filter(obj -> taskId.equals(obj.getLong("taskid")))
                    .findFirst();
            if (taskObjOptional.isPresent()) {
                DynamicObject taskObj = taskObjOptional.get();
                taskStatus = taskObj.getString("status");
            }
        }
        // Cancel closes both panels and restores the last applied filter and order values.
        if (HRStringUtils.equals(operateKey, "filter_cancel")) {
            this.closeFilterView(CUSTOMCONTROLAP);
            this.closeFilterView(ORDERCONTROLAP);
            this.rollBackPrev();
        } else if (HRStringUtils.equals(operateKey, "filter_confirm")) {
            // A returned task's child form is not saved; any other status, including an empty one,
            // is saved first.
            if(!FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                invokeSaveOp();
            }
            confirmFilter();
        } else if (HRStringUtils.equals(operateKey, "order_confirm")) {
            if(!FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                invokeSaveOp();
            }
            // ISEMPTYPAGE is "true" only during this refresh, so an empty result after reordering
            // widens the status filter instead of showing the no-data state.
            IPageCache pageCache = getPageCache();
            pageCache.put(ISEMPTYPAGE, "true");
            confirmOrder();
            pageCache.put(ISEMPTYPAGE, "false");
        } else if (HRStringUtils.equals(operateKey, "assindsubmit")) {
            // Submit and reject are prepared here, before the operation runs; submitTask may
            // cancel args.
            submitTask(args);
        } else if (HRStringUtils.equals(operateKey, "reject")) {
            rejectTask();
        }
    }

    /**
     * 筛选器取消操作回退到上一次筛选的查询条件
     */
    private void rollBackPrev() {
        IPageCache pageCache = this.getPageCache();
        String orderPage = pageCache.get("order_page");
        IFormView orderView = this.getView().getView(orderPage);
        orderView.getModel().setValue(ORDERWAY, pageCache.get(PREVORDERWAY));
        orderView.getModel().setValue(ORDERSORT, pageCache.get(PREVORDERSORT));
        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        Object[] prevAdminOrgIds = getPrevIds(pageCache.get(PREVADMINORG));
        filterView.getModel().setValue(ADMINORG, prevAdminOrgIds);
        Object[] prevPositionIds = getPrevIds(pageCache.get(PREVPOSITION));
        filterView.getModel().setValue(POSITION, prevPositionIds);
        Object[] prevJobIds = getPrevIds(pageCache.get("prevJob"));
        filterView.getModel().setValue(JOB, prevJobIds);
        Object[] prevEmpposrelIds = getPrevIds(pageCache.get("prevEmpposrel"));
        filterView.getModel().setValue(EMPPOSREL, prevEmpposrelIds);
        filterView.getModel().setValue(EVALSTATUS, pageCache.get(PREVEVALSTATUS));
    }

    /**
     * Turns a cached JSON id array into an Object[] for a multi-basedata field, so "[11,12]" gives
     * a two-element array. Null gives null, which clears the field.
     */
    private Object[] getPrevIds(String prevVal) {
        if (prevVal == null) {
            return null;
        }
        List<Long> ids = SerializationUtils.fromJsonString(prevVal, List.class);
        Object[] prevIds = new Object[ids.size()];
        for (int i = 0; i < prevIds.length; i++) {
            prevIds[i] =  ids.get(i);
        }
        return prevIds;
    }

    /**
     * Saves the current child form, checks the selection and opens the batch reject modal. It
     * passes each checked row's merged task ids as a list of lists, so rows holding "101,102" and
     * "103" become [[101,102],[103]]. closedCallBack handles the result under EPA_EVALOBJ_REJECT.
     */
    private void rejectTask() {
        this.invokeSaveOp();
        DynamicObject billObj = getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = billObj.getDynamicObjectCollection("employeecartentity");
        boolean checkFlag = rejectValidate(dynamicObjectCollection);
        if(checkFlag) {
            List<List<Long>> taskIdList = dynamicObjectCollection.stream()
                    .filter(dynamicObject -> dynamicObject.getBoolean("selectcheck"))
                    .map(dyc -> {
                        String mergeTaskIds = dyc.getString("mergetaskids");
                        List<Long> taskIds = new ArrayList<>(10);
                        String[] mergeTaskIdArr = mergeTaskIds.split(",");
                        for(int i = 0; i < mergeTaskIdArr.length; i++) {
                            Long taskId = Long.parseLong(mergeTaskIdArr[i]);
                            taskIds.add(taskId);
                        }
                        return taskIds;
                    })
                    .collect(Collectors.toList());
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(EPA_BATCHREJECT);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam(TASK_ID_LIST, JSON.toJSONString(taskIdList));
            showParameter.setHasRight(true);
            IPageCache pageCache = getPageCache();
            // ISEMPTYPAGE is set before the modal opens, and the callback clears it.
            pageCache.put(ISEMPTYPAGE, "true");
            showParameter.setCloseCallBack(new CloseCallBack(this, EPA_EVALOBJ_REJECT));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Blocks only when nothing is checked or when no checked row is waiting or processing. A mix
     * passes, for example 3 checked rows with 1 processing, and the callback reports the rows that
     * cannot be returned.
     */
    private Boolean rejectValidate(DynamicObjectCollection dynamicObjectCollection) {
        boolean checkFlag = true;
        List<DynamicObject> dynamicObjects = dynamicObjectCollection.stream()
                .filter(dynamicObject -> dynamicObject.getBoolean("selectcheck"))
                .collect(Collectors.toList());
        if (dynamicObjects.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "ActEvalObjMultiFormPlugin_7", "opmc-epa-formplugin"));
            return false;
        }
        int notRejectNum = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (!HRStringUtils.equals(dynamicObject.getString("status"), FlowRuTaskStatusEnum.PROCESSING.getCode()) && !HRStringUtils.equals(dynamicObject.getString("status"), FlowRuTaskStatusEnum.WAITING.getCode())) {
                ++notRejectNum;
            }
        }
        if (notRejectNum == dynamicObjects.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能退回，请重新选择。", "ActEvalObjMultiFormPlugin_8", "opmc-epa-formplugin"));
            checkFlag = false;
        }
        return checkFlag;
    }

    /**
     * Validates the checked rows and starts the batch submit job. Cancelling args stops the
     * operation when nothing is checked or when no checked row is waiting or processing.
     */
    private void submitTask(BeforeDoOperationEventArgs args) {
        //校验是否有需要提交的数据
        DynamicObject billObj = getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = billObj.getDynamicObjectCollection("employeecartentity");
        List<Long> objIds = dynamicObjectCollection.stream()
                .filter(dynamicObject -> dynamicObject.getBoolean("selectcheck"))
                .map(dyc -> dyc.getLong("evalobj.id"))
                .collect(Collectors.toList());

        Map<Long, Long> taskMap = new HashMap<>(16);
        Map<Long, String> mergeTaskMap = new HashMap<>(16);
        // taskMap maps each checked task id to its evaluation object id, and mergeTaskMap maps it
        // to its comma-joined merged ids; a duplicate task id keeps the last row.
        for(DynamicObject dynamicObject : dynamicObjectCollection) {
            if (dynamicObject.getBoolean("selectcheck")) {
                long taskId = dynamicObject.getLong("taskid");
                taskMap.put(taskId, dynamicObject.getLong("evalobj.id"));
                mergeTaskMap.put(taskId, dynamicObject.getString("mergetaskids"));
            }
        }
        if(ObjectUtils.isEmpty(taskMap.keySet())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "ActEvalObjMultiFormPlugin_7", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        List<DynamicObject> dynamicObjects = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.getBoolean("selectcheck")).collect(Collectors.toList());
        int notSubmitNum = 0;
        for(DynamicObject dynamicObject : dynamicObjects) {
            if(!HRStringUtils.equals(dynamicObject.getString("status"), FlowRuTaskStatusEnum.PROCESSING.getCode()) &&
                    !HRStringUtils.equals(dynamicObject.getString("status"), FlowRuTaskStatusEnum.WAITING.getCode())) {
                ++notSubmitNum;
            }
        }
        // As in rejectValidate, only an all-unsubmittable selection is refused; the job receives
        // the mixed rows.
        if(notSubmitNum == dynamicObjects.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能提交。", "ActEvalObjMultiFormPlugin_9", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        // iscotask comes from the currently shown task, not from the checked rows. That task is
        // saved first while it is still open, so its latest input is included.
        String taskIdStr = this.getPageCache().get("taskId");
        boolean iscotask = false;
        if(HRStringUtils.isNotEmpty(taskIdStr)) {
            Long taskId = Long.valueOf(taskIdStr);
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
            iscotask = taskObj.getBoolean("iscotask");
            String taskStatus = taskObj.getString("taskstatus");
            if(HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode()) || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())) {
                this.invokeSaveOp(); // 先保存当前的待办
            }
        }
        // 批量提交
        batchSubmitTask(objIds, taskMap, mergeTaskMap, iscotask);
    }

    /**
     * Saves the embedded child form of the cached task, but only while that task is waiting or
     * processing and the child view has loaded data. If the shared app cache marks a calculation
     * as running for the child page, it polls every 200 ms for up to about 10 s until the mark
     * clears, then removes the key and saves, so the save does not overlap that calculation. An
     * interrupt during the wait becomes a RuntimeException.
     */
    private void invokeSaveOp() {
        String taskIdStr = this.getPageCache().get("taskId");
        if(HRStringUtils.isNotEmpty(taskIdStr)) {
            Long taskId = Long.valueOf(taskIdStr);
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
            if(!HRObjectUtils.isEmpty(taskObj)) {
                String taskStatus = taskObj.getString("taskstatus");
                if(HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus) ||
                        HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)) {
                    String pageId = getPageCache().get(CHILDREN_PAGE);
                    IFormView view = this.getView().getView(pageId);
                    IDataModel model = view == null ? null : view.getModel();
                    IHRAppCache epaCache = HRAppCache.get(APP_ID);
                    String calculating = (String) epaCache.get(ObjEvaluationUtils.getCalculateKey(pageId), String.class);
                    if(HRStringUtils.equals(calculating, "true")) {
                        long startTime = System.currentTimeMillis();    //获取开始时间
                        long endTime = System.currentTimeMillis();
                        String calculateKey = ObjEvaluationUtils.getCalculateKey(pageId);
                        while(endTime - startTime < 10000L) {
                            calculating = (String) epaCache.get(calculateKey, String.class);
                            if(!"true".equals(calculating)) {
                                break;
                            }
                            try {
                                Thread.sleep(200);
                                endTime = System.currentTimeMillis();
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        // The key is removed even when the wait timed out, so a lingering mark
                        // does not delay the next save.
                        epaCache.remove(calculateKey);
                    }
                    if (!ObjectUtils.isEmpty(view) &&model.isDataLoaded()) {
                        OperateOption option = OperateOption.create();
                        // The save runs with both the ishasright and BACKEN_SAVE option variables
                        // set to "true".
                        option.setVariableValue("ishasright", "true");
                        option.setVariableValue("BACKEN_SAVE", "true");
                        view.invokeOperation("save", option);
                    }
                }
            }
        }
    }

    /**
     * Builds a realtime job that runs SUBMIT_TASK_CLAZZ as the current user and in the current
     * language. It passes the ids, the maps and the cached must-input data Base64-serialized, and
     * shows a progress form that cannot go to the background or be stopped. The form closes into
     * closedCallBack under SUBMIT_TASK_CLOSE_BACK. Any dispatch failure is rethrown as a
     * KDBizException with a system error code.
     */
    private void batchSubmitTask(List<Long> objIds, Map<Long, Long> taskMap, Map<Long, String> mergeTaskMap,
                                 Boolean iscotask) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(APP_ID);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        // Each submit gets a fresh random job id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(SUBMIT_TASK_CLAZZ);
        jobInfo.setRunByLang(Lang.get());
        Map<String, Object> params = new HashMap<>(16);
        params.put("evaluationObjectIds", SerializationUtils.serializeToBase64(objIds));
        params.put("taskMap", SerializationUtils.serializeToBase64(taskMap));
        String taskIndsCache = this.getPageCache().get("taskIndscache");
        // taskIndsList is an empty string, not serialized, when nothing is cached.
        params.put("taskIndsList", HRStringUtils.isNotEmpty(taskIndsCache) ? SerializationUtils.serializeToBase64(taskIndsCache) : "");
        HashMap<Object, Object> mustInputFieldsMap = getMustInputFieldsMap();
        params.put("mustInputFields", SerializationUtils.serializeToBase64(mustInputFieldsMap));
        String currentShowTaskId = this.getView().getPageCache().get("taskId");
        params.put("currentShowTaskId", SerializationUtils.serializeToBase64(currentShowTaskId));
        HashMap<String, Object> isAllImportIndicatorsMap = getIsAllImportIndicatorsMap();
        params.put("isAllImportIndicators", SerializationUtils.serializeToBase64(isAllImportIndicatorsMap));
        // iscotask is put as a Boolean here; setCoTaskMapParams overwrites it with a Base64 "true"
        // when the page cache marks a co-task.
        params.put("iscotask", iscotask);
        params.put("mergeTaskMap", SerializationUtils.serializeToBase64(mergeTaskMap));
        setCoTaskMapParams(taskMap, params);
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, SUBMIT_TASK_CLOSE_BACK);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("绩效评估", "ActEvalObjMultiFormPlugin_10", "opmc-epa-formplugin"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(false);
        jobFormInfo.setCanStop(false);
        try {
            ActivityJobForm.dispatch(jobFormInfo, this.getView());
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
        }
    }

    /**
     * Acts only when the page-cache flag iscotask is "true". It copies the entries of the cached
     * coTaskMap whose keys are among the submitted task ids and passes them as coTaskMap.
     */
    private void setCoTaskMapParams(Map<Long, Long> taskMap, Map<String, Object> params) {
        String iscotask = this.getView().getPageCache().get("iscotask");
        Map<Long, Long> submitCoTaskMap = new HashMap<>(16);
        if (HRStringUtils.equals(iscotask, "true")) {
            params.put("iscotask", SerializationUtils.serializeToBase64("true"));
            String coTaskMapStr =  this.getView().getPageCache().get("coTaskMap");
            if(coTaskMapStr != null) {
                Map<Long, Long> coTaskMap = JSON.parseObject(coTaskMapStr, Map.class);
                for(Map.Entry<Long, Long> coTaskEntry : coTaskMap.entrySet()) {
                    if(taskMap.containsKey(coTaskEntry.getKey())) {
                        submitCoTaskMap.put(coTaskEntry.getKey(), coTaskEntry.getValue());
                    }
                }
                if(submitCoTaskMap != null) {
                    params.put("coTaskMap", SerializationUtils.serializeToBase64(submitCoTaskMap));
                }
            }
        }
    }

    /**
     * Collects every cached must-input field list for the submit job: the three fixed area keys
     * and every key prefixed NORMAREAMUST_ or CUSTAREAMUST_. Each value is parsed from JSON into a
     * List and keyed by its cache key; null or empty values are skipped.
     */
    private HashMap<Object, Object> getMustInputFieldsMap() {
        HashMap<Object, Object> mustInputFieldsMap = new HashMap<>(16);
        List<String> cacheAreaKeys = getCacheAreaKeys();
        for(String cacheAreaKey : cacheAreaKeys) {
            String mustInputFieldsStr = this.getPageCache().get(cacheAreaKey);
            if(mustInputFieldsStr != null) {
                List mustInputFields = JSON.parseObject(mustInputFieldsStr, List.class);
                mustInputFieldsMap.put(cacheAreaKey, mustInputFields);
            }
        }
        Map<String, String> allPageCache = this.getPageCache().getAll();
        if(!HRObjectUtils.isEmpty(allPageCache)) {
            for(Map.Entry<String, String> pageCacheEntry : allPageCache.entrySet()) {
                String normAreaKey = pageCacheEntry.getKey();
                if(HRStringUtils.isNotEmpty(normAreaKey) && (normAreaKey.startsWith("NORMAREAMUST_") ||
                        normAreaKey.startsWith("CUSTAREAMUST_"))) {
                    String normAreaValue = pageCacheEntry.getValue();
                    if(HRStringUtils.isNotEmpty(normAreaValue)) {
                        List normAreaMustInputFields = JSON.parseObject(normAreaValue, List.class);
                        mustInputFieldsMap.put(normAreaKey, normAreaMustInputFields);
                    }
                }
            }
        }
        return mustInputFieldsMap;
    }

    /**
     * Copies every isAllImportIndicators_ cache entry unchanged, keyed by its cache key.
     */
    private HashMap<String, Object> getIsAllImportIndicatorsMap() {
        HashMap<String, Object> isAllImportIndicatorsMap = new HashMap<>(16);
        Map<String, String> allPageCache = this.getPageCache().getAll();
        if(!HRObjectUtils.isEmpty(allPageCache)) {
            for(Map.Entry<String, String> pageCacheEntry : allPageCache.entrySet()) {
                String cacheKey = pageCacheEntry.getKey();
                if(HRStringUtils.isNotEmpty(cacheKey) && cacheKey.startsWith("isAllImportIndicators_")) {
                    String value = pageCacheEntry.getValue();
                    isAllImportIndicatorsMap.put(cacheKey, value);
                }
            }
        }
        return isAllImportIndicatorsMap;
    }

    /**
     * Fixed cache keys of the must-input field lists; removeCacheArea and getMustInputFieldsMap
     * both use this list.
     */
    private List<String> getCacheAreaKeys() {
        List<String> cacheAreaKeys = Arrays.asList("PLUS_MINUS_AREA_mustInputFields", "ATTACH_AREA_mustInputFields",
                "SUM_AREA_mustInputFields");
        return cacheAreaKeys;
    }

    /**
     * Both confirmations only rebuild the cart, because the panels' current values are read there.
     */
    private void confirmOrder() {
        this.refreshBatchEmployeeCart();
    }

    private void confirmFilter() {
        this.refreshBatchEmployeeCart();
    }

    /**
     * Rebuilds the cart from the current batch list. It keeps waiting, processing, processed and
     * returned tasks, narrows the filter panel to them, applies the status filter, drops tasks
     * whose object is not found, orders the rest and hands them to setCartEntryAndCache. With an
     * empty result it either widens the filter and refreshes again (ISEMPTYPAGE "true") or tells
     * the filter form there is no data. Nothing happens when the batch list is null or empty.
     */
    private void refreshBatchEmployeeCart() {
        canCelSplitPage();
        IPageCache pageCache = this.getPageCache();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<Map<String,Object>> batchTaskList = EvaluateUtil.getBatchTaskList(formShowParameter, true);
        if(batchTaskList != null && !batchTaskList.isEmpty()) {
            List<Long> taskIds = new ArrayList<>(10);
            for(int i = 0; i < batchTaskList.size(); i++) {
                Map<String, Object> taskMap = batchTaskList.get(i);
                if(taskMap != null) {
                    Long taskId = (Long) taskMap.get("taskId");
                    if(taskId != null && taskId != 0L) {
                        taskIds.add(taskId);
                    }
                }
            }
            // All non-zero task ids of the batch are cached before any filtering;
            // isHasProcessingTask reads them.
            pageCache.put("taskIds", SerializationUtils.toJsonString(taskIds));
            List<String> statusList = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(),
                    FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode());
            batchTaskList = batchTaskList.stream().filter(map -> statusList.contains(map.get("taskStatus"))).collect(Collectors.toList());
            String filterPage = pageCache.get("filter_page");
            IFormView filterView = this.getView().getView(filterPage);
            // refreshFilter sees the list after the four-status cut but before the panel's status
            // filter.
            refreshFilter(batchTaskList, pageCache, filterView);
            DynamicObject filterDataEntity = filterView.getModel().getDataEntity();

            List<Long> actEvaObjId = batchTaskList.stream().map(map -> (Long) map.get("actEvaObjId")).collect(Collectors.toList());

            String evalStatus = filterDataEntity.getString("evalstatus");
            // Filter values go through setTaskStatus, so "20,40" keeps WAITING and PROCESSED
            // tasks. Unknown values are ignored, and a selection with only unknown values leaves
            // the list unfiltered.
            if (HRStringUtils.isNotEmpty(evalStatus)) {
                String[] strings = evalStatus.split(",");
                ArrayList<String> list = new ArrayList<>(strings.length);
                Collections.addAll(list, strings);
                List<String> inds = list.stream().filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
                if (!ObjectUtils.isEmpty(inds)) {
                    List<String> status = new ArrayList<>(16);
                    setTaskStatus(inds, status);
                    if (!ObjectUtils.isEmpty(status)) {
                        actEvaObjId = batchTaskList.stream().filter(obj -> status.contains(obj.get("taskStatus"))).map(map -> (Long) map.get("actEvaObjId")).collect(Collectors.toList());
                        batchTaskList = batchTaskList.stream().filter(obj -> status.contains(obj.get("taskStatus"))).collect(Collectors.toList());
                    }
                }
            }
            ActivityEvaluationObjectApplicationService APPLICATION_SERVICE = new ActivityEvaluationObjectApplicationService();
            DynamicObject[] dynamicObjects = APPLICATION_SERVICE.queryById("id,perffilev,perffilev.adminorg,perffilev.position," +
                    "affiliateadminorg,affiliateadminorg.index,employee,perffilev.job,perffilev.empposrel", actEvaObjId);
            List<Long> actEvalObjIds = Arrays.stream(dynamicObjects).map(obj -> obj.getLong("id")).collect(Collectors.toList());
            LinkedList<DynamicObject> actEvaObjs = new LinkedList<>();
            // Removing while iterating forward is paired with i-- so the element that moves into
            // slot i is not skipped.
            for(int i = 0; i < batchTaskList.size(); i++) {
                Map<String, Object> taskObjMap = batchTaskList.get(i);
                Long id = (Long) taskObjMap.get("actEvaObjId");
                if(!actEvalObjIds.contains(id)) {
                    batchTaskList.remove(taskObjMap);
                    i--;
                } else {
                    String employeeNum = "";
                    Long perffileId = 0L;
                    Long affiliateadminorgId = 0L;
                    Long positionId = 0L;
                    Long jobId = 0L;
                    Long empposrelId = 0L;
                    for(int j = 0; j < dynamicObjects.length; j++) {
                        if(dynamicObjects[j].getLong("id") == id) {
                            perffileId = dynamicObjects[j].getLong("perffilev.id");
                            // affiliateadminorgId holds the admin org of the perf file version,
                            // the same field the org filter in setCartEntryAndCache matches.
                            affiliateadminorgId = dynamicObjects[j].getLong("perffilev.adminorg.id");
                            positionId = dynamicObjects[j].getLong("perffilev.position.id");
                            jobId = dynamicObjects[j].getLong("perffilev.job.id");
                            empposrelId = dynamicObjects[j].getLong("perffilev.empposrel.id");
                            if(dynamicObjects[j].get("employee.empnumber") != null) {
                                employeeNum = dynamicObjects[j].get("employee.empnumber").toString();
                            }
                            // actEvaObjs collects the objects in task order, so the array passed
                            // on follows the batch order.
                            actEvaObjs.add(dynamicObjects[j]);
                        }
                    }
                    taskObjMap.put("perffileId", perffileId);
                    taskObjMap.put("affiliateadminorgId", affiliateadminorgId);
                    taskObjMap.put("positionId", positionId);
                    taskObjMap.put("jobId", jobId);
                    taskObjMap.put("empposrelId", empposrelId);
                    taskObjMap.put("employeeNum", employeeNum);
                }
            }
            // The distribution is recounted here from the whole batch, not from the filtered rows.
            setLevelDistSummary();
            dynamicObjects = actEvaObjs.toArray(new DynamicObject[actEvaObjs.size()]);
            List<Map<String, Object>> evaObjMapsOrder = getEvaObjMapsOrder(dynamicObjects, batchTaskList);
            if (!ObjectUtils.isEmpty(evaObjMapsOrder)) {
                setCartEntryAndCache(dynamicObjects, evaObjMapsOrder);
            } else {
                String isEmptyPage = pageCache.get(ISEMPTYPAGE);
                // With ISEMPTYPAGE "true", the status filter is cleared, batch mode is left and
                // the cart is refreshed again. Otherwise the filter form runs its nodata
                // operation.
                if (HRStringUtils.equals(isEmptyPage, "true")) {
                    filterView.getModel().setValue(EVALSTATUS, null);
                    this.getView().sendFormAction(filterView);
                    this.getView().setVisible(Boolean.FALSE, BTN_BATCH, BTN_CANCEL, BATCH_AP, HAVE_FILTER_AP);
                    this.getView().getParentView().getPageCache().put("is_batch", "");
                    pageCache.put(ISEMPTYPAGE, "false");
                    this.refreshBatchEmployeeCart();
                    this.setBatch("0");
                } else if (!ObjectUtils.isEmpty(filterView)) {
                    filterView.invokeOperation("nodata");
                    this.getView().sendFormAction(filterView);
                }
            }
        }
    }
    /**
     * Recomputes the id caches from maps and sets an "id in" QFilter on the admin org, position
     * and job fields of the filter form. Relation ids are cached but not applied to a field here.
     */
    private void refreshFilter(List<Map<String, Object>> maps, IPageCache pageCache, IFormView filterView) {
        setFilterCache(maps, pageCache);
        String orgIdStr = pageCache.get("orgId");
        if (!StringUtils.isEmpty(orgIdStr)) {
            List<Long> orgIds = JSONObject.parseArray(orgIdStr, Long.class);
            BasedataEdit adminOrgEdit = (BasedataEdit) filterView.getControl(ADMINORG);
            adminOrgEdit.setQFilter(new QFilter("id", "in", orgIds));
        }
        String positionIdStr = pageCache.get("positionId");
        if (!StringUtils.isEmpty(positionIdStr)) {
            List<Long> positionIds = JSONObject.parseArray(positionIdStr, Long.class);
            BasedataEdit positionEdit = (BasedataEdit) filterView.getControl(POSITION);
            positionEdit.setQFilter(new QFilter("id", "in", positionIds));
        }
        String jobIdStr = pageCache.get(JOB_ID);
        if (!StringUtils.isEmpty(jobIdStr)) {
            List<Long> jobIds = JSONObject.parseArray(jobIdStr, Long.class);
            BasedataEdit jobEdit = (BasedataEdit) filterView.getControl(JOB);
            jobEdit.setQFilter(new QFilter("id", "in", jobIds));
        }
    }
    /**
     * Sorts the task maps by the order form. orderway picks the key (20 position index, 30 org
     * sort code, 40 status, 50 score, 60 level), with employee number as the tie breaker. An
     * ordersort of "20" reverses the result. An empty orderway keeps the batch order but can still
     * be reversed.
     */
    private List<Map<String, Object>> getEvaObjMapsOrder(DynamicObject[] dynamicObjects, List<Map<String, Object>> maps) {
        IPageCache pageCache = getPageCache();
        String orderPage = pageCache.get("order_page");
        IFormView orderView = this.getView().getView(orderPage);
        DynamicObject orderDataEntity = orderView.getModel().getDataEntity();
        String orderway = orderDataEntity.getString(ORDERWAY);
        String ordersort = orderDataEntity.getString(ORDERSORT);
        if (HRStringUtils.isNotEmpty(orderway)) {
            // Collects the perf file version ids of all listed objects, so the position or org
            // sort keys come back in one query.
            List<Long> perffileId = Arrays.stream(dynamicObjects).map(map -> (Long) map.get("perffilev.id")).collect(Collectors.toList());
            PerffileEntityService PERFFILE_ENTITY_SERVICE = new PerffileEntityService();
            switch (orderway) {
                case "20":
                    //职位
                    DynamicObject[] perffileOrderbyPosition = PERFFILE_ENTITY_SERVICE.query("position,position.index",
                            new QFilter[]{new QFilter("id", "in", perffileId)}, "position.index asc");
                    for(int i = 0; i < maps.size(); i++) {
                        Long id = (Long) maps.get(i).get("perffileId");
                        // A task without a matching perf file or index keeps "-1" as its key.
                        // Position and org keys are compared as strings.
                        maps.get(i).put("positionIndex", "-1");
                        for(int j = 0; j < perffileOrderbyPosition.length; j++) {
                            if(perffileOrderbyPosition[j].getLong("id") == id) {
                                String positionIndex = "-1";
                                if(perffileOrderbyPosition[j].get("position.index") != null) {
                                    positionIndex = perffileOrderbyPosition[j].get("position.index").toString();
                                }
                                maps.get(i).put("positionIndex", positionIndex);
                            }
                        }
                    }
                    maps = maps.stream().sorted(Comparator.comparing((Map<String, Object> o2)->o2.get("positionIndex").toString())
                            .thenComparing(o2->o2.get("employeeNum").toString())).collect(Collectors.toList());
                    break;
                case "30":
                    //组织
                    DynamicObject[] perffileOrderbyAdminorg = PERFFILE_ENTITY_SERVICE.query("adminorg,adminorg.sortcode",
                            new QFilter[]{new QFilter("id", "in", perffileId)}, "adminorg.sortcode asc");
                    for(int i = 0; i < maps.size(); i++) {
                        Long id = (Long) maps.get(i).get("perffileId");
                        maps.get(i).put("adminorgSortcode", "-1");
                        for(int j = 0; j < perffileOrderbyAdminorg.length; j++) {
                            if(perffileOrderbyAdminorg[j].getLong("id") == id) {
                                String adminorgSortcode = "-1";
                                if(perffileOrderbyAdminorg[j].get("adminorg.sortcode") != null) {
                                    adminorgSortcode = perffileOrderbyAdminorg[j].get("adminorg.sortcode").toString();
                                }
                                maps.get(i).put("adminorgSortcode", adminorgSortcode);
                            }
                        }
                    }
                    maps = maps.stream().sorted(Comparator.comparing((Map<String, Object> o2)->o2.get("adminorgSortcode").toString())
                            .thenComparing(o2->o2.get("employeeNum").toString())).collect(Collectors.toList());
                    break;
                case "40":
                    // 评估状态
                    maps = maps.stream()
                            .sorted(Comparator.comparing((Map<String, Object> o2) -> Integer.parseInt(o2.get("taskStatus").toString()))
                                    .thenComparing(o2->o2.get("employeeNum").toString())).collect(Collectors.toList());
                    break;
                case "50":
                    // 赋值分数
                    maps = getOseOrderMaps(maps, ordersort);
                    maps = maps.stream()
                            .sorted(Comparator.comparing((Map<String, Object> o2)->new BigDecimal(o2.get("ose") == null ? "0" : o2.get("ose").toString()))
                                    .thenComparing(o2->o2.get("employeeNum").toString())).collect(Collectors.toList());
                    break;
                case "60":
                    // 绩效等级
                    maps = getOleOrderMaps(maps, ordersort);
                    maps = maps.stream()
                            .sorted(Comparator.comparing((Map<String, Object> o2)->Integer.parseInt(o2.get("ole") == null ? "0" : o2.get("ole").toString()))
                                    .thenComparing(o2->o2.get("employeeNum").toString())).collect(Collectors.toList());
                    break;
                default:
                    break;
            }
        }
        // Descending order comes from reversing the ascending sort, so the employee-number tie
        // breaker is reversed too.
        if(ordersort.equals("20")) {
            Collections.reverse(maps);
        }
        return maps;
    }

    /**
     * Puts an ose key on every map for sorting: first a default beyond the extremes of all
     * records, then the task's own score when its summary record has one. In ascending mode ("10")
     * the default is max+1, in descending mode min-1, so after the later reverse, tasks without a
     * score end up last either way. For example, with scores 70 and 90 and one unscored task, the
     * default is 91 ascending and 69 descending. Without any records no key is set, and the sort
     * treats the score as 0.
     */
    private List<Map<String, Object>> getOseOrderMaps(List<Map<String, Object>> maps, String ordersort) {
        List<Long> taskIds = maps.stream().map(o1 -> Long.valueOf(o1.get("taskId").toString())).collect(Collectors.toList());
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject[] sumAreaEvalRecordObjs = APP_SERVICE.querySumAreaEvalRecordByTaskIds(taskIds);
        for(int i = 0; i < maps.size(); i++) {
            String taskId = maps.get(i).get("taskId").toString();
            if (!HRObjectUtils.isEmpty(sumAreaEvalRecordObjs) && sumAreaEvalRecordObjs.length > 0) {
                if (ordersort.equals("10")) {
                    Optional<DynamicObject> max = Arrays.stream(sumAreaEvalRecordObjs).max(Comparator.comparing(o1 -> new BigDecimal(o1.get("ose") == null ? "0" : o1.get("ose").toString())));
                    maps.get(i).put("ose", new BigDecimal(max.get().get("ose") == null ? 0 : max.get().getInt("ose") + 1));
                } else {
                    Optional<DynamicObject> min = Arrays.stream(sumAreaEvalRecordObjs).min(Comparator.comparing(o1 -> new BigDecimal(o1.get("ose") == null ? "0" : o1.get("ose").toString())));
                    maps.get(i).put("ose", new BigDecimal(min.get().get("ose") == null ? 0 : min.get().getInt("ose") - 1));
                }
                for (int j = 0; j < sumAreaEvalRecordObjs.length; j++) {
                    DynamicObject sumAreaEvalRecordObj = sumAreaEvalRecordObjs[j];
                    String sumAreaEvalRecordTaskId = sumAreaEvalRecordObj.getString("flowrutask.id");
                    if (HRStringUtils.equals(taskId, sumAreaEvalRecordTaskId)) {
                        BigDecimal ose = sumAreaEvalRecordObj.getBigDecimal(OSE);
                        if (ose != null) {
                            maps.get(i).put(OSE, ose);
                        }
                    }
                }
            }
        }
        return maps;
    }

    /**
     * Puts an ole sort key on every map. It starts at -1 and is replaced by a default beyond the
     * extremes of the records' ole values (max+1 ascending, min-1 descending). A task with a
     * record whose level matches an item of the sumperflevel list then gets that item's position
     * in the list. The defaults come from the raw ole values, while matched tasks get list
     * positions.
     */
    private List<Map<String, Object>> getOleOrderMaps(List<Map<String, Object>> maps, String ordersort) {
        List<Long> taskIds = maps.stream().map(o2 -> Long.valueOf(o2.get("taskId").toString())).collect(Collectors.toList());
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject[] sumAreaEvalRecordObjs = APP_SERVICE.querySumAreaEvalRecordByTaskIds(taskIds);
        String sumperflevel = getPageCache().get("sumperflevel");
        List<ComboItem> perfLevelItems = null;
        if(!HRStringUtils.isEmpty(sumperflevel)) {
            perfLevelItems = APP_SERVICE.queryPerfLevelItemByLevel(Long.valueOf(sumperflevel));
        }
        for(int i = 0; i < maps.size(); i++) {
            String taskId = maps.get(i).get("taskId").toString();
            maps.get(i).put("ole", -1);
            if (!HRObjectUtils.isEmpty(sumAreaEvalRecordObjs) && sumAreaEvalRecordObjs.length > 0) {
                if (ordersort.equals("10")) {
                    Optional<DynamicObject> max = Arrays.stream(sumAreaEvalRecordObjs).max(Comparator.comparing(o2 -> o2.get("ole") == null ? 0 : o2.getInt("ole")));
                    maps.get(i).put("ole", max.get().get("ole") == null ? 0 : max.get().getInt("ole") + 1);
                } else {
                    Optional<DynamicObject> min = Arrays.stream(sumAreaEvalRecordObjs).min(Comparator.comparing(o2 -> o2.get("ole") == null ? 0 : o2.getInt("ole")));
                    maps.get(i).put("ole", min.get().get("ole") == null ? 0 : min.get().getInt("ole") - 1);
                }
                for (int j = 0; j < sumAreaEvalRecordObjs.length; j++) {
                    DynamicObject sumAreaEvalRecordObj = sumAreaEvalRecordObjs[j];
                    String sumAreaEvalRecordTaskId = sumAreaEvalRecordObj.getString("flowrutask.id");
                    if (HRStringUtils.equals(taskId, sumAreaEvalRecordTaskId)) {
                        String ole = sumAreaEvalRecordObj.getString(OLE);
                        if(perfLevelItems != null && perfLevelItems.size() > 0) {
                            for(int m = 0; m < perfLevelItems.size(); m++) {
                                ComboItem perfLevelItem = perfLevelItems.get(m);
                                // When several items share a value, the later position wins.
                                if(HRStringUtils.equals(ole, perfLevelItem.getValue())) {
                                    maps.get(i).put(OLE, m);
                                }
                            }
                        }
                    }
                }
            }
        }
        return maps;
    }

    /**
     * Translates filter panel codes into task status codes: 20 to WAITING, 30 to PROCESSING, 40 to
     * PROCESSED and 80 to RETURNED. Other codes add nothing.
     */
    private void setTaskStatus(List<String> inds, List<String> status) {
        if (inds.contains("20")) {
            status.add(FlowRuTaskStatusEnum.WAITING.getCode());
        }
        if (inds.contains("30")) {
            status.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
        }
        if (inds.contains("40")) {
            status.add(FlowRuTaskStatusEnum.PROCESSED.getCode());
        }
        if (inds.contains("80")) {
            status.add(FlowRuTaskStatusEnum.RETURNED.getCode());
        }
    }

    /**
     * Applies the filter form's multi-select org, position, job and relation selections to both
     * the objects and the task maps. It then rebuilds the rows or handles an empty result, and
     * ends by recounting the distribution, restoring the batch-mode controls and syncing
     * selectall.
     */
    private void setCartEntryAndCache(DynamicObject[] dynamicObjects, List<Map<String, Object>> maps) {
        IPageCache pageCache = getPageCache();
        IDataModel model = getModel();
        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        DynamicObject dataEntity = filterView.getModel().getDataEntity();
        List<DynamicObject> collect = Arrays.stream(dynamicObjects).collect(Collectors.toList());
        List<String> inds = new ArrayList<>(16);
        String evalStatus = dataEntity.getString(EVALSTATUS);
        if (HRStringUtils.isNotEmpty(evalStatus)) {
            String[] strings = evalStatus.split(",");
            ArrayList<String> list = new ArrayList<>(strings.length);
            Collections.addAll(list, strings);
            inds = list.stream().filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
        }
        DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection(ADMINORG);
        if (!ObjectUtils.isEmpty(orgs)) {
            List<Long> orgId = orgs.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
            collect = collect.stream().filter((DynamicObject dynamicObject) -> orgId.contains(dynamicObject.getLong("perffilev.adminorg.id")))
                    .collect(Collectors.toList());
            // Maps are matched on the ids attached in refreshBatchEmployeeCart; objects are
            // matched on their perf file fields.
            maps = maps.stream().filter((Map<String, Object> map) -> orgId.contains(map.get("affiliateadminorgId"))).collect(Collectors.toList());
        }
        DynamicObjectCollection positons = dataEntity.getDynamicObjectCollection(POSITION);
        if (!ObjectUtils.isEmpty(positons)) {
            List<Long> positionId = positons.stream().map(position -> position.getLong("fbasedataid.id")).collect(Collectors.toList());
            collect = collect.stream().filter((DynamicObject dynamicObject) -> positionId.contains(dynamicObject.getLong("perffilev.position.id")))
                    .collect(Collectors.toList());
            maps = maps.stream().filter((Map<String, Object> map) -> positionId.contains(map.get("positionId"))).collect(Collectors.toList());
        }
        DynamicObjectCollection jobs = dataEntity.getDynamicObjectCollection(JOB);
        if (!ObjectUtils.isEmpty(jobs)) {
            List<Long> jobId = jobs.stream().map(job -> job.getLong("fbasedataid.id")).collect(Collectors.toList());
            collect = collect.stream().filter((DynamicObject dynamicObject) -> jobId.contains(dynamicObject.getLong("perffilev.job.id")))
                    .collect(Collectors.toList());
            maps = maps.stream().filter((Map<String, Object> map) -> jobId.contains(map.get(JOB_ID))).collect(Collectors.toList());
        }
        DynamicObjectCollection empposrels = dataEntity.getDynamicObjectCollection(EMPPOSREL);
        if (!ObjectUtils.isEmpty(empposrels)) {
            List<Long> empposrelId = empposrels.stream().map(empposrel -> empposrel.getLong("fbasedataid.id")).collect(Collectors.toList());
            collect = collect.stream().filter((DynamicObject dynamicObject) -> empposrelId.contains(dynamicObject.getLong("perffilev.empposrel.id")))
                    .collect(Collectors.toList());
            maps = maps.stream().filter((Map<String, Object> map) -> empposrelId.contains(map.get(EMPPOSREL_ID))).collect(Collectors.toList());
        }
        // With rows left, the applied values become the new cancel target, the rows are rebuilt,
        // row 0 is opened and both panels are closed. The filter marker shows when any field or
        // status is set.
        if (collect.size() > 0) {
            Boolean haveFilter = Boolean.FALSE;
            if (!ObjectUtils.isEmpty(orgs) || !ObjectUtils.isEmpty(positons) || !ObjectUtils.isEmpty(jobs) || !ObjectUtils.isEmpty(empposrels) || !ObjectUtils.isEmpty(inds)) {
                haveFilter = Boolean.TRUE;
            }
            setPrevCache();
            setEmpolyeeEntry(maps, model, collect);
            this.selectEmployee(0);
            this.closeFilterView(CUSTOMCONTROLAP);
            this.closeFilterView(ORDERCONTROLAP);
            this.getView().setVisible(haveFilter, HAVE_FILTER_AP);
        } else {
            String isEmptyPage = pageCache.get(ISEMPTYPAGE);
            // With ISEMPTYPAGE "true" and a batch task still waiting or processing, the filter is
            // reset to status "20,30" and the cart is rebuilt.
            if (HRStringUtils.equals(isEmptyPage, "true") && isHasProcessingTask()) {
                filterView.getModel().setValue(ADMINORG, null);
                filterView.getModel().setValue(POSITION, null);
                filterView.getModel().setValue(JOB, null);
                filterView.getModel().setValue(EMPPOSREL, null);
                filterView.getModel().setValue(EVALSTATUS, "20,30");
                this.getView().sendFormAction(filterView);
                this.getView().getParentView().getPageCache().put("is_batch", "");
                this.refreshBatchEmployeeCart();
            } else if (!ObjectUtils.isEmpty(filterView)) {
                filterView.invokeOperation("nodata");
                this.getView().sendFormAction(filterView);
            }
        }
        // These run after both branches, so the distribution, the batch controls and selectall
        // always reflect the final rows.
        setLevelDistSummary();
        initBatchEmployeeCart();
        isSelectAll();
    }

    /**
     * Returns true when any cached batch task id currently has WAITING or PROCESSING status, and
     * false when nothing is cached.
     */
    private boolean isHasProcessingTask() {
        boolean flag = false;
        String taskIds = getPageCache().get("taskIds");
        if(taskIds != null) {
            List<Long> taskIdList = SerializationUtils.fromJsonString(taskIds, List.class);
            ActEvalObjOverallApplicationService APPEVALOBJOVER_SERVICE = new ActEvalObjOverallApplicationService();
            Map<Long, String> taskStatusMap = APPEVALOBJOVER_SERVICE.queryTaskStatusMap(taskIdList);
            List<String> processingCode = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode());
            for(Map.Entry<Long, String> taskEntry : taskStatusMap.entrySet()) {
                String taskStatus = taskEntry.getValue();
                if(processingCode.contains(taskStatus)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Snapshots the current values of the filter and order forms into the prev* cache keys, as
     * JSON id arrays or plain strings; an empty selection stores null. rollBackPrev reads them
     * back.
     */
    private void setPrevCache() {
        IPageCache pageCache = getPageCache();
        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        DynamicObject filterDataEntity = filterView.getModel().getDataEntity();
        String adminOrgIdStr = null;
        DynamicObjectCollection adminOrgIds = filterDataEntity.getDynamicObjectCollection(ADMINORG);
        if(!ObjectUtils.isEmpty(adminOrgIds)) {
            List<Long> adminOrgId = adminOrgIds.stream().map(adminOrg -> adminOrg.getLong("fbasedataid.id")).collect(Collectors.toList());
            adminOrgIdStr = SerializationUtils.toJsonString(adminOrgId);
        }
        pageCache.put(PREVADMINORG, adminOrgIdStr);
        String positionIdStr = null;
        DynamicObjectCollection positions = filterDataEntity.getDynamicObjectCollection(POSITION);
        if(!ObjectUtils.isEmpty(positions)) {
            List<Long> positionId = positions.stream().map(position -> position.getLong("fbasedataid.id")).collect(Collectors.toList());
            positionIdStr = SerializationUtils.toJsonString(positionId);
        }
        pageCache.put(PREVPOSITION, positionIdStr);
        String jobIdStr = null;
        DynamicObjectCollection jobs = filterDataEntity.getDynamicObjectCollection(JOB);
        if(!ObjectUtils.isEmpty(jobs)) {
            List<Long> jobIds = jobs.stream().map(employee -> employee.getLong("fbasedataid.id")).collect(Collectors.toList());
            jobIdStr = SerializationUtils.toJsonString(jobIds);
        }
        pageCache.put(PREV_JOB, jobIdStr);
        String empposrelIdStr = null;
        DynamicObjectCollection empposrels = filterDataEntity.getDynamicObjectCollection(EMPPOSREL);
        if(!ObjectUtils.isEmpty(empposrels)) {
            List<Long> empposrelIds = empposrels.stream().map(empposrel -> empposrel.getLong("fbasedataid.id")).collect(Collectors.toList());
            empposrelIdStr = SerializationUtils.toJsonString(empposrelIds);
        }
        pageCache.put(PREV_EMPPOSREL, empposrelIdStr);
        String evalStatus = filterView.getModel().getValue(EVALSTATUS) == null ? null : filterView.getModel().getValue(EVALSTATUS).toString();
        pageCache.put(PREVEVALSTATUS, evalStatus);
        String orderPage = pageCache.get("order_page");
        IFormView orderView = this.getView().getView(orderPage);
        // orderway and ordersort are read with toString, so both must have a value.
        pageCache.put(PREVORDERWAY, orderView.getModel().getValue(ORDERWAY).toString());
        pageCache.put(PREVORDERSORT, orderView.getModel().getValue(ORDERSORT).toString());
    }

    /**
     * Replaces the cart rows with one row per task map whose object is in collect, filling from
     * row 0 as in initEmployeeCart; rows are filled only when batchTaskId is non-zero. It records
     * in the page cache whether no listed task is waiting or processing, which
     * initBatchEmployeeCart uses to hide the batch controls.
     */
    private void setEmpolyeeEntry(List<Map<String, Object>> maps, IDataModel model, List<DynamicObject> collect) {
        List<Long> taskIds = maps.stream().map(map -> (Long) map.get("taskId")).collect(Collectors.toList());
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject[] sumAreaEvalRecordObjs = APP_SERVICE.querySumAreaEvalRecordByTaskIds(taskIds);
        model.deleteEntryData("employeecartentity");
        model.batchCreateNewEntryRow("employeecartentity", maps.size());
        boolean isHideBtnBatch = true;
        int curIndex = 0;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long batchTaskId = (Long) formShowParameter.getCustomParam("batchTaskId");
        if (batchTaskId != null && batchTaskId != 0L) {
            // 通过任务生成的列表，调用时获取的全量list
            List<Map<String,Object>> batchTaskDetaiList = EvaluateUtil.getBatchTaskList(formShowParameter, true);
            for (int index = 0; index < maps.size(); index++) {
                Map<String, Object> dynamicObjMap = maps.get(index);
                Long taskId = (Long) dynamicObjMap.get("taskId");
                Long actEvaObjId = (Long) dynamicObjMap.get("actEvaObjId");
                String taskStatusStr = (String) dynamicObjMap.get("taskStatus");
                //只要有待办可以提交，就显示批量操作按钮
                if(HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatusStr) ||
                        HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatusStr)) {
                    isHideBtnBatch = false;
                }
                DynamicObject actEvaObj = collect.stream().filter(s -> s.getLong("id") == actEvaObjId).findFirst().orElse(null);
                if (actEvaObj != null) {
                    model.setValue(EMPLOYEE, actEvaObj.getLong(EMPLOYEE + ".id"), curIndex);
                    model.setValue("employeenamelab", actEvaObj.getString(EMPLOYEE + ".name"), curIndex);
                    model.setValue("evalobj", actEvaObjId, curIndex);
                    model.setValue("flowrunode", (Long) dynamicObjMap.get("flowrunode"), curIndex);
                    model.setValue("taskid", taskId, curIndex);
                    String taskStatus = getAssessStatus(taskStatusStr);
                    model.setValue("status", taskStatusStr, curIndex);
                    boolean isRollBacked = (boolean) maps.get(index).get("isrollbacked");
                    if(isRollBacked) {
                        setOseAndOle(sumAreaEvalRecordObjs, taskId, model, curIndex);
                    } else {
                        model.setValue(IS_SHOW_ASSESSSTATUS, "1", curIndex);
                    }
                    model.setValue("assessstatuslab", taskStatus, curIndex);
                    // The merged ids are looked up by task id in the full batch list; a task not
                    // found there keeps an empty mergetaskids.
                    Map<String, Object> taskDetail = batchTaskDetaiList.stream().filter(obj -> taskId.equals((Long) obj.get("taskId"))).findFirst().orElse(null);
                    if(taskDetail != null) {
                        List<Long> mergeTaskIdList = (List<Long>) taskDetail.get("mergedTaskIds");
                        String mergeTaskIds = mergeTaskIdList.stream().map(obj -> obj.toString()).collect(Collectors.joining(","));
                        model.setValue("mergetaskids", mergeTaskIds, curIndex);
                    }
                    model.setValue("headsculpture", HRImageUrlUtil.getImageFullUrl(String.valueOf(actEvaObj.getString(EMPLOYEE + ".headsculpture"))), curIndex);
                    curIndex++;
                }
            }
        }
        if(isHideBtnBatch) {
            getPageCache().put("isHideBtnBatch", "true");
        } else {
            getPageCache().put("isHideBtnBatch", "false");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        IPageCache pageCache = getPageCache();
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        if("submit_task_close_back".equals(actionId)) {
            if (!ObjectUtils.isEmpty(returnData) && returnData instanceof Map) {
                Map<String,Object> resultMap = (Map<String,Object>) returnData;
                if(!resultMap.containsKey("taskinfo")) {
                    return;
                }
                // The job result is nested JSON: taskinfo holds an object whose data string holds
                // failMap, success and total.
                JSONObject taskInfo = JSONObject.parseObject(String.valueOf(resultMap.get("taskinfo")));
                JSONObject resultData = JSONObject.parseObject((String)taskInfo.get("data"));
                Map<String, Object> failMap = (Map<String, Object>)resultData.get("failMap");
                Integer success = (Integer) resultData.get("success");
                Integer total = (Integer) resultData.get("total");
                IFormView view = this.getView();
                this.showBatchForm(total, success, failMap);
                // The refresh goes through REFRESH_ENTRY with ISEMPTYPAGE "true", so an emptied
                // filter falls back to a wider one; afterDoOperation routes it to
                // refreshBatchEmployeeCart.
                pageCache.put(ISEMPTYPAGE, "true");
                view.invokeOperation(REFRESH_ENTRY);
                pageCache.put(ISEMPTYPAGE, "false");
                view.sendFormAction(view);
            }
        } else if (EPA_EVALOBJ_REJECT.equals(actionId)) {
            IFormView view = this.getView();
            // Returns the view to edit status. ISEMPTYPAGE, set by rejectTask, is cleared here
            // even when the modal returns nothing.
            view.setStatus(OperationStatus.EDIT);
            pageCache.put(ISEMPTYPAGE, "false");
            if(!HRObjectUtils.isEmpty(returnData)) {
                Map<String,Object> data = (Map<String,Object>) returnData;
                // 判断任务状态不为"待评估，评估中"
                List<Long> taskIdList = new ArrayList<>(10);
                String reason = (String) data.get("reason");
                DynamicObject billObj = getModel().getDataEntity(true);
                DynamicObjectCollection dynamicObjectCollection = billObj.getDynamicObjectCollection("employeecartentity");
                List<DynamicObject> dynamicObjects = dynamicObjectCollection.stream()
                        .filter(dynamicObject -> dynamicObject.getBoolean("selectcheck"))
                        .collect(Collectors.toList());
                List<String> processedList = new ArrayList<>(10);
                List<String> returnedList = new ArrayList<>(10);
                List<String> expiredList = new ArrayList<>(10);
                List<String> notActiveList = new ArrayList<>(10);
                // 重新获取任务状态进行校验
                List<Long> selectedTaskIdList = dynamicObjects.stream()
                        .map(dynamicObject -> dynamicObject.getLong("taskid")).collect(Collectors.toList());
                ActEvalObjOverallApplicationService APPEVALOBJOVER_SERVICE = new ActEvalObjOverallApplicationService();
                // Statuses are re-queried, since they may have changed while the modal was open.
                // Each checked row that is processed, returned, expired or not active gets a
                // message and is skipped.
                Map<Long, String> taskStatusMap = APPEVALOBJOVER_SERVICE.queryTaskStatusMap(selectedTaskIdList);
                List<List<Long>> mergeTaskIdList = new ArrayList<>(10);
                for(DynamicObject dynamicObject : dynamicObjects) {
                    String name = dynamicObject.getString("employee.name");
                    String number = dynamicObject.getString("employee.empnumber");
                    long taskId = dynamicObject.getLong("taskid");
                    String taskStatus = taskStatusMap.get(taskId);
                    if(HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSED.getCode())) {
                        processedList.add(ResManager.loadKDString("{0}（{1}）：任务状态为“已完成”。", "ActEvalObjMultiFormPlugin_11", "opmc-epa-formplugin", name, number));
                        continue;
                    }
                    if(HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.RETURNED.getCode())) {
                        returnedList.add(ResManager.loadKDString("{0}（{1}）：任务状态为“已退回”，不支持退回操作。", "ActEvalObjMultiFormPlugin_12", "opmc-epa-formplugin", name, number));
                        continue;
                    }
                    if(HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode())) {
                        expiredList.add(ResManager.loadKDString("{0}（{1}）：任务状态为“已失效”。", "ActEvalObjMultiFormPlugin_13", "opmc-epa-formplugin", name, number));
                        continue;
                    }
                    if(HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())) {
                        notActiveList.add(ResManager.loadKDString("{0}（{1}）：任务状态为“未激活”。", "ActEvalObjMultiFormPlugin_16", "opmc-epa-formplugin", name, number));
                        continue;
                    }
                    // Only rows that pass all status checks contribute a task id and a merged id
                    // group to the rollback.
                    taskIdList.add(taskId);
                    String mergeTaskIdStr = dynamicObject.getString("mergetaskids");
                    List<String> taskIdStrList = Arrays.asList(mergeTaskIdStr.split(","));
                    List<Long> taskIds = taskIdStrList.stream().map(obj -> Long.parseLong(obj)).collect(Collectors.toList());
                    mergeTaskIdList.add(taskIds);
                }
                // 判断首个选中任务是否为交叉评估
                DynamicObject taskObj = APP_SERVICE.queryTaskInfo(selectedTaskIdList.get(0));
                boolean isCrossEvaluate = taskObj.getBoolean("iscrossevaluate");
                List<String> errorList = new ArrayList<>(16);
                if(isCrossEvaluate) { //交叉评估对评估对象进行指标入参和校验
                    String taskIndsCache = this.getPageCache().get("taskIndscache");
                    Map<Long, List<Long>> taskIndsMap = new HashMap<>(10);
                    if (HRStringUtils.isNotEmpty(taskIndsCache)) {
                        taskIndsMap = (Map) JSON.parse(taskIndsCache);
                    }
                    // On duplicate task ids the later row wins.
                    Map<Long, Long> taskMap = dynamicObjects.stream().collect(Collectors.toMap(x -> x.getLong("taskid"), y -> y.getLong("evalobj.id"), (v1, v2) -> v2));
                    Map<Long, String> mergeTaskMap = dynamicObjects.stream().collect(Collectors.toMap(x -> x.getLong("taskid"), y -> y.getString("mergetaskids"), (v1, v2) -> v2));
                    List<Map<String, Object>> errorCheckIndMsgList = APP_SERVICE.batchCheckIndicatorOfCross(taskMap, mergeTaskMap, taskIndsMap);
                    if(!errorCheckIndMsgList.isEmpty()) {
                        List<String> errorMsgList = errorCheckIndMsgList.stream()
                                .filter(obj -> selectedTaskIdList.contains((Long) obj.get("taskId")) && taskIdList.contains((Long) obj.get("taskId")))
                                .map(obj -> (String) obj.get("errorMsg")).collect(Collectors.toList());
                        if(!errorMsgList.isEmpty()) {
                            errorList.addAll(errorMsgList);
                        }
                        // Every group containing a task with an indicator error is removed, and
                        // those ids leave taskIdList, whether or not the error message was kept
                        // above.
                        List<Long> errorTaskIdList = errorCheckIndMsgList.stream().map(obj -> (Long) obj.get("taskId")).collect(Collectors.toList());
                        if(!errorTaskIdList.isEmpty()) {
                            List<List<Long>> filteredTaskIdList = mergeTaskIdList.stream()
                                    .filter(list -> !list.stream().anyMatch(errorTaskIdList::contains))
                                    .collect(Collectors.toList());
                            mergeTaskIdList.clear();
                            mergeTaskIdList.addAll(filteredTaskIdList);
                            taskIdList.removeAll(errorTaskIdList);
                        }
                    }
                }
                // If everything passed, every group is rolled back to the last node or role.
                // Otherwise the valid remainder is rolled back and a result form lists the rest.
                if(returnedList.isEmpty() && processedList.isEmpty() && expiredList.isEmpty() && notActiveList.isEmpty() &&errorList.isEmpty()) {
                    // 全部满足退回条件，进行退回操作
                    List<RollbackParamBo> rollbackParamBoList = assembleRollbackParam(mergeTaskIdList, reason);
                    APP_SERVICE.rollbackToLastNodeOrRole(rollbackParamBoList);
                    this.getView().showSuccessNotification(ResManager.loadKDString("退回成功", "ActEvalObjMultiFormPlugin_14", "opmc-epa-formplugin"));
                } else {
                    if(!taskIdList.isEmpty()) {
                        List<RollbackParamBo> rollbackParamBoList = assembleRollbackParam(mergeTaskIdList, reason);
                        APP_SERVICE.rollbackToLastNodeOrRole(rollbackParamBoList);
                    }
                    Map<String, Object> failMap = new HashMap<>(16);
                    failMap.put(FAIL_PROCESSED_KEY, processedList);
                    failMap.put(FAIL_RETURNED_KEY, returnedList);
                    failMap.put(FAIL_EXPIRED_KEY, expiredList);
                    failMap.put(FAIL_NOTACTIVE_KEY, notActiveList);
                    failMap.put("errorList", errorList);
                    // For example, 5 checked rows with 1 processed and 1 expired give a success
                    // count of 3.
                    int success = dynamicObjects.size() - processedList.size()- returnedList.size()
                            - expiredList.size() - errorList.size() - notActiveList.size();
                    this.showBatchForm(dynamicObjects.size(), success, failMap);
                }
                pageCache.put(ISEMPTYPAGE, "true");
                view.invokeOperation(REFRESH_ENTRY);
                pageCache.put(ISEMPTYPAGE, "false");
            }
        }
    }

    /**
     * 组装批量退回参数
     */
    private List<RollbackParamBo> assembleRollbackParam(List<List<Long>> taskIdList, String reason) {
        List<RollbackParamBo> rollbackParamBoList = new ArrayList<>(10);
        List<Long> firstTaskList = taskIdList.get(0);
        List<Long> taskList = new ArrayList<>(10);
        for(List<Long> taskItemList : taskIdList) {
            taskList.addAll(taskItemList);
        }
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject[] taskInfo = APP_SERVICE.queryTaskInfos(taskList);
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskInfo).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        for(int i = 0; i < taskIdList.size(); i++) {
            List<Long> mergeTaskIds = taskIdList.get(i);
            Long fTaskId = mergeTaskIds.get(0);
            DynamicObject fTaskObj = taskMap.get(fTaskId);
            Long ruProcId = fTaskObj.getLong("flowruproc.id");
            Long ruNodeId = fTaskObj.getLong("flowrunode.id");
            RollbackParamBo rollbackParamBo = new RollbackParamBo();
            rollbackParamBo.setRuProcId(ruProcId);
            rollbackParamBo.setRuNodeId(ruNodeId);
            rollbackParamBo.setRollbackType("2");
            if(mergeTaskIds.size() > 1) {
                rollbackParamBo.setMergeTask(true);
                rollbackParamBo.setMergeTaskIds(mergeTaskIds);
            } else {
                rollbackParamBo.setMergeTask(false);
                rollbackParamBo.setRuTaskId(mergeTaskIds.get(0));
            }
            rollbackParamBo.setReason(reason);
            rollbackParamBoList.add(rollbackParamBo);
        }
        return rollbackParamBoList;
    }

    /**
     * Shows a success tip when every task succeeded. Otherwise it opens a 460x294 modal with the
     * total, the success count and the failure messages as a JSON array, in the order processed,
     * returned, expired, not active, then the optional errorList, validateMustList and
     * notEvalList. The four fixed lists must be present in failMap.
     */
    private void showBatchForm(int total, int success, Map<String, Object> failMap) {
        if(total == success) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "ActEvalObjMultiFormPlugin_15", "opmc-epa-formplugin"));
        } else {
            List<String> processedList = (List<String>) failMap.get(FAIL_PROCESSED_KEY);
            List<String> returnedList = (List<String>) failMap.get( FAIL_RETURNED_KEY);
            List<String> expiredList = (List<String>) failMap.get(FAIL_EXPIRED_KEY);
            List<String> notActiveList = (List<String>) failMap.get(FAIL_NOTACTIVE_KEY);
            List<String> failList = new ArrayList<>(10);
            failList.addAll(processedList);
            failList.addAll(returnedList);
            failList.addAll(expiredList);
            failList.addAll(notActiveList);
            if(failMap.get("errorList") != null) {
                List<String> errorList = (List<String>) failMap.get("errorList");
                failList.addAll(errorList);
            }
            if(failMap.get("validateMustList") != null) {
                List<String> validateMustList = (List<String>) failMap.get("validateMustList");
                failList.addAll(validateMustList);
            }
            if(failMap.get("notEvalList") != null) {
                List<String> notEvalList = (List<String>) failMap.get("notEvalList");
                failList.addAll(notEvalList);
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("total", total);
            formShowParameter.setCustomParam("success", success);
            formShowParameter.setCustomParam("fail", JSON.toJSONString(failList));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("epa_evaloverall_batchmsg");
            formShowParameter.setHasRight(true);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("460px");
            styleCss.setHeight("294px");
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Restores the batch-mode controls from the parent's is_batch flag after a rebuild. An empty
     * flag means normal mode with batchselect 0; otherwise it is batch mode with batchselect 1 and
     * the flag is re-set. If setEmpolyeeEntry found no submittable task, the batch controls are
     * hidden regardless.
     */
    private void initBatchEmployeeCart() {
        if (HRStringUtils.isEmpty(this.getView().getParentView().getPageCache().get("is_batch"))) {
            this.getView().setVisible(Boolean.FALSE, BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP);
            this.getView().setVisible(Boolean.TRUE, BTN_BATCH);
            this.getView().updateView("employeecartentity");
            this.setBatch("0");
        } else {
            this.getView().setVisible(Boolean.TRUE, BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP);
            this.getView().setVisible(Boolean.FALSE, BTN_BATCH);
            this.setBatch("1");
            this.getView().getParentView().getPageCache().put("is_batch", Boolean.TRUE.toString());
        }
        String isHideBtnBatch = this.getPageCache().get("isHideBtnBatch");
        if(HRStringUtils.equals(isHideBtnBatch, "true")) {
            this.getView().setVisible(Boolean.FALSE, BTN_BATCH, BTN_CANCEL, BATCH_AP);
            this.setBatch("0");
        }
    }

    /**
     * Sends show "false" to the custom control. The fresh Date makes each payload differ from the
     * last, even when the flag repeats.
     */
    private void closeFilterView(String customcontrolKey) {
        CustomControl customcontrol = (CustomControl)this.getView().getControl(customcontrolKey);
        Map<String, Object> map = new HashMap<>();
        map.put("show", "false");
        map.put("date", new Date());
        customcontrol.setData(map);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        if (HRStringUtils.equals(e.getKey(), CUSTOMCONTROLAP)) {
            if (HRStringUtils.equals(e.getEventArgs(), "false")) {
                openFilterView(CUSTOMCONTROLAP);
                closeFilterView(ORDERCONTROLAP);
                reloadFilterView();
            } else {
                closeFilterView(CUSTOMCONTROLAP);
            }
        } else if (HRStringUtils.equals(e.getKey(), ORDERCONTROLAP)) {
            if (HRStringUtils.equals(e.getEventArgs(), "false")) {
                openFilterView(ORDERCONTROLAP);
                closeFilterView(CUSTOMCONTROLAP);
            } else {
                closeFilterView(ORDERCONTROLAP);
            }
        }
    }

    /**
     * Runs the filter form's loaddata operation and pushes the resulting actions to the client.
     */
    private void reloadFilterView() {
        IPageCache pageCache = this.getPageCache();
        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        filterView.invokeOperation("loaddata");
        this.getView().sendFormAction(filterView);
    }

    /**
     * Sends show "true" with a fresh Date, mirroring closeFilterView.
     */
    private void openFilterView(String customcontrolKey) {
        Map<String, Object> map = new HashMap<>();
        CustomControl customcontrol = (CustomControl)this.getView().getControl(customcontrolKey);
        map.put("show", "true");
        map.put("date", new Date());
        customcontrol.setData(map);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        this.canCelSplitPage();
        String key = args.getOperateKey();
        if ("batch".equals(key)) {
            this.getView().setVisible(Boolean.TRUE, BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP);
            this.getView().setVisible(Boolean.FALSE, BTN_BATCH);
            this.setBatch("1");
            this.getView().getParentView().getPageCache().put("is_batch", Boolean.TRUE.toString());
            this.isHideChildrenSubmit();
        } else if (CANCE.equals(key)) {
            // Leaving batch mode clears all checkboxes, so a later batch session starts with
            // nothing checked.
            this.selectAllFalse();
            this.getView().setVisible(Boolean.FALSE, BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP);
            this.getView().setVisible(Boolean.TRUE, BTN_BATCH);
            this.getView().updateView("employeecartentity");
            this.setBatch("0");
            this.getView().getParentView().getPageCache().put("is_batch", "");
            this.isHideChildrenSubmit();
        } else if(REFRESH_ENTRY.equals(key)) {
            this.refreshBatchEmployeeCart();
        } else if (REFRESH.equals(key)) {
            this.refreshBatchEmployeeCart();
        }
    }
    /**
     * Turns off paging of the cart grid; it is called before each rebuild, selection change and
     * operation result.
     */
    private void canCelSplitPage() {
        EntryGrid entryGrid = (EntryGrid)this.getControl("employeecartentity");
        entryGrid.setSplitPage(Boolean.FALSE);
    }
    /**
     * Hides the child form's button area in batch mode and shows it otherwise, then sends the
     * change to the client. Nothing happens when no child view exists.
     */
    private void isHideChildrenSubmit() {
        String pageId = getPageCache().get(CHILDREN_PAGE);
        String isBatch = this.getView().getParentView().getPageCache().get("is_batch");
        IFormView view = this.getView().getView(pageId);
        if(!ObjectUtils.isEmpty(view)) {
            if(HRStringUtils.isNotEmpty(isBatch)) {
                view.setVisible(Boolean.FALSE, BUTTONAP);
            } else {
                view.setVisible(Boolean.TRUE, BUTTONAP);
            }
            this.getView().sendFormAction(view);
        }
    }
}
