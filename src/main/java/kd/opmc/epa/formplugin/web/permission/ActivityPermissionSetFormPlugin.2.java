/*
 * Drives a settings form that configures, for each evaluation activity and each workflow node,
 * which evaluation-form content areas and fields are shown, editable or required, and which scope
 * rows apply. The two row-click handlers, dealEntryRowClickByAct and dealEntryRowClickByNode,
 * first save the outgoing selection and then reload the content settings and scope rows for the
 * new one. State is carried between clicks in the page cache as strings: the selected activity and
 * node rows, a click flag, a JSON map of workflow values per activity, and a JSON map of
 * serialized scope rows per node. The refreshPageByActNode methods only change visibility, tips
 * and styles to suit the activity type.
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
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.per.FieldDisplayEnum;
import kd.opmc.epa.common.enums.per.FieldRequiredEnum;
import kd.opmc.epa.common.enums.per.FieldUpdateEnum;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;

/**
 * Implements the platform's row-click and F7-selection listener interfaces. The private methods
 * below keep the page-cache keys lastSelectActRow, lastSelectNodeRow, isClickActOrNode,
 * workFlowNodeMapPageCache and evalulatescope consistent from one click to the next.
 */
public final class ActivityPermissionSetFormPlugin extends HRDataBaseEdit implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * 当评估表单内容区域的显示或修改被关闭时，将相关字段设置为跟随区域，并同步字段设置列的可编辑状态
     */
    private void syncFieldEditEnableByAreaModify(int areaRow) {
        // Both flags are read from the given area row. A null value counts as closed, so a row
        // that has no value yet still forces its switchable fields to area-about.
        Boolean areaDisplay = (Boolean) this.getModel().getValue("areadisplayitem", areaRow);
        Boolean areaModify = (Boolean) this.getModel().getValue("areamodifyitem", areaRow);
        boolean displayClosed = areaDisplay == null || !areaDisplay;
        boolean modifyClosed = areaModify == null || !areaModify;
        ((IEntryOperate) this.getModel()).setEntryCurrentRowIndex("contentareaentry", areaRow);
        DynamicObjectCollection fieldEntries = this.getModel().getEntryEntity("contentfieldentry");
        if (fieldEntries != null) {
            for (int i = 0; i < fieldEntries.size(); i++) {
                // Only the two switchable display choices are rewritten to area-about. For
                // example, with area display off, a field set to open-can-close becomes
                // area-about, while any other display setting is left as it is.
                if (displayClosed) {
                    String disSetting = (String) ((DynamicObject) fieldEntries.get(i)).get("fielddissettings");
                    if (FieldDisplayEnum.OPEN_CAN_CLOSE.getValue().equals(disSetting)
                            || FieldDisplayEnum.CLOSE_CAN_OPEN.getValue().equals(disSetting))
                        this.getModel().setValue("fielddissettings", FieldDisplayEnum.AREA_ABOUT.getValue(), i, areaRow);
                }
                // Closing modification rewrites both the update setting and the required setting,
                // because the required column is disabled together with the modify column below.
                if (modifyClosed) {
                    String fieldUpSetting = (String) ((DynamicObject) fieldEntries.get(i)).get("fieldupsettings");
                    if (FieldUpdateEnum.OPEN_CAN_CLOSE.getValue().equals(fieldUpSetting)
                            || FieldUpdateEnum.CLOSE_CAN_OPEN.getValue().equals(fieldUpSetting))
                        this.getModel().setValue("fieldupsettings", FieldUpdateEnum.AREA_ABOUT.getValue(), i, areaRow);
                    String requiredSetting = (String) ((DynamicObject) fieldEntries.get(i)).get("requiredsettings");
                    if (FieldRequiredEnum.OPEN_CAN_CLOSE.getValue().equals(requiredSetting)
                            || FieldRequiredEnum.CLOSE_CAN_OPEN.getValue().equals(requiredSetting))
                        this.getModel().setValue("requiredsettings", FieldRequiredEnum.AREA_ABOUT.getValue(), i, areaRow);
                }
            }
        }
        // The columns are enabled again when the area is reopened, but values already switched to
        // area-about are not restored to their earlier choice.
        this.getView().setEnable(Boolean.valueOf((!displayClosed)), new String[] { "fielddisplayitem" });
        // The required column follows the modify flag, not the display flag.
        this.getView().setEnable(Boolean.valueOf((!modifyClosed)), new String[] { "fieldmodifyitem", "fieldmustinputitem" });
    }

    /**
     * 节点切换操作
     * 
     * @param lastSelectRowStr 上一次选择的节点
     * @param row              现在选择的节点行号
     * @param nodeEntry        节点分录实体
     */
    private void dealEntryRowClickByNode(String lastSelectRowStr, int row, DynamicObjectCollection nodeEntry) {
        // Marks in the page cache that a node switch has happened. The flag is set to "true" and
        // nothing in this method resets it.
        this.getView().getPageCache().put("isClickActOrNode", "true");
        // Nothing is saved or loaded when the node list is empty or no node was selected before;
        // in that case only the new row index is recorded at the end.
        if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(lastSelectRowStr)) {
            // lastSelectRowStr is a row index into nodeEntry, not a node id. The outgoing node's
            // settings must be saved under its flownode id before the form rows are replaced with
            // the new node's data.
            String lastNodeId = ((DynamicObject) nodeEntry.get(Integer.parseInt(lastSelectRowStr))).getString("flownode.id");
            saveLastPermissSetting(null,lastNodeId);
            long newNodeId = Long.parseLong(((DynamicObject) nodeEntry.get(row)).getString("flownode.id"));
            dealContentAreaAndFieldSetter(null, false, newNodeId);
            // Scope rows are restored from the evalulatescope cache unless the current activity
            // key is "1". When it is "1", they are restored only if the form was opened with a
            // selectAct parameter that is present and not "1".
            if (!"1".equals(this.getPageCache().get("lastSelectActRow"))) {
                evalulateScopePermissionsSet(null, newNodeId, false);
            } else {
                String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
                if (!(HRObjectUtils.isEmpty(selectAct) || "1".equals(selectAct))){
                    evalulateScopePermissionsSet(null, newNodeId, false);
                }
            }
        }
        // Recorded even when nothing was saved, so that the next click saves the settings under
        // this row.
        this.getView().getPageCache().put("lastSelectNodeRow", String.valueOf(row));
    }

    /**
     * 评估活动切换操作
     * 
     * @param lastSelectActStr 上一次选择的评估活动
     * @param activitynode     评估活动行实体
     */
    private void dealEntryRowClickByAct(String lastSelectActStr, DynamicObject activitynode) {
        // An empty previous activity means this is the first selection, so only the cache keys are
        // initialized and nothing is saved or rebuilt.
        if (ObjectUtils.isEmpty(lastSelectActStr)) {
            Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
            // When the form is opened from the workflow, the activity key comes from the selectAct
            // show parameter instead of the clicked row's id.
            if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("WorkFlow")) {
                String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
                this.getView().getPageCache().put("lastSelectActRow", selectAct);
            } else {
                this.getView().getPageCache().put("lastSelectActRow", activitynode.getString("id"));
            }
            this.getView().getPageCache().put("lastSelectNodeRow", "0");
        } else {
            String lastNodeKey = "";
            // Saves the outgoing activity's settings, passing an empty node key, before anything
            // on the form is rebuilt.
            saveLastPermissSetting(lastSelectActStr, lastNodeKey);
            this.getView().getPageCache().put("isClickActOrNode", "true");
            // For every activity except CONFIRM_PERFRESULT, the current workflow value is stored
            // under the outgoing activity's key, and then the workflow and node cards are rebuilt
            // for the new activity. The confirm activity skips this step entirely.
            if (activitynode.getLong("id") != PassNodeConstants.CONFIRM_PERFRESULT) {
                String workflowMapString = this.getView().getPageCache().get("workFlowNodeMapPageCache");
                // The map is rewritten as a whole: it is parsed, updated for lastSelectActStr and
                // stored back, so entries saved earlier for other activities are kept.
                Map<String, Object> workflowMap = JSON.parseObject(workflowMapString, Map.class);
                workflowMap.put(lastSelectActStr, this.getModel().getValue("workflow"));
                String newworkflowMapString = JSON.toJSONString(workflowMap);
                this.getView().getPageCache().put("workFlowNodeMapPageCache", newworkflowMapString);
                buildWorkFlow(activitynode.getLong("id"));
                addNodeCard();
            }
            // Updated before the scope check below, so that check compares the new activity's id
            // against "1".
            this.getView().getPageCache().put("lastSelectActRow", activitynode.getString("id"));
            this.getView().getPageCache().put("lastSelectNodeRow", "0");
            String selectedNodeKey = "";
            // The confirm activity uses the fixed key "8" instead of a node list. Other activities
            // use the first node's flownode id, which matches lastSelectNodeRow being reset to row
            // 0. With an empty node list the key stays empty and no settings are loaded.
            if (activitynode.getLong("id") == PassNodeConstants.CONFIRM_PERFRESULT) {
                selectedNodeKey = "8";
            } else {
                DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
                if (CollectionUtils.isNotEmpty(nodeEntry)) {
                    int nodeIndex = 0;
                    String newNodeId = ((DynamicObject) nodeEntry.get(nodeIndex)).getString("flownode.id");
                    selectedNodeKey = newNodeId;
                }
            }
            if (HRStringUtils.isNotEmpty(selectedNodeKey)) {
                dealContentAreaAndFieldSetter(null, false, Long.valueOf(selectedNodeKey));
                if (!"1".equals(this.getPageCache().get("lastSelectActRow"))) {
                    evalulateScopePermissionsSet(null, Long.valueOf(selectedNodeKey), false);
                }
            }
        }

        // Runs on both first and later selections. When SET_INDICATOR or EVALUATE_PERF has no
        // nodes, the content and scope rows are cleared so that rows from the previous selection
        // do not stay on screen.
        DynamicObjectCollection nodeEntryForVisible = this.getModel().getEntryEntity("nodeentryentity");
        if (CollectionUtils.isEmpty(nodeEntryForVisible) && (activitynode.getLong("id") == PassNodeConstants.SET_INDICATOR
                || activitynode.getLong("id") == PassNodeConstants.EVALUATE_PERF)) {
            this.getModel().deleteEntryData("contentareaentry");
            this.getModel().deleteEntryData("scopeareaentry");
        }
    }

    /**
     * 评估范围权限设置：首次加载时缓存各节点的范围区域并填充当前节点，否则从缓存恢复当前节点的范围区域
     */
    private void evalulateScopePermissionsSet(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long nodeId,
            Boolean isFirst) {
        IEntryOperate entryOperate = (IEntryOperate) this.getModel();
        this.getModel().getEntryEntity("scopeareaentry");
        // Rows are always cleared first, so every early return below leaves the scope entry empty
        // rather than showing another node's rows.
        entryOperate.deleteEntryData("scopeareaentry");
        if (isFirst) {
            // On first load, each node in the VO has its scope rows serialized into one JSON map
            // keyed by the node id string. Later switches then restore rows from the page cache
            // without going back to the VO.
            HashMap<String, String> permissMap = new HashMap<String, String>(16);
            this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry");
            // The new epa_act_permissionsetting object only supplies row objects of the
            // scopeareaentry type; it is not saved here.
            DynamicObject permobj = BusinessDataServiceHelper.newDynamicObject("epa_act_permissionsetting");
            DynamicObjectCollection contentareaColl = permobj.getDynamicObjectCollection("scopeareaentry");
            for (Map.Entry<Long, List<ScopeAreaEntry>> entry : dynamicPermissionConfigVO.getScopeAreaEntriesMap()
                    .entrySet()) {
                List<DynamicObject> scopeList = new ArrayList<DynamicObject>(10);
                // Sorting is done in place, and only when the first entry has a seq.
                if (!HRObjectUtils.isEmpty(entry.getValue()) && entry.getValue().size() > 0
                        && entry.getValue().get(0).getSeq() != null) {
                    entry.getValue().sort(Comparator.comparingInt(ScopeAreaEntry::getSeq));
                }
                for (int i = 0; i < entry.getValue().size(); i++) {
                    DynamicObject dynamicObject = contentareaColl.addNew();
                    ScopeAreaEntry scopeAreaEntry = entry.getValue().get(i);
                    dynamicObject.set("score", scopeAreaEntry.getScoreContentId());
                    dynamicObject.set("scope", scopeAreaEntry.getScoreShowAreaId());
                    // scopeseq is the position after sorting, not the original seq. For example,
                    // seqs 5, 2, 9 sort to 2, 5, 9 and are stored as 0, 1, 2.
                    dynamicObject.set("scopeseq", i);
                    scopeList.add(dynamicObject);
                }
                // Serialized with the form's own scopeareaentry type so that the deserialize call
                // in the else branch can read it back with the same type.
                String areaListStr = DynamicObjectSerializeUtil.serialize(scopeList.toArray(),
                        this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry")
                                .getDynamicObjectType());
                permissMap.put(String.valueOf(entry.getKey()), areaListStr);
            }
            String selectActMap = JSON.toJSONString(permissMap);
            this.getView().getPageCache().put("evalulatescope", selectActMap);
            // The current node's rows are then written directly to the form. A node with no
            // entries leaves the entry empty.
            List<ScopeAreaEntry> scopeAreaEntryS = dynamicPermissionConfigVO.getScopeAreaEntriesMap().get(nodeId);
            if (null == scopeAreaEntryS || HRObjectUtils.isEmpty(scopeAreaEntryS) || scopeAreaEntryS.size() == 0) {
                return;
            }
            if (scopeAreaEntryS.get(0).getSeq() != null) {
                scopeAreaEntryS.sort(Comparator.comparingInt(ScopeAreaEntry::getSeq));
            }
            for (int i = 0; i < scopeAreaEntryS.size(); i++) {
                int row = entryOperate.createNewEntryRow("scopeareaentry");
                // scorecontent and score receive the same content id, and scoreshowarea and scope
                // receive the same area id.
                this.getModel().setValue("scorecontent", scopeAreaEntryS.get(i).getScoreContentId(), row);
                this.getModel().setValue("scoreshowarea", scopeAreaEntryS.get(i).getScoreShowAreaId(), row);
                this.getModel().setValue("score", scopeAreaEntryS.get(i).getScoreContentId(), row);
                this.getModel().setValue("scope", scopeAreaEntryS.get(i).getScoreShowAreaId(), row);
                this.getModel().setValue("scopeseq", i, row);
            }
            this.getView().updateView("scopeareaentry");
        } else {
            // On later calls, the node's serialized rows are looked up by nodeId.toString(), which
            // matches the String.valueOf keys written on first load. A missing or empty value
            // returns with no rows.
            String selectMapString = this.getView().getPageCache().get("evalulatescope");
            Map<String, String> permissMap = JSON.parseObject(selectMapString, Map.class);
            if (StringUtils.isEmpty(permissMap.get(nodeId.toString()))) {
                return;
            }
            Object[] cacheScopeEntry = DynamicObjectSerializeUtil.deserialize(permissMap.get(nodeId.toString()),
                    this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry")
                            .getDynamicObjectType());
            if (null == cacheScopeEntry) {
                return;
            }
            for (int i = 0; i < cacheScopeEntry.length; i++) {
                int row = entryOperate.createNewEntryRow("scopeareaentry");
                this.getModel().setValue("scorecontent", ((DynamicObject) cacheScopeEntry[i]).get("score"), row);
                this.getModel().setValue("scoreshowarea", ((DynamicObject) cacheScopeEntry[i]).get("scope"), row);
                this.getModel().setValue("score", ((DynamicObject) cacheScopeEntry[i]).get("score"), row);
                this.getModel().setValue("scope", ((DynamicObject) cacheScopeEntry[i]).get("scope"), row);
                // The cached scopeseq is copied exactly as stored, so the order fixed on first
                // load is kept.
                this.getModel().setValue("scopeseq", ((DynamicObject) cacheScopeEntry[i]).get("scopeseq"), row);
            }
        }
    }

    /**
     * 按评估活动刷新页面布局
     */
    private void refreshPageByActNode(Long actId) {
        // actId is compared as a number: 1 selects the formulate layout, CONFIRM_PERFRESULT
        // selects the confirm layout, and any other id selects the general layout.
        if (actId == 1L) {
            refreshPageByActNodeFormulate();
        } else if (actId.equals(PassNodeConstants.CONFIRM_PERFRESULT)) {
            refreshPageByActNodeConfirm();
        } else {
            refreshPageByActNodeOther();
        }

        // Applied after every layout: a background color on finishassessflex and a font color on
        // finishassess.
        Map<String, Object> bcstyle = new HashMap<String, Object>(16);
        bcstyle.put("bc", "#ffffff");
        Map<String, Object> fcstyle = new HashMap<String, Object>(16);
        fcstyle.put("fc", "#212121");
        this.getView().updateControlMetadata("finishassessflex", bcstyle);
        this.getView().updateControlMetadata("finishassess", fcstyle);
    }

    private void refreshPageByActNodeOther() {
        // The workflow, the node list and the field modify and required columns are shown, while
        // the area modify column is hidden.
        this.getView().setVisible(true, new String[] { "workflow" });
        this.getView().setVisible(true, new String[] { "nodeentryentity" });
        this.getView().setVisible(false, new String[] { "areamodifyitem" });
        this.getView().setVisible(true, new String[] { "fieldmodifyitem" });
        this.getView().setVisible(true, new String[] { "fieldmustinputitem" });
        this.getView().setVisible(false, new String[] { "flexpanelap11" });
        this.getView().setVisible(true, new String[] { "contentarea" });
        this.getView().setVisible(true, new String[] { "scopearea" });
        this.getView().setVisible(true, new String[] { "flexpanelap21" });
        this.getView().setVisible(true, new String[] { "tabpageap" });
        // Clicking the scope label and activating tabpageap opens the scope tab by default.
        Label label = (Label) this.getView().getControl("scopearea");
        label.click();
        Tab tabap = (Tab) this.getView().getControl("tabap");
        tabap.activeTab("tabpageap");
        // Tips are added to both containers on every call.
        AdvContainer advcon = (AdvContainer) this.getControl("advconap");
        Tips tipsall = new Tips();
        tipsall.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限", "ActivityPermissionSetFormPlugin_0", "opmc-epa-formplugin")));
        tipsall.setType("text");
        advcon.addTips(tipsall);
        AdvContainer advcon1 = (AdvContainer) this.getControl("advconap1");
        Tips tipsall1 = new Tips();
        tipsall1.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域内字段在当前节点的显示、编辑、必填权限", "ActivityPermissionSetFormPlugin_1", "opmc-epa-formplugin")));
        tipsall1.setType("text");
        advcon1.addTips(tipsall1);

        Map<String, Object> otherbcstyle = new HashMap<String, Object>(16);
        otherbcstyle.put("bc", "#f3f5f8");
        this.getView().updateControlMetadata("flexpanelap8", otherbcstyle);
    }

    /**
     * In the confirm layout there is no workflow or node list, and the modify and required columns
     * are hidden, so only the display columns remain.
     */
    private void refreshPageByActNodeConfirm() {
        this.getView().setVisible(false, new String[] { "workflow" });
        this.getView().setVisible(false, new String[] { "nodeentryentity" });
        this.getView().setVisible(false, new String[] { "areamodifyitem" });
        this.getView().setVisible(false, new String[] { "fieldmodifyitem" });
        this.getView().setVisible(false, new String[] { "fieldmustinputitem" });
        this.getView().setVisible(true, new String[] { "flexpanelap11" });
        Label resultLab = (Label) this.getControl("labelap6");
        resultLab.setText(ResManager.loadKDString("控制结果确认被考核人的评估记录、评估表单内容、汇总信息区内容。",
                "ActivityPermissionSetFormPlugin_2", "opmc-epa-formplugin"));
        AdvContainer advcon = (AdvContainer) this.getControl("advconap");
        Tips tipsall = new Tips();
        tipsall.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限", "ActivityPermissionSetFormPlugin_0", "opmc-epa-formplugin")));
        tipsall.setType("text");
        advcon.addTips(tipsall);
        AdvContainer advcon1 = (AdvContainer) this.getControl("advconap1");
        Tips tipsall1 = new Tips();
        tipsall1.setContent(new LocaleString(ResManager.loadKDString("控制当前节点区域字段显隐。", "ActivityPermissionSetFormPlugin_3", "opmc-epa-formplugin")));
        tipsall1.setType("text");
        advcon1.addTips(tipsall1);

        // isSummary is read from the page cache as a string. Only the exact value "true" hides the
        // tab and both area labels; any other value, including an absent one, shows them with the
        // scope tab active.
        String isSummary = (String) this.getView().getPageCache().get("isSummary");
        if ("true".equals(isSummary)) {
            this.getView().setVisible(false, new String[] { "tabpageap" });
            this.getView().setVisible(false, new String[] { "scopearea" });
            this.getView().setVisible(false, new String[] { "contentarea" });
            this.getView().setVisible(false, new String[] { "flexpanelap21" });
        } else {
            this.getView().setVisible(true, new String[] { "contentarea" });
            this.getView().setVisible(true, new String[] { "scopearea" });
            this.getView().setVisible(true, new String[] { "flexpanelap21" });
            this.getView().setVisible(true, new String[] { "tabpageap" });
            Label label = (Label) this.getView().getControl("scopearea");
            label.click();
            Tab tabap = (Tab) this.getView().getControl("tabap");
            tabap.activeTab("tabpageap");
        }
        // This layout sets a different panel background from the other two layouts.
        Map<String, Object> bcstyle = new HashMap<String, Object>(16);
        bcstyle.put("bc", "#E1EFFF");
        this.getView().updateControlMetadata("flexpanelap8", bcstyle);
    }

    /**
     * The formulate layout shows every column, including area modify. It hides the scope tab and
     * both area labels, and clicks the content label instead of the scope label.
     */
    private void refreshPageByActNodeFormulate() {
        this.getView().setVisible(true, new String[] { "workflow" });
        this.getView().setVisible(true, new String[] { "nodeentryentity" });
        this.getView().setVisible(true, new String[] { "areamodifyitem" });
        this.getView().setVisible(true, new String[] { "fieldmodifyitem" });
        this.getView().setVisible(true, new String[] { "fieldmustinputitem" });
        this.getView().setVisible(false, new String[] { "tabpageap" });
        this.getView().setVisible(false, new String[] { "scopearea" });
        this.getView().setVisible(false, new String[] { "contentarea" });
        this.getView().setVisible(false, new String[] { "flexpanelap21" });
        this.getView().setVisible(false, new String[] { "flexpanelap11" });
        Label label = (Label) this.getView().getControl("contentarea");
        label.click();
        AdvContainer advcon = (AdvContainer) this.getControl("advconap");
        Tips tipsall = new Tips();
        tipsall.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示、修改权限。",
                "ActivityPermissionSetFormPlugin_4", "opmc-epa-formplugin")));
        tipsall.setType("text");
        advcon.addTips(tipsall);
        AdvContainer advcon1 = (AdvContainer) this.getControl("advconap1");
        Tips tipsall1 = new Tips();
        tipsall1.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域内字段在当前节点的显示、编辑、必填权限",
                "ActivityPermissionSetFormPlugin_1", "opmc-epa-formplugin")));
        tipsall1.setType("text");
        advcon1.addTips(tipsall1);

        // Uses the same panel background as the general layout.
        Map<String, Object> otherbcstyle = new HashMap<String, Object>(16);
        otherbcstyle.put("bc", "#f3f5f8");
        this.getView().updateControlMetadata("flexpanelap8", otherbcstyle);
    }

}
