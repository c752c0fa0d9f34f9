/*
 * Builds a grid of new assessment execution plans for one assessment scheme, one row for each time
 * tag of the scheme's period configuration that has no plan yet, for each selected object scope,
 * and saves the rows the user keeps. The dialog reads schemeId, org, adminorg and objectscope from
 * its show parameters. afterBindData and every change of the object-scope field call addBatchList,
 * which runs dealWithSetter, bulidSalaryTypeTree and the per-cycle tree-node builders to find the
 * missing time tags. The header fields assess_form and workflow_form act as pickers whose choice
 * is copied into the selected rows. batchsave is validated in beforeDoOperation; afterDoOperation
 * then writes the plans and their preset dynamic-permission configs under a scheme-wide mutex and
 * one transaction, and returns counts to the parent view.
 */
package kd.opmc.epa.formplugin.web.scheme;

import com.google.common.collect.ImmutableBiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.FieldDisplayEnum;
import kd.opmc.epa.common.enums.per.FieldEnum;
import kd.opmc.epa.common.enums.per.FieldRequiredEnum;
import kd.opmc.epa.common.enums.per.FieldUpdateEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * 考核计划执行方案生成
 */
public final class ExecuteSchemeBatchAddPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, RowClickEventListener {

    private static final Log LOG = LogFactory.getLog(ExecuteSchemeBatchAddPlugin.class);
    private static final String PCYCLETYPE_NUMBER = "pcycletype.number";
    private static final String ASSESS_FORM = "assess_form";
    private static final String WORKFLOW_FORM = "workflow_form";
    /**
     * Tag names per cycle level, in the order the half-year, quarter and month node builders
     * create their rows; they must match the names of the system-preset time tags that
     * dealWithSetter looks up.
     */
    private static final String[] TIME_TAG_H = {"H1", "H2"};
    private static final String[] TIME_TAG_Q = {"Q1", "Q2", "Q3", "Q4"};
    private static final String[] TIME_TAG_M = {"M1", "M2", "M3", "M4", "M5", "M6", "M7", "M8", "M9", "M10", "M11", "M12"};
    /**
     * Master order of time tags: each quarter follows its third month, each half follows its last
     * quarter, and Y comes last. sort emits tree nodes in this order, and the save stores a row's
     * position here as "index", for example "M1" gives 0, "Q1" gives 3 and "Y" gives 18.
     */
    private static final String[] TIME_TAG_ALL = {"M1", "M2", "M3", "Q1", "M4", "M5", "M6", "Q2", "H1", "M7", "M8", "M9", "Q3", "M10", "M11", "M12", "Q4", "H2", "Y"};
    /**
     * Maps a period-config cycle type number to the cycle letter used as a key in buildParentMap
     * and buildAllTreeNode, for example "1030_S" maps to "Q". A number missing here yields a null
     * key.
     */
    private final Map<String, String> TAG_MAP = ImmutableBiMap.<String, String>builder()
            .put("1010_S", "Y")
            .put("1020_S", "H")
            .put("1030_S", "Q")
            .put("1040_S", "M")
            .build();
    public static final String ASSESSSCOPE_ID = "assessscope.id";
    public static final String SCHEME_ID = "scheme.id";
    private static final String OBJECTSCOPECOMBO = "objectscopecombo";
    public static final String EVAL_DATA = "10";
    public static final String SUM_DATA = "20";
    private static final String EPA_EXCUTESCHEME = "epa_executescheme";
    private static Long EVA_NODE = 4L;
    private static Long SUM_NODE = 5L;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The casts to Long require the caller to pass these parameters as Long values; any other
        // boxed type throws ClassCastException.
        Long assessscope = (Long) getView().getFormShowParameter().getCustomParam("objectscope");
        MulBasedataEdit edit = getControl(OBJECTSCOPECOMBO);

        DynamicObjectCollection passedScopes = new DynamicObjectCollection();
        ObjectScopeApplicationService OBJECT_SCOPE_APPLICATION_SERVICE = new ObjectScopeApplicationService();
        // No specific scope passed (null or 0): every object scope of the scheme is preselected by
        // id, and the field stays editable.
        if (assessscope == null || Long.compare(0, assessscope) == 0) {
            Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");

            DynamicObject[] objectScopes = OBJECT_SCOPE_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
            // Only ids are collected; setValue on the multi-basedata field takes an array of
            // primary keys.
            List list = Arrays.stream(objectScopes).map(objectScope -> objectScope.getLong("id")).collect(Collectors.toList());
            getModel().setValue(OBJECTSCOPECOMBO, list.toArray());

        } else {
            // A single scope was passed, so it is loaded, placed in the field and the field is
            // locked so the grid cannot be rebuilt for other scopes.
            DynamicObject objectScope = OBJECT_SCOPE_APPLICATION_SERVICE.queryOne(assessscope);
            passedScopes.add(objectScope);

            getView().setEnable(Boolean.FALSE, new String[]{OBJECTSCOPECOMBO});
            getModel().setValue(OBJECTSCOPECOMBO, passedScopes);
        }
        // Must run after the object-scope field is filled, because dealWithSetter reads that field
        // to decide which rows to generate.
        addBatchList();

        // The "org" parameter is parsed through its string form, so a Long or a numeric String
        // both work; a missing parameter becomes "null" and parseLong throws
        // NumberFormatException.
        Long orgId = Long.parseLong(getView().getFormShowParameter().getCustomParam("org") + "");
        getModel().setValue("org_form", orgId);
        BasedataEdit assessformEdit = getControl("assessform");
        // Marks the entry's assessment form column as required in the UI; the save path still
        // enforces it only for workflows that show node 1.
        assessformEdit.setMustInput(true);
        // 在插件的query数据，并set进model，之后调用该方法刷新页面
        getView().updateView("objectscopecombo");
    }

    /**
     * batchsave is blocked when the user lacks the add permission on execution plans, when the
     * grid is empty, or when a plan name repeats inside the grid or already exists for the scheme.
     * The two donothing_ keys open a picker whose selection propertyChanged copies into the
     * selected rows.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
        if ("batchsave".equals(key)) {
            boolean hasPermission = PermissionServiceHelper.hasPermission(RequestContext.get().getCurrUserId(), EPA_EXCUTESCHEME, "47156aff000000ac");
            if (!hasPermission) {
                String str = ResManager.loadKDString("无“考核计划执行方案”的“新增”权限，请联系管理员。", "ExecuteSchemeBatchAddPlugin_0", "opmc-epa-formplugin", new Object[0]);
                getView().showErrorNotification(str);
                args.setCancel(true);
            } else {
                final DynamicObjectCollection entryEntity = getModel().getEntryEntity("schemeentry");
                // An empty grid means every time tag already has a plan; besides cancelling, the
                // string "batchsave" is sent back to the parent view.
                if (entryEntity.isEmpty()) {
                    getView().showErrorNotification(ResManager.loadKDString("暂无可生成的数据。", "ExecuteSchemeBatchAddPlugin_1", "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                    getView().returnDataToParent("batchsave");
                } else {
                    // Order matters: checkDataRepeat returns at once when checkEntryRepeat has
                    // already cancelled, so at most one duplicate message is shown.
                    checkEntryRepeat(args, entryEntity);
                    checkDataRepeat(args, entryEntity);
                }
            }
        }
        IFormView view = getView();
        if ("donothing_setassessform".equals(key)) {
            //批量设置评估表单
            boolean isCancel = checkselect(args);
            if (isCancel) {
                return;
            }
            // The hidden header field is clicked programmatically to open its selector; the chosen
            // value arrives in propertyChanged under ASSESS_FORM and is then written to each
            // selected row.
            BasedataEdit baseData = (BasedataEdit) view.getControl("assess_form");
            baseData.addBeforeF7SelectListener(this);
            baseData.click();
        }
        if ("donothing_setworkflow".equals(key)) {
            //批量设置绩效流程
            boolean isCancel = checkselect(args);
            if (isCancel) {
                return;
            }
            BasedataEdit baseData = (BasedataEdit) view.getControl("workflow_form");
            // Same flow as above for the workflow picker; beforeF7Select filters its list under
            // the "workflow_form" key.
            baseData.addBeforeF7SelectListener(this::beforeF7Select);
            baseData.click();
        }
    }

    /**
     * Returns true and cancels the operation with a tip when no grid row is selected, so the
     * pickers only open when there are rows to fill.
     */
    private boolean checkselect(BeforeDoOperationEventArgs args) {
        EntryGrid treeEntryGrid = (EntryGrid) this.getControl("schemeentry");
        int[] selectRows = treeEntryGrid.getSelectRows();
        if (selectRows.length < 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ExecuteSchemeBatchAddPlugin_2", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * Writes the picked workflow into the perfworkflow column of every currently selected grid
     * row; rows not selected keep their value.
     */
    private void setWorkFlowValue(DynamicObject itemData) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        EntryGrid treeEntryGrid = (EntryGrid) this.getControl("schemeentry");
        int[] selectRows = treeEntryGrid.getSelectRows();
        for (int selectRow : selectRows) {
            model.setValue("perfworkflow", itemData, selectRow);
        }
    }

    /**
     * Writes the picked assessment form into the assessform column of every currently selected
     * grid row.
     */
    private void setAssessFormValue(DynamicObject itemData) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        EntryGrid treeEntryGrid = (EntryGrid) this.getControl("schemeentry");
        int[] selectRows = treeEntryGrid.getSelectRows();
        for (int selectRow : selectRows) {
            model.setValue("assessform", itemData, selectRow);
        }
    }


    /**
     * Runs only for batchsave. It takes a strict mutex keyed by schemeId + "BATCHSAVE", turns each
     * grid row with a workflow into a new execution plan plus its permission config, saves both in
     * one transaction, and reports counts to the parent. A failing check returns before anything
     * is written.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final OperationResult operationResult = args.getOperationResult();
        String key = args.getOperateKey();
        if ("batchsave".equals(key)) {
            boolean success = operationResult.isSuccess();
            Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
            //获取方案
            AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = new AssessSchemeApplicationService();
            // Only the plan-generation settings are loaded; they are copied to any new plan whose
            // time tag equals the scheme's mpsoptimetag.
            DynamicObject schemeDyn = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne("mpsoptimetag,mprule,isgenextmpsop,mpgenway,isneedmpgenway,mpsopcategory", schemeId);
            //加锁，并发控制
            DataMutex dataMutex = DataMutex.create();
            // The lock key is per scheme, so two batch saves for the same scheme cannot run at
            // once while different schemes do not block each other.
            String lockKey = String.valueOf(schemeId) + "BATCHSAVE";
            boolean require = false;
            try {
                MutexLockInfo mutexLockInfo = new MutexLockInfo();
                mutexLockInfo.setDataObjId(lockKey);
                mutexLockInfo.setEntityNumber("epa_scheme");
                mutexLockInfo.setOperationKey("modify");
                mutexLockInfo.setStrict(true);
                mutexLockInfo.setCallSource("default");
                require = dataMutex.require(mutexLockInfo);
                // Another save holds the lock; the message goes to the parent view and this dialog
                // stays open.
                if (!require) {
                    String lockMsg = String.format(ResManager.loadKDString("考核执行计划正在生成，请稍后重试。", "ExecuteSchemeBatchAddPlugin_3", "opmc-epa-formplugin", new Object[0]));
                    getView().getParentView().showErrorNotification(lockMsg);
                    return;
                }
                // When the operation itself failed, nothing is built and only the finally block
                // runs.
                if (success) {
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("schemeentry");
                    DynamicObjectCollection cols = new DynamicObjectCollection();
                    // 根据页面信息，动态增加的预置考核素材集合
                    List<DynamicPermissionConfigVO> dynamicPermissionConfigVOList = new ArrayList<>(entryEntity.size());

                    List<String> timaTaglist = Arrays.stream(TIME_TAG_ALL).collect(Collectors.toList());
                    ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();

                    // 预置动态权限上下文缓存：key = perfworkflowId + "_" + assessformId
                    // 批量保存时同一个考核流程 + 评估表单组合可能对应多行考核执行计划，上下文只构建一次
                    Map<String, PresetPermissionUtils.PresetContext> presetCtxCache = new HashMap<>();

                    // Rows without a workflow are skipped silently, which is why the returned
                    // "success" count can be lower than "all".
                    for (DynamicObject obj : entryEntity) {
                        if (obj.getDynamicObject("perfworkflow") == null) {
                            continue;
                        }
                        // Each row yields a fresh execution plan object; the scheme, time tag,
                        // scope, workflow, org and admin org are stored as ids, and the creator is
                        // the current user.
                        DynamicObject emptyObj = EXECUTE_SCHEME_APPLICATION_SERVICE.generateEmpty();
                        DynamicObject perfWorkFlow = obj.getDynamicObject("perfworkflow");
                        emptyObj.set("scheme", schemeId);
                        emptyObj.set("number", obj.getString("number"));
                        emptyObj.set("name", obj.getString("name"));
                        emptyObj.set("timetag", obj.getDynamicObject("timetag").getLong("id"));
                        emptyObj.set("assessscope", obj.getDynamicObject("objectscope").getLong("id"));
                        emptyObj.set("perfworkflow", obj.getDynamicObject("perfworkflow").getLong("id"));
                        emptyObj.set("creator", RequestContext.get().getCurrUserId());
                        emptyObj.set("org", obj.getDynamicObject("org").getLong("id"));
                        emptyObj.set("adminorg", obj.getDynamicObject("adminorg").getLong("id"));
                        DynamicObjectCollection entryentities = perfWorkFlow.getDynamicObjectCollection("entryentity");
                        // Workflow entries that are shown and belong to node id 1 make the
                        // assessment form mandatory for this row.
                        List<DynamicObject> entryList = entryentities.stream().filter(data -> data.getBoolean("isshow") && data.getLong("node.id") == PassNodeConstants.SET_INDICATOR).collect(Collectors.toList());
                        Boolean mustInput = entryList.size() > 0;
                        // 流程显示节点1时评估表单必填
                        if (mustInput) {
                            // A missing form stops the whole save and nothing is written; the row
                            // number shown is the row's position in the grid, counting rows
                            // skipped for lacking a workflow.
                            if (obj.getDynamicObject("assessform") == null) {
                                String tipName = ResManager.loadKDString("请正确填写第{0}行，“评估表单”", "ExecuteSchemeBatchAddPlugin_4", "opmc-epa-formplugin", new Object[]{(entryEntity.indexOf(obj) + 1)});
                                getView().showErrorNotification(tipName);
                                return;
                            } else {
                                emptyObj.set("assessform", obj.getDynamicObject("assessform").getLong("id"));
                            }
                        } else {
                            if (obj.getDynamicObject("assessform") != null) {
                                emptyObj.set("assessform", obj.getDynamicObject("assessform").getLong("id"));
                            }
                        }

                        //执行计划期间与方案的计划生成期间一致且需要生成方式时，带出方案的计划生成方式
                        if (schemeDyn.getDynamicObject("mpsoptimetag") != null && schemeDyn.getDynamicObject("mpsoptimetag").getLong("ID") == emptyObj.getLong("timetag")) {
                            if (schemeDyn.getBoolean("isneedmpgenway")) {
                                emptyObj.set("mprule", schemeDyn.get("mprule"));
                                emptyObj.set("isgenextmpsop", schemeDyn.get("isgenextmpsop"));
                                emptyObj.set("mpsopcategory", schemeDyn.get("mpsopcategory"));
                                emptyObj.set("mpgenway", schemeDyn.get("mpgenway"));
                                emptyObj.set("isneedmpgenway", schemeDyn.get("isneedmpgenway"));
                            }
                        }

                        // New plans are saved enabled ("1") with status "C".
                        emptyObj.set("assesssumtype", obj.getString("assesssumtype"));
                        emptyObj.set("enable", "1");
                        emptyObj.set("status", "C");
                        String tagName = obj.getDynamicObject("timetag").getString("name");
                        // indexOf returns -1 when the tag name is not in TIME_TAG_ALL, for example
                        // a tag that is not one of Y, H1–H2, Q1–Q4 or M1–M12.
                        int index = timaTaglist.indexOf(tagName);
                        emptyObj.set("index", index);
                        // The id is assigned before the permission config is built, so the config
                        // built from emptyObj can refer to the plan before it is saved.
                        emptyObj.set("id", DBServiceHelper.genGlobalLongId());

                        // 组装预置素材入参,按（perfworkflowId + assessformId）组合键维度复用预置流程上下文缓存
                        Long ctxPerfWorkflowId = emptyObj.getLong("perfworkflow");

                        Long ctxAssessFormId = emptyObj.getLong("assessform");

                        // Rows sharing a workflow and form reuse one preset context; for example
                        // ten rows with workflow 11 and form 22 all use key "11_22", so the
                        // context is built once.
                        String ctxKey = ctxPerfWorkflowId + "_" + ctxAssessFormId;
                        PresetPermissionUtils.PresetContext presetCtx = presetCtxCache.get(ctxKey);
                        if (presetCtx == null) {
                            presetCtx = PresetPermissionUtils.PresetContext.of(ctxPerfWorkflowId, ctxAssessFormId);
                            presetCtxCache.put(ctxKey, presetCtx);
                        }
                        DynamicPermissionConfigVO dynamicPermissionConfigVO = PresetPermissionUtils.setDynamicPermissionConfigVO(emptyObj, presetCtx);

                        // A missing config aborts the save with a KDException before the
                        // transaction starts, so no plan of the batch is written.
                        if (dynamicPermissionConfigVO == null) {
                            throw new KDException(new ErrorCode("dynamicPermissionConfigVO",
                                    ResManager.loadKDString("生成动态权限预制数据失败",
                                            "ExecuteSchemeBatchAddPlugin_5", "opmc-epa-formplugin", new Object[0])));
                        }

                        //如果是加权平均的考核素材计算方式，则Copy过来的表单内权重字段置为不显示&不可填写
                        DynamicObject assessDy = dynamicPermissionConfigVO.getAssessForm();
                        if (assessDy != null){
                            String scoreCalcWay = assessDy.getString("scorecalcway");
                            // For weighted-average forms the weight field is hidden and made
                            // read-only and optional in this plan's config before it is saved.
                            if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)){
                                modifyWeightFieldPermission(dynamicPermissionConfigVO);
                            }
                        }

                        dynamicPermissionConfigVOList.add(dynamicPermissionConfigVO);

                        cols.add(emptyObj);
                    }
                    // Plans and permission configs are written inside one required transaction, so
                    // a failure in either rolls back both.
                    TXHandle txHandle = TX.required();
                    Throwable primaryException = null;
                    try {
                        try {
                            EXECUTE_SCHEME_APPLICATION_SERVICE.batchSave(cols);

                            saveDynamicPermissionConfigVO(dynamicPermissionConfigVOList);
                        } catch (Exception ex) {
                            LOG.error(ex);
                            dataMutex.release(lockKey, "epa_scheme", "modify");
                            txHandle.markRollback();
                            throw ex;
                        }
                        // The parent receives the number of grid rows as "all", the number of
                        // plans written as "success" and a "batchsave" marker; for example 5 rows
                        // with one lacking a workflow give all=5, success=4.
                        Map<String, Object> result = new HashMap<>();
                        result.put("all", entryEntity.size());
                        result.put("success", cols.size());
                        result.put("batchsave", "batchsave");
                        getView().returnDataToParent(result);
                        getView().close();
                    } catch (Throwable thrown) {
                        primaryException = thrown;
                        throw thrown;
                    } finally {
                        // Closes the transaction handle. If an exception is already in flight, an
                        // exception from close is attached to it as suppressed instead of
                        // replacing it.
                        if (txHandle != null) {
                            if (primaryException != null) {
                                try {
                                    txHandle.close();
                                } catch (Throwable closeException) {
                                    primaryException.addSuppressed(closeException);
                                }
                            } else {
                                txHandle.close();
                            }
                        }

                    }
                    dataMutex.release(lockKey, "epa_scheme", "modify");
                }
            } finally {
                // Runs on every path and releases the lock only when this request acquired it.
                if (require) {
                    dataMutex.release(lockKey, "epa_scheme", "modify");
                }
            }
        }
    }

    /**
     * 调整预置权限配置VO中"权重"字段的权限，置为不显示、不可修改、非必填
     */
    private void modifyWeightFieldPermission(DynamicPermissionConfigVO dynamicPermissionConfigVO){
        // Walks every content area and every field entry of the config and changes only entries
        // whose area field id equals the weight field; the config is changed in place before it is
        // saved.
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
        for (Map.Entry<Long, List<ContentAreaEntry>> areaEntry : contentAreaEntriesMap.entrySet()) {
            List<ContentAreaEntry> areaEntryList = areaEntry.getValue();
            for (ContentAreaEntry contentAreaEntry : areaEntryList) {
                List<ContentFieldEntry> fieldEntryList = contentAreaEntry.getFieldEntries();

                for (ContentFieldEntry contentFieldEntry : fieldEntryList) {
                    Long fieldId = contentFieldEntry.getAreaFieldId();
                    if (FieldEnum.WEIGHT.getValue().equals(fieldId)) {
                        contentFieldEntry.setFieldDisplay(false);
                        contentFieldEntry.setFieldDisplaySetting(FieldDisplayEnum.CLOSE_CAN_OPEN.getValue());
                        contentFieldEntry.setFieldModify(false);
                        contentFieldEntry.setFieldUpdateSetting(FieldUpdateEnum.NONE.getValue());
                        contentFieldEntry.setFieldMustInput(false);
                        contentFieldEntry.setFieldRequiredSetting(FieldRequiredEnum.NONE.getValue());
                    }
                }
            }
        }

    }

    /**
     * Inserts all collected permission configs in one call; the caller runs it inside the same
     * transaction as the plan save.
     */
    private void saveDynamicPermissionConfigVO(List<DynamicPermissionConfigVO> dynamicPermissionConfigVOList) {
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        dynPermissionConfigService.insertDynamicPermission(dynamicPermissionConfigVOList.toArray(new DynamicPermissionConfigVO[0]));
    }

    /**
     * 校验分录重复：重复的添加驳回
     */
    private void checkEntryRepeat(BeforeDoOperationEventArgs args, DynamicObjectCollection entryEntity) {
        final StringBuilder tipFirst = new StringBuilder();
        // Groups rows by plan name; fewer groups than rows means at least one name repeats.
        Map<String, List<DynamicObject>> nameMap = entryEntity.stream().collect(Collectors.groupingBy(obj -> obj.getString("name")));
        if (nameMap.size() != entryEntity.size()) {
            out:
            for (Map.Entry<String, List<DynamicObject>> set : nameMap.entrySet()) {
                String name = set.getKey();
                if (nameMap.get(name).size() > 1) {
                    String tipName = ResManager.loadKDString("考核执行计划名称：{0}", "ExecuteSchemeBatchAddPlugin_6", "opmc-epa-formplugin", new Object[]{name});
                    tipFirst.append(tipName);
                    args.setCancel(true);
                    // Only the first repeated name found is reported, and the order depends on the
                    // HashMap that groupingBy returns.
                    break out;
                }
            }
        }
        // The message is built from the name prefix plus a fixed suffix and shown only when the
        // operation is cancelled.
        if (args.isCancel()) {
            String tipLast = ResManager.loadKDString(" 存在重复", "ExecuteSchemeBatchAddPlugin_7", "opmc-epa-formplugin", new Object[0]);
            tipFirst.append(tipLast);
            getView().showErrorNotification(tipFirst.toString());
        }
    }

    /**
     * 校验已存在重复，数据重复添加驳回
     */
    private void checkDataRepeat(BeforeDoOperationEventArgs args, DynamicObjectCollection entryEntity) {
        // Skips the database query when an earlier check has already cancelled.
        if (args.isCancel()) {
            return;
        }
        final StringBuilder tipFirst = new StringBuilder();
        Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
        ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
        // Loads every existing execution plan of the scheme so grid names can be compared with
        // saved ones.
        DynamicObject[] datas = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, null);
        List<String> nameList = Arrays.stream(datas).map(obj -> obj.getString("name")).collect(Collectors.toList());
        // The first grid row whose name already exists for the scheme is reported, and the save is
        // cancelled.
        Optional<DynamicObject> first = entryEntity.stream().filter(dy -> nameList.contains(dy.getString("name"))).findFirst();

        if (first.isPresent()) {
            DynamicObject dy = first.get();
            String name = dy.getString("name");
            String tipName = ResManager.loadKDString("考核执行计划名称：{0}", "ExecuteSchemeBatchAddPlugin_6", "opmc-epa-formplugin", new Object[]{name});
            tipFirst.append(tipName);
            args.setCancel(true);
        }
        if (args.isCancel()) {
            String tipLast = ResManager.loadKDString(" 存在重复", "ExecuteSchemeBatchAddPlugin_7", "opmc-epa-formplugin", new Object[0]);
            tipFirst.append(tipLast);
            getView().showErrorNotification(tipFirst.toString());
        }
    }

    /**
     * Binds this plugin as the F7 filter source for the object-scope, row workflow and row form
     * fields, and as the row-click listener of the grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit ruleEdit = this.getView().getControl(OBJECTSCOPECOMBO);
        BasedataEdit perfworkFlow = getControl("perfworkflow");
        BasedataEdit assessformBasedataEdit = getControl("assessform");

        perfworkFlow.addBeforeF7SelectListener(this);
        ruleEdit.addBeforeF7SelectListener(this);
        assessformBasedataEdit.addBeforeF7SelectListener(this);
        EntryGrid entryGrid = getControl("schemeentry");
        entryGrid.addRowClickListener(this);
    }

    /**
     * A scope change rebuilds the whole grid, discarding any workflow or form the user already set
     * on rows. A pick in a header picker is copied to the selected rows. Both pickers are cleared
     * after every property change, so the next pick starts from an empty field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        final String fieldKey = args.getProperty().getName();
        if (OBJECTSCOPECOMBO.equals(fieldKey)) {
            addBatchList();
            getModel().setValue("workflow_form", null);
            getModel().setValue("assess_form", null);

        }
        if (ASSESS_FORM.equals(fieldKey)) {
            // Only the first change is read. A null new value, as when the pickers are cleared at
            // the end of this method, is ignored.
            final DynamicObject changeData = (DynamicObject) args.getChangeSet()[0].getNewValue();
            if (changeData != null) {
                setAssessFormValue(changeData);
            }
        }
        if (WORKFLOW_FORM.equals(fieldKey)) {
            final DynamicObject changeData = (DynamicObject) args.getChangeSet()[0].getNewValue();
            if (changeData != null) {
                setWorkFlowValue(changeData);
            }
        }
        getModel().setValue("workflow_form", null);
        getModel().setValue("assess_form", null);

    }

    /**
     * Adds list filters by field key: scopes are limited to the current scheme; workflows must
     * have a shown node, a type other than "20" and no activity id; forms must have no activity,
     * and the selector shows a localized caption.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final String fieldKey = ((Control) beforeF7SelectEvent.getSource()).getKey();
        if (OBJECTSCOPECOMBO.equals(fieldKey)) {
            Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
            AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = new AssessSchemeApplicationService();
            ASSESS_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
            // 设置过滤条件
            QFilter ruleFilter = new QFilter(SCHEME_ID, "in", schemeId);
            // 添加到过滤条件集合
            beforeF7SelectEvent.getCustomQFilters().add(ruleFilter);
        }
        // For the row workflow column, the current row is read and a workflow filter is taken from
        // getFilter; the activity filter is added as a separate condition, so both must hold.
        if ("perfworkflow".equals(fieldKey)) {
            IEntryOperate model = (IEntryOperate) this.getView().getModel();
            int row = model.getEntryCurrentRowIndex("schemeentry");
            DynamicObject data = model.getEntryRowEntity("schemeentry", row);
            QFilter ruleFilter = getFilter(data);
            ruleFilter.and(new QFilter("epaworkflowtype", "!=", "20"));
            QFilter q2 = new QFilter("activityid", "is null", null).or(new QFilter("activityid", "=", 0));
            beforeF7SelectEvent.getCustomQFilters().add(q2);
            beforeF7SelectEvent.getCustomQFilters().add(ruleFilter);
        }
        // The header workflow picker uses the same conditions as the row column, applied to
        // whatever rows are selected when the choice is copied.
        if ("workflow_form".equals(fieldKey)) {
            QFilter ruleFilter = new QFilter("entryentity.isshow", "=", "1");
            ruleFilter.and(new QFilter("epaworkflowtype", "!=", "20"));
            QFilter q2 = new QFilter("activityid", "is null", null).or(new QFilter("activityid", "=", 0));
            beforeF7SelectEvent.getCustomQFilters().add(q2);
            beforeF7SelectEvent.getCustomQFilters().add(ruleFilter);
        }
        if ("assess_form".equals(fieldKey) || "assessform".equals(fieldKey)) {
            String caption = ResManager.loadKDString("评估表单", "ExecuteSchemeBatchAddPlugin_8", "opmc-epa-formplugin", new Object[0]);
            QFilter qFilter = new QFilter("activity", "is null", null).or(new QFilter("activity", "=", 0));
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            beforeF7SelectEvent.getFormShowParameter().setCaption(caption);
        }
    }

    /**
     * Returns a filter requiring at least one shown workflow node; the row data passed in is not
     * read.
     */
    private QFilter getFilter(DynamicObject data) {
        return new QFilter("entryentity.isshow", "=", "1");
    }

    /**
     * Rebuilds the grid from scratch: the field order given to the setter must match the value
     * order of each addRow in dealWithSetter, and the existing rows are deleted before the new
     * ones are created.
     */
    private void addBatchList() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The batch load runs between beginInit and endInit, and updateView then refreshes the
        // grid so the new rows are shown.
        model.beginInit();
        //新增对象为 TableValueSetter
        TableValueSetter setter = new TableValueSetter();
        setter.addField("number");
        setter.addField("name");
        setter.addField("timetag");
        setter.addField("objectscope");
        setter.addField("assessform");
        setter.addField("perfworkflow");
        setter.addField("org");
        setter.addField("adminorg");
        dealWithSetter(setter);
        model.deleteEntryData("schemeentry");

        model.batchCreateNewEntryRow("schemeentry", setter);
        model.endInit();
        this.getView().updateView("schemeentry");
    }

    /**
     * Adds one setter row per time tag that has no execution plan for a selected scope. The name
     * is built as scheme name - time tag name - scope name and the number as the scheme number
     * plus a code-rule number. Nothing is added when the object-scope field is empty.
     */
    private void dealWithSetter(TableValueSetter setter) {
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");

        MulBasedataDynamicObjectCollection assessscope = null;
        ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
        DynamicObject excuteScheme = EXECUTE_SCHEME_APPLICATION_SERVICE.generateEmpty();

        AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = new AssessSchemeApplicationService();
        // Loads the scheme's cycle type and period configuration entries, which decide the cycle
        // levels used by bulidSalaryTypeTree.
        DynamicObject schemeDyn = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne("name,number,cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);


        // Both parameters are parsed through their string form, so a missing one throws
        // NumberFormatException.
        Long orgId = Long.parseLong(getView().getFormShowParameter().getCustomParam("org") + "");
        Long adminId = Long.parseLong(getView().getFormShowParameter().getCustomParam("adminorg") + "");

        if (getModel().getValue(OBJECTSCOPECOMBO) != null) {
            assessscope = (MulBasedataDynamicObjectCollection) getModel().getValue(OBJECTSCOPECOMBO);
            List<TreeNode> bulidSalaryTypeTree = bulidSalaryTypeTree(assessscope, schemeDyn);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_timestamp");
            // System-preset time tags are keyed by name; on a duplicate name the later record
            // wins.
            DynamicObject[] timetags = serviceHelper.query(new QFilter[]{new QFilter("issyspreset", "=", '1')});
            Map<String, DynamicObject> tags = Arrays.stream(timetags).collect(Collectors.toMap(timetag -> timetag.getString("name"), Function.identity(), (earlier, later) -> later));

            int i = 0;
            int j = 0;
            int size = assessscope.size();
            // One code-rule number is requested per tree node, including nodes that already have a
            // plan; j advances only on new rows, so trailing numbers may go unused.
            String[] numbers = CodeRuleServiceHelper.getBatchNumber(EPA_EXCUTESCHEME, excuteScheme, "", bulidSalaryTypeTree.size());
            for (TreeNode treeNode : bulidSalaryTypeTree) {

                DynamicObject excutescheme = (DynamicObject) treeNode.getData();
                // A node carrying data is an existing plan, so no row is added, but i still
                // advances to keep the scope rotation aligned.
                if (excutescheme != null) {
                    i++;
                    continue;
                }
                String name = ResManager.loadKDString("考核执行计划", "ExecuteSchemeBatchAddPlugin_9", "opmc-epa-formplugin", new Object[0]);

                // The node's long number, for example "Q1", must equal the name of a preset time
                // tag, otherwise get returns null and this line throws.
                String timeName = tags.get(treeNode.getLongNumber()).getString("name");

                // Sorted nodes hold one node per scope for each tag, in scope order, so i % size
                // picks the scope; for example with scopes A and B, i=0 is Q1/A, i=1 is Q1/B and
                // i=2 is Q2/A.
                name = schemeDyn.getString("name") + "-" + timeName + "-" + assessscope.get(i % size).getDynamicObject("fbasedataid").getString("name");
                // The assessform and perfworkflow values are left empty for the user or the
                // pickers to fill.
                setter.addRow(new Object[]{schemeDyn.getString("number") + numbers[j], name, tags.get(treeNode.getLongNumber()).getLong("id"), assessscope.get(i % size).getDynamicObject("fbasedataid").getString("id"), null, null, orgId, adminId});
                i++;
                j++;
            }
        }
    }

    /**
     * Returns, for every selected scope and every time tag of the configured cycle levels, either
     * a node holding an existing plan or a placeholder node, all ordered by TIME_TAG_ALL.
     */
    private List<TreeNode> bulidSalaryTypeTree(MulBasedataDynamicObjectCollection assessscopes, DynamicObject scheme) {
        List<TreeNode> allTreeNodes = new ArrayList<>();
        ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
        AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = new AssessSchemeApplicationService();

        //执行计划数据;
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        // Keeps the scopes' order, which sets the order of nodes within each tag and, through
        // that, the i % size scope mapping in dealWithSetter.
        List<Long> assessscopeIds = new ArrayList<>(assessscopes.size());
        for (DynamicObject assessscope : assessscopes) {
            assessscopeIds.add(assessscope.getDynamicObject("fbasedataid").getLong("id"));
        }

        Map<Long, List<DynamicObject>> excuteSchemesByScopeId;
        if (assessscopeIds.isEmpty()) {
            excuteSchemesByScopeId = new HashMap<>(0);
        } else {
            // One query fetches the existing plans of this scheme for all selected scopes, newest
            // time tag number first, and they are then grouped by scope id.
            DynamicObject[] allExcuteSchemes = EXECUTE_SCHEME_APPLICATION_SERVICE.query(
                    "scheme,timetag.name,objectscope,assessscope.id,assessscope.name,assesssumtype,name,number,assessform,perfworkflow,sumperiod",
                    new QFilter[]{new QFilter("scheme.id", "=", schemeId), new QFilter("assessscope.id", "in", assessscopeIds)}, "timetag.number desc");
            excuteSchemesByScopeId = Arrays.stream(allExcuteSchemes)
                    .collect(Collectors.groupingBy(dy -> dy.getLong("assessscope.id")));

        }

        DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");

        // Without period configuration entries, a single default entry built from the scheme's
        // cycle type is used, so exactly one cycle level is generated.
        if (periodconfentity.size() == 0) {
            periodconfentity = new DynamicObjectCollection();
            DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype", scheme.get("cycletype"));
            periodconfentity.add(periodconf);
        }

        // A TreeMap keeps keys in alphabetical order (H, M, Q, Y); the final order comes from
        // sort, not from this map.
        Map<String, String> parentMap = new TreeMap<>();
        buildParentMap(periodconfentity, parentMap);

        for (Long assessscopeId : assessscopeIds) {

            List<DynamicObject> excuteSchemes = excuteSchemesByScopeId.getOrDefault(assessscopeId, Collections.emptyList());

            // Existing plans of one scope, grouped by time tag name so each builder can tell which
            // tags already have plans.
            Map<String, List<DynamicObject>> map = excuteSchemes.stream().collect(Collectors.groupingBy(dy -> dy.getString("timetag.name")));
            buildAllTreeNode(parentMap, allTreeNodes, map);

        }

        // Regroups nodes of all scopes by tag in TIME_TAG_ALL order; for example all M1 nodes,
        // then all M2 nodes and so on up to Y.
        return sort(allTreeNodes);
    }

    /**
     * Nodes keep their insertion order within a tag; nodes whose long number is not in
     * TIME_TAG_ALL are dropped.
     */
    private List<TreeNode> sort(List<TreeNode> topTreeNodes) {
        Map<String, List<TreeNode>> map = topTreeNodes.stream().collect(Collectors.groupingBy(TreeNode::getLongNumber));
        List<TreeNode> treeNodeList = new ArrayList<>();
        for (int i = 0; i < TIME_TAG_ALL.length; i++) {
            List<TreeNode> treeNodes = map.get(TIME_TAG_ALL[i]);
            if (!CollectionUtils.isEmpty(treeNodes)) {
                treeNodeList.addAll(treeNodes);
            }
        }
        return treeNodeList;
    }

    /**
     * Records each cycle letter with the letter of the previous entry as parent, the first under
     * "top0"; for example entries 1010_S then 1030_S give {"Q":"Y","Y":"top0"}. Only the keys are
     * read later.
     */
    private void buildParentMap(DynamicObjectCollection periodconfentity, Map<String, String> parentMap) {
        for (int i = 0; i < periodconfentity.size(); i++) {
            DynamicObject entryentity = periodconfentity.get(i);
            String tag = entryentity.getString(PCYCLETYPE_NUMBER);

            if (i > 0) {
                parentMap.put(TAG_MAP.get(tag), TAG_MAP.get(periodconfentity.get(i - 1).getString(PCYCLETYPE_NUMBER)));
            } else {
                parentMap.put(TAG_MAP.get(tag), "top0");
            }
        }
    }

    /**
     * Calls one builder per configured cycle letter; letters other than Y, H, Q and M add nothing.
     */
    private void buildAllTreeNode(Map<String, String> parentMap, List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map) {

        parentMap.forEach((key, value) -> {

            switch (key) {
                case "Y":
                    buildYTreeNode(allTreeNodes, map);
                    break;
                case "H":
                    buildHTreeNode(allTreeNodes, map);
                    break;
                case "Q":
                    buildQTreeNode(allTreeNodes, map);
                    break;
                case "M":
                    buildMTreeNode(allTreeNodes, map);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * An existing year plan gives one node per plan with the plan's id; otherwise one placeholder
     * with id "Y".
     */
    private void buildYTreeNode(List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map) {
        if (map.get("Y") != null) {
            List<DynamicObject> datas = map.get("Y");
            for (DynamicObject data : datas) {
                TreeNode treeNode = new TreeNode();
                treeNode.setData(data);
                treeNode.setId(data.getString("id"));
                treeNode.setLongNumber("Y");
                allTreeNodes.add(treeNode);
            }
        } else {
            TreeNode treeNode = new TreeNode();
            treeNode.setId("Y");
            treeNode.setLongNumber("Y");
            allTreeNodes.add(treeNode);
        }
    }

    /**
     * For H1 and H2, existing plans become data nodes; each tag without a plan gets one
     * placeholder whose id is the tag itself.
     */
    private void buildHTreeNode(List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map) {
        for (int i = 0; i < TIME_TAG_H.length; i++) {
            if (map.get(TIME_TAG_H[i]) != null) {
                List<DynamicObject> datas = map.get(TIME_TAG_H[i]);
                for (DynamicObject data : datas) {
                    TreeNode treeNode = new TreeNode();
                    treeNode.setData(data);
                    treeNode.setId(data.getString("id"));
                    treeNode.setLongNumber(TIME_TAG_H[i]);
                    allTreeNodes.add(treeNode);
                }
            } else {
                TreeNode treeNode = new TreeNode();
                treeNode.setId(TIME_TAG_H[i]);
                treeNode.setLongNumber(TIME_TAG_H[i]);
                allTreeNodes.add(treeNode);
            }
        }
    }

    /**
     * Same rule for Q1 to Q4: each existing plan becomes a node with its id, and a tag without
     * plans becomes a placeholder keyed by the tag.
     */
    private void buildQTreeNode(List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map) {
        for (int i = 0; i < TIME_TAG_Q.length; i++) {
            TreeNode treeNode = new TreeNode();

            if (map.get(TIME_TAG_Q[i]) != null) {
                List<DynamicObject> datas = map.get(TIME_TAG_Q[i]);
                for (DynamicObject data : datas) {
                    treeNode = new TreeNode();
                    treeNode.setData(data);
                    treeNode.setId(data.getString("id"));
                    treeNode.setLongNumber(TIME_TAG_Q[i]);
                    allTreeNodes.add(treeNode);
                }
            } else {

                treeNode.setId(TIME_TAG_Q[i]);
                treeNode.setLongNumber(TIME_TAG_Q[i]);
                allTreeNodes.add(treeNode);
            }
        }
    }

    /**
     * Same rule for M1 to M12; only the month placeholders also receive the parent id "top0".
     */
    private void buildMTreeNode(List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map) {
        for (int i = 0; i < TIME_TAG_M.length; i++) {
            if (map.get(TIME_TAG_M[i]) != null) {
                List<DynamicObject> datas = map.get(TIME_TAG_M[i]);
                for (DynamicObject data : datas) {
                    TreeNode treeNode = new TreeNode();
                    treeNode.setData(data);
                    treeNode.setLongNumber(TIME_TAG_M[i]);
                    treeNode.setId(data.getString("id"));
                    allTreeNodes.add(treeNode);
                }
            } else {
                TreeNode treeNode = new TreeNode();
                treeNode.setParentid("top0");
                treeNode.setLongNumber(TIME_TAG_M[i]);
                treeNode.setId(TIME_TAG_M[i]);
                allTreeNodes.add(treeNode);

            }
        }
    }

}
