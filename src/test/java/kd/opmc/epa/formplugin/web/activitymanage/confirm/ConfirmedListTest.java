/*
 * Tests the list of objects whose confirmation is finished, seeded with both confirming and
 * completed data. Completed rows show their confirmed level and assessment start and end times,
 * and confirming object 404 is absent. The operation hyperlink opens a row's confirm record
 * modally. Refresh updates both tab counts on the parent activity page, but fails for a user
 * without the process permission.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class ConfirmedListTest {

    @Test
    void listsTheCompletedObjectsWithTheirConfirmTimesAndCountsTheTabs() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.CONFIRMING, ConfirmSeed.DONE);
        ListView list = ConfirmSeed.list(new ConfirmedList());
        assertTrue(list.getRecords().stream().anyMatch(r -> r.startsWith("epa_actevalobj: row 410:") && r.contains("cflop=优秀")
            && r.contains("assessstarttime=2024-12-09 10:00:00") && r.contains("assessendtime=2024-12-09 11:30:00")));
        // 404 is still confirming, so the list leaves it out.
        assertTrue(list.getRecords().stream().noneMatch(r -> r.startsWith("epa_actevalobj: row 404:")));

        // Row 0 is object 410, the only completed object.
        list.fireHyperLink("operation", 0);
        assertTrue(ConfirmSeed.has(list, "epa_actevalobj: showForm epa_confirmrecordtpl Modal {actevalobj=410}"));
        list.invokeOperation("refresh");
        FormView page = (FormView) list.getParentView();
        // Refresh recounts both tabs on the parent page: five confirming and one completed.
        assertTrue(ConfirmSeed.has(page, "epa_activity: confirmingap.setText(确认中（5）)"));
        assertTrue(ConfirmSeed.has(page, "epa_activity: confirmedap.setText(已完成（1）)"));
    }

    @Test
    void aUserWithoutTheProcessPermissionCannotRefresh() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.DONE);
        ListView list = ConfirmSeed.list(new ConfirmedList());
        // Set after the list opens, so only refresh runs under user 21, who lacks the process
        // permission.
        RequestContext.set(21L, 10L);
        list.invokeOperation("refresh");
        assertTrue(ConfirmSeed.has(list, "epa_actevalobj: showErrorNotification 无“epa_activity”的“执行过程管理”权限，请联系管理员。"));
    }
}
