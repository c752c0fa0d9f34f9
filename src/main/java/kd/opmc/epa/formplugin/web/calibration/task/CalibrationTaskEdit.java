/*
 * Runs the edit form for one calibration task. It fills the "entryentity" grid with the
 * calibration objects of a calibration group. Each row is merged with the calibration record saved
 * for this task, or, on first open, with the last processed record from an earlier task. Edits to
 * score, level or remark are saved per row at once, while submit, rollback, export, import and
 * record viewing are driven through afterDoOperation, confirmCallBack and closedCallBack. Almost
 * every entry point first calls checkCalibGroupAndTaskStatus, which reads the group and task ids
 * from the "pkId" and "taskId" custom params and blocks work on a stale task. Outcomes are pushed
 * to the parent view through invokeParentRefreshEntry.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;
import kd.opmc.epa.business.utils.CalibrationBusinessUtils;
import kd.opmc.epa.common.enums.activitymanage.EvalProcStepEnum;
import kd.opmc.epa.common.enums.calibration.CalibDealWayEnum;
import kd.opmc.epa.common.enums.calibration.CalibWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * <p>
 * <strong>@Description: </strong>校准任务编辑界面
 */
public final class CalibrationTaskEdit extends HRDataBaseEdit implements ClickListener {

    /**
     * Used to log the ids checked in checkCalibGroupAndTaskStatus and the interruption caught in
     * operationResultHandle.
     */
    private static final Log LOG = LogFactory.getLog(CalibrationTaskEdit.class);
    private static final HRBaseServiceHelper CALIB_RECORD_SERVICE = HRBaseServiceHelper.create("epa_calibrecord");
    /**
     * Serves both as the form id of the rollback dialog and as its close-callback action id, so
     * closedCallBack can tell a rollback return apart from an import return.
     */
    private static final String EPA_CALIB_ROLLBACK_TPL = "epa_calibrollbacktpl";
    /**
     * 自定义控件字段
     */
    private static final String CUSTOMCONTROLAP = "customcontrolap";
    /**
     * 过滤事件标识
     */
    private static final String CUSTOM_EVENT_FILTER = "filter";


    /**
     * Registers the two clickable controls so that click() is called for them. Both controls lead
     * to the same process popup.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The keys here must match the keys compared in click(); a control added here but not
        // there would pass the status check and then do nothing.
        this.addClickListeners("labelap", "vectorap");
    }

    @Override
    public void click(EventObject evt) {
        // The status check runs before the source is examined, so any click on a stale task only
        // shows the returned message.
        super.click(evt);
        //如果发生了校准任务被处理完成后，前端不做任何实际操作，只做提示。
        String checkMsg = checkCalibGroupAndTaskStatus();
        if (HRStringUtils.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(checkMsg);
            return;
        }

        // "labelap" and "vectorap" are two controls that open the same modal, showing the flow
        // process behind this task's rutask.
        Control source = (Control) evt.getSource();
        if (HRStringUtils.equals("labelap", source.getKey()) || HRStringUtils.equals("vectorap", source.getKey())) {
            // Passing true to getDataEntity loads the whole entity, so the rutask reference and
            // its "flowruproc.id" can be read from it.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject ruTask = dataEntity.getDynamicObject("rutask");
            long ruProcId = ruTask.getLong("flowruproc.id");

            // A zero process id is treated as no process. Throwing KDBizException ends the handler
            // and shows the localized message instead of opening an empty form.
            if (ruProcId == 0L) {
                throw new KDBizException(ResManager.loadKDString("\u6d41\u7a0b\u4e0d\u5b58\u5728\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002", "CalibrationTaskEdit_0",
                        "opmc-epa-formplugin", new Object[0]));
            }

            FormShowParameter parameter = new FormShowParameter();
            // The target form gets the process id, an explicit null task id, and the calibration
            // step code as its operation source.
            parameter.setCustomParam("evalflowinsId", ruProcId);
            parameter.setCustomParam("taskId", null);
            parameter.setCustomParam("OP_SOURCE", EvalProcStepEnum.CALIBRATION.getCode());
            // 设置容器为弹窗
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("epa_workflow_proc");
            String caption = ResManager.loadKDString("\u6821\u51c6\u6d41\u7a0b\u4fe1\u606f", "CalibrationTaskEdit_10", "opmc-epa-formplugin", new Object[0]);
            parameter.setCaption(caption);
            // The popup is fixed at 600 by 600 through inline CSS on its open style.
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("600");
            styleCss.setHeight("600");
            parameter.getOpenStyle().setInlineStyleCss(styleCss);
            parameter.setHasRight(true);

            getView().showForm(parameter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // On a new model the order matters: status check, then initBasedata, then loadEntryEntity,
        // then the custom control reload.
        super.afterCreateNewData(e);
        //如果发生了校准任务被处理完成后，前端不做任何实际操作，只做提示。
        String checkMsg = checkCalibGroupAndTaskStatus();
        if (HRStringUtils.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(checkMsg);
            return;
        }
        // Long.valueOf would throw on an empty id, but checkCalibGroupAndTaskStatus has already
        // returned a message for empty ids, so the method never gets here with one.
        Long calibGroupId = Long.valueOf(getCalibGroupId());
        Long taskId = Long.valueOf(getTaskId());

        // This one query supplies the group id and activity for initBasedata and the data for the
        // custom control. initBasedata must run before loadEntryEntity, because loadEntryEntity
        // reads "calibgroup" back from the model to get the level set, calibration way and score
        // system.
        DynamicObject calibGroupObj = new CalibGroupApplicationService().queryRatioConfigInfoByCalibGroupId(calibGroupId);

        //初始化单据部分基础数据
        initBasedata(calibGroupObj, taskId);

        //载入校准对象中的基础信息。
        loadEntryEntity(calibGroupId, taskId, true, null);

        // Reloads the custom control after the grid has been filled and possibly saved, so it
        // reflects the rows just loaded.
        CalibOpmcCalibHelper.reloadCustomControl(calibGroupObj, taskId, getView(), CUSTOMCONTROLAP);

        // In VIEW status the import button is hidden, since imported rows could not be saved there
        // anyway.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW == status) {
            this.getView().setVisible(false, "import_entrydata_hr");
        }
    }

    /**
     * 初始化单据部分基础数据
     *
     * @param calibGroupObj calibGroupObj
     * @param taskId        taskId
     */
    private void initBasedata(DynamicObject calibGroupObj, Long taskId) {
        // The ids for group, task and activity are written as references, so later reads of
        // dataEntity.getDynamicObject("calibgroup") and similar calls resolve to full objects.
        getModel().setValue("calibgroup", calibGroupObj.getLong("id"));
        getModel().setValue("rutask", taskId);
        getModel().setValue("calibactivity", calibGroupObj.get("calibactivity.id"));
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The custom control sends its level filter through this event, and it is applied only
        // after the status check passes.
        super.customEvent(e);
        //如果发生了校准任务被处理完成后，前端不做任何实际操作，只做提示。
        String checkMsg = checkCalibGroupAndTaskStatus();
        if (HRStringUtils.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(checkMsg);
            return;
        }
        // Only the "filter" event from the custom control is handled. Its args are a JSON array of
        // level strings: for example, ["1","3"] keeps the rows whose calibration record has clop
        // "1" or "3". A blank arg or an empty array reloads every row.
        if (HRStringUtils.equals(e.getKey(), CUSTOMCONTROLAP) && HRStringUtils.equals(CUSTOM_EVENT_FILTER, e.getEventName())) {
            String param = e.getEventArgs();
            if (!HRStringUtils.isEmpty(param)) {
                JSONArray filterParam = JSON.parseArray(param);
                // An empty list is routed to the unfiltered load. This keeps loadEntryEntity from
                // getting isAll=false with an empty set, which would drop every row.
                List<String> perfLevelFilterList = filterParam.toJavaList(String.class);
                if (CollectionUtils.isEmpty(perfLevelFilterList)) {
                    loadEntryEntity(Long.valueOf(getCalibGroupId()), Long.valueOf(getTaskId()), true, null);
                } else {
                    loadEntryEntity(Long.valueOf(getCalibGroupId()), Long.valueOf(getTaskId()), false, new HashSet<>(perfLevelFilterList));
                }
            } else {
                loadEntryEntity(Long.valueOf(getCalibGroupId()), Long.valueOf(getTaskId()), true, null);
            }
        }
    }

    /**
     * 载入校准对象中的基础信息。
     *
     * @param calibGroupId calibGroupId
     * @param taskId       taskId
     * @param isAll        isAll
     * @param filterLopSet filterLopSet
     */
    private void loadEntryEntity(Long calibGroupId, Long taskId, boolean isAll, Set<String> filterLopSet) {
        // Rows are built from two sources. The group's calibration objects give the original
        // values, and the calibration records give the calibrated and before values. The two are
        // joined on "actevalobj.id".
        DynamicObject[] calibGroupObjs = new CalibGroupApplicationService().queryCalibGroupObjsByCalibGroupId(calibGroupId);
        DynamicObject[] calibRecords = new CalibGroupApplicationService().queryCalibRecordsByTaskId(taskId);
        Map<Long, DynamicObject> actEvalObjIdRecordMap = new HashMap<>(calibRecords.length);
        // No records for this task means the task is opened for the first time. In that case the
        // map is seeded with the last processed record of each eval object from an earlier task,
        // and later branches treat those as before values.
        if (calibRecords.length == 0) {
            List<Long> actEvalObjIds = Arrays.stream(calibGroupObjs)
                    .map(calibGroupObj -> calibGroupObj.getLong("actevalobj.id"))
                    .collect(Collectors.toList());
            actEvalObjIdRecordMap.putAll(new CalibGroupApplicationService().queryLastTaskProcessedCalibRecord(actEvalObjIds, "actevalobj.id", "actevalobj.id"));
        } else {
            for (DynamicObject calibRecord : calibRecords) {
                actEvalObjIdRecordMap.put(calibRecord.getLong("actevalobj.id"), calibRecord);
            }
        }
        // With a filter, an object is kept only when it has a record whose "clop" is in
        // filterLopSet; objects without any record are always dropped. filterLopSet is read only
        // here, so callers may pass null when isAll is true.
        if (!isAll) {
            calibGroupObjs = Arrays.stream(calibGroupObjs)
                    .filter(calibGroupObj -> {
                                boolean isFilterLop = false;
                                DynamicObject calibRecordObj = actEvalObjIdRecordMap.get(calibGroupObj.getLong("actevalobj.id"));
                                if (calibRecordObj != null) {
                                    if (filterLopSet.contains(calibRecordObj.getString("clop"))) {
                                        isFilterLop = true;
                                    }
                                }
                                return isFilterLop;
                            }
                    ).toArray(DynamicObject[]::new);
        }
        // An empty group, or a filter that matches nothing, goes to the else branch, which clears
        // the grid instead of leaving old rows.
        if (calibGroupObjs != null && calibGroupObjs.length > 0) {
            // The task status matters only for rows without a record. A RETURNED task leaves their
            // csop and clop empty rather than copying the original values.
            DynamicObject taskDyn = new FlowRuTaskEntityService().queryOne(Long.valueOf(getTaskId()));
            String taskStatus = taskDyn.getString("taskstatus");

            List<LinkedHashMap<String, Object>> recordList = new ArrayList<>(10);
            // These group settings are read from the model, not from the query above, so
            // initBasedata (or the bound data) must already hold "calibgroup".
            DynamicObject calibGroupDyn = this.getModel().getDataEntity(true).getDynamicObject("calibgroup");
            long perfLevelId = calibGroupDyn.getLong("perflevel.id");
            String calibWay = calibGroupDyn.getString("calibway");
            DynamicObject scoreSystem = calibGroupDyn.getDynamicObject("scoresystem");
            for (int i = 0; i < calibGroupObjs.length; ++i) {
                // The LinkedHashMap keeps insertion order. addEntryRowData takes field names from
                // the first map's keys and each row from every map's values in order, so every
                // branch below must put the same keys in the same order. Both branches end with
                // csop, clop, csopscoresystem, csoplevel, bcsop, bclop, bcsopscoresystem,
                // bcsoplevel, remark.
                LinkedHashMap<String, Object> record = new LinkedHashMap<>(16);
                DynamicObject calibGroupObj = calibGroupObjs[i];
                DynamicObject calibRecordObj = actEvalObjIdRecordMap.get(calibGroupObj.getLong("actevalobj.id"));
                long calibGroupObjId = calibGroupObj.getLong("id");
                record.put("calibgroupobj", calibGroupObjId);
                record.put("actevalobj", calibGroupObj.get("actevalobj.id"));
                long employeeId = calibGroupObj.getLong("employee.id");
                record.put("employee", employeeId);
                long perffilevId = calibGroupObj.getLong("perffilev.id");
                record.put("perffilev", perffilevId);
                record.put("ocsop", calibGroupObj.getBigDecimal("ocsop"));
                record.put("oclop", calibGroupObj.getString("oclop"));
                long ocsopscoresystemId = calibGroupObj.getLong("ocsopscoresystem.id");
                record.put("ocsopscoresystem", ocsopscoresystemId);
                long ocsoplevelId = calibGroupObj.getLong("ocsoplevel.id");
                record.put("ocsoplevel", ocsoplevelId);
                // "perffilenumber" holds the number of the perffilev reference. The savedonothing
                // operation later matches grid rows back to objects by this column.
                record.put("perffilenumber", calibGroupObj.getString("perffilev.number"));

                if (calibRecordObj != null) {
                    record.put("csop", calibRecordObj.getBigDecimal("csop"));
                    record.put("clop", calibRecordObj.getString("clop"));
                    long csopscoresystemId = calibRecordObj.getLong("csopscoresystem.id");
                    record.put("csopscoresystem", csopscoresystemId);
                    // The calibrated level set always comes from the group's perflevel, not from
                    // the record, so all rows share the combo items built in afterBindData.
                    record.put("csoplevel", perfLevelId);

                    // With no records for this task, calibRecordObj came from an earlier task. Its
                    // calibrated values (csop, clop, score system, level) become this task's
                    // before values; for example, a previous csop of 85 shows as both csop and
                    // bcsop 85.
                    if (calibRecords.length == 0) {
                        record.put("bcsop", calibRecordObj.getBigDecimal("csop"));
                        record.put("bclop", calibRecordObj.getString("clop"));
                        record.put("bcsopscoresystem", csopscoresystemId);
                        long csoplevelId = calibRecordObj.getLong("csoplevel.id");
                        record.put("bcsoplevel", csoplevelId);

                        record.put("remark", calibRecordObj.getString("remark"));
                    } else {
                        // Here the record belongs to this task, so it already carries its own
                        // before values, which are copied as they are.
                        record.put("bcsop", calibRecordObj.getBigDecimal("bcsop"));
                        record.put("bclop", calibRecordObj.getString("bclop"));
                        long bcsopscoresystemId = calibRecordObj.getLong("bcsopscoresystem.id");
                        record.put("bcsopscoresystem", bcsopscoresystemId);
                        long bcsoplevelId = calibRecordObj.getLong("bcsoplevel.id");
                        record.put("bcsoplevel", bcsoplevelId);

                        record.put("remark", calibRecordObj.getString("remark"));
                    }
                } else {
                    // With no record at all, csop and clop are blank for a returned task and
                    // copied from the originals (ocsop, oclop) otherwise.
                    if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.RETURNED.getCode())) {
                        record.put("csop", null);
                        record.put("clop", null);
                    } else {
                        record.put("csop", calibGroupObj.getBigDecimal("ocsop"));
                        record.put("clop", calibGroupObj.getString("oclop"));
                    }
                    //按分数校准且校准组设置了分数制度时取校准组分数制度，否则取原分数制度
                    if (HRStringUtils.equals(calibWay, CalibWayEnum.BY_SCORE.getValue()) && scoreSystem != null) {
                        long scoreSystemId = scoreSystem.getLong("id");
                        record.put("csopscoresystem", scoreSystemId);
                    } else {
                        record.put("csopscoresystem", ocsopscoresystemId);
                    }
                    // Rows with no record have no before values, and their remark starts as an
                    // empty string rather than null.
                    record.put("csoplevel", perfLevelId);
                    record.put("bcsop", null);
                    record.put("bclop", null);
                    record.put("bcsopscoresystem", null);
                    record.put("bcsoplevel", null);
                    record.put("remark", "");
                }
                recordList.add(record);
            }
            // recordList holds at least one map here, since calibGroupObjs was non-empty, which
            // addEntryRowData relies on when reading index 0.
            addEntryRowData(recordList);
        } else {
            // The cast to AbstractFormDataModel is needed for deleteEntryData. updateView pushes
            // the cleared grid to the client.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("entryentity");
            getView().updateView("entryentity");
        }
        //第一次进入校准任务时将初始化的数据进行保存
        if (calibRecords.length == 0) {
            // Persists the rows just built as this task's records, so the next load finds them and
            // takes the per-record branch. saveHandle writes only while the task is waiting or
            // processing, and it runs its own status check first.
            saveHandle();
        }
    }

    /**
     * 填充数据至分录
     *
     * @param recordList recordList
     */
    private void addEntryRowData(List<LinkedHashMap<String, Object>> recordList) {
        // TableValueSetter is columnar: the field list is taken once from the first map, then each
        // map's values are added as a row in the same order. A map with a different key order
        // would put values into the wrong columns.
        TableValueSetter vs = new TableValueSetter();
        for (Map.Entry<String, Object> record : recordList.get(0).entrySet()) {
            vs.addField(record.getKey());
        }
        for (LinkedHashMap<String, Object> recordMap : recordList) {
            vs.addRow(recordMap.values().toArray());
        }
        // getCount is the number of rows added, equal to recordList.size().
        int count = vs.getCount();
        if (count > 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Existing rows are deleted first, so the grid holds exactly the rows in recordList.
            model.deleteEntryData("entryentity");
            // Rows are created between beginInit and endInit, so the batch is loaded in the
            // model's init mode rather than as field edits one by one.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            getView().updateView("entryentity");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Writes the string "false" to the platform page-cache key
        // BOS.setRowDataByNumberAutoAddRow for this page.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", String.valueOf(Boolean.FALSE));

        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("\u7ee9\u6548\u6821\u51c6\u4efb\u52a1",
                "CalibrationTaskEdit_3", "opmc-epa-formplugin", new Object[0])));

        // Visibility and combo items depend on the group's settings, so they are set again after
        // every bind.
        DynamicObject calibGroupDyn = this.getModel().getDataEntity(true).getDynamicObject("calibgroup");
        if (calibGroupDyn == null) {
            return;
        }

        //当校准组设置的归一化规则为空，隐藏归一化设置面板和等级分布规则面板
        DynamicObject norDisRuleObj = calibGroupDyn.getDynamicObject("nordisrule");
        // Without a rule on the group, the three fields "dividetype", "dealway" and "scaletype"
        // are hidden.
        if (norDisRuleObj == null) {
            this.getView().setVisible(Boolean.FALSE, "dividetype", "dealway", "scaletype");
        }
        //若校准方式为按等级校准，则隐藏分数字段
        String calibWay = calibGroupDyn.getString("calibway");
        // When calibrating by level, the calibrated and before score columns are hidden; only
        // level columns stay visible.
        if (HRStringUtils.equals(CalibWayEnum.BY_LEVEL.getValue(), calibWay)) {
            this.getView().setVisible(Boolean.FALSE, "csop", "bcsop");
        }


        DynamicObject perfLevelDyn = calibGroupDyn.getDynamicObject("perflevel");
        // levelMap maps each level's "seq" to its "levelname". Each combo item uses the seq as id
        // and value and the name as caption, so stored level strings (such as "2") show as names.
        // The same items are given to the calibrated, before and original level columns; each
        // control is null-checked in case it is not on the form.
        Map<String, String> levelMap = ScoreAndLevelUtils.getLevelMapByPerfLevelDyn(perfLevelDyn, "seq", "levelname");
        if (levelMap != null) {
            List<ComboItem> combos = new ArrayList<>(10);
            for (Map.Entry<String, String> seqLevelNameEntry : levelMap.entrySet()) {
                ComboItem item = new ComboItem();
                item.setId(seqLevelNameEntry.getKey());
                item.setCaption(new LocaleString(seqLevelNameEntry.getValue()));
                item.setValue(seqLevelNameEntry.getKey());
                combos.add(item);
            }
            ComboEdit clopEdit = this.getControl("clop");
            if (clopEdit != null) {
                clopEdit.setComboItems(combos);
            }
            ComboEdit bClopEdit = this.getControl("bclop");
            if (bClopEdit != null) {
                bClopEdit.setComboItems(combos);
            }
            ComboEdit oClopEdit = this.getControl("oclop");
            if (oClopEdit != null) {
                oClopEdit.setComboItems(combos);
            }
        }

        //若当前为第一个节点，则不显示退回按钮
        boolean isFirstNode = new FlowRunSupDomainService().queryIsFirstNode(Long.valueOf(getTaskId()));
        // When the task is the flow's first node, the "rollback" button is hidden.
        if (isFirstNode) {
            this.getView().setVisible(Boolean.FALSE, "rollback");
        }

        // Any task status other than WAITING or PROCESSING makes the whole form read-only. This
        // matches the condition under which saveHandle and saveCurrentEntry write.
        if (!taskIsProcessingStatus()) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * 查询任务是否是待处理或处理中
     *
     * @return boolean
     */
    private boolean taskIsProcessingStatus() {
        // Returns false when the task is missing, so a deleted task is handled like a finished
        // one.
        boolean result = false;
        DynamicObject taskDyn = new FlowRuTaskEntityService().queryOne(Long.valueOf(getTaskId()));
        if (taskDyn != null) {
            String taskStatus = taskDyn.getString("taskstatus");
            if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode())
                    || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())) {
                result = true;
            }
        }
        return result;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Edits are dropped with a message when the task is stale; the changed value stays in the
        // model but is not saved.
        super.propertyChanged(e);
        //如果发生了校准任务被处理完成后，前端不做任何实际操作，只做提示。
        String checkMsg = checkCalibGroupAndTaskStatus();
        if (HRStringUtils.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(checkMsg);
            return;
        }
        // Only the first ChangeData is read, so a change set spanning several rows saves just its
        // first row.
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            // When csop is edited, csopToClopHandle may set clop for the same row. That setValue
            // raises its own property change, which runs the "clop" case, saving the row and
            // reloading the distribution.
            case "csop":
                //校准分改变，重新计算校准等级
                csopToClopHandle(changeData);
                //单据级即时保存
                saveCurrentEntry(changeData.getRowIndex());
                break;
            // The row is saved before the custom control reloads, since the distribution is
            // rebuilt from stored data by group and task id.
            case "clop":
                saveCurrentEntry(changeData.getRowIndex());
                //根据校准等级刷新校准结果分布
                CalibOpmcCalibHelper.reloadCustomControl(Long.valueOf(getCalibGroupId()), Long.valueOf(getTaskId()), getView(), CUSTOMCONTROLAP);
                break;
            // Remark edits are saved per row and do not touch the distribution.
            case "remark":
                //备注改变 即时保存
                saveCurrentEntry(changeData.getRowIndex());
                break;
            default:
                break;
        }
    }

    /**
     * 根据校准规则计算校准等级
     *
     * @param changeData changeData
     */
    private void csopToClopHandle(ChangeData changeData) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String calibWay = dataEntity.getDynamicObject("calibgroup").getString("calibway");
        // Level is derived from score only when calibrating by score; in level mode clop is edited
        // directly.
        if (HRStringUtils.equals(CalibWayEnum.BY_SCORE.getValue(), calibWay)) {
            BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            // A cleared score leaves the current clop unchanged rather than clearing it.
            if (newValue == null) {
                return;
            }
            DynamicObject calibGroupDyn = dataEntity.getDynamicObject("calibgroup");
            long norDisRuleId = calibGroupDyn.getLong("nordisrule.id");
            // A group with no nordisrule (id 0 or less) has no score-to-level mapping, so clop
            // stays as entered.
            if (norDisRuleId <= 0L) {
                return;
            }
            //根据校准分计算校准等级
            String levelSeq = CalibGroupNordisRuleHelper.calculateLevelSeqByScore(newValue, norDisRuleId);
            //设置校准等级
            this.getModel().setValue("clop", levelSeq, changeData.getRowIndex());
        }
    }

    /**
     * 保存当前分录
     *
     * @param rowIndex rowIndex
     */
    private void saveCurrentEntry(int rowIndex) {
        // Writes only while the task is waiting or processing. In any other status the edit
        // remains in the grid alone.
        if (taskIsProcessingStatus()) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // rowIndex comes from the ChangeData, so it indexes the same "entryentity" collection
            // that changed.
            DynamicObject currentEntry = dataEntity.getDynamicObjectCollection("entryentity").get(rowIndex);
            Long taskId = Long.valueOf(getTaskId());
            Long calibGroupId = Long.valueOf(getCalibGroupId());
            DynamicObject ruTask = dataEntity.getDynamicObject("rutask");
            DynamicObject calibActivity = dataEntity.getDynamicObject("calibactivity");
            // A one-element list is saved through the same service call as a full save, keyed by
            // task and group id.
            new CalibGroupApplicationService().saveCalibRecordByTaskId(Collections.singletonList(
                    CalibrationBusinessUtils.generateCalibRecord(currentEntry, ruTask, calibActivity)), taskId, calibGroupId);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //如果发生了校准任务被处理完成后，前端不做任何实际操作，只做提示。
        String checkMsg = checkCalibGroupAndTaskStatus();
        // Cancelling here stops every form operation on a stale task before it runs.
        // afterDoOperation still repeats checks for the cases that need the stricter variant.
        if (HRStringUtils.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(checkMsg);
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        // Operations that failed or returned no result are ignored.
        if (null != operationResult && operationResult.isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            switch (operateKey) {
                // Submit uses the strict check, so a task that is already returned or processed is
                // refused too. The rows are saved first, because the required-field check reads
                // stored records rather than the grid. The actual submission happens only later,
                // in confirmCallBack, after the user confirms.
                case "submit":
                    //如果发生了校准任务被处理完成后，前端不做任何实际操作，只做提示。
                    String submitCheckMsg = checkCalibGroupAndTaskStatus(true);
                    if (HRStringUtils.isNotEmpty(submitCheckMsg)) {
                        getView().showErrorNotification(submitCheckMsg);
                        return;
                    }
                    //先进行保存，成功后才能进行提交
                    saveHandle();
                    //提交前必填校验
                    if (submitTaskMustInputValidate()) {
                        //提交任务的业务校验
                        submitTaskBizValidate();
                    }
                    break;
                // Viewing records uses the non-strict check, so it still works on returned or
                // processed tasks.
                case "viewcalibrecord":
                    //如果发生了校准任务被处理完成后，前端不做任何实际操作，只做提示。
                    String checkMsg = checkCalibGroupAndTaskStatus();
                    if (HRStringUtils.isNotEmpty(checkMsg)) {
                        getView().showErrorNotification(checkMsg);
                        return;
                    }
                    //查看校准记录
                    viewCalibRecordHandle();
                    break;
                // Rollback uses the strict check, then only opens the reason dialog; the rollback
                // itself runs in closedCallBack.
                case "rollback":
                    //如果发生了校准任务被处理完成后，前端不做任何实际操作，只做提示。
                    String rollBackCheckMsg = checkCalibGroupAndTaskStatus(true);
                    if (HRStringUtils.isNotEmpty(rollBackCheckMsg)) {
                        getView().showErrorNotification(rollBackCheckMsg);
                        return;
                    }
                    //打开配置表单页面
                    this.rollbackHandle();
                    break;
                // Export embeds an "epa_calibration_task" form in the "calibresultflex" container,
                // carrying this form's pkId and taskId. Its page id is stored in the page cache,
                // and a confirm is shown with callback id "export"; confirmCallBack then runs the
                // export on that embedded view.
                case "exportdata": {
                    //导出功能
                    //1.构建导出功能容器
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    FormShowParameter formShowParameter2 = new FormShowParameter();
                    FormShowParameter parentParam = this.getView().getFormShowParameter();
                    formShowParameter2.setCustomParam("pkId", parentParam.getCustomParam("pkId"));
                    formShowParameter2.setCustomParam("taskId", parentParam.getCustomParam("taskId"));
                    formShowParameter2.setFormId("epa_calibration_task");
                    formShowParameter2.getOpenStyle().setShowType(ShowType.InContainer);
                    formShowParameter2.getOpenStyle().setTargetKey("calibresultflex");
                    formShowParameter2.setHasRight(true);

                    //2.显示导出容器
                    this.getView().showForm(formShowParameter2);
                    formShowParameter.setCustomParam("formId", "epa_calibration_task");

                    //3.根据容器id获取导出容器，执行导出操作
                    String calibResultImportPageId = formShowParameter2.getPageId();
                    // The page id is cached because confirmCallBack runs in a later request and
                    // needs it to find the embedded view.
                    this.getView().getPageCache().put("calibResultImportPageId", calibResultImportPageId);
                    this.getView().showConfirm(ResManager.loadKDString("\u786e\u5b9a\u8981\u5bfc\u51fa\u6570\u636e\u5417\uff1f",
                            "CalibrationTaskEdit_5", "opmc-epa-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener("export", this));
                }
                break;
                // Rebinds each grid row to its calibration object by matching the row's
                // "perffilenumber" against "employee.number" keys. When two objects share a
                // number, the later one wins. It then refreshes the original values, fills the
                // calibrated score system, level and before values through initRow, and saves all
                // rows.
                case "savedonothing": {
                    Long calibGroupId = Long.valueOf(getCalibGroupId());
                    DynamicObject[] calibGroupObjs = new CalibGroupApplicationService().queryCalibGroupObjsByCalibGroupId(calibGroupId);
                    Map<String, DynamicObject> employeeCalibGroupObjMap = Stream.of(calibGroupObjs)
                            .collect(Collectors.toMap(calibGroupObj -> calibGroupObj.getString("employee.number"),
                                    calibGroupObj -> calibGroupObj, (v1, v2) -> v2));

                    DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

                    DynamicObject[] calibRecords = new CalibGroupApplicationService().queryCalibRecordsByTaskId(Long.valueOf(getTaskId()));
                    Map<Long, DynamicObject> actEvalObjIdRecordMap = new HashMap<>(calibRecords.length);
                    // Same record lookup as loadEntryEntity: this task's records, or the last
                    // processed ones when the task has none yet.
                    if (calibRecords.length == 0) {
                        List<Long> actEvalObjIds = Arrays.stream(calibGroupObjs)
                                .map(calibGroupObj -> calibGroupObj.getLong("actevalobj.id"))
                                .collect(Collectors.toList());
                        actEvalObjIdRecordMap.putAll(new CalibGroupApplicationService().queryLastTaskProcessedCalibRecord(actEvalObjIds, "actevalobj.id", "actevalobj.id"));
                    } else {
                        for (DynamicObject calibRecord : calibRecords) {
                            actEvalObjIdRecordMap.put(calibRecord.getLong("actevalobj.id"), calibRecord);
                        }
                    }
                    DynamicObject taskDyn = new FlowRuTaskEntityService().queryOne(Long.valueOf(getTaskId()));
                    String taskStatus = taskDyn.getString("taskstatus");
                    DynamicObject calibGroupDyn = this.getModel().getDataEntity(true).getDynamicObject("calibgroup");
                    long perfLevelId = calibGroupDyn.getLong("perflevel.id");
                    String calibWay = calibGroupDyn.getString("calibway");
                    DynamicObject scoreSystem = calibGroupDyn.getDynamicObject("scoresystem");
                    // Unlike loadEntryEntity, this updates the existing rows in place, so values
                    // already in a row, such as csop and clop, are kept.
                    dynamicObjectCollection.forEach(dynamicObject -> {
                        DynamicObject calibGroupObj = employeeCalibGroupObjMap.get(dynamicObject.getString("perffilenumber"));
                        dynamicObject.set("calibgroupobj", calibGroupObj);
                        dynamicObject.set("actevalobj", calibGroupObj.get("actevalobj.id"));
                        dynamicObject.set("ocsop", calibGroupObj.getBigDecimal("ocsop"));
                        dynamicObject.set("oclop", calibGroupObj.getString("oclop"));
                        long ocsopscoresystemId = calibGroupObj.getLong("ocsopscoresystem.id");
                        dynamicObject.set("ocsopscoresystem", ocsopscoresystemId);
                        long ocsoplevelId = calibGroupObj.getLong("ocsoplevel.id");
                        dynamicObject.set("ocsoplevel", ocsoplevelId);
                        // After matching, "perffilenumber" is overwritten with the object's
                        // perffilev number.
                        dynamicObject.set("perffilenumber", calibGroupObj.getString("perffilev.number"));
                        DynamicObject calibRecordObj = actEvalObjIdRecordMap.get(calibGroupObj.getLong("actevalobj.id"));
                        initRow(calibRecords, taskStatus, perfLevelId, calibWay, scoreSystem, dynamicObject,
                                calibGroupObj, ocsopscoresystemId, calibRecordObj);
                    });

                    saveHandle();
                }
                break;
                // Reached after an import closes (through closedCallBack). It reloads the custom
                // control and then the full grid.
                case "updatecustom": {
                    //从多实体单据选择页签返回新增或修改后的行数据，自定义控件及页签刷新一下

                    reloadAllEntryCard();

                }
                break;
                // Refreshes first, then opens the import form as a modal. Its close callback
                // "importEntry" makes closedCallBack invoke "updatecustom", which refreshes again
                // once the import finishes.
                case "importentry": {
                    //从多实体单据选择页签返回新增或修改后的行数据，自定义控件及页签刷新一下

                    reloadAllEntryCard();

                    //从多实体单据选择页签选择导入的实体数据
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("epa_calibrationtask");
                    showParameter.setCustomParam("formId", "epa_calibration_task");
                    showParameter.setCustomParam("RealPermissionEntityId", "epa_calibration_task");
                    showParameter.setCustomParam("OperateKey", "import_entrydata_hr");
                    showParameter.setCustomParam("importPlugin", "kd.opmc.epa.opplugin.web.calibration.task.CalibTaskImportOp");
                    showParameter.setCustomParam("ServiceAppId", "epa");
                    showParameter.setCustomParam("ListName", getView().getFormShowParameter().getCaption());
                    showParameter.setCustomParam("hr_entryId", "MT7xRwsacN");
                    showParameter.setCustomParam("ServiceAppId", "epa");
                    showParameter.setCustomParam("pageId", this.getView().getPageId());

                    // The import form receives the same group and task ids this form reads through
                    // getCalibGroupId and getTaskId.
                    showParameter.setCustomParam("pkId", this.getCalibGroupId());
                    showParameter.setCustomParam("taskId", this.getTaskId());

                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setHasRight(true);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "importEntry"));
                    this.getView().showForm(showParameter);
                }

                break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the calibrated and before fields of one existing row without touching csop or clop.
     * The before values follow the same rule as in loadEntryEntity: from the record's calibrated
     * values when the task has no records yet, and from its before values otherwise. The remark is
     * copied only from this task's own record, and only when the row's remark is null.
     */
    private void initRow(DynamicObject[] calibRecords, String taskStatus, long perfLevelId, String calibWay, DynamicObject scoreSystem, DynamicObject dynamicObject, DynamicObject calibGroupObj, long ocsopscoresystemId, DynamicObject calibRecordObj) {
        if (calibRecordObj != null) {
            long csopscoresystemId = calibRecordObj.getLong("csopscoresystem.id");
            dynamicObject.set("csopscoresystem", csopscoresystemId);
            dynamicObject.set("csoplevel", perfLevelId);

            if (calibRecords.length == 0) {
                dynamicObject.set("bcsop", calibRecordObj.getBigDecimal("csop"));
                dynamicObject.set("bclop", calibRecordObj.getString("clop"));
                dynamicObject.set("bcsopscoresystem", csopscoresystemId);
                long csoplevelId = calibRecordObj.getLong("csoplevel.id");
                dynamicObject.set("bcsoplevel", csoplevelId);
            } else {
                dynamicObject.set("bcsop", calibRecordObj.getBigDecimal("bcsop"));
                dynamicObject.set("bclop", calibRecordObj.getString("bclop"));
                long bcsopscoresystemId = calibRecordObj.getLong("bcsopscoresystem.id");
                dynamicObject.set("bcsopscoresystem", bcsopscoresystemId);
                long bcsoplevelId = calibRecordObj.getLong("bcsoplevel.id");
                dynamicObject.set("bcsoplevel", bcsoplevelId);

                if (null == dynamicObject.get("remark")) {
                    dynamicObject.set("remark", calibRecordObj.getString("remark"));
                }
            }
        } else {
            //按分数校准且校准组设置了分数制度时取校准组分数制度，否则取原分数制度
            if (HRStringUtils.equals(calibWay, CalibWayEnum.BY_SCORE.getValue()) && scoreSystem != null) {
                long scoreSystemId = scoreSystem.getLong("id");
                dynamicObject.set("csopscoresystem", scoreSystemId);
            } else {
                dynamicObject.set("csopscoresystem", ocsopscoresystemId);
            }
            // Rows without any record get only the score system and level set; their before fields
            // keep whatever they held.
            dynamicObject.set("csoplevel", perfLevelId);
        }
    }

    /**
     * 查看校准记录
     */
    private void viewCalibRecordHandle() {
        //只允许查看单条记录
        EntryGrid entryGrid = this.getControl("entryentity");
        // Exactly one selected row is required; with no selection or several rows, nothing is
        // shown.
        if (entryGrid.getSelectRows().length == 1) {
            DynamicObject entryEntityDyn = this.getModel().getEntryEntity("entryentity").get(entryGrid.getSelectRows()[0]);
            DynamicObject actEvalObjDyn = entryEntityDyn.getDynamicObject("actevalobj");
            // A row whose eval object is null opens nothing.
            if (actEvalObjDyn != null) {
                Long curActEvalObjId = actEvalObjDyn.getLong("id");

                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("epa_calibrecordlist");
                listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                List<QFilter> qFilters = new ArrayList<>(10);

                // Records of the same eval object are listed, restricted to tasks with an id up to
                // the current one and in PROCESSED status, newest modification first.
                qFilters.add(new QFilter("actevalobj.id", "=", curActEvalObjId));
                qFilters.add(new QFilter("flowrutask.id", "<=", Long.valueOf(getTaskId())));
                qFilters.add(new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode()));

                listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, "modifytime desc"));
                // The selected employee's name fills the {0} slot of the localized caption.
                String caption = ResManager.loadKDString("{0}\u7684\u6821\u51c6\u8bb0\u5f55", "CalibrationTaskEdit_11", "opmc-epa-formplugin", new Object[]{entryEntityDyn.getString("employee.name")});
                listShowParameter.setCaption(caption);

                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("580");
                inlineStyleCss.setWidth("1100");
                listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
                listShowParameter.setHasRight(true);
                getView().showForm(listShowParameter);
            }
        }
    }

    /**
     * 提交任务的必填校验
     *
     * @return boolean
     */
    private boolean submitTaskMustInputValidate() {
        // Validation reads stored records, not the grid, which is why submit calls saveHandle
        // before this.
        DynamicObject[] calibRecords = new CalibGroupApplicationService().queryCalibRecordsByTaskId(Long.valueOf(getTaskId()));

        // With no stored records at all, the check fails with a generic message.
        if (calibRecords == null || calibRecords.length <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u63d0\u4ea4\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                    "CalibrationTaskEdit_13", "opmc-epa-formplugin", new Object[0]));
            return false;
        } else {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String calibWay = dataEntity.getString("calibgroup.calibway");

            List<String> employeeNameList = new ArrayList<>(4);
            int employeeNum = 0;
            for (DynamicObject calibRecord : calibRecords) {
                boolean isSuccess = true;
                // Score mode requires both csop and clop; level mode requires only clop.
                if (HRStringUtils.equals(calibWay, CalibWayEnum.BY_SCORE.getValue())) {
                    if (calibRecord.getBigDecimal("csop") == null) {
                        isSuccess = false;
                    }
                }
                if (HRStringUtils.isEmpty(calibRecord.getString("clop"))) {
                    isSuccess = false;
                }
                if (!isSuccess) {
                    employeeNum++;
                    String employeeName = "";
                    DynamicObject actEvalObjDy = calibRecord.getDynamicObject("actevalobj");
                    if (actEvalObjDy != null) {
                        employeeName = actEvalObjDy.getString("employee.name");
                    }
                    // The name list is capped at three names plus "..." while employeeNum counts
                    // every failing record. For example, five incomplete records give the count 5
                    // and the names "A,B,C,...".
                    if (employeeNameList.size() == 3) {
                        employeeNameList.add("...");
                    } else if (employeeNameList.size() < 4) {
                        employeeNameList.add(employeeName);
                    }
                }
            }
            // Any failing record blocks submission. The localized message gets the count as {0}
            // and the joined names as {1}.
            if (employeeNameList.size() > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u5fc5\u586b\u9879\u672a\u586b\u5199\u7684\u6821\u51c6\u5bf9\u8c61\u6570\u91cf\uff1a{0}\uff0c\uff08\u6821\u51c6\u5bf9\u8c61\uff1a{1}\uff09\u3002",
                        "CalibrationTaskEdit_12", "opmc-epa-formplugin", new Object[]{employeeNum, String.join(",", employeeNameList)}));

                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * 提交任务的业务校验
     */
    private void submitTaskBizValidate() {
        // The group's "dealway" picks which set of distribution messages applies.
        String dealWay = this.getModel().getDataEntity(true).getDynamicObject("calibgroup").getString("dealway");

        // The service returns, for each deal-way value, a map of Long keys to messages. An absent
        // or empty map for the group's dealway means the distribution passed.
        Map<String, Map<Long, String>> dealWayEntryMsgMap = new CalibGroupApplicationService().validateRatioConfigOnSubmit(Long.valueOf(getCalibGroupId()), Long.valueOf(getTaskId()));

        //提交时进行校验
        Map<Long, String> entryMsgMap = dealWayEntryMsgMap.get(dealWay);
        // When the distribution passes, a confirm is shown whose callback id is the
        // NOT_STRICT_CONTROL value. confirmCallBack submits on Yes under that id.
        if (entryMsgMap == null || entryMsgMap.size() == 0) {
            this.getView().showConfirm(ResManager.loadKDString("\u63d0\u4ea4\u540e\u5f53\u524d\u6821\u51c6\u4efb\u52a1\u5c06\u5904\u7406\u5b8c\u6210\uff0c\u786e\u5b9a\u63d0\u4ea4\uff1f",
                    "CalibrationTaskEdit_19", "opmc-epa-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CalibDealWayEnum.NOT_STRICT_CONTROL.getValue(), this));
        } else {
            // Under strict control a failed distribution shows only an error, and submission stops
            // here.
            if (HRStringUtils.equals(CalibDealWayEnum.STRICT_CONTROL.getValue(), dealWay)) {
                //强制分布,提交时进行校验，并弹出校验提示
                this.getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u6821\u51c6\u7ed3\u679c\u4e0d\u7b26\u5408\u5f3a\u5236\u5206\u5e03\u8981\u6c42\uff0c\u8bf7\u8c03\u6574\u540e\u518d\u63d0\u4ea4\u3002",
                        "CalibrationTaskEdit_6", "opmc-epa-formplugin", new Object[0]));
            } else if (HRStringUtils.equals(CalibDealWayEnum.NOT_STRICT_CONTROL.getValue(), dealWay)) {
                // Under non-strict control the user may still submit after confirming, through the
                // same callback id as the passing case. A deal-way matching neither enum value
                // shows nothing.
                this.getView().showConfirm(ResManager.loadKDString("\u5f53\u524d\u6821\u51c6\u7ed3\u679c\u4e0d\u7b26\u5408\u5f3a\u5236\u5206\u5e03\u8981\u6c42\uff0c\u786e\u5b9a\u63d0\u4ea4\uff1f\u63d0\u4ea4\u540e\u6821\u51c6\u4efb\u52a1\u5c06\u5904\u7406\u5b8c\u6210\u3002",
                        "CalibrationTaskEdit_7", "opmc-epa-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener(CalibDealWayEnum.NOT_STRICT_CONTROL.getValue(), this));
            }
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        String actionId = event.getCallBackId();
        // Export is handled before the status check and runs only on Yes. It invokes
        // "export_multientry_hr" on the embedded view cached at export time.
        if ("export".equals(actionId) && MessageBoxResult.Yes == event.getResult()) {
            String calibResultImportPageId = this.getView().getPageCache().get("calibResultImportPageId");
            IFormView view = this.getView().getView(calibResultImportPageId);
            view.invokeOperation("export_multientry_hr");
            // sendFormAction pushes the embedded view's queued action to the client along with
            // this response.
            this.getView().sendFormAction(view);
            return;
        }

        //如果发生了校准任务被处理完成后，前端不做任何实际操作，只做提示。
        String checkMsg = checkCalibGroupAndTaskStatus(true);
        if (HRStringUtils.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(checkMsg);
            return;
        }

        String callBackId = event.getCallBackId();
        if (MessageBoxResult.Yes == event.getResult()) {
            // Both submit confirms share this callback id, so Yes on either one submits the task.
            if (HRStringUtils.equals(callBackId, CalibDealWayEnum.NOT_STRICT_CONTROL.getValue())) {
                //非强制分布,提交时进行校验后，直接全部提交
                submitTaskHandle();
                return;
            }
        }
    }

    /**
     * 提交任务操作
     */
    private void submitTaskHandle() {
        // Runs "task_submit" on "epa_calibgroup" with the group id as key; the reason passed is
        // empty.
        OperationResult operationResult = localInvokeOperation("task_submit", "epa_calibgroup", null);
        operationResultHandle(operationResult, ResManager.loadKDString("\u63d0\u4ea4\u6210\u529f\u3002",
                "CalibrationTaskEdit_8", "opmc-epa-formplugin", new Object[0]));
    }

    /**
     * 保存数据
     */
    private void saveHandle() {
        //如果发生了校准任务被处理完成后，前端不做任何实际操作，只做提示。
        String checkMsg = checkCalibGroupAndTaskStatus();
        // Every save path, including the automatic first-open save in loadEntryEntity, goes
        // through this non-strict check.
        if (HRStringUtils.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(checkMsg);
            return;
        }
        // Outside WAITING or PROCESSING nothing is written, without any message.
        if (taskIsProcessingStatus()) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            List<DynamicObject> calibRecords = new ArrayList<>(10);
            Long calibGroupId = Long.valueOf(getCalibGroupId());
            Long taskId = Long.valueOf(getTaskId());
            DynamicObject ruTask = dataEntity.getDynamicObject("rutask");
            DynamicObject calibActivity = dataEntity.getDynamicObject("calibactivity");
            // Every grid row becomes one record. The whole list is saved under this task and
            // group.
            entryEntity.forEach(entry -> calibRecords.add(CalibrationBusinessUtils.generateCalibRecord(entry, ruTask, calibActivity)));
            new CalibGroupApplicationService().saveCalibRecordByTaskId(calibRecords, taskId, calibGroupId);
        }
    }

    /**
     * 退回操作
     */
    private void rollbackHandle() {
        // Opens the rollback reason form as a modal. Its close callback id equals its form id,
        // which closedCallBack compares against.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(EPA_CALIB_ROLLBACK_TPL);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, EPA_CALIB_ROLLBACK_TPL));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // An import return triggers "updatecustom" and skips the status check. That operation goes
        // through beforeDoOperation, which still checks status.
        if (HRStringUtils.equals("importEntry", actionId)) {
            this.getView().invokeOperation("updatecustom");
            return;
        }

        //如果发生了校准任务被处理完成后，前端不做任何实际操作，只做提示。
        String checkMsg = checkCalibGroupAndTaskStatus(true);
        if (HRStringUtils.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(checkMsg);
            return;
        }
        //任务退回操作
        Object returnData = closedCallBackEvent.getReturnData();
        // A rollback runs only when the dialog returns a Map whose "operateKey" is "confirm". Any
        // other return, such as a closed dialog with no data, does nothing.
        if (returnData instanceof Map) {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            Object operateKey = returnMap.get("operateKey");
            if (HRStringUtils.equals(actionId, EPA_CALIB_ROLLBACK_TPL) && HRStringUtils.equals("confirm", String.valueOf(operateKey))) {
                // The "reason" value is passed on and JSON-serialized by localInvokeOperation. For
                // example, the string x is sent as "x" with the quotes.
                OperationResult operationResult = localInvokeOperation("task_rollback", "epa_calibgroup", returnMap.get("reason"));
                operationResultHandle(operationResult, ResManager.loadKDString("\u9000\u56de\u6210\u529f\u3002",
                        "CalibrationTaskEdit_9", "opmc-epa-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 本地触发后台服务操作
     *
     * @param oprationKey oprationKey
     * @return OperationResult
     */

    private OperationResult localInvokeOperation(String oprationKey, String entityNumber, Object returnData) {
        // The group id string is both the primary key of the operation and the "pkId" option
        // variable. The task id goes along as "taskId".
        String calibGroupIdStr = getCalibGroupId();
        String taskId = getTaskId();

        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("pkId", calibGroupIdStr);
        operateOption.setVariableValue("taskId", taskId);
        // A null argument becomes an empty "reason"; anything else is sent as its JSON text.
        if (returnData != null) {
            operateOption.setVariableValue("reason", JSON.toJSONString(returnData));
        } else {
            operateOption.setVariableValue("reason", "");
        }
        // Both flags are passed to the operation as the string "true".
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");

        // The operation runs in-process on the single group id.
        return operationService.localInvokeOperation(oprationKey, entityNumber,
                new Object[]{calibGroupIdStr}, operateOption);
    }

    /**
     * 提交操作的后台服务返回结果处理
     *
     * @param operationResult operationResult
     */
    private void operationResultHandle(OperationResult operationResult, String successStr) {
        // On success it waits one second before refreshing the parent with the success message. An
        // interruption is logged, and the refresh still happens.
        if (operationResult.isSuccess()) {
            try {
                //阻塞等待一段时间后再刷新
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                LOG.error(e);
            }
            //刷新列表任务状态
            invokeParentRefreshEntry(null, successStr);
        } else {
            // On failure the error text is taken from the result by ListUtils and shown on this
            // form.
            String operationResultErrorMes = ListUtils.getOperationResultErrorMes(operationResult);
            this.getView().showErrorNotification(operationResultErrorMes);
        }
    }

    private String getTaskId() {
        // The "taskId" custom param must be a String; any other type fails this cast. Every caller
        // parses the result with Long.valueOf.
        return (String) this.getView().getFormShowParameter().getCustomParam("taskId");
    }

    private String getCalibGroupId() {
        // The group id is carried in the "pkId" custom param, also as a String.
        return (String) this.getView().getFormShowParameter().getCustomParam("pkId");
    }

    /**
     * 检查校准组与校准任务状态
     *
     * @return java.lang.String
     */
    private String checkCalibGroupAndTaskStatus() {
        // The non-strict variant skips the returned and processed checks, so reads and per-row
        // edits pass on those tasks.
        return checkCalibGroupAndTaskStatus(false);
    }

    /**
     * 检查校准组与校准任务状态
     *
     * @param isFromSubmitOrRollBack isFromSubmitOrRollBack
     * @return java.lang.String
     */
    private String checkCalibGroupAndTaskStatus(boolean isFromSubmitOrRollBack) {
        String calibGroupIdStr = getCalibGroupId();
        String taskIdStr = getTaskId();
        // Both ids are logged on every check, which runs on most events.
        LOG.info("calibGroupId-->{}, taskId-->{}", calibGroupIdStr, taskIdStr);
        // Empty ids return a message without any query; callers treat any non-empty return as
        // failure.
        if (HRStringUtils.isEmpty(calibGroupIdStr) || HRStringUtils.isEmpty(taskIdStr)) {
            return ResManager.loadKDString("\u6d88\u606f\u53c2\u6570\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "CalibrationTaskEdit_1", "opmc-epa-formplugin", new Object[0]);
        } else {
            // The checks run in a fixed order: task exists, not expired, current user is the
            // handler, then (strict only) not returned, not processed, and finally the group
            // exists. The first failure wins, and null means every check passed.
            DynamicObject taskDyn = new FlowRuTaskEntityService().queryOne(Long.valueOf(getTaskId()));
            if (taskDyn != null) {

                //检验一下校准任务状态
                String taskStatus = taskDyn.getString("taskstatus");

                // An expired task refreshes the parent list but shows no message there; the
                // message returned is shown on this form by the caller.
                if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode())) {
                    invokeParentRefreshEntry(null, null);
                    return ResManager.loadKDString("\u6821\u51c6\u4efb\u52a1\u5df2\u5931\u6548\u3002", "CalibrationTaskEdit_4", "opmc-epa-formplugin", new Object[0]);
                }
                // A task reassigned to someone else blocks the current user, even if they opened
                // the form earlier.
                if (UserServiceHelper.getCurrentUserId() != taskDyn.getLong("handler.id")) {
                    invokeParentRefreshEntry(null, null);
                    return ResManager.loadKDString("\u6821\u51c6\u4efb\u52a1\u5904\u7406\u4eba\u5df2\u53d8\u66f4\uff0c\u5982\u6709\u7591\u95ee\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "CalibrationTaskEdit_18", "opmc-epa-formplugin", new Object[0]);
                }
                if (isFromSubmitOrRollBack && HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.RETURNED.getCode())) {
                    String taskReturnedMsg = ResManager.loadKDString("\u6821\u51c6\u4efb\u52a1\u5df2\u9000\u56de\u3002", "CalibrationTaskEdit_16", "opmc-epa-formplugin", new Object[0]);
                    // For strict callers a returned or processed task also shows the same message
                    // on the parent as a tip.
                    invokeParentRefreshEntry(taskReturnedMsg, null);
                    return taskReturnedMsg;
                }
                if (isFromSubmitOrRollBack && HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSED.getCode())) {
                    String taskProcessedMsg = ResManager.loadKDString("\u4efb\u52a1\u5df2\u5b8c\u6210\uff0c\u5982\u6709\u7591\u95ee\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "CalibrationTaskEdit_17", "opmc-epa-formplugin", new Object[0]);
                    invokeParentRefreshEntry(taskProcessedMsg, null);
                    return taskProcessedMsg;
                }

                DynamicObject calibGroupDyn = new CalibGroupEntityService().queryOne(Long.valueOf(getCalibGroupId()));

                // A deleted group switches the form to VIEW before returning the message.
                if (calibGroupDyn == null) {
                    this.getView().setStatus(OperationStatus.VIEW);
                    return ResManager.loadKDString("\u6821\u51c6\u7ec4\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u5df2\u88ab\u5220\u9664\u3002", "CalibrationTaskEdit_15", "opmc-epa-formplugin", new Object[0]);
                }

                return null;
            } else {
                // A missing task also switches the form to VIEW, so no further edits can be made.
                this.getView().setStatus(OperationStatus.VIEW);
                return ResManager.loadKDString("\u6821\u51c6\u4efb\u52a1\u4e0d\u5b58\u5728\uff0c\u5982\u6709\u7591\u95ee\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                        "CalibrationTaskEdit_14", "opmc-epa-formplugin", new Object[0]);
            }
        }
    }

    /**
     * 结果通知父界面，刷新列表，并且继续显示结果
     *
     * @param needParentViewShowTipMsg    needParentViewShowTipMsg
     * @param needParentViewShowSucMsg    needParentViewShowSucMsg
     */
    private void invokeParentRefreshEntry(String needParentViewShowTipMsg, String needParentViewShowSucMsg) {
        // Without a parent view, for example when opened on its own, nothing is refreshed or
        // shown.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // The parent's "refreshentry" operation runs first, then the optional tip and success
            // notifications, and only non-empty messages are shown.
            parentView.invokeOperation("refreshentry");
            if (HRStringUtils.isNotEmpty(needParentViewShowTipMsg)) {
                parentView.showTipNotification(needParentViewShowTipMsg);
            }
            if (HRStringUtils.isNotEmpty(needParentViewShowSucMsg)) {
                parentView.showSuccessNotification(needParentViewShowSucMsg);
            }
            // Sends the parent view's queued actions with this response, so the refresh and
            // notifications reach the client.
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 刷新分录区删除行时，左下角的自定义控件和页签也需要刷新
     * 因为有自定义控件与页签与分录行相关联，分录数据变动时会即时变动，达到的效果相当于实时联动
     */
    private void reloadAllEntryCard() {
        // The custom control is refreshed first, then the grid is reloaded with every row, which
        // clears any level filter applied through customEvent.
        CalibOpmcCalibHelper.reloadCustomControlRefresh(Long.valueOf(getCalibGroupId()), Long.valueOf(getTaskId()), getView(), CUSTOMCONTROLAP);
        Long taskId = Long.valueOf(getTaskId());
        //从新加载分录
        loadEntryEntity(Long.valueOf(getCalibGroupId()), taskId, true, null);
    }
}
