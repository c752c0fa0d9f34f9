/*
 * Drives a form that edits per-node content permissions: for each node key it keeps a list of area
 * rows (contentareaentry), each with nested field rows (contentfieldentry), that say what is
 * displayed, modifiable or required. savePermissionSettingCache turns the configuration VO into a
 * JSON map in the page cache under "contentAreaPageCache", keyed by node id as a string, each
 * value a serialized area list. dealFirstNodePermissionSet fills the grid straight from the VO and
 * dealOtherNodePermissionSet fills it from that cache. saveLastPermissSetting writes the grid back
 * under the node just left, and may also save the scope grid under "evalulatescope". The close
 * hooks ask before unsaved changes are discarded in add-new status.
 */
package kd.opmc.epa.formplugin.web.permission;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * Form plugin that also implements row-click and F7-select listener interfaces; this class works
 * mostly through page-cache strings, so every cache key read here must first be written by one of
 * these methods or by other code of the form.
 */
public final class PermissionDynamicSettingPlugin extends HRDataBaseEdit implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * Rebuilds both grids for a node from the cached JSON map, so the node's edits survive
     * switching away and back; nothing changes if the map has no entry for that node.
     */
    private void dealOtherNodePermissionSet(Long nodeId) {
        // The cache value is a JSON object whose values are serialized strings, so it is parsed
        // into a plain String-to-String map before lookup.
        String selectMapString = this.getView().getPageCache().get("contentAreaPageCache");
        Map<String, String> permissMap = (Map) JSON.parseObject(selectMapString, Map.class);
        if (permissMap.get(String.valueOf(nodeId)) != null) {
            // Deserializing needs the area entry's own DynamicObjectType so the nested
            // contentfieldentry rows are rebuilt with the right properties.
            Object[] areaColl = DynamicObjectSerializeUtil.deserialize(permissMap.get(String.valueOf(nodeId)), this.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").getDynamicObjectType());
            // Rows are sorted by areaseq before insertion, e.g. cached seqs 3,1,2 become grid rows
            // 0,1,2 holding seqs 1,2,3, whatever order they were serialized in.
            List<Object> areaList = (List) Arrays.stream(areaColl).sorted(Comparator.comparing((obj) -> {
                return ((DynamicObject) obj).getInt("areaseq");
            })).collect(Collectors.toList());
            if (areaColl != null && areaList.size() > 0) {
                // Existing area rows (and their field rows) are removed first so the grid holds
                // only this node's areas.
                this.getModel().deleteEntryData("contentareaentry");

                for (int i = 0; i < areaList.size(); ++i) {
                    // Because the grid was emptied, the new row index equals the loop index, so i
                    // doubles as the parent row for the sub-entry calls.
                    int parentRow = i;
                    DynamicObject area = (DynamicObject) areaList.get(i);
                    int row = this.getModel().createNewEntryRow("contentareaentry");
                    this.getModel().setValue("areapageid", area.getLong("areapageid"), row);
                    this.getModel().setValue("areapageinsid", area.getLong("areapageinsid"), row);
                    this.getModel().setValue("areapageinsname", area.getString("areapageinsname"), row);
                    this.getModel().setValue("areadisplayitem", area.getBoolean("areadisplayitem"), row);
                    this.getModel().setValue("areamodifyitem", area.getBoolean("areamodifyitem"), row);
                    this.getModel().setValue("displaysettings", area.getString("displaysettings"), row);
                    this.getModel().setValue("updatesettings", area.getString("updatesettings"), row);
                    this.getModel().setValue("areaseq", area.getInt("areaseq"), row);
                    IEntryOperate entryOperate = this.getModel();
                    // Making the new area row current is required: deleteEntryData and
                    // createNewEntryRow on "contentfieldentry" act on the sub-entry of the current
                    // parent row.
                    entryOperate.setEntryCurrentRowIndex("contentareaentry", parentRow);
                    DynamicObjectCollection fieldColls = area.getDynamicObjectCollection("contentfieldentry");
                    List<DynamicObject> fieldList = (List) fieldColls.stream().sorted(Comparator.comparing((obj) -> {
                        return obj.getInt("fieldseq");
                    })).collect(Collectors.toList());
                    // Clears any field rows the new parent row may already have before the sorted
                    // field list is copied in.
                    entryOperate.deleteEntryData("contentfieldentry");

                    for (int sub = 0; sub < fieldList.size(); ++sub) {
                        int subRow = entryOperate.createNewEntryRow("contentfieldentry");
                        // The four-argument setValue names both the field row and the parent area
                        // row, so each value lands under the right area whichever row is current.
                        this.getModel().setValue("areafieldid", fieldList.get(sub).getLong("areafieldid"), subRow, parentRow);
                        this.getModel().setValue("areafieldinsid", fieldList.get(sub).getLong("areafieldinsid"), subRow, parentRow);
                        this.getModel().setValue("areafieldname", fieldList.get(sub).getString("areafieldname"), subRow, parentRow);
                        this.getModel().setValue("fielddisplayitem", fieldList.get(sub).getBoolean("fielddisplayitem"), subRow, parentRow);
                        this.getModel().setValue("fieldmodifyitem", fieldList.get(sub).getBoolean("fieldmodifyitem"), subRow, parentRow);
                        this.getModel().setValue("fieldmustinputitem", fieldList.get(sub).getBoolean("fieldmustinputitem"), subRow, parentRow);
                        this.getModel().setValue("fielddissettings", fieldList.get(sub).getString("fielddissettings"), subRow, parentRow);
                        this.getModel().setValue("fieldupsettings", fieldList.get(sub).getString("fieldupsettings"), subRow, parentRow);
                        this.getModel().setValue("requiredsettings", fieldList.get(sub).getString("requiredsettings"), subRow, parentRow);
                        this.getModel().setValue("fieldseq", fieldList.get(sub).getInt("fieldseq"), subRow, parentRow);
                    }
                }
            }

        }
    }

    /**
     * Fills the grids from the VO for the given node, sorting areas and their fields by seq as
     * dealOtherNodePermissionSet does; with no areas for the node it returns and leaves the grid
     * as it was.
     */
    private void dealFirstNodePermissionSet(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long nodeId) {
        List<ContentAreaEntry> firstContenAreaEntrys = dynamicPermissionConfigVO.getContentAreaEntriesMap().get(nodeId);
        if (CollectionUtils.isEmpty(firstContenAreaEntrys)) {
            return;
        }
        // Sorts the VO's own list in place, so the stored order changes too.
        firstContenAreaEntrys.sort(Comparator.comparingInt(ContentAreaEntry::getSeq));
        // Clearing the entry collection directly resets the area rows before new ones are created
        // from index 0.
        this.getModel().getEntryEntity("contentareaentry").clear();

        for (int parentRow = 0; parentRow < firstContenAreaEntrys.size(); ++parentRow) {
            int row = this.getModel().createNewEntryRow("contentareaentry");
            this.getModel().setValue("areapageid", firstContenAreaEntrys.get(parentRow).getAreapageId(), row);
            this.getModel().setValue("areapageinsid", firstContenAreaEntrys.get(parentRow).getAreapageInsId(), row);
            this.getModel().setValue("areapageinsname", firstContenAreaEntrys.get(parentRow).getAreapageInsname(), row);
            this.getModel().setValue("areadisplayitem", firstContenAreaEntrys.get(parentRow).getAreaDisplay(), row);
            this.getModel().setValue("areamodifyitem", firstContenAreaEntrys.get(parentRow).getAreaModify(), row);
            this.getModel().setValue("displaysettings", firstContenAreaEntrys.get(parentRow).getAreaDisplaySetting(), row);
            this.getModel().setValue("updatesettings", firstContenAreaEntrys.get(parentRow).getAreaUpdateSetting(), row);
            this.getModel().setValue("areaseq", firstContenAreaEntrys.get(parentRow).getSeq(), row);
            IEntryOperate entryOperate = this.getModel();
            // Same ordering rule as in dealOtherNodePermissionSet: the area row must be current
            // before its field sub-entry is cleared and refilled.
            entryOperate.setEntryCurrentRowIndex("contentareaentry", parentRow);
            entryOperate.deleteEntryData("contentfieldentry");
            List<ContentFieldEntry> contentFieldEntries = firstContenAreaEntrys.get(parentRow).getFieldEntries();
            contentFieldEntries.sort(Comparator.comparingInt(ContentFieldEntry::getSeq));
            if (contentFieldEntries != null && contentFieldEntries.size() > 0) {
                for (int sub = 0; sub < contentFieldEntries.size(); ++sub) {
                    int subRow = entryOperate.createNewEntryRow("contentfieldentry");
                    this.getModel().setValue("areafieldid", contentFieldEntries.get(sub).getAreaFieldId(), subRow, parentRow);
                    this.getModel().setValue("areafieldinsid", contentFieldEntries.get(sub).getAreaFieldInsId(), subRow, parentRow);
                    this.getModel().setValue("areafieldname", contentFieldEntries.get(sub).getAreaFieldName(), subRow, parentRow);
                    this.getModel().setValue("fielddisplayitem", contentFieldEntries.get(sub).getFieldDisplay(), subRow, parentRow);
                    this.getModel().setValue("fieldmodifyitem", contentFieldEntries.get(sub).getFieldModify(), subRow, parentRow);
                    this.getModel().setValue("fieldmustinputitem", contentFieldEntries.get(sub).getFieldMustInput(), subRow, parentRow);
                    this.getModel().setValue("fielddissettings", contentFieldEntries.get(sub).getFieldDisplaySetting(), subRow, parentRow);
                    this.getModel().setValue("fieldupsettings", contentFieldEntries.get(sub).getFieldUpdateSetting(), subRow, parentRow);
                    this.getModel().setValue("requiredsettings", contentFieldEntries.get(sub).getFieldRequiredSetting(), subRow, parentRow);
                    this.getModel().setValue("fieldseq", contentFieldEntries.get(sub).getSeq(), subRow, parentRow);
                }
            }
        }
    }

    /**
     * Builds the starting cache from the VO: one entry per node id, each value the node's area
     * rows (with nested field rows) serialized against the form's area entry type.
     */
    private void savePermissionSettingCache(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
        Map<String, String> permissMap = Maps.newHashMapWithExpectedSize(16);
        // permobj is only a factory for area objects of the right type; it is never saved here.
        DynamicObject permobj = BusinessDataServiceHelper.newDynamicObject("epa_permissionsetting");

        for (Map.Entry<Long, List<ContentAreaEntry>> entry : dynamicPermissionConfigVO.getContentAreaEntriesMap().entrySet()) {
            List<DynamicObject> areaList = new ArrayList(10);
            DynamicObjectCollection contentareaColl = permobj.getDynamicObjectCollection("contentareaentry");
            List<ContentAreaEntry> contentAreaEntry = entry.getValue();

            for (ContentAreaEntry contentArea : contentAreaEntry) {
                // The collection is cleared before each addNew, so it holds at most one row at a
                // time; areaList keeps every area object for serialization.
                contentareaColl.clear();
                DynamicObject area = contentareaColl.addNew();
                area.set("areapageid", contentArea.getAreapageId());
                area.set("areapageinsid", contentArea.getAreapageInsId());
                area.set("areapageinsname", contentArea.getAreapageInsname());
                area.set("areadisplayitem", contentArea.getAreaDisplay());
                area.set("areamodifyitem", contentArea.getAreaModify());
                area.set("displaysettings", contentArea.getAreaDisplaySetting());
                area.set("updatesettings", contentArea.getAreaUpdateSetting());
                area.set("areaseq", contentArea.getSeq());
                List<ContentFieldEntry> fieldEntries = contentArea.getFieldEntries();
                // Each new area has its own field collection, cleared so only this VO entry's
                // fields are copied.
                DynamicObjectCollection contentfieldColl = area.getDynamicObjectCollection("contentfieldentry");
                contentfieldColl.clear();

                for (ContentFieldEntry fieldEntry : fieldEntries) {
                    DynamicObject field = contentfieldColl.addNew();
                    field.set("areafieldid", fieldEntry.getAreaFieldId());
                    field.set("areafieldinsid", fieldEntry.getAreaFieldInsId());
                    field.set("areafieldname", fieldEntry.getAreaFieldName());
                    field.set("fielddisplayitem", fieldEntry.getFieldDisplay());
                    field.set("fieldmodifyitem", fieldEntry.getFieldModify());
                    field.set("fieldmustinputitem", fieldEntry.getFieldMustInput());
                    field.set("fielddissettings", fieldEntry.getFieldDisplaySetting());
                    field.set("fieldupsettings", fieldEntry.getFieldUpdateSetting());
                    field.set("requiredsettings", fieldEntry.getFieldRequiredSetting());
                    field.set("fieldseq", fieldEntry.getSeq());
                }

                areaList.add(area);
            }

            // Serializing against the view's contentareaentry type keeps the string readable by
            // the deserialize call in dealOtherNodePermissionSet.
            String areaListStr = DynamicObjectSerializeUtil.serialize(areaList.toArray(), this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").getDynamicObjectType());
            permissMap.put(String.valueOf(entry.getKey()), areaListStr);
        }

        // The whole map replaces the cache value, dropping any earlier per-node entries.
        String selectActMap = JSON.toJSONString(permissMap);
        this.getView().getPageCache().put("contentAreaPageCache", selectActMap);
    }

    /**
     * Saves the grid being left under the node key it belongs to, before another node is shown;
     * lastSelectActStr, when not null, decides that key and overrides the lastNodeKey argument.
     */
    private void saveLastPermissSetting(String lastSelectActStr, String lastNodeKey) {
        if (lastSelectActStr != null) {
            // Two fixed keys are used as they stand; any other non-null value takes the key from
            // the node grid.
            if ("8".equals(lastSelectActStr)) {
                lastNodeKey = "8";
            } else if (String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(lastSelectActStr)) {
                lastNodeKey = String.valueOf(PassNodeConstants.EVALUATION_COMPLETED);
            } else {
                DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
                // The row index of the previously selected node comes from the page cache and
                // defaults to "0", i.e. the first node row.
                String laseSelectNodeRow = this.getView().getPageCache().get("lastSelectNodeRow");
                if (ObjectUtils.isEmpty(laseSelectNodeRow)) {
                    laseSelectNodeRow = "0";
                }

                if (CollectionUtils.isNotEmpty(nodeEntry)) {
                    // The key is the node row's flownode id as a string, matching the map keys
                    // written by savePermissionSettingCache.
                    String lastNodeId = ((DynamicObject) nodeEntry.get(Integer.parseInt(laseSelectNodeRow))).getString("flownode.id");
                    lastNodeKey = lastNodeId;
                }
            }
        }

        // Without a key there is nowhere to store the rows, so nothing is cached.
        if (!HRStringUtils.isNotEmpty(lastNodeKey)) {
            return;
        }
        DynamicObjectCollection lastSelectColls = this.getModel().getEntryEntity("contentareaentry");
        String selectMapString = this.getView().getPageCache().get("contentAreaPageCache");
        Map newmap = (Map) JSON.parseObject(selectMapString, Map.class);
        // Only this node's entry is replaced; other nodes' cached rows stay in the map.
        newmap.put(lastNodeKey, DynamicObjectSerializeUtil.serialize(lastSelectColls.toArray(), lastSelectColls.getDynamicObjectType()));
        String selectActMap = JSON.toJSONString(newmap);
        this.getView().getPageCache().put("contentAreaPageCache", selectActMap);
        // The scope grid is cached too unless the cached "lastSelectActRow" is exactly "1".
        if (!"1".equals(getPageCache().get("lastSelectActRow"))) {
            this.cacheLastNodeScopePermissionsInfo(lastNodeKey);
        }

    }

    /**
     * Does for scopeareaentry what saveLastPermissSetting does for areas: puts the current rows,
     * serialized, under the node key in the "evalulatescope" JSON map and writes the map back.
     */
    private void cacheLastNodeScopePermissionsInfo(String lastNodeKey) {
        DynamicObjectCollection lastSelectColls = this.getModel().getEntryEntity("scopeareaentry");
        String selectMapString = this.getView().getPageCache().get("evalulatescope");
        Map newmap = (Map) JSON.parseObject(selectMapString, Map.class);
        newmap.put(lastNodeKey, DynamicObjectSerializeUtil.serialize(lastSelectColls.toArray(), this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType()));
        String selectActMap = JSON.toJSONString(newmap);
        this.getView().getPageCache().put("evalulatescope", selectActMap);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Reply to the prompt shown when an area's display flag is turned off: Yes clears all
        // rights below it, No turns display back on.
        if ("closeAreadisplay".equals(evt.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                DynamicObjectCollection subentry = this.getModel().getEntryEntity("contentfieldentry");
                // Without a row index this targets the current area row.
                this.getModel().setValue("areamodifyitem", false);
                EntryGrid areaGridCb = (EntryGrid) this.getControl("contentareaentry");
                int[] selectRowsCb = areaGridCb != null ? areaGridCb.getSelectRows() : null;
                // The field rows are written under the first selected area row, or row 0 when the
                // grid is missing or nothing is selected.
                int areaRowCb = selectRowsCb != null && selectRowsCb.length > 0 ? selectRowsCb[0] : 0;
                // "isClickActOrNode" is "true" only while the loop below resets the field flags,
                // then goes back to "false".
                this.getView().getPageCache().put("isClickActOrNode", "true");

                for (int i = 0; i < subentry.size(); ++i) {
                    this.getModel().setValue("fielddisplayitem", false, i, areaRowCb);
                    this.getModel().setValue("fieldmodifyitem", false, i, areaRowCb);
                    this.getModel().setValue("fieldmustinputitem", false, i, areaRowCb);
                }

                // One refresh of the field grid after all rows are reset.
                this.getView().getPageCache().put("isClickActOrNode", "false");
                this.getView().updateView("contentfieldentry");
            } else {
                // Choosing No undoes the uncheck that raised the prompt.
                this.getModel().setValue("areadisplayitem", true);
            }

        } else if ("changeConfirm".equals(evt.getCallBackId()) && MessageBoxResult.Yes == evt.getResult()) {
            // Clearing "isModify" and setting "changeConfirm" to "1" makes beforeClosed skip its
            // prompt, so the close below goes through.
            this.getView().getPageCache().remove("isModify");
            this.getView().getPageCache().put("changeConfirm", "1");
            this.getView().getPageCache().saveChanges();
            this.getView().close();
        }

    }

    /**
     * Sets the caption before the form opens: in batch mode the scheme card name, otherwise
     * "{scheme name}-权限设置" read from the execute scheme; with neither the caption is empty.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        String executeschemeId = (String) formShowParameter.getCustomParam("executeschemeId");
        Object isBatch = formShowParameter.getCustomParam("BATCH_SETTING");
        String title = "";
        // The BATCH_SETTING parameter must equal Boolean true; any other value falls through to
        // the scheme-id branch.
        if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {
            String schemeCardName = (String) formShowParameter.getCustomParam("schemeCardName");
            title = (new LocaleString(schemeCardName)).getLocaleValue();
        } else if (StringUtils.isNotBlank(executeschemeId)) {
            ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
            // Only the name of the queried scheme is used here.
            DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne("id,name,timetag,assessform,perfworkflow,perfworkflow.flowentry", Long.valueOf(executeschemeId));
            title = ResManager.loadKDString("{0}-权限设置", "PermissionDynamicSettingPlugin_7", "opmc-epa-formplugin", new Object[]{executescheme.getString("name")});
        }

        formShowParameter.setCaption(title);
    }

    /**
     * Stops a close in add-new status while the cache says there are changes, unless the user
     * already confirmed leaving.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String close = (String) this.getView().getPageCache().get("changeConfirm");
        String isModify = (String) this.getView().getPageCache().get("isModify");
        // isModify must parse as "true"; an absent or other value lets the form close at once.
        if (isModify != null && Boolean.parseBoolean(isModify) && !"1".equals(close) && OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
            // Custom button labels: Cancel returns to editing, Yes exits; only Yes is acted on in
            // confirmCallBack.
            Map<Integer, String> btnNameMaps = new HashMap(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "PermissionDynamicSettingPlugin_8", "opmc-epa-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "PermissionDynamicSettingPlugin_9", "opmc-epa-formplugin", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，确定不保存直接退出？\r\n如果不保存，将丢失这些更改。", "PermissionDynamicSettingPlugin_11", "opmc-epa-formplugin", new Object[0]);
            // translated resources may carry the line break as literal "\r\n" text
            msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
            // The "changeConfirm" callback id routes the answer to the matching branch of
            // confirmCallBack, which closes the view again.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeConfirm", this);
            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            // This close is always cancelled; a Yes answer triggers a new close that passes the
            // check.
            e.setCancel(Boolean.TRUE);
        }

    }

}
