/*
 * Exercises plan 303's dynamic permission page. The page is built from activity cards, node cards
 * under each activity, content areas and their fields. Edits made on one node are held in the page
 * while the user moves between nodes and activities. They are written for all nodes on save and
 * read back through DynPermissionConfigService. The same page also ties the display, edit and
 * required flags of a field together, and checks the plan's modify right on save.
 */
package kd.opmc.epa.formplugin.web.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/** Plan 303's dynamic permission: an edit on one node of the target flow is kept across node switches and saved. */
class PermissionDynamicSettingPluginTest {

    private static FormView open(long permissionId) {
        // The plan id is passed as the string "303", unlike the Long activityId of the activity
        // form.
        return PermissionPages.open("epa_permissionsetting", new PermissionDynamicSettingPlugin(), "executeschemeId", "303",
            "BATCH_SETTING", false, "processpermsetting", permissionId, "status", "EDIT");
    }

    @Test
    void anEditOnTheAuditNodeIsSavedWithTheOtherNodes() {
        long permissionId = PermissionPages.seed("epa_permissionsetting");
        FormView form = open(permissionId);
        form.fireRowClick("actentryentity", 0);
        form.fireRowClick("nodeentryentity", 1);
        // on 审核 the indicator name is no longer editable
        form.fireRowClick("contentareaentry", 1);
        // Clearing edit on a field also clears required, since a required field must be editable.
        form.getModel().setValue("fieldmodifyitem", false, 0);
        assertEquals(false, form.getModel().getValue("fieldmustinputitem", 0));
        // Switching back to node 0 shows that field still editable, so the node 1 edit did not
        // leak into node 0.
        form.fireRowClick("nodeentryentity", 0);
        assertEquals(true, form.getModel().getEntryEntity("contentareaentry").get(1)
            .getDynamicObjectCollection("contentfieldentry").get(0).get("fieldmodifyitem"));
        // on the evaluation's 评分 node 总分 shows all scores instead of this node's
        form.fireRowClick("actentryentity", 1);
        // On the evaluation card the preset scope is 1412. Picking score area 1411 replaces it,
        // and that value is checked after the save.
        assertEquals(1412L, form.getModel().getValue("scope", 0));
        form.getModel().setValue("scoreshowarea", 1411L, 0);
        // The save runs from another activity card, so the edits made on other cards must be kept,
        // not only the visible one.
        form.fireRowClick("actentryentity", 0);
        form.invokeOperation("donothing_savepermission");

        DynamicPermissionConfigVO saved = new DynPermissionConfigService().getDynamicPermissions(permissionId, null);
        List<ContentAreaEntry> audit = saved.getContentAreaEntriesMap().get(1102L);
        // 1102 is the audit node's key: its area 1 field is saved as not editable. Node 1101 keeps
        // true, and scope node 1201 keeps score area 1411.
        assertEquals(false, audit.get(1).getFieldEntries().get(0).getFieldModify());
        assertEquals(true, saved.getContentAreaEntriesMap().get(1101L).get(1).getFieldEntries().get(0).getFieldModify());
        assertEquals(1411L, saved.getScopeAreaEntriesMap().get(1201L).get(0).getScoreShowAreaId());
        assertTrue(form.getRecords().contains("epa_permissionsetting: showSuccessNotification 保存成功"));
    }

    @Test
    void theSaveNeedsTheSchemesModifyRight() {
        long permissionId = PermissionPages.seed("epa_permissionsetting");
        FormView form = open(permissionId);
        // User 6 has no grant, so the save is refused with the plan's modify-right message.
        RequestContext.set(6L, 10L);
        form.invokeOperation("donothing_savepermission");

        assertTrue(form.getRecords().contains("epa_permissionsetting: showErrorNotification 无“考核计划”的“修改”权限，请联系管理员。"));
    }

    @Test
    void theFieldFlagsFollowEachOther() {
        FormView form = open(PermissionPages.seed("epa_permissionsetting"));
        form.fireRowClick("actentryentity", 0);
        form.fireRowClick("contentareaentry", 1);
        // a hidden field can be neither edited nor required; a required one is shown and editable
        form.getModel().setValue("fielddisplayitem", false, 0);
        assertEquals(false, form.getModel().getValue("fieldmodifyitem", 0));
        assertEquals(false, form.getModel().getValue("fieldmustinputitem", 0));
        form.getModel().setValue("fieldmustinputitem", true, 0);
        assertEquals(true, form.getModel().getValue("fielddisplayitem", 0));
        assertEquals(true, form.getModel().getValue("fieldmodifyitem", 0));
    }

    @Test
    void anAreaShownAgainTakesThePresetEditFlag() {
        FormView form = open(PermissionPages.seed("epa_permissionsetting"));
        form.fireRowClick("actentryentity", 0);
        form.fireRowClick("contentareaentry", 0);
        // the employee area is shown but not editable
        form.getModel().setValue("areadisplayitem", false, 0);
        form.answer(MessageBoxResult.Yes);
        form.getModel().setValue("areadisplayitem", true, 0);

        assertEquals(false, form.getModel().getValue("areamodifyitem", 0));
    }

    @Test
    void pickingAFlowAfterClearingItBuildsItsNodeCards() {
        FormView form = open(PermissionPages.seed("epa_permissionsetting"));
        form.fireRowClick("actentryentity", 0);
        // Clearing the workflow first forces a full rebuild of the node cards when flow 91 is
        // picked again.
        form.getModel().setValue("workflow", null);
        form.getModel().setValue("workflow", "91");

        assertEquals(2, form.getModel().getEntryEntity("nodeentryentity").size());
    }
}
