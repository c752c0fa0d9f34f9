/*
 * Base form plugin for the indicator-assignment areas embedded in a target form: it decides
 * whether indicators can be edited, opens indicator detail from hyperlinks and passes context into
 * operations. Before the removeindicator and submitvalid operations it copies the parent target
 * id, task id, selected rows and cached validation data into operation variables. Subclasses call
 * checkMustInput, which works out the mandatory displayed fields and stores them as JSON in the
 * parent and grandparent page caches. buildMustInputCacheKey later rebuilds that cache key for
 * submitvalid. Workflow task state from FlowRuProcApplicationService decides editing and link
 * navigation, and saves run on this view and then on the parent view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.formplugin.web.activity.BaseAreaInstanceEdit;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * @description: 指标库分配区域通用owner类
 */
public abstract class BaseAssignIndicatorAreaInstanceEdit extends BaseAreaInstanceEdit {


    private final static Log LOG = LogFactory.getLog(BaseAssignIndicatorAreaInstanceEdit.class);

    /**
     * 待办：任务节点是否可编辑,如果为空默认可编辑
     */
    protected boolean isReviewerCanEdit() {
        //优先从参数中获取该值
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The REVIEWER_CAN_EDIT custom parameter takes priority, but only when it is true: a false
        // or missing value falls through to the task lookup below.
        Object reviewerCanEdit = formShowParameter.getCustomParam("REVIEWER_CAN_EDIT");
        if(reviewerCanEdit != null && (Boolean)reviewerCanEdit){
            LOG.warn("isReviewerCanEdit is {} ",reviewerCanEdit);
            return (Boolean)reviewerCanEdit;
        }
        Long taskId = getTaskId();
        // With no task (null or 0) the area counts as editable. The node role's reviewercanedit
        // flag is consulted only for a real task.
        if (taskId != null && taskId != 0) {
            //获取节点角色
            FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
            DynamicObject nodeRole = flowRuProcApplicationService.queryNodeRoleByTask(taskId);
            // A task whose node role cannot be found is treated as editable rather than locked.
            if(HRObjectUtils.isEmpty(nodeRole)){
                LOG.warn("nodeRole is empty,taskId {} ",taskId);
                return true;
            }
            return nodeRole.getBoolean("reviewercanedit");
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Stops here if the base class or an earlier listener already cancelled, so none of the
        // variables below are set for a cancelled operation.
        if (args.isCancel()) return;
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "removeindicator")) {
            //必须选中分录行才允许删除
            EntryGrid grid = this.getControl("entryentity");
            int[] selectRows = grid.getSelectRows();
            // Removing indicators needs at least one selected row; otherwise the user gets a tip
            // and the operation is cancelled before any variables are set.
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AssignIndicatorAreaInstanceEdit_22", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            OperateOption delIndOption = op.getOption();
            // The target id comes from the parent view's model, because this area form lives
            // inside the target document and does not hold that id itself.
            IDataModel iDataModel = this.getView().getParentView().getModel();
            //传递父页面目标单id
            Long objId = iDataModel.getDataEntity().getLong("id");

            delIndOption.setVariableValue("delInd_parentObjId", String.valueOf(objId));

            Long delIndTaskId = getTaskId();
            // The task id is passed only when it is real (non-null and non-zero), so the operation
            // can tell task-driven removal from a plain one by whether the variable is present.
            if (delIndTaskId != null && delIndTaskId != 0) {
                delIndOption.setVariableValue("delInd_taskId", String.valueOf(delIndTaskId));
            }

            // Selected row indexes are passed as one comma-joined string, because operation
            // variables hold strings only.
            String selectRowsStr = joinEntrySelectRows();
            if (!HRStringUtils.isEmpty(selectRowsStr)) {
                delIndOption.setVariableValue("delInd_selectRows", selectRowsStr);
            }
        } else if (HRStringUtils.equals(operateKey, "submitvalid")) {
            transferSubmitValidContext(op.getOption());
        }
    }

    /**
     * 获取分录选中行，以逗号拼接
     */
    private String joinEntrySelectRows() {
        // Returns an empty string when the grid is missing or nothing is selected, and the caller
        // then skips the delInd_selectRows variable. For example, selected rows {0, 2, 5} become
        // "0,2,5".
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid == null) {
            return "";
        }
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selectRows.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(selectRows[i]);
        }
        return sb.toString();
    }

    /**
     * 透传目标单 submitvalid 校验所需的上下文数据
     */
    private void transferSubmitValidContext(OperateOption option) {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        // All of the submitvalid context lives in page caches of the parent (and this) view, so
        // with no parent view nothing is passed.
        if (parentView == null) {
            return;
        }
        // The key has to match the one cacheMustInputFields wrote to the parent cache; an unknown
        // entity id yields an empty key and the must-input fields are skipped.
        String cacheKey = buildMustInputCacheKey(view);
        if (!HRStringUtils.isEmpty(cacheKey)) {
            String cacheValue = parentView.getPageCache().get(cacheKey);
            if (!HRStringUtils.isEmpty(cacheValue)) {
                option.setVariableValue("submitValid_mustInputFields", cacheValue);
            }
        }
        // nodeTypeId and reviewercanedit are read from the parent page cache as strings, and each
        // is passed only when present.
        String nodeTypeId = parentView.getPageCache().get("nodeTypeId");
        if (!HRStringUtils.isEmpty(nodeTypeId)) {
            option.setVariableValue("submitValid_nodeTypeId", nodeTypeId);
        }
        String reviewerCanEdit = parentView.getPageCache().get("reviewercanedit");
        if (!HRStringUtils.isEmpty(reviewerCanEdit)) {
            option.setVariableValue("submitValid_reviewerCanEdit", reviewerCanEdit);
        }
        // The area custom name comes from this view's own cache, not the parent's.
        String areaCustName = view.getPageCache().get("validate_areacustname");
        if (!HRStringUtils.isEmpty(areaCustName)) {
            option.setVariableValue("submitValid_areaCustName", areaCustName);
        }
    }

    /**
     * 构建指标必填字段写入 PageCache 时使用的 cacheKey
     */
    private String buildMustInputCacheKey(IFormView view) {
        // Only the three known assign-area entities map to an area PK constant; any other entity
        // gets an empty key.
        String entityId = view.getEntityId();
        StringBuilder cacheKey = new StringBuilder("indicatorMustInput_");
        if ("epa_genareains_assign".equals(entityId)) {
            cacheKey.append(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        } else if ("epa_addsubareains_assign".equals(entityId)) {
            cacheKey.append(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        } else if ("epa_attachareains_assign".equals(entityId)) {
            cacheKey.append(AssessRuleConstants.ATTACH_AREA_PK);
        } else {
            return "";
        }
        cacheKey.append('_');
        // confid is read from the show parameter as a Long. With confid 1001 on the general area
        // the key becomes "indicatorMustInput_" + NORM_INDCTR_AREA_PK + "_1001", the same form
        // cacheMustInputFields builds from areaReg and the conf id. A null confid is appended as
        // "null".
        Long confid = (Long) view.getFormShowParameter().getCustomParam("confid");
        cacheKey.append(confid);
        return cacheKey.toString();
    }

    @Override
    protected void invokeSaveOp() {
        // Flags in this view's page cache that the save was started from code, before either save
        // runs.
        this.getView().getPageCache().put("isInvokeOperation", "true");
        // 业务单实例调用保存(代表是否代办处理/平台任务)
        String isFromPssTodo = (String) this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
        String isFromPlatformTask = (String) this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        // For to-do or platform-task entry, the same option carrying ishasright=true goes to both
        // saves. In every case this area saves first and the parent target form saves second.
        if ("true".equals(isFromPssTodo) || "1".equals(isFromPlatformTask)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            this.getView().invokeOperation("save", option);
            this.getView().getParentView().invokeOperation("save", option);
        } else {
            this.getView().invokeOperation("save");
            this.getView().getParentView().invokeOperation("save");
        }
    }


    /**
     * Before anything else, the link is refused when the task has expired or is not active: the
     * parent view shows an error and is closed.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        //上下文中存储了taskId信息
        Long taskId = getTaskId();
        //待办任务节点失效时
        if (taskId != null) {
            FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
            String taskStatus = flowRuProcApplicationService.getTaskStatus(taskId);
            if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode())
                    || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())) {
                this.getView().getParentView()
                        .showErrorNotification(ResManager.loadKDString("任务已失效。", "AssignIndicatorAreaInstanceEdit_21", "opmc-epa-formplugin", new Object[0]));
                this.getView().getParentView().close();
                return;
            }
        }
        String fieldName = event.getFieldName();
        // Only the indicator-name and key-action-name columns open an indicator view; clicks on
        // other fields are ignored after the task check.
        if (!(HRStringUtils.equals(fieldName, "indctrname") || HRStringUtils.equals(fieldName, "keyactname"))) {
            return;
        }
        int rowIndex = event.getRowIndex();
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(rowIndex);
        Long indicatorId = (Long) dynamicObject.getPkValue();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String from = (String) this.getView().getFormShowParameter().getCustomParam("from");
        boolean isPreInstall = dynamicObject.getBoolean("ispreinstall");

        // From the to-be-formulated list the indicator always opens in edit mode. Pre-installed
        // rows go to a separate view that also receives the source, and the "from" parameter is
        // written back first.
        if ("epa_tobetargetformulate".equals(from)) {
            if (isPreInstall) {
                status = OperationStatus.EDIT;
                this.getView().getFormShowParameter().setCustomParam("from", from);
                showTobeFormulateIndicatorView(status, indicatorId, from);
                return;
            } else {
                status = OperationStatus.EDIT;
                showIndicatorView(status, indicatorId);
                return;
            }
        }
        //若从制定中/已制定列表进入，则指标不可编辑
        boolean isFromIngOrEdList = "epa_targetformulating".equals(from) || "epa_targetformulated".equals(from);
        if (isFromIngOrEdList) {
            status = OperationStatus.VIEW;
            showIndicatorView(status, indicatorId);
            return;
        }
        //查看态直接以查看态打开
        if (OperationStatus.VIEW.equals(status)) {
            showIndicatorView(status, indicatorId);
            return;
        }
        //判断分录是否存在iseditable字段
        boolean existField = dynamicObject.getDataEntityType().getProperties().stream().anyMatch(property ->
                HRStringUtils.equals(property.getName(), "iseditable"));
        //无iseditable字段时，默认为可编辑
        boolean isEdiTable = true;
        if (existField) {
            String isEditAble = dynamicObject.getString("iseditable");
            //不为空时才进行赋值
            if (!HRStringUtils.isEmpty(isEditAble)) {
                isEdiTable = HRStringUtils.equals(isEditAble, "1");
            }
        }
        //可编辑进入编辑态 不可编辑进入查看态
        if (isEdiTable) {
            status = OperationStatus.EDIT;
        } else {
            status = OperationStatus.VIEW;
        }
        //任务处理中时，未持有节点网络互斥锁的用户只能查看
        if (isTaskOperate(taskId)) {
            ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
            Long nodeId = actEvalObjDetailApplicationService.queryNodeId(taskId);
            MutexLockInfo lockInfo = new MutexLockInfo();
            lockInfo.setStrict(true);
            lockInfo.setEntityNumber("epa_actevalobj");
            lockInfo.setOperationKey("nodeview");
            lockInfo.setCallSource("default");
            lockInfo.setDataObjId(nodeId.toString());
            DataMutex dataMutex = DataMutex.create();
            Map<String,String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl", "epa_actevalobj");
            if (lockInfoMap != null){
                Long currentUserId = UserServiceHelper.getCurrentUserId();
                Long userId = Long.valueOf(lockInfoMap.get("userid"));
                if (userId == 0 || !currentUserId.equals(userId)) {
                    status = OperationStatus.VIEW;
                }
            }
        }
        showIndicatorView(status, indicatorId);
    }

    /**
     * True only when the first task returned for this id has the PROCESSING status code. A missing
     * task or an empty result gives false.
     */
    private boolean isTaskOperate(Long taskId) {
        List<Long> taskIds = new ArrayList<Long>();
        taskIds.add(taskId);
        FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
        DynamicObject[] taskDys = flowRuProcApplicationService.queryTaskByIds(taskIds);
        if (taskDys != null && taskDys.length > 0) {
            DynamicObject taskDy = taskDys[0];
            String taskstatus = taskDy.getString("taskstatus");
            if (FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskstatus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the workflow service reports status "20" or "30" for the task; any other
     * value, including no entry for the id, gives false.
     */
    private boolean isTaskCanOp(Long taskId) {
        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        Map<Long, String> idStatusMap = workFlowApplicationService
                .queryTasksStatusByIds(Collections.singletonList(taskId));
        String status = idStatusMap.get(taskId);
        if (!HRStringUtils.equals("20", status) && !HRStringUtils.equals("30", status)) {
            return false;
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // 选择指标返回ids后，插入到源单分录中
        if (HRStringUtils.equals(actionId, "addindicator")) {
            if (returnData == null) {
                return;
            }
            OperateOption operateOption = OperateOption.create();

            //标记为系统调用
            operateOption.setVariableValue("systeminvoke", "true");
            //来自待办或平台任务时，标记拥有权限
            String isFromPssTodo = (String) this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
            String isFromPlatformTask = (String) this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
            // Same to-do or platform-task rule as invokeSaveOp: ishasright is added only for those
            // entry points.
            if ("true".equals(isFromPssTodo) || "1".equals(isFromPlatformTask)) {
                operateOption.setVariableValue("ishasright", "true");
            }
            this.getView().invokeOperation("addindicator", operateOption);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Only delegates to the base class.
        super.afterBindData(e);
    }

    /**
     * 构建Map<Long, ContentFieldEntryEvaDto>，以区域字段id为键
     */
    private Map<Long, ContentFieldEntryEvaDto> change2PermMap(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        // Keys each DTO by its area field id, skipping null elements. When two DTOs share an id
        // the later one wins; a null list gives an empty map.
        Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap<>(16);
        if (fieldEntryEvaDtos != null) {
            for (ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos) {
                if (fieldEntryEvaDto == null) continue;
                filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
            }
        }
        return filePermMap;
    }

    /**
     * 必填项
     */
    protected void checkMustInput(IFormView view, DynamicObject conf, Long areaReg, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        // Walks the area configuration's field entries and keeps only the fields whose permission
        // DTO exists and is marked for display. Of those, the ones marked must-input are collected
        // by field number.
        Map<Long, ContentFieldEntryEvaDto> filePermMap = change2PermMap(fieldEntryEvaDtos);
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        List<String> mustInputFieldList = new ArrayList<>(16);
        for (DynamicObject fieldInfo : entryEntity) {
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            String fieldKey = fieldInfo.getString("areafield.number");
            long areaFieldId = fieldInfo.getLong("areafield.id");
            ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
            // A field without a permission DTO is treated as hidden, so it can never become
            // mandatory.
            if (permFileDto == null || !permFileDto.getFieldDisplayItem()) {
                continue;
            }
            entryFieldAp.setId(fieldKey);
            entryFieldAp.setKey(fieldKey);
            if (HRStringUtils.equals(fieldKey, "indctrname") || HRStringUtils.equals(fieldKey, "keyactname")) {
                entryFieldAp.setHyperlink(true);
            }
            if (permFileDto.getFieldMustInputItem()) {
                mustInputFieldList.add(fieldKey);
            }
        }
        // The area custom name is cached on the area view next to the must-input list that is
        // cached further up.
        view.getPageCache().put("areaCustomerName", conf.getString("areacustname"));
        cacheMustInputFields(view, conf, areaReg, mustInputFieldList);
    }

    /**
     * 指标必填项
     */
    private void cacheMustInputFields(IFormView view, DynamicObject conf, Long areaReg, List<String> mustInputFieldList) {
        if (view != null) {
            IFormView parentsView = view.getParentView();
            // The key is built from areaReg and the conf id, so for the submitvalid lookup to find
            // it, areaReg must be the same area PK constant and the conf id the same confid that
            // buildMustInputCacheKey uses.
            String cacheKey = "indicatorMustInput_" + areaReg + "_" + conf.getLong("id");
            if (parentsView != null) {
                // The list is stored as a JSON array string such as ["indctrname","weight"]; an
                // empty list is stored as "[]", not left out.
                parentsView.getPageCache().put(cacheKey, JSON.toJSONString(mustInputFieldList));
                //同时存储到上一级父页面的PageCache中
                IFormView batchMageView = parentsView.getParentView();
                if (batchMageView != null) {
                    batchMageView.getPageCache().put(cacheKey, JSON.toJSONString(mustInputFieldList));
                }
            }
        }
    }
}
