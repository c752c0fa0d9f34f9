/*
 * Drives an edit form that sets, per activity and per flow node, which assessment-form areas and
 * fields are shown, editable or required, and which score scope rows apply. Row clicks on the
 * activity list or the node grid first save the settings of the previous selection, then reload
 * the areas, fields and scope rows of the new one. The shared state lives in the page cache: the
 * selected activity id, the selected node row index, a JSON map from activity id to the "workflow"
 * control value, a JSON map from node id to serialized scope rows, and the "isSummary" and
 * "isClickActOrNode" flags. The scope map must be seeded by the isFirst call of
 * evalulateScopePermissionsSet before later node switches can restore rows from it. Separate
 * refresh methods show or hide controls and set tips according to the kind of activity selected.
 */
package kd.opmc.epa.formplugin.web.permission;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.per.FieldDisplayEnum;
import kd.opmc.epa.common.enums.per.FieldRequiredEnum;
import kd.opmc.epa.common.enums.per.FieldUpdateEnum;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;

/**
 * Edit-form plugin that also registers as a row-click and F7-selection listener; the helpers shown
 * here are private and are reached from those event handlers.
 */
public final class PermissionDynamicSettingPlugin extends HRDataBaseEdit
    implements RowClickEventListener,BeforeF7SelectListener {

  /**
   *  区域显示或修改关闭时，字段-显示、字段-修改、字段-必填 框架控制
   */
  private void syncFieldEditEnableByAreaModify(int areaRow) {
    // Both flags are read as Boolean objects, so an unset value comes back null; the next lines
    // treat null the same as false, so an area with no value counts as closed.
    Boolean areaDisplay = (Boolean) this.getModel().getValue("areadisplayitem", areaRow);
    Boolean areaModify = (Boolean)this.getModel().getValue("areamodifyitem", areaRow);
    boolean displayClosed = areaDisplay == null || !areaDisplay;
    boolean modifyClosed = areaModify == null || !areaModify;
    ((IEntryOperate)this.getModel()).setEntryCurrentRowIndex("contentareaentry", areaRow);
    DynamicObjectCollection fieldEntries = this.getModel().getEntryEntity("contentfieldentry");
    if (fieldEntries != null) {
      // Only settings of the switchable kinds (open-can-close, close-can-open) are rewritten to
      // AREA_ABOUT; any other value is left alone, so fixed settings survive an area being closed.
      for(int i = 0; i < fieldEntries.size(); ++i) {
        if (displayClosed) {
          String disSetting = (String) ((DynamicObject)fieldEntries.get(i)).get("fielddissettings");
          if (FieldDisplayEnum.OPEN_CAN_CLOSE.getValue().equals(disSetting) ||
              FieldDisplayEnum.CLOSE_CAN_OPEN.getValue().equals(disSetting)) {
            // The two-index setValue writes field row i under parent area row areaRow, which keeps
            // the change inside the area being processed.
            this.getModel().setValue("fielddissettings", FieldDisplayEnum.AREA_ABOUT.getValue(), i,
                areaRow);
          }
        }
        // A closed area modify flag rewrites both the update and the required settings, because a
        // field that cannot be edited cannot be made mandatory either; required is never tied to
        // the display flag.
        if (modifyClosed) {
          String fieldUpSetting = (String) ((DynamicObject)fieldEntries.get(i)).get("fieldupsettings");
          if (FieldUpdateEnum.OPEN_CAN_CLOSE.getValue().equals(fieldUpSetting) ||
              FieldUpdateEnum.CLOSE_CAN_OPEN.getValue().equals(fieldUpSetting)) {
            this.getModel().setValue("fieldupsettings", FieldUpdateEnum.AREA_ABOUT.getValue(), i,
                areaRow);
          }
          String requiredSetting = (String) ((DynamicObject)fieldEntries.get(i)).get("requiredsettings");
          if (FieldRequiredEnum.OPEN_CAN_CLOSE.getValue().equals(requiredSetting) ||
              FieldRequiredEnum.CLOSE_CAN_OPEN.getValue().equals(requiredSetting)) {
            this.getModel().setValue("requiredsettings",
                FieldRequiredEnum.AREA_ABOUT.getValue(), i, areaRow);
          }
        }
      }
    }
    // The field-level checkboxes are disabled while the matching area flag is closed and enabled
    // again when this runs with it open, so this must be called after every area flag change.
    this.getView().setEnable(!displayClosed, new String[] {"fielddisplayitem"});
    this.getView().setEnable(!modifyClosed, new String[] {"fieldmodifyitem", "fieldmustinputitem"});
  }

  /**
   * 点击节点
   */
  private void dealEntryRowClickByNode(String lastSelectRowStr, int row,
      DynamicObjectCollection nodeEntry) {
    // Marks that the current change came from clicking an activity or a node; other handlers
    // presumably read this flag from the cache.
    this.getView().getPageCache().put("isClickActOrNode", "true");
    // On the first node click no previous row is cached, so nothing is saved or reloaded and only
    // the row index is recorded below. lastSelectRowStr holds a row index into nodeEntry, not a
    // node id.
    if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(lastSelectRowStr)) {
      // 上一个选中的节点
      String lastNodeId =
          nodeEntry.get(Integer.parseInt(lastSelectRowStr)).getString("flownode.id");
      // 保存上个选中节点信息
      this.saveLastPermissSetting(null, lastNodeId);
      //重新加载将要选中的节点区域和字段权限
      long newNodeId =
          Long.parseLong(nodeEntry.get(row).getString("flownode.id"));
      // The previous node is saved before the new one is loaded; swapping the order would
      // overwrite unsaved edits with the new node's data.
      dealContentAreaAndFieldSetter(null, false, newNodeId);
      //计分、继承、跨活动继承 都是false
      if (!"1".equals(this.getPageCache().get("lastSelectActRow"))) {
        // The cached activity id is compared with "1"; for that activity the scope tabs are hidden
        // (see refreshPageByActNodeFormulate), so scope rows are not loaded.
        evalulateScopePermissionsSet(null, newNodeId, false);
      }

    }
    // 记录本次选中的行
    this.getView().getPageCache().put("lastSelectNodeRow", String.valueOf(row));
  }


  /**
   * 点击活动
   */
  private void dealEntryRowClickByAct(String lastSelectActStr, DynamicObject activitynode) {
    // The first activity click only records the selection, with node row 0 as the default; nothing
    // is saved because nothing was selected before.
    if (ObjectUtils.isEmpty(lastSelectActStr)) {
      this.getView().getPageCache().put("lastSelectActRow", activitynode.getString("id"));
      this.getView().getPageCache().put("lastSelectNodeRow", "0");
    } else {
      // 保存上个活动
      // 保存上个选中节点信息
      String lastNodeKey = "";
      // The previous activity is saved with an empty node key, meaning no node id is passed for
      // it.
      this.saveLastPermissSetting(lastSelectActStr, lastNodeKey);
      this.getView().getPageCache().put("isClickActOrNode", "true");
      // For activities other than CONFIRM_PERFRESULT the workflow control is swapped: the current
      // value is stored under the previous activity id, then the new activity's workflow and node
      // cards are rebuilt.
      if (activitynode.getLong("id") != PassNodeConstants.CONFIRM_PERFRESULT) {
        String workflowMapString = this.getView().getPageCache().get("workFlowNodeMapPageCache");
        // Parsed into a raw Map whose keys are activity id strings and whose values are workflow
        // control values, serialized back to JSON at once.
        Map workflowMap = JSON.parseObject(workflowMapString, Map.class);
        // 暂存上个活动对应的流程图控件信息
        workflowMap.put(lastSelectActStr, this.getModel().getValue("workflow"));
        String newworkflowMapString = JSON.toJSONString(workflowMap);
        this.getView().getPageCache().put("workFlowNodeMapPageCache", newworkflowMapString);
        // 重新加载将要选中的活动流程图控件配置暂存信息
        buildWorkFlow(activitynode.getLong("id"));
        addNodeCard();
      }

      // The cache is updated before the loading below, so the "1" check on the scope rows compares
      // against the newly clicked activity, not the previous one.
      this.getView().getPageCache().put("lastSelectActRow", activitynode.getString("id"));
      this.getView().getPageCache().put("lastSelectNodeRow", "0");
      String selectedNodeKey = "";
      // 结果确认的活动
      if (activitynode.getLong("id") == PassNodeConstants.CONFIRM_PERFRESULT) {
        // The confirmation activity has no node grid, so a fixed node key is used to load its
        // settings.
        selectedNodeKey = "8";
      } else {
        //需要节点
        DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
        // 存在节点
        if (CollectionUtils.isNotEmpty(nodeEntry)) {
          //默认选中第一个节点
          int nodeIndex = 0;
          // Otherwise the first row of the node grid, as it stands after the rebuild above,
          // becomes the selected node, matching the cached row index "0".
          String newNodeId = nodeEntry.get(nodeIndex).getString("flownode.id");
          selectedNodeKey = newNodeId;
        }
      }

      // The key stays empty when a non-confirmation activity has no nodes, in which case nothing
      // is loaded.
      if (HRStringUtils.isNotEmpty(selectedNodeKey)) {
        //加载选中节点的区域和字段权限
        dealContentAreaAndFieldSetter(null, false, Long.valueOf(selectedNodeKey));
        //计分、继承、跨活动继承
        if (!"1".equals(this.getPageCache().get("lastSelectActRow"))) {
          evalulateScopePermissionsSet(null, Long.valueOf(selectedNodeKey), false);
        }
      }

    }

    // Runs after both branches: for the SET_INDICATOR and EVALUATE_PERF activities with no nodes,
    // the area and scope grids are cleared so no rows from the previous activity stay on screen.
    DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
    if (CollectionUtils.isEmpty(nodeEntry) && (activitynode.getLong("id") == PassNodeConstants.SET_INDICATOR
                                         || activitynode.getLong("id") == PassNodeConstants.EVALUATE_PERF)) {
      this.getModel().deleteEntryData("contentareaentry");
      this.getModel().deleteEntryData("scopeareaentry");
    }
  }


  /**
   * 处理计分权限界面
   */
  private void evalulateScopePermissionsSet(DynamicPermissionConfigVO dynamicPermissionConfigVO,
      Long nodeId, Boolean isFirst) {
    // The model is cast once, so rows can be created and deleted through the entry-operation
    // interface.
    IEntryOperate entryOperate = (IEntryOperate)this.getModel();
    this.getModel().getEntryEntity("scopeareaentry");
    //删除计分分录信息
    entryOperate.deleteEntryData("scopeareaentry");
    // The isFirst path builds the cache for every node from the config object and then fills the
    // grid for nodeId; the other path rebuilds the grid from that cache only.
    if (isFirst) {
      HashMap<String, String> permissMap = new HashMap<>(16);
      this.getView().getModel().getDataEntity(true)
          .getDynamicObjectCollection("scopeareaentry");
      // This new object is a scratch holder whose "scopeareaentry" collection is used only to
      // create rows of the right type for serializing; those rows never appear on the form.
      DynamicObject permobj = BusinessDataServiceHelper.newDynamicObject("epa_permissionsetting");
      DynamicObjectCollection contentareaColl =
          permobj.getDynamicObjectCollection("scopeareaentry");
      for (Map.Entry<Long, List<ScopeAreaEntry>> entry :
          dynamicPermissionConfigVO.getScopeAreaEntriesMap().entrySet()) {
        List<DynamicObject> scopeList = new ArrayList<>(10);

        // Sorting is decided by the first entry alone, so it assumes either all entries of a node
        // carry a seq or none do; sort reorders the config object's own lists in place.
        if (entry.getValue().get(0).getSeq() != null) {
          entry.getValue().sort(Comparator.comparingInt(ScopeAreaEntry::getSeq));
        }

        for (int i = 0; i < entry.getValue().size(); i++) {
          DynamicObject dynamicObject = contentareaColl.addNew();
          ScopeAreaEntry scopeAreaEntry = entry.getValue().get(i);

          dynamicObject.set("score", scopeAreaEntry.getScoreContentId());
          dynamicObject.set("scope", scopeAreaEntry.getScoreShowAreaId());
          // After sorting, scopeseq is renumbered from 0; for example seqs 3, 1, 2 sort to 1, 2, 3
          // and are stored as 0, 1, 2.
          dynamicObject.set("scopeseq", i);

          scopeList.add(dynamicObject);
        }

        // The rows are serialized with the dynamic type of the form's own scope entry, so the
        // deserialize call in the else branch can rebuild them with the same type.
        String areaListStr =
            DynamicObjectSerializeUtil.serialize(scopeList.toArray(), getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("scopeareaentry").getDynamicObjectType());

        // Keyed by the node id as a string, the same form the else branch uses to look it up.
        permissMap.put(String.valueOf(entry.getKey()), areaListStr);
      }
      String selectActMap = JSON.toJSONString(permissMap);
      // The whole cache entry is replaced, so any scope rows cached for earlier nodes are dropped
      // on a first load.
      this.getView().getPageCache().put("evalulatescope", selectActMap);
      //取节点对应的分录信息
      List<ScopeAreaEntry> scopeAreaEntryS = dynamicPermissionConfigVO.getScopeAreaEntriesMap().get(nodeId);
      // A node with no scope entries returns before updateView; the grid stays empty from the
      // delete above.
      if (null == scopeAreaEntryS) {
        return;
      }

      if (scopeAreaEntryS.get(0).getSeq() != null) {
        scopeAreaEntryS.sort(Comparator.comparingInt(ScopeAreaEntry::getSeq));
      }

      for (int i = 0; i < scopeAreaEntryS.size(); i++) {
        int row = entryOperate.createNewEntryRow("scopeareaentry");
        // Each row gets the same ids twice, once in the shown scorecontent/scoreshowarea fields
        // and once in the stored score/scope fields that are serialized into the cache.
        this.getModel().setValue("scorecontent", scopeAreaEntryS.get(i).getScoreContentId(), row);
        this.getModel().setValue("scoreshowarea", scopeAreaEntryS.get(i).getScoreShowAreaId(), row);
        this.getModel().setValue("score", scopeAreaEntryS.get(i).getScoreContentId(), row);
        this.getModel().setValue("scope", scopeAreaEntryS.get(i).getScoreShowAreaId(), row);
        this.getModel().setValue("scopeseq", i, row);
      }
      // Needed because rows were added through the model; the grid is not refreshed on the return
      // paths.
      this.getView().updateView("scopeareaentry");
    } else {
      //最终放入节点的配置信息
      String selectMapString = this.getView().getPageCache().get("evalulatescope");
      Map<String, String> permissMap = JSON.parseObject(selectMapString, Map.class);

      // A node id with no cached string (for example a node never configured) leaves the grid
      // empty.
      if (StringUtils.isEmpty(permissMap.get(nodeId.toString()))) {
        return;
      }
      //反序列化
      Object[] cacheScopeEntry =
          DynamicObjectSerializeUtil.deserialize(permissMap.get(nodeId.toString()),
              this.getView().getModel().getDataEntity(true)
                  .getDynamicObjectCollection("scopeareaentry").getDynamicObjectType());
      if (null == cacheScopeEntry) {
        return;
      }
      for (int i = 0; i < cacheScopeEntry.length; i++) {
        int row = entryOperate.createNewEntryRow("scopeareaentry");
        this.getModel().setValue("scorecontent", ((DynamicObject)cacheScopeEntry[i]).get("score"), row);
        this.getModel().setValue("scoreshowarea", ((DynamicObject)cacheScopeEntry[i]).get("scope"), row);
        this.getModel().setValue("score", ((DynamicObject)cacheScopeEntry[i]).get("score"), row);
        this.getModel().setValue("scope", ((DynamicObject)cacheScopeEntry[i]).get("scope"), row);
        // The sequence is copied as cached rather than renumbered, since it was already normalized
        // to 0..n-1 when the cache was built.
        this.getModel().setValue("scopeseq", ((DynamicObject)cacheScopeEntry[i]).get("scopeseq"), row);
      }
    }
  }

    /**
     * 刷新界面
     */
    private void refreshPageByActNode(DynamicObject activitynode) {

        // 过分
        if (activitynode.getLong("id") == 1L) {
            // Activity id 1 gets the layout with area modify visible and the scoring tabs hidden;
            // CONFIRM_PERFRESULT and all other ids get their own layouts.
            refreshPageByActNodeFormulate();
            // 结果确认
        } else if (activitynode.getLong("id") == PassNodeConstants.CONFIRM_PERFRESULT) {
            refreshPageByActNodeConfirm();
            // 其他活动
        } else {
            this.refreshPageByActNodeOther();
        }
        //更新参评说明的颜色
        Map<String, Object> bcstyle = new HashMap<String, Object>(16);
        bcstyle.put("bc", "#ffffff");
        Map<String, Object> fcstyle = new HashMap<String, Object>(16);
        fcstyle.put("fc", "#212121");
        // Applied after every layout, so the description block has the same colours whichever
        // activity is selected.
        this.getView().updateControlMetadata("finishassessflex", bcstyle);
        this.getView().updateControlMetadata("finishassess", fcstyle);
    }


  /**
   * 设指标，绩效评估，计分，跨活动继承刷新界面
   */
  private void refreshPageByActNodeOther() {
      //显示 操作 节点多维表
      this.getView().setVisible(true, new String[] {"workflow"});
      this.getView().setVisible(true, new String[] {"nodeentryentity"});
      // Area-level modify stays hidden for these activities, though field-level modify and
      // required stay visible.
      this.getView().setVisible(false, new String[] {"areamodifyitem"});
      // 显示 字段控制区 的 修改 必填
      this.getView().setVisible(true, new String[] {"fieldmodifyitem"});
      this.getView().setVisible(true, new String[] {"fieldmustinputitem"});
      // 隐藏 查看结果权限
      this.getView().setVisible(false, new String[] {"flexpanelap11"});
      // 显示 区域控制 、 计分权限 控件 标题 扩展区域
      this.getView().setVisible(true, new String[] {"contentarea"});
      this.getView().setVisible(true, new String[] {"scopearea"});
      this.getView().setVisible(true, new String[] {"flexpanelap21"});
      // 显示 计分权限、继承 页签
      this.getView().setVisible(true, new String[] {"tabpageap"});

      // Clicking the label selects the scope area so the scoring section is shown first.
      Label label =  this.getView().getControl("scopearea");
      label.click();

      // The scoring tab is made active as well so the visible content matches the selected label.
      Tab tabap = (Tab)this.getView().getControl("tabap");
      tabap.activeTab("tabpageap");

    // 区域控件参评说明
    AdvContainer areaContainer = (AdvContainer)this.getControl("advconap");
    Tips areaTips = new Tips();
    areaTips.setContent(new LocaleString(
        ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限", "PermissionDynamicSettingPlugin_0",
            "opmc-epa-formplugin", new Object[0])));
    areaTips.setType("text");
    // The area container's tip is set for every activity layout, each with text that matches what
    // that layout allows.
    areaContainer.addTips(areaTips);
    // 字段控件参评说明
    AdvContainer contentContainer = (AdvContainer)this.getControl("advconap1");
    Tips contentTips = new Tips();
    contentTips.setContent(new LocaleString(
        ResManager.loadKDString("可控制评估表单区域内字段在当前节点的显示、编辑、必填权限",
            "PermissionDynamicSettingPlugin_1", "opmc-epa-formplugin", new Object[0])));
    contentTips.setType("text");
    contentContainer.addTips(contentTips);

    // 其他活动操作说明
    Map<String, Object> otherbcstyle = new HashMap<String, Object>(16);
    otherbcstyle.put("bc", "#f3f5f8");
    // The background of the description block marks the layout as a non-confirmation activity; the
    // confirmation layout uses a different colour.
    getView().updateControlMetadata("flexpanelap8", otherbcstyle);
  }

  /**
   * 结果确认节点刷新界面
   */
  private void refreshPageByActNodeConfirm() {
      // 隐藏 操作、节点多维表、区域修改
    this.getView().setVisible(false, new String[] {"workflow"});
    this.getView().setVisible(false, new String[] {"nodeentryentity"});
    // Confirmation shows no workflow, node grid or modify settings; only the display permission
    // and the result-viewing panel apply.
    this.getView().setVisible(false, new String[] {"areamodifyitem"});
    // 隐藏 字段修改 、 必填
    this.getView().setVisible(false, new String[] {"fieldmodifyitem"});
    this.getView().setVisible(false, new String[] {"fieldmustinputitem"});
    // 显示 查看结果权限
    this.getView().setVisible(true, new String[] {"flexpanelap11"});
    // 结果确认的查看结果权限说明文字
    Label resultLab = (Label)this.getControl("labelap6");
    // The label explains the fixed viewing scope of the confirmation activity.
    resultLab.setText(ResManager.loadKDString(
        "结果确认的查看范围为被考核人本人的评估记录、评估表单内容、汇总信息区内容",
        "PermissionDynamicSettingPlugin_2", "opmc-epa-formplugin", new Object[0]));

    // 区域控件参评说明
    AdvContainer areaContainer = (AdvContainer)this.getControl("advconap");
    Tips areaTips = new Tips();
    areaTips.setContent(new LocaleString(
        ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限", "PermissionDynamicSettingPlugin_0",
            "opmc-epa-formplugin", new Object[0])));
    areaTips.setType("text");
    areaContainer.addTips(areaTips);
    // 字段控件参评说明
    AdvContainer contentContainer = (AdvContainer)this.getControl("advconap1");
    Tips contentTips = new Tips();
      // This tip mentions display only, unlike the other layouts, because the modify and required
      // columns are hidden here.
      contentTips.setContent(new LocaleString(ResManager
              .loadKDString("可控制评估表单区域内字段在当前节点的显示权限", "PermissionDynamicSettingPlugin_3", "opmc-epa-formplugin", new Object[0])));
    contentTips.setType("text");
    contentContainer.addTips(contentTips);

    // 汇总时不配置计分
    String isSummary = this.getView().getPageCache().get("isSummary");
    // The summary flag is read from the page cache as the string "true"; any other value,
    // including none, shows the scoring tabs.
    if ("true".equals(isSummary)) {
      // 隐藏 计分权限、继承 tab
      this.getView().setVisible(false, new String[] {"tabpageap"});
      //隐藏 扩展tab
      this.getView().setVisible(false, new String[] {"scopearea"});
      this.getView().setVisible(false, new String[] {"contentarea"});
      this.getView().setVisible(false, new String[] {"flexpanelap21"});
    } else {
      //显示 扩展tab
      this.getView().setVisible(true, new String[] {"contentarea"});
      this.getView().setVisible(true, new String[] {"scopearea"});
      this.getView().setVisible(true, new String[] {"flexpanelap21"});
      // 显示 计分权限、继承 tab
      this.getView().setVisible(true, new String[] {"tabpageap"});

      Label label =  this.getView().getControl("scopearea");
      // As in the other layout, clicking the scope label and activating the tab bring the scoring
      // section forward.
      label.click();

      Tab tabap = (Tab)this.getView().getControl("tabap");
      tabap.activeTab("tabpageap");
    }

    // 结果确认操作说明
    Map<String, Object> bcstyle = new HashMap<String, Object>(16);
    bcstyle.put("bc", "#E1EFFF");
    // A distinct background colour sets the confirmation description apart from the other
    // activities.
    getView().updateControlMetadata("flexpanelap8", bcstyle);
  }

  /**
   * Layout for activity id 1: the workflow, node grid and all modify and required columns are
   * shown, while the scoring section and result panel are hidden.
   */
  private void refreshPageByActNodeFormulate() {
    // 显示 操作 节点多维表
    this.getView().setVisible(true, new String[] {"workflow"});
    this.getView().setVisible(true, new String[] {"nodeentryentity"});
    // 显示字段修改
    this.getView().setVisible(true, new String[] {"areamodifyitem"});
    this.getView().setVisible(true, new String[] {"fieldmodifyitem"});
    this.getView().setVisible(true, new String[] {"fieldmustinputitem"});
    // 隐藏字段控制
    this.getView().setVisible(false, new String[] {"tabpageap"});
    this.getView().setVisible(false, new String[] {"scopearea"});
    this.getView().setVisible(false, new String[] {"contentarea"});
    this.getView().setVisible(false, new String[] {"flexpanelap21"});

    this.getView().setVisible(false, new String[] {"flexpanelap11"});

    // The content area label is clicked instead of the scope label, since the scope section is
    // hidden in this layout.
    Label label =  (Label)this.getView().getControl ("contentarea");
    label.click();

    // 区域控件参评说明
    AdvContainer areaContainer = (AdvContainer)this.getControl("advconap");
    Tips areaTips = new Tips();
    areaTips.setContent(new LocaleString(
        ResManager.loadKDString("控制当前节点区域字段的显示、修改权限。", "PermissionDynamicSettingPlugin_4",
            "opmc-epa-formplugin", new Object[0])));
    areaTips.setType("text");
    // This tip text differs from the other layouts and describes display and modify at the area
    // level.
    areaContainer.addTips(areaTips);
    // 字段控件参评说明
    AdvContainer contentContainer = (AdvContainer)this.getControl("advconap1");
    Tips contentTips = new Tips();
    contentTips.setContent(new LocaleString(
        ResManager.loadKDString("可控制评估表单区域内字段在当前节点的显示、编辑、必填权限",
            "PermissionDynamicSettingPlugin_1", "opmc-epa-formplugin", new Object[0])));
    contentTips.setType("text");
    contentContainer.addTips(contentTips);

    // 其他活动操作说明
    Map<String, Object> otherbcstyle = new HashMap<String, Object>(16);
    otherbcstyle.put("bc", "#f3f5f8");
    // The same background as refreshPageByActNodeOther, so only the confirmation layout stands
    // out.
    getView().updateControlMetadata("flexpanelap8", otherbcstyle);
  }
}
