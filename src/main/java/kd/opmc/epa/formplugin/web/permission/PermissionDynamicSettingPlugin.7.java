/*
 * Loads a dynamic permission configuration and, on save, writes the edited field and scope
 * permissions back through DynPermissionConfigService. On load, batch mode builds a preset from
 * the first selected execution scheme; otherwise one stored permission is loaded by id. Either
 * way, the batch flag, workflow id, assessment form id and summary flag are stored in the page
 * cache. On save, each node's permissions are rebuilt: the node currently shown comes from the
 * live entry grids, and every other node comes from serialized rows kept under the page-cache keys
 * "contentAreaPageCache" and "evalulatescope". Save assumes both of those cache entries and
 * "isbatch" are present.
 */
package kd.opmc.epa.formplugin.web.permission;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.FieldDisplayEnum;
import kd.opmc.epa.common.enums.per.FieldEnum;
import kd.opmc.epa.common.enums.per.FieldRequiredEnum;
import kd.opmc.epa.common.enums.per.FieldUpdateEnum;
import kd.opmc.epa.common.vo.dynpermission.BatchPermissionProperInfo;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionBatchVo;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 动态权限设置 - 表单插件
 * 处理对已有动态权限进行设置
 *
 */
public final class PermissionDynamicSettingPlugin extends HRDataBaseEdit implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * In batch mode, only the first scheme id in the "exeIds" list of the JSON custom param
     * "currentSelectMap" is used; it supplies the template for all schemes. In single mode, the
     * permission id from "processpermsetting" is loaded and its id, number and name are copied
     * into the header fields. After either branch, "isSummary" is cached as "false" only when the
     * workflow's target-formulation node entry has isshow true. Otherwise it is "true", including
     * when the configuration has no assessment form.
     */
    private DynamicPermissionConfigVO queryInitDynPermissionConfig(){
        // 根据权限配置id，查询其详细的动态权限设置
        Object isBatch = this.getView().getFormShowParameter().getCustomParam("BATCH_SETTING");
        Long permissId = (Long)this.getView().getFormShowParameter().getCustomParam("processpermsetting");
        DynamicPermissionConfigVO dynamicPermissionConfigVO = null;
        // The argument true is boxed to Boolean.TRUE, so only a Boolean true param enables batch
        // mode; a String "true" falls to the single branch.
        if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {
            String currentSelectMap = (String) this.getView().getFormShowParameter().getCustomParam("currentSelectMap");
            Map<String, Object> idNameMap = SerializationUtils.fromJsonString(currentSelectMap, Map.class);
            // An empty id list makes get(0) throw IndexOutOfBoundsException.
            List<Long> exeSchemeList = (List<Long>) idNameMap.get("exeIds");
            ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
            DynamicObject executescheme = executeSchemeApplicationService.queryOne("id,name,timetag,assessform,perfworkflow", exeSchemeList.get(0));
            dynamicPermissionConfigVO = PresetPermissionUtils.setDynamicPermissionConfigVO(executescheme);
            // 如果考核形式为加权平均法，则隐藏权重字段
            DynamicObject assessForm = dynamicPermissionConfigVO.getAssessForm();
            // Under average-weight scoring, the weight field is hidden and locked in the template
            // before it is shown.
            String scoreCalcWay = assessForm.getString("scorecalcway");
            if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                modifyWeightFieldPermission(dynamicPermissionConfigVO);
            }
            // beforeDoOperation reads this flag to choose between batchSave and
            // updateDynamicPermission.
            this.getView().getPageCache().put("isbatch", "true");
        } else {
            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
            dynamicPermissionConfigVO = dynPermissionConfigService.getDynamicPermissions(permissId, null);
            this.getView().getPageCache().put("isbatch", "false");
            this.getView().getModel().setValue("permissid",dynamicPermissionConfigVO.getPermissionId());
            this.getView().getModel().setValue("permissnumber",dynamicPermissionConfigVO.getPermissionNumber());
            this.getView().getModel().setValue("permissname",dynamicPermissionConfigVO.getPermissionName());
        }
        // getPerfWorkflow() must be non-null here, in both modes.
        this.getView().getPageCache().put("workflow", dynamicPermissionConfigVO.getPerfWorkflow().getString("id"));
        // 初始化考核形式
        if (dynamicPermissionConfigVO.getAssessForm() != null) {
            PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
            DynamicObject perfWorkFlow = perfWorkFlowDomainService.loadSingleWorkFlow(dynamicPermissionConfigVO.getPerfWorkflow().getLong("id"));
            DynamicObjectCollection nodeCols = perfWorkFlow.getDynamicObjectCollection("entryentity");
            //是否有目标或评价
            Boolean haveTarOrEval = nodeCols.stream()
                    .filter(dy -> dy.getDynamicObject("node").getLong("id") == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().longValue())
                    .map(dy -> dy.getBoolean("isshow")).findFirst().orElse(Boolean.FALSE);
            if (haveTarOrEval) {
                this.getView().getPageCache().put("isSummary", "false");
            } else {
                this.getView().getPageCache().put("isSummary", "true");
            }
            // The assessment form id is cached only when an assessment form exists; in that case
            // the key is left unset.
            this.getView().getPageCache().put("assessform", dynamicPermissionConfigVO.getAssessForm().getString("id"));
        }
        else {
            this.getView().getPageCache().put("isSummary", "true");
        }
        return dynamicPermissionConfigVO;
    }

    /**
     * Mutates the configuration in place. It visits every field of every area under every node,
     * and changes only fields whose area field id equals the weight field's value: display, modify
     * and required are switched off, display becomes CLOSE_CAN_OPEN, and update and required
     * settings become NONE.
     */
    private void modifyWeightFieldPermission(DynamicPermissionConfigVO dynamicPermissionConfigVO){
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
        // 遍历所有节点下的所有权限信息
        for (Map.Entry<Long, List<ContentAreaEntry>> areaEntry : contentAreaEntriesMap.entrySet()) {
            List<ContentAreaEntry> areaEntryList = areaEntry.getValue();
            for (ContentAreaEntry contentAreaEntry : areaEntryList) {
                List<ContentFieldEntry> fieldEntryList = contentAreaEntry.getFieldEntries();
                for (ContentFieldEntry contentFieldEntry :fieldEntryList){
                    Long fieldId = contentFieldEntry.getAreaFieldId();
                    // The enum value is on the left, so a null area field id simply fails to match
                    // instead of throwing.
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

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if("donothing_savepermission".equals(operateKey)){
            // 信息校验
            // 无“修改”权限
            long currUserId = RequestContext.get().getCurrUserId();
            String appId = DataValidateServiceHelper.getBizAppId("epa_scheme");
            // Without the right, an error notice is shown and the method returns before anything
            // is built or saved.
            boolean hasModfyPermission = PermissionServiceHelper.checkPermission(currUserId, appId, "epa_scheme", "4715a0df000000ac");
            if (!hasModfyPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“考核计划”的“修改”权限，请联系管理员。","PermissionDynamicSettingPlugin_12","opmc-epa-formplugin",new Object[0]));
                return ;
            }
            // 根据选择的节点,在缓存中提取权限信息
            String selectNodeId = "";
            DynamicObjectCollection nodeentryentity = this.getModel().getEntryEntity("nodeentryentity");
            if (nodeentryentity != null) {
                for (DynamicObject node : nodeentryentity) {
                    if (node.getBoolean("isnodeselected")) {
                        selectNodeId = node.getString("flownode.id");
                        break;
                    }
                }
            }
            String lastSelectActStr = this.getView().getPageCache().get("lastSelectActRow");
            // These two keys are the same ones setContentAreaEntriesMap excludes from the
            // flow-node lookup. The selected key must equal them exactly for their live grid rows
            // to be used instead of cached rows.
            if (String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(lastSelectActStr)) {
                selectNodeId = String.valueOf(PassNodeConstants.EVALUATION_COMPLETED);
            }else if ("8".equals(lastSelectActStr)){
                selectNodeId = "8";
            }

            // Both helpers fill this same fresh configuration and neither depends on the other's
            // output.
            DynamicPermissionConfigVO permissionConfigVO = new DynamicPermissionConfigVO();
            // 获取每个节点的字段权限信息
            setContentAreaEntriesMap(selectNodeId, permissionConfigVO);
            // 获取每个节点的范围控制信息
            setScopeAreaEntriesMap(selectNodeId, permissionConfigVO);
            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
            // 保存修改信息
            String isBatch = this.getView().getPageCache().get("isbatch");
            // Boolean.parseBoolean(null) is false, so a missing "isbatch" entry takes the
            // single-update path.
            if (Boolean.parseBoolean(isBatch)) {
                //批量保存
                DynamicPermissionBatchVo dynamicPermissionBatchVo = new DynamicPermissionBatchVo();
                // In batch mode the assessment form and workflow come from this form's scheme
                // reference and are shared by every selected scheme.
                DynamicObject assessForm = this.getModel().getDataEntity(true).getDynamicObject("excutescheme.assessform");
                permissionConfigVO.setAssessForm(assessForm);
                DynamicObject perfWorkflow = this.getModel().getDataEntity(true).getDynamicObject("excutescheme.perfworkflow");
                permissionConfigVO.setPerfWorkflow(perfWorkflow);
                dynamicPermissionBatchVo.setPermissionConfigVO(permissionConfigVO);
                List<BatchPermissionProperInfo> properInfos = new ArrayList<>(10);
                String currentSelectMap = (String) this.getView().getFormShowParameter().getCustomParam("currentSelectMap");
                Map<String, Object> idNameMap = SerializationUtils.fromJsonString(currentSelectMap, Map.class);
                List<Long> exeSchemeList = (List<Long>) idNameMap.get("exeIds");
                // Each selected scheme is loaded and turned into one entry. The name is the scheme
                // name and the number is the scheme id plus "-1"; for example, id 1001 gives
                // "1001-1".
                for (int i = 0; i < exeSchemeList.size(); i++) {
                    DynamicObject executeScheme = BusinessDataServiceHelper.loadSingle(exeSchemeList.get(i), "epa_executescheme");
                    String permissionName = executeScheme.getString("name");
                    String timeTag = "1";
                    String permissionNumber = executeScheme.getString("id") + "-" + timeTag;
                    BatchPermissionProperInfo batchPermissionProperInfo = new BatchPermissionProperInfo(executeScheme, permissionName, permissionNumber);
                    properInfos.add(batchPermissionProperInfo);
                }
                dynamicPermissionBatchVo.setProperInfos(properInfos);
                dynPermissionConfigService.batchSave(dynamicPermissionBatchVo);
            }
            //单独保存
            else {
                // permissid was written into the model by queryInitDynPermissionConfig in single
                // mode.
                permissionConfigVO.setPermissionId(this.getView().getModel().getDataEntity(true).getLong("permissid"));
                permissionConfigVO.setPerfWorkflow(this.getModel().getDataEntity(true).getDynamicObject("excutescheme.perfworkflow"));
                permissionConfigVO.setAssessForm(this.getModel().getDataEntity(true).getDynamicObject("excutescheme.assessform"));
                permissionConfigVO.setExcuteScheme(this.getModel().getDataEntity(true).getDynamicObject("excutescheme"));
                dynPermissionConfigService.updateDynamicPermission(permissionConfigVO);
            }
            // These steps are reached only if the service call returns normally; if it throws,
            // "isModify" stays cached and no success notice appears.
            this.getView().getPageCache().remove("isModify");
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功","PermissionDynamicSettingPlugin_13","opmc-epa-formplugin",new Object[0]));
        }
    }

    /**
     * Each key of the "evalulatescope" cache map is a node id and each value holds that node's
     * serialized rows. The selected node's rows come from the live "scopeareaentry" grid instead
     * of the cache. Every key gets a list, even an empty one. Keys must be numeric, otherwise
     * Long.valueOf throws NumberFormatException. A selected node that is absent from the cache
     * keys is not saved.
     */
    private void setScopeAreaEntriesMap(String selectNodeId, DynamicPermissionConfigVO permissionConfigVO) {
        String scopeAreaString = this.getView().getPageCache().get("evalulatescope");
        Map<String, String> scopeAreaMap = JSON.parseObject(scopeAreaString, Map.class);
        Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = new HashMap<>(16);
        for (Map.Entry<String, String> scopeAreaMapEntry : scopeAreaMap.entrySet()) {
            ArrayList<ScopeAreaEntry> scopeAreaEntries = new ArrayList<>(16);
            if (StringUtils.equals(selectNodeId, scopeAreaMapEntry.getKey())) {
                DynamicObjectCollection scopeAreaColls = this.getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry");
                for (DynamicObject scopeArea : scopeAreaColls) {
                    assemblescopeAreaEntries(scopeAreaEntries, scopeArea);
                }
                scopeAreaEntriesMap.put(Long.valueOf(scopeAreaMapEntry.getKey()), scopeAreaEntries);
            } else {
                // The grid's own row type is used for deserializing, so cached rows expose the
                // same properties as live ones.
                Object[] scopeAreaArr = DynamicObjectSerializeUtil.deserialize(scopeAreaMapEntry.getValue(), this.getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType());
                for (Object scopeAreaObj : scopeAreaArr) {
                    DynamicObject scopeArea = (DynamicObject) scopeAreaObj;
                    assemblescopeAreaEntries(scopeAreaEntries, scopeArea);
                }
                scopeAreaEntriesMap.put(Long.valueOf(scopeAreaMapEntry.getKey()), scopeAreaEntries);
            }
        }
        permissionConfigVO.setScopeAreaEntriesMap(scopeAreaEntriesMap);
    }

    /**
     * Mirrors setScopeAreaEntriesMap for field permissions read from "contentAreaPageCache", with
     * one addition. The keys "8" and EVALUATION_COMPLETED are not flow nodes, so they are left out
     * of the lookup that loads each node's type in one batch call. Rows are passed to
     * assembleContentAreaEntries together with a flag that is true only when the node's type is
     * BATCH_ADJUSTSUMSCORE and the row's areapageid is 5.
     */
    private void setContentAreaEntriesMap(String selectNodeId, DynamicPermissionConfigVO permissionConfigVO) {
        String selectMapString = this.getView().getPageCache().get("contentAreaPageCache");
        Map<String, String> permissMap = JSON.parseObject(selectMapString, Map.class);
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = new HashMap<>(16);
        // 获取选中节点的类型
        List<Long> nodeIds = new ArrayList<>(permissMap.size());
        for (Map.Entry<String, String> contentMap : permissMap.entrySet()){
            if (!StringUtils.equals("8", contentMap.getKey()) && !StringUtils.equals(String.valueOf(PassNodeConstants.EVALUATION_COMPLETED), contentMap.getKey())){
                nodeIds.add(Long.valueOf(contentMap.getKey()));
            }
        }
        FlowDefNodeEntityService flowDefNodeEntityService = new FlowDefNodeEntityService();
        DynamicObject[] nodes = flowDefNodeEntityService.batchGetFlowDefNode(nodeIds);
        Map<String, Long> nodeTypeMap = new HashMap<>(16);
        for (DynamicObject node : nodes){
            // Keys are id strings so they match the cache map's keys. Excluded keys have no entry,
            // so their lookup returns null and isBatchAdjust stays false.
            nodeTypeMap.put(node.getString("id"), node.getLong("nodetype.id"));
        }
        for (Map.Entry<String, String> contentMap : permissMap.entrySet()) {
            List<ContentAreaEntry> contentAreaEntries = new ArrayList<>(16);
            Boolean isBatchAdjust = false;
            // 选中节点的权限数据即当前界面所展示的数据
            if (StringUtils.equals(selectNodeId, contentMap.getKey())) {
                // The constant is on the left, so a node with no type entry just gives false.
                if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeTypeMap.get(selectNodeId))) {
                    isBatchAdjust = true;
                }
                DynamicObjectCollection selectContentAreaColls = this.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry");
                for (DynamicObject area : selectContentAreaColls) {
                    Boolean isSetFiledName = false;
                    // Example: on a batch-adjust node, rows with areapageid 5 and 3 get the flag
                    // true and false respectively; on any other node both get false.
                    if (isBatchAdjust && area.getLong("areapageid") == 5L) {
                        isSetFiledName = true;
                    }
                    assembleContentAreaEntries(area, contentAreaEntries, isSetFiledName);
                }
                contentAreaEntriesMap.put(Long.valueOf(contentMap.getKey()), contentAreaEntries);
            }
            // 否则，读取缓存里的界面数据
            else {
                if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeTypeMap.get(contentMap.getKey()))) {
                    isBatchAdjust = true;
                }

                //读取非选中节点缓存到pagecache里多行基本数据，反序列化成list
                Object[] areaColl = DynamicObjectSerializeUtil.deserialize(contentMap.getValue(), this.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").getDynamicObjectType());
                List<Object> areaList = Arrays.stream(areaColl).collect(Collectors.toList());
                // A cached node with no rows gets no map entry at all, while the selected node
                // always gets one, even if its grid is empty.
                if (areaList.size() > 0) {
                    for (int i = 0; i < areaList.size(); i++) {
                        DynamicObject area = (DynamicObject) areaList.get(i);
                        Boolean isSetFiledName = false;
                        if (isBatchAdjust && area.getLong("areapageid") == 5L) {
                            isSetFiledName = true;
                        }
                        assembleContentAreaEntries(area, contentAreaEntries, isSetFiledName);
                    }
                    contentAreaEntriesMap.put(Long.valueOf(contentMap.getKey()), contentAreaEntries);
                }
            }
        }
        permissionConfigVO.setContentAreaEntriesMap(contentAreaEntriesMap);
    }

    /**
     * Copies score, scope and scopeseq by plain casts, so a null value passes through as null and
     * a value of another type throws ClassCastException. Entries are appended in row order.
     */
    private void assemblescopeAreaEntries(ArrayList<ScopeAreaEntry> scopeAreaEntries, DynamicObject scopeArea) {
        ScopeAreaEntry scopeAreaEntry = new ScopeAreaEntry();
        scopeAreaEntry.setScoreContentId((Long) scopeArea.get("score"));
        scopeAreaEntry.setScoreShowAreaId((Long) scopeArea.get("scope"));
        scopeAreaEntry.setSeq((Integer) scopeArea.get("scopeseq"));
        scopeAreaEntries.add(scopeAreaEntry);
    }

}
