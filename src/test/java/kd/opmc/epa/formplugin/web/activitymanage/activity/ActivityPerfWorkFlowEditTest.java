/*
 * Tests the workflow edit plug-in on page 51 of activity 101. Opening sets tab visibility and
 * custom names from the entry rows and embeds the node template with an init map taken from each
 * node's `isshow`. Saving is refused while an enabled flow is unpublished, with no node or key
 * node chosen, or without the cached dynamic permission. A successful save stores the entries and
 * refreshes the activity page, and copying an evaluation flow duplicates its process definitions.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.ActSeed;

class ActivityPerfWorkFlowEditTest {

    /**
     * Lists the `isshow` values in entry order.
     */
    private static List<Boolean> shown(DynamicObject workflow) {
        return workflow.getDynamicObjectCollection("entryentity").stream().map(r -> r.getBoolean("isshow")).toList();
    }

    @Test
    void showsTheNodesOfTheWorkflowAndSavesItOnceItsFlowsArePublished() {
        FormView page = PerfSeed.page();
        // Target and summary are hidden and evaluation and result are shown, matching the `isshow`
        // of nodes 1, 5, 4 and 8. The init map repeats those flags keyed by node id.
        for (String line : new String[] {"setVisible false targettab", "setVisible true evaltab", "setVisible false sumtab",
            "setVisible true resulttab", "setValue evalcustomname = 上级评估", "setVisible false perfinterview,checkbox6",
            "showForm epa_activity_nodetpl InContainer in customcontrolap EDIT {epaworkflowtype=10, "
                + "checkBoxInitMap={\"1\":false,\"4\":true,\"5\":false,\"6\":false,\"8\":true}, activity.id=101}"}) {
            assertTrue(ActSeed.has(page, "epa_perfworkflow: " + line), line);
        }
        page.fireClick("save");
        // Flow 62 has publish status "10" in `ROWS`, so the save click is refused.
        assertTrue(ActSeed.has(page, "epa_perfworkflow: showErrorNotification 子流程“评估流程B”未发布，请先发布。"));
        assertTrue(ActSeed.has(page, "epa_perfworkflow: save.click cancelled"));

        // Reseeding 62 with status "20" lets the next click through; only the earlier click stays
        // recorded as cancelled.
        Store.seed("{\"pbs_workflow\": [{\"id\": 62, \"name\": \"评估流程B\", \"workflowtype\": \"2\", \"publishstatus\": \"20\"}]}");
        page.getModel().setValue("checkbox3", true);
        page.fireClick("save");
        page.invokeOperation("save");
        assertEquals(1, page.getRecords().stream().filter(r -> r.endsWith("save.click cancelled")).count());
        assertTrue(ActSeed.has(page, "epa_perfworkflow: save done"));
        assertTrue(ActSeed.has(page, "epa_activity: invokeOperation refresh"));
        // The stored workflow now shows the seq 3 row, because `checkbox3` was ticked before
        // saving.
        assertEquals(List.of(false, true, true, false, true), shown(Store.row("epa_perfworkflow", 51L)));
    }

    @Test
    void refusesASaveWithoutNodesOrKeyNodesOrPermissionData() {
        FormView page = PerfSeed.page();
        page.getModel().setValue("checkbox2", false);
        page.getModel().setValue("checkbox5", false);
        page.fireClick("save");
        assertTrue(ActSeed.has(page, "epa_perfworkflow: showTipNotification 请选择“绩效业务活动”。"));

        page.getModel().setValue("checkbox5", true);
        page.fireClick("save");
        assertTrue(ActSeed.has(page, "epa_perfworkflow: showTipNotification 绩效流程中缺少关键活动：“绩效评估”、“结果汇总”，2个业务活动至少保留一个。"));

        // Without the cached permission key, the save operation answers with a processing tip and
        // is cancelled.
        page.getPageCache().remove(ActivityPerfWorkFlowEdit.DYNAMIC_PERMISSION_CACHE_KEY);
        page.invokeOperation("save");
        assertTrue(ActSeed.has(page, "epa_perfworkflow: showTipNotification 数据处理中，请稍后。"));
        assertTrue(ActSeed.has(page, "epa_perfworkflow: save cancelled"));
    }

    @Test
    void copiesEveryProcessDefinitionOfAFlow() {
        // Flow 61 owns process definitions 81 and 82.
        FormView page = PerfSeed.page("""
            {"pbs_workflow": [{"id": 61, "name": "评估流程A", "workflowtype": "2", "publishstatus": "20",
               "entryentity": [{"flowdefproc": 81}, {"flowdefproc": 82}]},
               {"id": 62, "name": "评估流程B", "workflowtype": "2", "publishstatus": "10", "entryentity": [{"flowdefproc": 83}]}],
             "pbs_flowdefproc": [{"id": 81}, {"id": 82}, {"id": 83}]}""");
        page.fireTabSelected("activitycontenttabap", "evaltab");
        // Copying card row 0 adds one workflow (2 + 1 = 3) and its two definitions (3 + 2 = 5).
        page.fireCustomEvent("moreopap", "click", "{\"eventArgs\": \"copy\", \"rk\": 0}");

        assertEquals(5, Store.load("pbs_flowdefproc", null, null).size());
        assertEquals(3, Store.load("pbs_workflow", null, null).size());
    }
}
