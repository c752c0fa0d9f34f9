/*
 * Saves the per-flow-node activity permission setup edited on this form, and narrows the lookup
 * list for the scoring display area. On the save-permission operation, the user's right is checked
 * first, based on where the form was opened from. Then content-area and scoring-area rows are
 * gathered per node: the node selected on the page is taken from the live model, and every other
 * node from JSON kept in the page cache. The result is batch-saved across several execution
 * schemes, written back to a shared distributed cache, or written straight to the dynamic
 * permission record, depending on page-cache and show-parameter flags.
 */
package kd.opmc.epa.formplugin.web.permission;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.vo.dynpermission.BatchPermissionProperInfo;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionBatchVo;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * Activity permission setting form plugin: saves the permission configuration of the
 * content and scoring areas per flow node.
 */
public final class ActivityPermissionSetFormPlugin extends HRDataBaseEdit implements RowClickEventListener,
    BeforeF7SelectListener {

  /**
   * Shared static helper over "epa_dynamicpermission". It is only used on the single-save path
   * when the form was opened from "Process" or "WorkFlow", to reload the assess form, execution
   * scheme and perf workflow of the stored record.
   */
  private static final HRBaseServiceHelper dynPermitService = new HRBaseServiceHelper("epa_dynamicpermission");

  /**
   * 保存权限操作
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    // The parent handler runs first for every operation; everything after it only reacts to the
    // "donothing_savepermission" key.
    super.beforeDoOperation(args);
    AbstractOperate op = (AbstractOperate) args.getSource();
    String operateKey = op.getOperateKey();
    if ("donothing_savepermission".equals(operateKey)) {
      // Rights are only checked when the "FromWhere" custom parameter is set. "WorkFlow" and
      // "Process" each check a different permission item on "epa_activity" under the app the view
      // was opened for, and any other non-empty value skips the check. A failed check shows an
      // error and returns before anything is saved.
      Object from = getView().getFormShowParameter().getCustomParam("FromWhere");
      long currUserId = RequestContext.get().getCurrUserId();
      if (!HRObjectUtils.isEmpty(from)) {
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        // 从考核流程按钮跳转进来时
        if ("WorkFlow".equals(from)) {
          boolean hasModfyPermission = PermissionServiceHelper
              .checkPermission(currUserId, appId, "epa_activity", "41QGVNN=M9PQ");
          if (!hasModfyPermission) {
            getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“修改绩效流程”权限，请联系管理员。","ActivityPermissionSetFormPlugin_13","opmc-epa-formplugin",new Object[0]));
            return;
          }
        } else if ("Process".equals(from)) {
          // 从“考核流程管理（新）”——>活动权限按钮下跳转
          boolean hasModfyPermission = PermissionServiceHelper
              .checkPermission(currUserId, appId, "epa_activity", "41QGUMQT=JKC");
          if (!hasModfyPermission) {
            getView().showErrorNotification(ResManager.loadKDString("无“权限修改”权限，请联系管理员。","ActivityPermissionSetFormPlugin_14","opmc-epa-formplugin",new Object[0]));
            return;
          }
        }
      }
      // Starts empty and takes the flownode.id of the first node row flagged isnodeselected. If no
      // row is flagged it stays "", so no cached node key will match it and every node's areas
      // come from the page cache.
      String selectNodeId = "";
      Object FromWhere = getView().getFormShowParameter().getCustomParam("FromWhere");

      DynamicObjectCollection nodeentryentity = this.getModel().getEntryEntity("nodeentryentity");
      if (nodeentryentity != null) {
        for (DynamicObject node : nodeentryentity) {
          if (node.getBoolean("isnodeselected")) {
            selectNodeId = node.getString("flownode.id");
            break;
          }
        }
      }
      // A "lastSelectActRow" value equal to EVALUATION_COMPLETED or "8" replaces any node chosen
      // from the entry rows. These are the same two fixed keys that setContentAreaEntriesMap
      // leaves out of the node-type lookup.
      String lastSelectActStr = (String) getView().getPageCache().get("lastSelectActRow");
      if (String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(lastSelectActStr)) {
        selectNodeId = String.valueOf(PassNodeConstants.EVALUATION_COMPLETED);
      } else if ("8".equals(lastSelectActStr)) {
        selectNodeId = "8";
      }
      // Both area maps are built before the save path is chosen, so every branch below sends the
      // same content and scoring configuration.
      DynamicPermissionConfigVO permissionConfigVO = new DynamicPermissionConfigVO();
      setContentAreaEntriesMap(selectNodeId, permissionConfigVO);
      setScopeAreaEntriesMap(selectNodeId, permissionConfigVO);
      DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
      // The flag is kept as a string. Boolean.parseBoolean gives false for null or any text other
      // than "true", so a missing flag leads to a single save.
      String isBatch = (String) this.getView().getPageCache().get("isbatch");
      if (Boolean.parseBoolean(isBatch)) {
        // >>>>>>>>>>>>>>>>>>>>>>>>>>>>需要构建批量调用>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
        DynamicPermissionBatchVo dynamicPermissionBatchVo = new DynamicPermissionBatchVo();
        // In batch mode the assess form and perf workflow of the currently loaded execution scheme
        // are put on the one shared config, which batchSave then applies to each scheme listed
        // below.
        DynamicObject assessForm = this.getModel().getDataEntity(true).getDynamicObject("excutescheme.assessform");
        permissionConfigVO.setAssessForm(assessForm);
        DynamicObject perfWorkflow = this.getModel().getDataEntity(true).getDynamicObject("excutescheme.perfworkflow");
        permissionConfigVO.setPerfWorkflow(perfWorkflow);
        dynamicPermissionBatchVo.setPermissionConfigVO(permissionConfigVO);
        List<BatchPermissionProperInfo> properInfos = new ArrayList<>(10);
        // "currentSelectMap" is JSON whose "exeIds" entry lists the target execution schemes. If
        // the JSON or that entry is missing, the list is empty and batchSave gets no property
        // infos.
        String currentSelectMap = (String) getView().getFormShowParameter().getCustomParam("currentSelectMap");
        @SuppressWarnings("unchecked")
        Map<String, Object> idNameMap = SerializationUtils.fromJsonString(currentSelectMap, Map.class);
        List<Long> exeSchemeList = idNameMap != null ? (List<Long>) idNameMap.get("exeIds") : null;
        if (exeSchemeList == null) {
          exeSchemeList = new ArrayList<>(10);
        }
        // 执行方案id+“-”+“1”
        for (int i = 0; i < exeSchemeList.size(); i++) {
          DynamicObject executeScheme = BusinessDataServiceHelper.loadSingle(exeSchemeList.get(i), "epa_executescheme");
          if (executeScheme != null) {
            String permissionName = executeScheme.getString("name");
            String permissionNumber = executeScheme.getString("id") + "-" + "1";
            BatchPermissionProperInfo batchPermissionProperInfo = new BatchPermissionProperInfo(executeScheme,
                permissionName, permissionNumber);
            properInfos.add(batchPermissionProperInfo);
          }
        }
        dynamicPermissionBatchVo.setProperInfos(properInfos);
        dynPermissionConfigService.batchSave(dynamicPermissionBatchVo);
      } else {
        // A single save targets the permission record whose id is in the "permissid" field of the
        // page data.
        permissionConfigVO.setPermissionId(this.getView().getModel().getDataEntity(true).getLong("permissid"));
        // When the form was opened directly (no "FromWhere", or a value other than the two entry
        // points), the workflow, form and scheme come from the page's "excutescheme". Otherwise
        // they are read from the stored permission record with that id.
        if (HRObjectUtils.isEmpty(FromWhere) || (!"Process".equals(FromWhere) && !"WorkFlow".equals(FromWhere))) {
          // 单人编辑
          permissionConfigVO
              .setPerfWorkflow(this.getModel().getDataEntity(true).getDynamicObject("excutescheme.perfworkflow"));
          permissionConfigVO
              .setAssessForm(this.getModel().getDataEntity(true).getDynamicObject("excutescheme.assessform"));
          permissionConfigVO.setExcuteScheme(this.getModel().getDataEntity(true).getDynamicObject("excutescheme"));
        } else {
          DynamicObject dynPermitObj = dynPermitService.queryOne("id,assessform,excutescheme,perfworkflow",
              new QFilter("id", "=", permissionConfigVO.getPermissionId()));
          permissionConfigVO.setAssessForm(dynPermitObj.getDynamicObject("assessform"));
          permissionConfigVO.setPerfWorkflow(dynPermitObj.getDynamicObject("perfworkflow"));
          permissionConfigVO.setExcuteScheme(dynPermitObj.getDynamicObject("excutescheme"));
        }
        // 从考核流程跳转时只写回缓存，否则直接更新权限
        if (!HRObjectUtils.isEmpty(FromWhere) && "WorkFlow".equals(FromWhere)) {
          permissionConfigVO.setAssessForm(null);
          permissionConfigVO.setPerfWorkflow(null);
          permissionConfigVO.setExcuteScheme(null);
          DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory()
              .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
          String permissCacheKey = (String) getView().getFormShowParameter().getCustomParam("permissCacheKey");
          // The config already cached under "permissCacheKey" is read back so its
          // flow-node-to-assess-node map and workflow-to-def-node map carry over into the new
          // value. The overwrite below would otherwise drop them. The new value is kept for one
          // day.
          String dynamicPermissionString = (String) commonRegionCache.get(permissCacheKey);
          // 流程Map<Long, List<Long>>转换
          DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString, DynamicPermissionConfigVO.class);
          permissionConfigVO.setFlowNodeWithAssnodeMap(dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap());
          permissionConfigVO.setWorkflowIdDefNodeIdsMap(dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap());
          commonRegionCache.put(permissCacheKey, JSON.toJSONString(permissionConfigVO), 1, TimeUnit.DAYS);
        } else {
          // For the direct and "Process" entry points, the config built above is written straight
          // to the dynamic permission record.
          dynPermissionConfigService.updateDynamicPermission(permissionConfigVO);
        }
      }
      // Clears the page's "isModify" marker only after one of the save paths has finished without
      // throwing, and then reports success.
      getView().getPageCache().remove("isModify");
      getView().showSuccessNotification(ResManager.loadKDString("保存成功","ActivityPermissionSetFormPlugin_15","opmc-epa-formplugin",new Object[0]));
    }
  }

  /**
   * 设置评分区配置，当前选中节点取页面数据，其他节点取缓存数据
   */
  private void setScopeAreaEntriesMap(String selectNodeId, DynamicPermissionConfigVO permissionConfigVO) {
    // "evalulatescope" holds a JSON map from node id string to the serialized scoring-area rows of
    // that node. Every key is parsed with Long.valueOf, so it must be numeric.
    String scopeAreaString = (String) getView().getPageCache().get("evalulatescope");

    Map<String, String> scopeAreaMap = JSON.parseObject(scopeAreaString, Map.class);
    Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = new HashMap<>(16);
    // The selected node uses the live "scopeareaentry" rows so that unsaved edits are included.
    // Every other node is deserialized against the same entry type. Unlike the content map, a
    // cached node with no rows still gets an empty list here.
    for (Map.Entry<String, String> scopeAreaMapEntry : scopeAreaMap.entrySet()) {
      ArrayList<ScopeAreaEntry> scopeAreaEntries = new ArrayList<>(16);
      if (StringUtils.equals(selectNodeId, scopeAreaMapEntry.getKey())) {
        DynamicObjectCollection scopeAreaColls = this.getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry");
        for (DynamicObject scopeArea : scopeAreaColls) {
          assemblescopeAreaEntries(scopeAreaEntries, scopeArea);
        }
        scopeAreaEntriesMap.put(Long.valueOf(scopeAreaMapEntry.getKey()), scopeAreaEntries);
        continue;
      }
      Object[] scopeAreaArr = DynamicObjectSerializeUtil.deserialize(scopeAreaMapEntry.getValue(),
          this.getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType());
      for (Object scopeAreaObj : scopeAreaArr) {
        DynamicObject scopeArea = (DynamicObject) scopeAreaObj;
        assemblescopeAreaEntries(scopeAreaEntries, scopeArea);
      }
      scopeAreaEntriesMap.put(Long.valueOf(scopeAreaMapEntry.getKey()), scopeAreaEntries);
    }
    permissionConfigVO.setScopeAreaEntriesMap(scopeAreaEntriesMap);
  }

  /**
   * 设置内容区配置，当前选中节点取页面数据，其他节点取缓存数据
   */
  private void setContentAreaEntriesMap(String selectNodeId, DynamicPermissionConfigVO permissionConfigVO) {
    // "contentAreaPageCache" maps node id strings to serialized content-area rows, in the same way
    // as the scoring cache.
    String selectMapString = (String) getView().getPageCache().get("contentAreaPageCache");
    Map<String, String> permissMap = JSON.parseObject(selectMapString, Map.class);
    Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = new HashMap<>(16);
    // 收集流程节点id，用于查询节点类型
    List<Long> nodeIds = new ArrayList<>(permissMap.size());
    for (Map.Entry<String, String> contentMap : permissMap.entrySet()) {
      // 跳过固定节点“8”和评估完成节点
      if (StringUtils.equals("8", contentMap.getKey())
          || StringUtils.equals(String.valueOf(PassNodeConstants.EVALUATION_COMPLETED), contentMap.getKey())) {
        continue;
      }
      nodeIds.add(Long.valueOf(contentMap.getKey()));
    }
    FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
    // 查询节点信息
    DynamicObject[] nodes = FLOW_DEF_NODE_ENTITY_SERVICE.batchGetFlowDefNode(nodeIds);
    Map<String, Long> nodeTypeMap = new HashMap<>(16);
    for (DynamicObject node : nodes) {
      nodeTypeMap.put(node.getString("id"), node.getLong("nodetype.id"));
    }
    // The second pass covers every key, including the fixed ones. Because their type lookup
    // returns null, they never count as batch-adjust nodes.
    for (Map.Entry<String, String> contentMap : permissMap.entrySet()) {
      List<ContentAreaEntry> contentAreaEntries = new ArrayList<>(16);
      Boolean isBatchAdjust = false;
      if (StringUtils.equals(selectNodeId, contentMap.getKey())) {
        // The node-type check uses the flow-def node id. Only on a node of type
        // BATCH_ADJUSTSUMSCORE do rows whose areapageid is 5 also record their field names.
        if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeTypeMap.get(selectNodeId))) {
          isBatchAdjust = true;
        }
        DynamicObjectCollection selectContentAreaColls = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("contentareaentry");
        for (DynamicObject area : selectContentAreaColls) {
          // 批量调整汇总分环节的汇总打分区，需要记录区域对应的字段名
          Boolean isSetFiledName = false;
          if (isBatchAdjust && area.getLong("areapageid") == 5L) {
            isSetFiledName = true;
          }
          assembleContentAreaEntries(area, contentAreaEntries, isSetFiledName);
        }
        contentAreaEntriesMap.put(Long.valueOf(contentMap.getKey()), contentAreaEntries);
        continue;
      }
      if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeTypeMap.get(contentMap.getKey()))) {
        isBatchAdjust = true;
      }
      // Non-selected nodes are deserialized using the row type of "contentareaentry", so the
      // cached JSON must match the current entry layout.
      Object[] areaColl = DynamicObjectSerializeUtil.deserialize(contentMap.getValue(),
          this.getModel().getDataEntity(true)
              .getDynamicObjectCollection("contentareaentry")
              .getDynamicObjectType());
      List<Object> areaList = Arrays.stream(areaColl).collect(Collectors.toList());
      // A cached node that deserializes to no rows is left out of the map. The selected node is
      // always put, even when its live collection is empty.
      if (areaList.size() > 0) {
        for (int i = 0; i < areaList.size(); i++) {
          DynamicObject area = (DynamicObject) areaList.get(i);
          // 批量调整汇总分环节的汇总打分区，需要记录区域对应的字段名
          Boolean isSetFiledName = false;
          if (isBatchAdjust && area.getLong("areapageid") == 5L) {
            isSetFiledName = true;
          }
          assembleContentAreaEntries(area, contentAreaEntries, isSetFiledName);
        }
        contentAreaEntriesMap.put(Long.valueOf(contentMap.getKey()), contentAreaEntries);
      }
    }
    permissionConfigVO.setContentAreaEntriesMap(contentAreaEntriesMap);
  }

  /**
   * 组装评分区对象集合
   */
  private void assemblescopeAreaEntries(ArrayList<ScopeAreaEntry> scopeAreaEntries, DynamicObject scopeArea) {
    // The raw get values are cast to Long and Integer, so "score", "scope" and "scopeseq" must
    // hold those boxed types. The "scopeseq" value keeps the row order.
    ScopeAreaEntry scopeAreaEntry = new ScopeAreaEntry();
    scopeAreaEntry.setScoreContentId((Long) scopeArea.get("score"));
    scopeAreaEntry.setScoreShowAreaId((Long) scopeArea.get("scope"));
    scopeAreaEntry.setSeq((Integer) scopeArea.get("scopeseq"));
    scopeAreaEntries.add(scopeAreaEntry);
  }

  /**
   * 组装内容区对象集合
   */
  private void assembleContentAreaEntries(DynamicObject area, List<ContentAreaEntry> contentAreaEntries, Boolean isSetFiledName) {
    // Copies one content-area row and each of its "contentfieldentry" sub-rows into value objects,
    // keeping their display, modify and required flags, their setting strings and their seq order.
    ContentAreaEntry contentAreaEntry = new ContentAreaEntry();
    contentAreaEntry.setAreapageId(area.getLong("areapageid"));
    contentAreaEntry.setAreapageInsId(area.getLong("areapageinsid"));
    contentAreaEntry.setAreapageInsname(area.getString("areapageinsname"));
    contentAreaEntry.setAreaDisplay(area.getBoolean("areadisplayitem"));
    contentAreaEntry.setAreaModify(area.getBoolean("areamodifyitem"));
    contentAreaEntry.setAreaDisplaySetting(area.getString("displaysettings"));
    contentAreaEntry.setAreaUpdateSetting(area.getString("updatesettings"));
    contentAreaEntry.setSeq(area.getInt("areaseq"));
    DynamicObjectCollection fieldColls = area.getDynamicObjectCollection("contentfieldentry");
    ArrayList<ContentFieldEntry> contentFieldEntries = new ArrayList<>(10);
    for (int sub = 0; sub < fieldColls.size(); sub++) {
      ContentFieldEntry contentFieldEntry = new ContentFieldEntry();
      contentFieldEntry.setAreaFieldId(fieldColls.get(sub).getLong("areafieldid"));
      contentFieldEntry.setAreaFieldInsId(fieldColls.get(sub).getLong("areafieldinsid"));
      // 当是调整汇总分才处理
      if (isSetFiledName) {
        contentFieldEntry.setAreaFieldName(fieldColls.get(sub).getString("areafieldname"));
      }
      contentFieldEntry.setFieldDisplay(fieldColls.get(sub).getBoolean("fielddisplayitem"));
      contentFieldEntry.setFieldModify(fieldColls.get(sub).getBoolean("fieldmodifyitem"));
      contentFieldEntry.setFieldMustInput(fieldColls.get(sub).getBoolean("fieldmustinputitem"));
      contentFieldEntry.setFieldDisplaySetting(fieldColls.get(sub).getString("fielddissettings"));
      contentFieldEntry.setFieldUpdateSetting(fieldColls.get(sub).getString("fieldupsettings"));
      contentFieldEntry.setFieldRequiredSetting(fieldColls.get(sub).getString("requiredsettings"));
      contentFieldEntry.setSeq(fieldColls.get(sub).getInt("fieldseq"));
      contentFieldEntries.add(contentFieldEntry);
    }

    contentAreaEntry.setFieldEntries(contentFieldEntries);
    contentAreaEntries.add(contentAreaEntry);
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    // Only the lookup of the "scoreshowarea" field is narrowed. Lookups on any other field open
    // unfiltered.
    String fileKey = e.getProperty().getName();
    if (HRStringUtils.isNotEmpty(fileKey)) {
      if ("scoreshowarea".equals(fileKey)) {
        int row = e.getRow();
        String lastSelectActStr = (String) getView().getPageCache().get("lastSelectActRow");
        // The "selectAct" show parameter, when present, takes precedence over the node cached in
        // "lastSelectActRow".
        String selectAct = (String) getView().getFormShowParameter().getCustomParam("selectAct");
        if (!HRObjectUtils.isEmpty(selectAct)) {
          lastSelectActStr = selectAct;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // When the same row already has a "scorecontent", the list is limited to display areas of
        // that content.
        if (this.getModel().getValue("scorecontent", row) != null) {
          showParameter.getListFilterParameter().getQFilters().add(new QFilter("scorecontent.id", "=",
              ((DynamicObject) this.getModel().getValue("scorecontent", row)).getPkValue()));
        }
        // 按当前活动节点过滤评分展示区：节点“4”取4，其他取0
        if ("4".equals(lastSelectActStr)) {
          showParameter.getListFilterParameter().getQFilters().add(new QFilter("assessnode.id", "=", Long.valueOf(4L)));
        } else {
          showParameter.getListFilterParameter().getQFilters().add(new QFilter("assessnode.id", "=", Long.valueOf(0L)));
        }
      }
    }
  }

  /**
   * 根据内容区ID，处理显示、编辑、必录和顺序
   */
  private void dealContentFieldByAreaId(DynamicObject areaContent, int row) {
    // Picks a field handler by areapageid, 1 through 6, passing the row and the current language
    // name. Any other id leaves the fields untouched.
    long areaId = areaContent.getLong("areapageid");
    String localeName = Lang.get().name();
    DynamicObjectCollection fieldColls = areaContent.getDynamicObjectCollection("contentfieldentry");
    if (areaId == 1) {
      dealEmpInfoAreaField(row, localeName, fieldColls);
    } else if (areaId == 2) {
      dealNormalAreaField(row, localeName, fieldColls);
    } else if (areaId == 3) {
      dealPlusMinusAreaField(row, localeName, fieldColls);
    } else if (areaId == 4) {
      dealAttachAreaField(row, localeName, fieldColls);
    } else if (areaId == 5) {
      dealSumAreaField(row, localeName, fieldColls);
    } else if (areaId == 6) {
      dealCustomAreaField(row, localeName, fieldColls);
    }
  }
}
