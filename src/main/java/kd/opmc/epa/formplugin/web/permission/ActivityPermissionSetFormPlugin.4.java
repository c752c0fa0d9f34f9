/*
 * Edits which content areas and which of their fields are shown, editable and required for a
 * chosen workflow activity or node. propertyChanged sends each checkbox change on the area entry
 * ("contentareaentry") or the field subentry ("contentfieldentry") to a helper. The helpers keep
 * the flags consistent: turning on a stricter flag forces the looser ones on, and turning off a
 * looser flag clears the stricter ones. State is shared through the page cache: "isClickActOrNode"
 * mutes the handler while fields are filled in by code, "isModify" records user edits, and
 * "assessform", "lastSelectActRow" and "lastSelectNodeRow" hold the current selection.
 * dealAreaDisplayItemOpen rebuilds one area's field rows from the assessment form's score system
 * through ContentAreaUtils.
 */
package kd.opmc.epa.formplugin.web.permission;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.ContentAreaUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetUtils;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.AllFieldEnum;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.enums.per.FieldDisplayEnum;
import kd.opmc.epa.common.enums.per.FieldEnum;
import kd.opmc.epa.common.enums.per.FieldRequiredEnum;
import kd.opmc.epa.common.enums.per.FieldUpdateEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.EmpSumBO;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;

/**
 * Every setValue made by the helpers below fires propertyChanged again, so the cascades chain
 * through this handler until a change sets nothing new.
 */
public final class ActivityPermissionSetFormPlugin extends HRDataBaseEdit implements RowClickEventListener, BeforeF7SelectListener {

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // dealAreaDisplayItemOpen sets this to "true" while it bulk-writes field rows, and
        // returning here stops those writes from cascading or setting "isModify".
        String isClickActOrNode = (String) getView().getPageCache().get("isClickActOrNode");
        if ("true".equals(isClickActOrNode)) {
            return;
        }
        // A workflow change has no entry row, so it is handled before the row index is read, then
        // editing is switched off and the per-row logic is skipped.
        if (HRStringUtils.equals(name, "workflow")) {
            ActivityPermissionSetFormPlugin.this.dealPropertyChangeByWorkFlow();
            this.setEditPermissionConfig(false);
            return;
        }
        // Only the first change-set entry is used. The index refers to the area entry for area
        // flags and to the field subentry for field flags.
        int row = args.getChangeSet()[0].getRowIndex();


        if ("areadisplayitem".equals(name)) {
            getView().getPageCache().put("isModify", "true");
            Boolean isSelect = (Boolean) this.getModel().getValue("areadisplayitem", args.getChangeSet()[0].getRowIndex());
            DynamicObjectCollection subentry = (DynamicObjectCollection) this.getModel().getEntryEntity("contentfieldentry");
            // Counts field rows whose display flag is on; a nonzero count means the subentry
            // already holds this area's fields. A row with a null flag would fail on unboxing.
            long subCount =
                    subentry.stream().filter(sub -> {
                        Boolean issubSelect = (Boolean) sub.get("fielddisplayitem");
                        return issubSelect;
                    }).count();
            if (isSelect) {
                //已有指标开启显示时不再重新加载区域
                if (subCount > 0) {
                    return;
                } else {
                    ActivityPermissionSetFormPlugin.this.dealAreaDisplayItemOpen(row);
                }
            } else {
                // Closing area display only asks for confirmation; the dialog's answer comes back
                // under the callback id "closeAreadisplay".
                ActivityPermissionSetFormPlugin.this.dealAreaDisplayItemClose(subentry);
            }
        } else if ("areamodifyitem".equals(name)) {
            getView().getPageCache().put("isModify", "true");
            Boolean isSelect = (Boolean) this.getModel().getValue("areamodifyitem", args.getChangeSet()[0].getRowIndex());
            if (isSelect) {
                // Area modify on enables the field modify and required columns and forces area
                // display on through the two-argument setValue, which carries no row index.
                this.getView().setEnable(true, new String[]{"fieldmodifyitem", "fieldmustinputitem"});
                this.getModel().setValue("areadisplayitem", true);
                ActivityPermissionSetFormPlugin.this.dealAreaModifyItemOpen(row);
            } else {
                // The close helper runs first, and only then are the field modify and required
                // columns disabled.
                ActivityPermissionSetFormPlugin.this.dealAreaModifyItemClose(row);
                this.getView().setEnable(false, new String[]{"fieldmodifyitem", "fieldmustinputitem"});
            }
        } else if ("fielddisplayitem".equals(name)) {
            getView().getPageCache().put("isModify", "true");
            Boolean isSelect = (Boolean) this.getModel().getValue("fielddisplayitem", args.getChangeSet()[0].getRowIndex());

            // Display off clears modify and required on the same field row; display on may force
            // them on, depending on the node's role.
            if (!isSelect) {
                ActivityPermissionSetFormPlugin.this.dealFieldDisplayItemClose(row);
            } else {
                ActivityPermissionSetFormPlugin.this.dealFieldDisplayItemOpen(args, row);
            }
        } else if ("fieldmodifyitem".equals(name)) {
            getView().getPageCache().put("isModify", "true");
            Boolean isSelect = (Boolean) this.getModel().getValue("fieldmodifyitem", args.getChangeSet()[0].getRowIndex());
            if (isSelect) {
                ActivityPermissionSetFormPlugin.this.dealFieldModifyItemOpen(args, row);
            } else {
                // Modify off clears only the required flag. Display is left as it is, because a
                // read-only field can still be shown.
                this.getModel().setValue("fieldmustinputitem", false, row);
            }
        } else if ("fieldmustinputitem".equals(name)) {
            getView().getPageCache().put("isModify", "true");
            Boolean isSelect = (Boolean) this.getModel().getValue("fieldmustinputitem", args.getChangeSet()[0].getRowIndex());
            // Required implies shown and editable, so both are forced on. Unchecking required
            // changes nothing else.
            if (isSelect) {
                this.getModel().setValue("fielddisplayitem", true, row);
                this.getModel().setValue("fieldmodifyitem", true, row);
            }
        } else if ("scoreshowarea".equals(name)) {
            // The chosen score area's primary key is copied into "scope" on the same
            // scopeareaentry row. "isModify" is set only when an old and a new value both exist
            // with different ids: a change from id 5 to 7 sets it, while a first pick over an
            // empty value does not.
            ChangeData changeData = args.getChangeSet()[0];
            DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            DynamicObjectCollection scopeentry = this.getModel().getEntryEntity("scopeareaentry");
            DynamicObject scopeDy = (DynamicObject) scopeentry.get(args.getChangeSet()[0].getRowIndex());
            scopeDy.set("scope", newValue.getPkValue());
            if (oldValue != null && newValue != null && oldValue.getLong("id") != newValue.getLong("id")) {
                getView().getPageCache().put("isModify", "true");
            }

        }
        // After any handled change the field grid is redrawn. If an area row is selected, its
        // first selected index goes to syncFieldEditEnableByAreaModify.
        getView().updateView("contentfieldentry");
        EntryGrid areaGrid = this.getControl("contentareaentry");
        int[] currentSelectRows = areaGrid != null ? areaGrid.getSelectRows() : null;
        if (currentSelectRows != null && currentSelectRows.length > 0) {
            this.syncFieldEditEnableByAreaModify(currentSelectRows[0]);
        }
    }

    /**
     * Showing a field forces its area to show too. The node used is the first row of
     * "nodeentryentity" whose isnodeselected flag is set; with no such row the id stays 0 and no
     * role lookup is made.
     */
    private void dealFieldDisplayItemOpen(PropertyChangedArgs args, int row) {

        this.getModel().setValue("areadisplayitem", true);
        DynamicObjectCollection nodeentryentity = (DynamicObjectCollection) this.getModel().getEntryEntity("nodeentryentity");
        DynamicObject flowNode = null;
        if (nodeentryentity != null) {
            for (DynamicObject node : nodeentryentity) {
                if (node.getBoolean("isnodeselected")) {
                    flowNode = node.getDynamicObject("flownode");
                    break;
                }
            }
        }
        long flowNodeId = flowNode != null
                ? flowNode.getLong("id") : 0L;
        FlowDefRoleEntityService FLOWDEFROLE_ENTITY_SERVICE = new FlowDefRoleEntityService();
        DynamicObject[] defRoleByDefNode = flowNodeId > 0L ? FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(Long.valueOf(flowNodeId)) : null;
        if (defRoleByDefNode != null && defRoleByDefNode.length > 0) {
            boolean reviewercanedit = false;
            // Only the first role returned for the node is consulted. If that role lets the
            // reviewer edit and the field is NORAML_EVALMODE, the field becomes editable and
            // required.
            reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");
            if (reviewercanedit) {
                // The data entity of the changed row is the field subentry row, so "areafieldid"
                // identifies the field just toggled.
                long fieldId = args.getChangeSet()[0].getDataEntity().getLong("areafieldid");
                if (fieldId == AllFieldEnum.NORAML_EVALMODE.getValue()) {
                    this.getModel().setValue("fieldmodifyitem", true, row);
                    this.getModel().setValue("fieldmustinputitem", true, row);
                }
            }
        }

    }

    /**
     * Each setValue fires propertyChanged again, but false values of modify and required trigger
     * no further cascade, so the chain ends here.
     */
    private void dealFieldDisplayItemClose(int row) {
        this.getModel().setValue("fieldmodifyitem", false, row);
        this.getModel().setValue("fieldmustinputitem", false, row);
    }

    /**
     * Editing implies showing. That setValue fires the display-open path above before the rules
     * below run.
     */
    private void dealFieldModifyItemOpen(PropertyChangedArgs args, int row) {
        this.getModel().setValue("fielddisplayitem", true, row);
        DynamicObjectCollection nodeentryentity = (DynamicObjectCollection) this.getModel().getEntryEntity("nodeentryentity");
        DynamicObject flowNode = null;
        if (nodeentryentity != null) {
            for (DynamicObject node : nodeentryentity) {
                if (node.getBoolean("isnodeselected")) {
                    flowNode = node.getDynamicObject("flownode");
                    break;
                }
            }
        }
        long flowNodeId = flowNode != null
                ? flowNode.getLong("id") : 0L;
        FlowDefRoleEntityService FLOWDEFROLE_ENTITY_SERVICE = new FlowDefRoleEntityService();
        DynamicObject[] defRoleByDefNode = flowNodeId > 0L ? FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(Long.valueOf(flowNodeId)) : null;
        // The role lookup matches dealFieldDisplayItemOpen: first selected node row, then the
        // first role, skipped when the node id is 0.
        boolean reviewercanedit = false;
        long fieldId = args.getChangeSet()[0].getDataEntity().getLong("areafieldid");
        if (defRoleByDefNode != null && defRoleByDefNode.length > 0) {
            reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");

            if (reviewercanedit) {

                // When the reviewer can edit, weight, indicator score, name, evaluation type and
                // plus/minus evaluation type all become required once they are editable.
                if (fieldId == AllFieldEnum.NORAML_WEIGHT.getValue() || fieldId == AllFieldEnum.NORAML_INDICATOR_SCORE.getValue() || fieldId == AllFieldEnum.NORAML_NAME.getValue() || fieldId == AllFieldEnum.NORAML_EVALUATION_TYPE.getValue()) {
                    this.getModel().setValue("fieldmustinputitem", true, row);
                }
                if (fieldId == AllFieldEnum.PLUS_MINUS_EVALUATION_TYPE.getValue()) {
                    this.getModel().setValue("fieldmustinputitem", true, row);
                }

            }
        }
        // SUM_OSE becomes required whenever it is made editable, whatever the node's role is.
        if (fieldId == AllFieldEnum.SUM_OSE.getValue()) {
            this.getModel().setValue("fieldmustinputitem", true, row);

        }
    }

    private void dealAreaDisplayItemClose(DynamicObjectCollection subentry) {
        // Nothing is cleared here. The OK/Cancel answer is delivered to this plugin under the id
        // "closeAreadisplay".
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("closeAreadisplay", this);

        this.getView().showConfirm(ResManager.loadKDString("关闭区域显示，该区域及区域的指标均不再显示，确定关闭？", "ActivityPermissionSetFormPlugin_5", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
    }

    /**
     * Reloads the default field settings of area row `row` for the current activity or node. It
     * does this only when the area has just been shown and none of its fields are visible.
     */
    private void dealAreaDisplayItemOpen(int row) {
        String assessFormId = (String) this.getView().getPageCache().get("assessform");
        // Without an assessment form id in the page cache there is no score system to read, so
        // nothing is loaded.
        if (HRStringUtils.isEmpty(assessFormId)) {
            return;
        }
        AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
        DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE.queryScoreSystemByAssessForm(Long.parseLong(assessFormId));
        EntryGrid entryGrid = this.getControl("contentareaentry");
        // The area row's "areapageinsid" is matched against "areaconf" in the score system's
        // "areaconfentry". The loop stops at the first match, so selectAreaColls holds zero or one
        // area.
        DynamicObject selectArea = (DynamicObject) entryGrid.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").get(row);
        DynamicObjectCollection areaColls = areaForm.getDynamicObjectCollection("areaconfentry");
        DynamicObjectCollection selectAreaColls = new DynamicObjectCollection();
        for (DynamicObject area : areaColls) {
            if (area.getLong("areaconf") == selectArea.getLong("areapageinsid")) {
                selectAreaColls.add(area);
                break;
            }
        }
        AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(selectAreaColls);
        List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
        // The activity normally comes from the cached last-selected activity row. When the form is
        // opened with FromWhere "WorkFlow", a non-empty "selectAct" parameter takes its place.
        String laseSelectActRow = (String) this.getView().getPageCache().get("lastSelectActRow");
        Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
        if (!HRObjectUtils.isEmpty(FromWhere)) {
            if (FromWhere.equals("WorkFlow")) {
                String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
                if (!HRObjectUtils.isEmpty(selectAct)) {
                    laseSelectActRow = selectAct;
                }
            }
        }
        // For activity "8" or the evaluation-completed activity, areas are built without a node:
        // ids of 0 and empty role and node maps.
        if ("8".equals(laseSelectActRow) || String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(laseSelectActRow)) {
            ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls, Long.valueOf(Long.parseLong(laseSelectActRow)),
                    areaCollBO, 0L, 0L, Maps.newHashMap(), Maps.newHashMap());
            // When the score system gives nothing and the area is employee info or summary, those
            // areas are built from the assessment form instead. Only entries whose areapageid
            // equals the selected area's are kept.
            if (contentAreaEntryList.isEmpty()) {
                long selectedAreaPageId = selectArea.getLong("areapageid");
                if (selectedAreaPageId == AreaEnum.EMPINFO.getValue() || selectedAreaPageId == AreaEnum.SUM.getValue()) {
                    DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(Long.parseLong(assessFormId));
                    EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
                    ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO,
                            Long.parseLong(laseSelectActRow), 0L, 0L, Maps.newHashMap(), Maps.newHashMap());
                    long areaPageId = selectedAreaPageId;
                    contentAreaEntryList = contentAreaEntryList.stream().filter(e -> e.getAreapageId() !=null && e.getAreapageId() == areaPageId)
                            .collect(Collectors.toList());
                }
            }
        } else {
            // Any other activity needs the node entry and a cached node row; without both, the
            // list stays empty and the area's fields are left unchanged.
            DynamicObjectCollection nodeEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection
                    ("nodeentryentity");
            String laseSelectNodeRow = (String) this.getView().getPageCache().get("lastSelectNodeRow");
            if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
                // The cached node row index picks the row whose "flownode_id" is loaded through
                // FlowDefNodeEntityService. This gives the node type and id passed to
                // ContentAreaUtils.
                String lastNodeId = ((DynamicObject) nodeEntry.get(Integer.parseInt(laseSelectNodeRow))).getString("flownode_id");
                FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
                DynamicObject flowDefNodeObj = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(Long.valueOf(Long.parseLong(lastNodeId)));
                Long nodeTypeId = flowDefNodeObj.getLong("nodetype.id");
                ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls, Long.valueOf(Long.parseLong(laseSelectActRow)),
                        areaCollBO, Long.valueOf(flowDefNodeObj.getLong("id")), nodeTypeId);
                if (contentAreaEntryList.isEmpty()) {
                    long selectedAreaPageId = selectArea.getLong("areapageid");
                    if (selectedAreaPageId == AreaEnum.EMPINFO.getValue() || selectedAreaPageId == AreaEnum.SUM.getValue()) {
                        DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(Long.parseLong(assessFormId));
                        EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
                        DynamicObject[] defRole = new FlowDefRoleEntityService().getDefRoleByDefNodeId(flowDefNodeObj.getLong("id"));
                        // The role and node maps are keyed by this node's id. The role map stays
                        // empty when the node has no roles.
                        Map<Long, List<DynamicObject>> roleMap = Maps.newHashMap();
                        if (defRole != null) {
                            roleMap.put(flowDefNodeObj.getLong("id"), Arrays.asList(defRole));
                        }
                        Map<Long, DynamicObject> nodeMap = Maps.newHashMap();
                        nodeMap.put(flowDefNodeObj.getLong("id"), flowDefNodeObj);
                        ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO,
                                Long.parseLong(laseSelectActRow), nodeTypeId, flowDefNodeObj.getLong("id"), roleMap, nodeMap);
                        long areaPageId = selectedAreaPageId;
                        contentAreaEntryList = contentAreaEntryList.stream().filter(e -> e.getAreapageId() !=null && e.getAreapageId() == areaPageId)
                                .collect(Collectors.toList());
                    }
                }
            }
        }

        // Only the first entry is used. Its area display value is written to areamodifyitem before
        // "isClickActOrNode" is set, so that write goes through the normal areamodifyitem
        // handling.
        if (contentAreaEntryList != null && contentAreaEntryList.size() > 0) {
            this.getModel().setValue("areamodifyitem", contentAreaEntryList.get(0).getAreaDisplay(), row);
            List<ContentFieldEntry> contentfieldEntrys = contentAreaEntryList.get(0).getFieldEntries();

            HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
            String laseSelectNodeRow = (String) this.getView().getPageCache().get("lastSelectNodeRow");
            // Fields are sorted by seq before being written, so presets with seq 3, 1, 2 fill
            // subentry rows 0, 1, 2 with seq 1, 2, 3.
            List<ContentFieldEntry> fieldList = contentfieldEntrys.stream().sorted(Comparator.comparing(obj -> obj.getSeq()))
                    .collect(Collectors.toList());
            DynamicObjectCollection nodeEntry = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("nodeentryentity");
            if (CollectionUtils.isNotEmpty(nodeEntry)
                    && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
                String lastNodeId = ((DynamicObject) nodeEntry.get(Integer.parseInt(laseSelectNodeRow))).getString
                        ("flownode_id");
                boolean isScoreNode = false;
                if (Long.parseLong(lastNodeId) != PassNodeConstants.EVALUATION_COMPLETED
                        && Long.parseLong(lastNodeId) == PassNodeConstants.CONFIRM_PERFRESULT) {
                    DynamicObject nodeDyn = nodeHelper.queryOne(lastNodeId);
                    isScoreNode = 1732060830863766528L == nodeDyn.getLong("nodetype.id");
                }
            }
            // Under the average-weight calculation the weight field is forced hidden, read-only
            // and optional, with display setting CLOSE_CAN_OPEN. This replaces whatever the preset
            // holds.
            String scoreCalcWay = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(Long.parseLong(assessFormId)).getString("scorecalcway");
            boolean isAvgWeight = ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay);
            // The flag is on only for the loop, so these writes do not re-enter the cascades. It
            // is reset to "false" afterwards so that user edits are handled again.
            getView().getPageCache().put("isClickActOrNode", "true");
            for (int i = 0; i < fieldList.size(); i++) {
                // The four-argument setValue writes field row i under area row `row`, so field i
                // of the sorted list lands in subentry row i.
                this.getModel().setValue("areafieldid", fieldList.get(i).getAreaFieldId(), i, row);
                this.getModel().setValue("areafieldinsid", fieldList.get(i).getAreaFieldInsId(), i, row);
                if (isAvgWeight && FieldEnum.WEIGHT.getValue().equals(fieldList.get(i).getAreaFieldId())) {
                    this.getModel().setValue("fielddisplayitem", false, i, row);
                    this.getModel().setValue("fieldmodifyitem", false, i, row);
                    this.getModel().setValue("fieldmustinputitem", false, i, row);
                    this.getModel().setValue("fielddissettings", FieldDisplayEnum.CLOSE_CAN_OPEN.getValue(), i, row);
                    this.getModel().setValue("fieldupsettings", FieldUpdateEnum.NONE.getValue(), i, row);
                    this.getModel().setValue("requiredsettings", FieldRequiredEnum.NONE.getValue(), i, row);
                } else {
                    this.getModel().setValue("fielddisplayitem", fieldList.get(i).getFieldDisplay(), i, row);
                    this.getModel().setValue("fieldmodifyitem", fieldList.get(i).getFieldModify(), i, row);
                    this.getModel().setValue("fieldmustinputitem", fieldList.get(i).getFieldMustInput(), i, row);
                    this.getModel().setValue("fielddissettings", fieldList.get(i).getFieldDisplaySetting(), i, row);
                    this.getModel().setValue("fieldupsettings", fieldList.get(i).getFieldUpdateSetting(), i, row);
                    this.getModel().setValue("requiredsettings", fieldList.get(i).getFieldRequiredSetting(), i, row);
                }
                /*设置指标顺序*/
                this.getModel().setValue("fieldseq",fieldList.get(i).getSeq(), i, row);

            }
            getView().getPageCache().put("isClickActOrNode", "false");
        }
    }

}
