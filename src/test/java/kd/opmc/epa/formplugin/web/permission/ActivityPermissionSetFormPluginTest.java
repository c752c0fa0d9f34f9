/*
 * Exercises the activity permission page opened from the process page for activity 101. Each case
 * seeds plan 303's preset permission through PermissionPages and opens the form with custom
 * parameters. It then clicks card rows, edits area and field flags, and answers the confirmation
 * box. Saved results are read back through DynPermissionConfigService, and refusals are checked in
 * the form's records. The same save operation needs a right that the current user must hold.
 */
package kd.opmc.epa.formplugin.web.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;

/** Activity 101's dynamic permission from the process page: closing an area's display clears its fields, and the save needs the right. */
class ActivityPermissionSetFormPluginTest {

    /**
     * Extra seed rows: a grant to user 5 on epa_activity, and an evaluation object of activity 101
     * on formulateflow 91. The first assertion below ties that object to the locked grids.
     */
    private static final String RIGHT = """
        {"perm_grant": [{"id": 11, "user": 5, "entity": "epa_activity", "permitem": "41QGUMQT=JKC"}],
         "epa_actevalobj": [{"id": 401, "activity": 101, "assessstaus": "20", "assessnode": 1, "formulateflow": 91, "evalfinishtype": "10"}]}
        """;

    /**
     * Only the permission id varies between cases. The form is always opened in EDIT status for
     * activity 101, with FromWhere set to Process.
     */
    private static FormView open(long permissionId) {
        return PermissionPages.open("epa_act_permissionsetting", new ActivityPermissionSetFormPlugin(), "status", "EDIT",
            "BATCH_SETTING", false, "processpermsetting", permissionId, "activityId", 101L, "FromWhere", "Process");
    }

    @Test
    void aClosedAreaIsSavedWithItsFieldsHidden() {
        // Only this case seeds RIGHT, so only here does user 5 hold the grant the save asks for.
        long permissionId = PermissionPages.seed("epa_act_permissionsetting", RIGHT);
        FormView form = open(permissionId);
        form.fireRowClick("actentryentity", 0);
        // an object of the activity is on the target flow, so the grids are locked
        assertTrue(form.getRecords().contains("epa_act_permissionsetting: setEnable false contentareaentry"));

        // Node row 1 and area row 1 are picked before the display flag is cleared, so the change
        // lands on node 1102's second area, which is read back below.
        form.fireRowClick("nodeentryentity", 1);
        form.fireRowClick("contentareaentry", 1);
        form.getModel().setValue("areadisplayitem", false, 1);
        // Clearing an area's display asks for confirmation, and the change only takes effect after
        // Yes.
        form.answer(MessageBoxResult.Yes);
        form.invokeOperation("donothing_savepermission");

        // The saved configuration is reloaded from storage rather than from the form, so these
        // assertions prove the save wrote the data.
        ContentAreaEntry indicators = new DynPermissionConfigService().getDynamicPermissions(permissionId, null)
            .getContentAreaEntriesMap().get(1102L).get(1);
        assertEquals(false, indicators.getAreaDisplay());
        // Hiding the area also hides its first field, and the save keeps that hidden flag.
        assertEquals(false, indicators.getFieldEntries().get(0).getFieldDisplay());
        assertTrue(form.getRecords().contains("epa_act_permissionsetting: showSuccessNotification 保存成功"));
    }

    @Test
    void theSaveNeedsThePermissionRight() {
        FormView form = open(PermissionPages.seed("epa_act_permissionsetting"));
        // The first argument is the user id, as the lock owner check in
        // ExecuteSchemeBatchAddPluginTest shows. User 6 holds no grant, so the save is refused.
        RequestContext.set(6L, 10L);
        form.invokeOperation("donothing_savepermission");

        assertTrue(form.getRecords().contains("epa_act_permissionsetting: showErrorNotification 无“权限修改”权限，请联系管理员。"));
    }

    @Test
    void anAreaShownAgainTakesThePresetEditFlag() {
        FormView form = open(PermissionPages.seed("epa_act_permissionsetting"));
        form.fireRowClick("actentryentity", 0);
        form.fireRowClick("contentareaentry", 0);
        // the employee area is shown but not editable
        form.getModel().setValue("areadisplayitem", false, 0);
        form.answer(MessageBoxResult.Yes);
        // After hide and show, the edit flag comes back false, the preset value for this area,
        // rather than staying cleared or turning true.
        form.getModel().setValue("areadisplayitem", true, 0);

        assertEquals(false, form.getModel().getValue("areamodifyitem", 0));
    }

    @Test
    void pickingAFlowAfterClearingItBuildsItsNodeCards() {
        FormView form = open(PermissionPages.seed("epa_act_permissionsetting"));
        form.fireRowClick("actentryentity", 0);
        form.getModel().setValue("workflow", null);
        // The workflow is cleared first, so re-picking flow 91 rebuilds its node cards from
        // scratch; the two cards expected are 91's nodes.
        form.getModel().setValue("workflow", "91");

        assertEquals(2, form.getModel().getEntryEntity("nodeentryentity").size());
    }

    @Test
    void clearingTheScoreAreaClearsTheScope() {
        FormView form = open(PermissionPages.seed("epa_act_permissionsetting"));
        form.fireRowClick("actentryentity", 1);
        // Card row 1 is the evaluation, which has a score area; clearing it must also clear the
        // scope.
        form.getModel().setValue("scoreshowarea", null, 0);

        assertNull(form.getModel().getValue("scope", 0));
    }
}
