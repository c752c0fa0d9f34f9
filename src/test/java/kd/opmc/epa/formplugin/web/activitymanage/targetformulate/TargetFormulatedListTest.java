/*
 * Tests the list of formulated objects for activity 100 with its plug-in: the row order, the
 * derived date and handler columns, printing, reset after a confirmation, and the two rollback
 * dialogs. The setup seeds the base rows, defines the three derived columns as visible and opens
 * the list at node index 1 under the activity page. Each test selects rows, invokes operations,
 * answers confirmations or child returns, and checks the records the list writes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The formulated objects of activity 100: their dates and handler, printing, reset and the two ways back. */
class TargetFormulatedListTest {

    /**
     * Rebuilt for each test by the setup.
     */
    private ListView list;

    @BeforeEach
    void open() {
        TfSeed.reset();
        ListView.defineColumn("formulatestartdate", true);
        ListView.defineColumn("formulateenddate", true);
        ListView.defineColumn("formulateflowinfo", true);
        list = TfSeed.list(100L, new TargetFormulatedList());
    }

    @Test
    void showsTheFormulatedObjectsAndSendsOneBack() {
        // Only the objects with assessstaus 20 are listed (704, 705, 706); the expected order is
        // descending by id, which here is also descending by modifytime.
        assertEquals(List.of(706L, 705L, 704L), list.getRows().stream().map(r -> r.getPkValue()).toList());
        // For 704 the dates come from its epa_actobjrecord row 7041 (created 04-01, ended 04-03),
        // and the flow info joins run node 721, named Review, with the handlers of tasks 7211 and
        // 7212, users 23 then 21.
        assertTrue(TfSeed.recorded(list, "formulatestartdate=2024-04-01 09:00:00, formulateenddate=2024-04-03 09:00:00, formulateflowinfo=Review：Li Lei、Wang Wu"));
        list.select(704L, 705L);
        // With 704 and 705 selected, print opens the print preview in a new tab, and reset asks to
        // confirm for the two objects and runs after Yes.
        list.invokeOperation("indicatorprint");
        list.invokeOperation("reset");
        list.answer(MessageBoxResult.Yes);
        assertTrue(TfSeed.recorded(list, "showForm epa_printpreview MainNewTabPage {src=file:")
            && TfSeed.recorded(list, "showConfirm 选中的2个制定对象将退回至指标制定环节“待制定”状态") && TfSeed.recorded(list, "reset done"));

        list.select(704L);
        // Rollback to a node for 704 passes its id, type 0, the activity and its flow run 72, with
        // rollbacknode as the callback.
        list.invokeOperation("rollbacknode");
        assertTrue(TfSeed.recorded(list, "showForm epa_rollbacknode Modal {actevalobj=[704], type=0, activityId=100, PROC_RU_ID=72} callback=rollbacknode"));
        // The child's title and detail are shown together as one message.
        list.returnFromChild(Map.of("title", "Sent back: 1", "detail", "Sun Qi"));
        list.invokeOperation("rollbackhandler");
        // Returning a task id and a reason completes rollbackhandler.
        list.returnFromChild(Map.of("ruTaskId", "7211", "backReason", "Weights too low"));
        assertTrue(list.getRecords().containsAll(List.of("epa_actevalobj: showMessage Sent back: 1 | Sun Qi",
            "epa_actevalobj: showForm epa_rollbackhandler Modal {actevalobj=[704], activityId=100, PROC_RU_ID=72} callback=rollbackhandler",
            "epa_actevalobj: rollbackhandler done")));
    }

    @Test
    void refusesMixedFlowsLaterNodesFailedChecksAndUsersWithoutPermission() {
        // Seeds an operation error for rollbackhandler on 704, so that operation later shows the
        // message and is cancelled.
        Store.seed("""
            {"standin_operror": [{"id": 1, "entity": "epa_actevalobj", "op": "rollbackhandler", "message": "Already handled.", "field": "id", "value": 704}]}""");
        // Nothing is selected yet, so print only asks the user to choose objects.
        list.invokeOperation("indicatorprint");
        list.select(704L, 705L);
        // 704 has flow 81 and 705 has none, so the pair is refused as belonging to different
        // flows.
        list.invokeOperation("rollbacknode");
        list.select(705L);
        // 705 came from unified distribution, so its rollback is refused with a hint to use reset.
        list.invokeOperation("rollbacknode");
        list.select(706L);
        // 706 sits at node 4 with nodestatus 20, which is past the formulation node, so rollback
        // to a node is refused, naming the node and state.
        list.invokeOperation("rollbacknode");
        list.select(704L);
        list.invokeOperation("rollbackhandler");
        // User 6 has no grant, so reset fails the permission check after the Yes answer.
        RequestContext.set(6L, 0L);
        list.invokeOperation("reset");
        list.answer(MessageBoxResult.Yes);
        assertTrue(list.getRecords().containsAll(List.of("epa_actevalobj: showTipNotification 请选择打印的评估对象",
            "epa_actevalobj: showErrorNotification  需要选择同一流程下的制定对象，请重新选择。",
            "epa_actevalobj: showErrorNotification Zhou Ba（E035）：该制定对象的指标由“统一派发”产生，不支持退回，建议使用“重置”功能。",
            "epa_actevalobj: showErrorNotification Wu Jiu（E036）：制定流程当前所在的“节点”及“状态”不支持退回制定（节点：绩效评估，状态：评估中）。",
            "epa_actevalobj: showTipNotification Already handled.", "epa_actevalobj: rollbackhandler cancelled",
            "epa_actevalobj: showErrorNotification 无“考核活动”的“执行过程管理”权限，请联系管理员。")));
    }
}
