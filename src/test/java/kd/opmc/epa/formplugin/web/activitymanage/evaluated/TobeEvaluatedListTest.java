/*
 * Exercises the TobeEvaluatedList plugin on the epa_actevalobj list embedded in an activity form:
 * starting evaluation flows, switching the flow, marking objects as not taking part, and refusing
 * changes for activity 106. Every test seeds the same rows, opens the parent activity form and
 * then the list, drives list operations, and reads back Store rows and the recorded view calls.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.TabPage;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/**
 * Activity 105 (workflow nodes 1, 4, 5, 6): 481..483 are formulated; 481 has flow 71 (handler user 6), 482 flow 72
 * (a role without handler), 483 none; 484 is already evaluating. Activity 106 has ended.
 */
class TobeEvaluatedListTest {

    /**
     * Flow 71's process 7101 has node 7111 whose role lists user 6 in its users string, while flow
     * 72's role 7221 has no users and 483 has no evalflow; this gives one started, one with the
     * missing-handler message and one with the no-flow message.
     */
    private static final String ROWS = """
        {"epa_perfworkflow": [{"id": 51, "entryentity": [{"node": 1, "isshow": "1", "seq": 1}, {"node": 4, "isshow": "1", "seq": 2},
           {"node": 5, "isshow": "1", "seq": 3}, {"node": 6, "isshow": "1", "seq": 4}]}],
         "epa_activity": [{"id": 105, "activitystatus": "30", "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"}},
           {"id": 106, "activitystatus": "40", "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"}}],
         "pbs_workflow": [{"id": 71, "name": "标准评估流程", "entryentity": [{"flowdefproc": 7101}]}, {"id": 72, "entryentity": [{"flowdefproc": 7201}]}],
         "pbs_flowdefproc": [{"id": 7101, "ismajor": true}, {"id": 7201, "ismajor": true}],
         "pbs_flowdefnode": [{"id": 7111, "defproc": 7101, "name": "自评", "entryseq": 1}, {"id": 7211, "defproc": 7201, "name": "上级评", "entryseq": 1}],
         "pbs_flowdefrole": [{"id": 7121, "defnode": 7111, "rolename": "本人", "users": "[{\\"userId\\": 6}]"}, {"id": 7221, "defnode": 7211, "rolename": "上级"}],
         "epa_actevalobj": [
           {"id": 481, "activity": {"id": 105, "_entity": "epa_activity"}, "employee": {"id": 301, "_entity": "hrpi_employee"}, "perffilev": {"id": 901, "_entity": "pmd_perffile"},
            "assessnode": 1, "nodeindex": 1, "nodestatus": "30", "assessstaus": "20", "evalflow": {"id": 71, "_entity": "pbs_workflow"}},
           {"id": 482, "activity": {"id": 105, "_entity": "epa_activity"}, "employee": {"id": 302, "_entity": "hrpi_employee"}, "perffilev": {"id": 902, "_entity": "pmd_perffile"},
            "assessnode": 1, "nodeindex": 1, "nodestatus": "30", "assessstaus": "20", "evalflow": {"id": 72, "_entity": "pbs_workflow"}},
           {"id": 483, "activity": {"id": 105, "_entity": "epa_activity"}, "employee": {"id": 303, "_entity": "hrpi_employee"}, "assessnode": 1, "nodeindex": 1, "nodestatus": "30", "assessstaus": "20"},
           {"id": 484, "activity": {"id": 105, "_entity": "epa_activity"}, "employee": {"id": 304, "_entity": "hrpi_employee"}, "assessnode": 4, "nodeindex": 2, "nodestatus": "20", "assessstaus": "20"},
           {"id": 485, "activity": {"id": 106, "_entity": "epa_activity"}, "employee": {"id": 304, "_entity": "hrpi_employee"}, "assessnode": 1, "nodeindex": 1, "nodestatus": "30", "assessstaus": "20"}]}
        """;

    /**
     * Resets the store, registers the three tab pages, opens the activity as an epa_activity form
     * in edit status, then creates the list under it with activity and nodeindex set before open
     * so the plugin can read them while loading.
     */
    private static ListView open(long activity) {
        EvalSeed.reset(ROWS);
        for (String tab : new String[] {"tobeevaluatedap", "evaluatingap", "evaluatedap"}) {
            FormView.defineControl(tab, TabPage.class);
        }
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("epa_activity");
        p.setPkId(activity);
        p.setStatus(OperationStatus.EDIT);
        FormView manage = FormView.create(p, null);
        manage.open();
        // The list is created with the activity form as parent, so its later setText on
        // tobeevaluatedap lands in the epa_activity view's records.
        ListView list = ListView.create("epa_actevalobj", manage, new TobeEvaluatedList());
        list.getFormShowParameter().setCustomParam("activity", activity);
        list.getFormShowParameter().setCustomParam("nodeindex", 2);
        list.open();
        return list;
    }

    @Test
    void startsTheFlowsOfTheChosenObjectsInABackgroundJobAndShowsWhatFailed() {
        ListView list = open(105L);
        // 484 (nodestatus 20) and 485 (activity 106) are left out, leaving 481..483 in id order.
        assertEquals(List.of(481L, 482L, 483L), list.getRows().stream().map(r -> r.getLong("id")).toList());
        list.select(481L, 482L, 483L);
        list.invokeOperation("startevaluated");

        // 481 moved to node 4, the entry after node 1 in workflow 51's seq order, and its new run
        // process has flowv 71; 482 keeps nodestatus 30.
        DynamicObject started = Store.row("epa_actevalobj", 481L);
        assertEquals("20", started.getString("nodestatus"));
        assertEquals(4L, started.getLong("assessnode.id"));
        assertEquals(71L, Store.row("pbs_flowruproc", started.getLong("evalflowins.id")).getLong("flowv.id"));
        assertEquals("30", Store.row("epa_actevalobj", 482L).getString("nodestatus"));
        // The result dialog's parameters are checked as substrings of its showForm record.
        String shown = list.getRecords().stream().filter(r -> r.startsWith("epa_actevalobj: showForm epa_dialogtpl_middle")).findFirst().orElseThrow();
        assertTrue(shown.contains("\"sucesscount\":1") && shown.contains("\"suspendcount\":1") && shown.contains("\"failcount\":1"));
        assertTrue(shown.contains("节点“上级评”的角色“上级”没有处理人。") && shown.contains("没有评估流程，不支持启动。"));

        // Closing the result dialog refreshes the tab text on the parent: three waiting objects
        // less the started 481 leaves a count of 2.
        list.lastOpenChild().close();
        assertTrue(list.getRecords().contains("epa_activity: tobeevaluatedap.setText(待启动（2）)"));
    }

    @Test
    void switchesTheFlowOfTheChosenObjectsAndLetsThemOutOfEvaluation() {
        ListView list = open(105L);
        // Returning flowid 71 from the flow picker applies it to both selected objects, including
        // 483, which had no flow before.
        list.select(482L, 483L);
        list.invokeOperation("editevaluated");
        list.returnFromChild(Map.of("flowid", 71L));
        // Only 483 is selected here, which is why the not-participating dialog gets evalCount 1;
        // the returned score, level and reason then run donothing_noparteval.
        list.select(483L);
        list.invokeOperation("donothing_noparteval");
        list.returnFromChild(Map.of("score", 60, "level", "3", "reason", "长期病假"));

        // Each switched object gets flow 71, its major process 7101 as the first evalflowentry,
        // and a run process that points back at the object.
        for (long id : new long[] {482L, 483L}) {
            DynamicObject obj = Store.row("epa_actevalobj", id);
            assertEquals(71L, obj.getLong("evalflow.id"));
            assertEquals(7101L, obj.getDynamicObjectCollection("evalflowentry").get(0).getLong("evalflowdef"));
            assertEquals(id, Store.row("pbs_flowruproc", obj.getLong("evalflowins.id")).getLong("actevalobj"));
        }
        assertTrue(list.getRecords().containsAll(List.of("epa_actevalobj: showSuccessNotification 切换成功",
            "epa_actevalobj: showForm epa_notparticipateeval Modal {activity=105, operationType=0, evalCount=1} callback=noPartEvalCloseBackByModel",
            "epa_actevalobj: donothing_noparteval done", "epa_actevalobj: showSuccessNotification 不参与评估设置成功")));
    }

    @Test
    void anEndedActivityOrAListWithoutFlowsRefusesTheChanges() {
        // On activity 106, setevaluator with no selection is refused because no listed object has
        // a flow (485 has no evalflow), and editevaluated on 485 is refused with the
        // ended-activity error and recorded as cancelled.
        ListView list = open(106L);
        list.invokeOperation("setevaluator");
        list.select(485L);
        list.invokeOperation("editevaluated");

        assertTrue(list.getRecords().containsAll(List.of(
            "epa_actevalobj: showTipNotification 当前列表的评估对象均无绩效评估流程，不支持设置评估人。",
            "epa_actevalobj: showErrorNotification 考核活动“已结束”，不支持此操作。", "epa_actevalobj: editevaluated cancelled")));
    }
}
