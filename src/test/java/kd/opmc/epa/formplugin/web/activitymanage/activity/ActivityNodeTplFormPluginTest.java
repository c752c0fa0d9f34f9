/*
 * Tests the node template plug-in opened inside workflow page 51 by `PerfSeed`. Object 402, in
 * evaluation at node 4, disables checkboxes 1 and 2, and ticking one of them is refused and reset.
 * Confirm copies the choices to the workflow page and its entry rows, and it refuses an empty or
 * keyless choice. Further cases cover an earlier-period object at node 5 and a flow of type "20".
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.ActSeed;

class ActivityNodeTplFormPluginTest {

    /**
     * Rewrites 402 to status 10, so no object is in evaluation and the earlier nodes stay
     * editable.
     */
    private static final String NOTHING_STARTED = """
        {"epa_actevalobj": [{"id": 402, "activity": 101, "assessstaus": "10", "iscurperiod": true}]}
        """;

    @Test
    void keepsNodesBeforeStartedWorkAndCopiesTheChoiceToTheWorkflow() {
        FormView page = PerfSeed.page();
        // The template is the page's most recent child, with its plug-in attached through
        // `PerfSeed`'s binding.
        FormView tpl = page.lastOpenChild();
        assertTrue(ActSeed.has(tpl, "epa_activity_nodetpl: setEnable false checkbox1,checkbox2"));
        assertTrue(ActSeed.has(tpl, "epa_activity_nodetpl: setVisible false checkbox6"));

        tpl.getModel().setValue("checkbox1", true);
        assertTrue(ActSeed.has(tpl, "epa_activity_nodetpl: showErrorNotification “绩效评估>进行中”或“已完成”列表中已存在数据，"
            + "不支持在此业务活动之前增加业务活动。"));
        // After the error the box is back to false.
        assertFalse((Boolean) tpl.getModel().getValue("checkbox1"));

        tpl.getModel().setValue("checkbox3", true);
        tpl.invokeOperation("confirm");
        assertTrue((Boolean) page.getModel().getValue("checkbox3"));
        // Entry index 2 is the seq 3 row (node 5), the row that `checkbox3` drives.
        assertTrue(page.getModel().getEntryEntity("entryentity").get(2).getBoolean("isshow"));
        assertTrue(ActSeed.has(tpl, "epa_perfworkflow: closenodetpl done"));
    }

    @Test
    void confirmNeedsANodeAndAKeyNode() {
        FormView page = PerfSeed.page(NOTHING_STARTED);
        FormView tpl = page.lastOpenChild();
        tpl.getModel().setValue("checkbox2", false);
        tpl.getModel().setValue("checkbox5", false);
        tpl.invokeOperation("confirm");
        assertTrue(ActSeed.has(tpl, "epa_activity_nodetpl: showTipNotification 请选择“绩效业务活动”。"));

        tpl.getModel().setValue("checkbox5", true);
        tpl.invokeOperation("confirm");
        assertTrue(ActSeed.has(tpl, "epa_activity_nodetpl: showTipNotification 绩效流程中缺少关键活动：“绩效评估”、“结果汇总”，2个业务活动至少保留一个。"));
        // Both refusals cancel confirm, so two cancelled lines are recorded.
        assertEquals(2, tpl.getRecords().stream().filter(r -> r.endsWith("confirm cancelled")).count());
    }

    @Test
    void anEarlierPeriodsObjectAtTheSummaryLocksTheNodesUpToIt() {
        // Object 403 is at node 5 in an earlier period, which locks checkboxes 1 to 3.
        FormView page = PerfSeed.page(NOTHING_STARTED, """
            {"epa_actevalobj": [{"id": 403, "activity": 101, "assessstaus": "10", "assessnode": 5, "iscurperiod": false}]}
            """);
        // once by the template's node order at the record, once by the workflow's seq at the end
        assertEquals(2, page.getRecords().stream()
            .filter("epa_activity_nodetpl: setEnable false checkbox1,checkbox2,checkbox3"::equals).count());
    }

    @Test
    void anInterviewFlowPassesOverNodesWithoutACheckbox() {
        FormView page = PerfSeed.page(NOTHING_STARTED);
        // The template is opened directly, with workflow type "20" and an init map for nodes 4 and
        // 9. As a result `checkbox2` is hidden and `checkbox6` is shown.
        FormView tpl = ActSeed.form("epa_activity_nodetpl", 1L, page, Map.of("epaworkflowtype", "20",
            "checkBoxInitMap", JSON.parseObject("{\"4\": true, \"9\": true}"), "activity.id", 101L), new ActivityNodeTplFormPlugin());

        assertTrue(ActSeed.has(tpl, "epa_activity_nodetpl: setVisible false checkbox2"));
        assertTrue(ActSeed.has(tpl, "epa_activity_nodetpl: setVisible true checkbox6"));
    }
}
