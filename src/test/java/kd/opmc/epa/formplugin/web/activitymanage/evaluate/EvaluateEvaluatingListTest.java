/*
 * Drives EvaluateEvaluatingList over objects 401 and 402, the seed's two objects with nodestatus
 * "20". The tests check the current node and handler columns, and the start type read from each
 * object's epa_actobjrecord row. They also check the flow F7 filter, the task-manage link, the
 * end-evaluation dialog, and the remind and skip operations. A test that changes the page's
 * nodeindex after the list opened calls refresh so the list reloads.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

class EvaluateEvaluatingListTest {

    @Test
    void listsTheObjectsInTheEvaluationWithTheirCurrentNodeAndStart() {
        EvaluateSeed.reset();
        ListView list = EvaluateSeed.list(new EvaluateEvaluatingList(), "currentnode", "currenthandler", "starttype");
        assertEquals(List.of(401L, 402L), list.getRows().stream().map(r -> r.getLong("id")).toList());
        // Both objects wait on node 上级评 with a task for user 5. Records 1501 and 1502 carry
        // different starttype values, so each label shows once.
        assertTrue(has(list, "currentnode=上级评, currenthandler=李经理, starttype=手动启动"));
        assertTrue(has(list, "starttype=自动启动"));
        // Only flow 71 of perfworkflow 51's two flow entries is offered; entry 72 has another
        // workflowtype.
        list.fireFilterF7("evalflow.name");
        assertTrue(has(list, "list of pbs_workflow filter=[(id in [71])]"));
        list.fireClick("sendevaltaskap");
        assertTrue(has(list, "showForm epa_evaltaskmanage MainNewTabPage {activity=101, nodeindex=2}"));
    }

    @Test
    void theStartColumnsComeFromTheRecordsOfThePagesNodeIndex() {
        EvaluateSeed.reset();
        // All four rows move to node index 3 together, so the objects and their records still meet
        // at the page's new index.
        for (String row : new String[] {"epa_actevalobj:401", "epa_actevalobj:402", "epa_actobjrecord:1501", "epa_actobjrecord:1502"}) {
            DynamicObject obj = Store.row(row.split(":")[0], Long.valueOf(row.split(":")[1]));
            obj.set("nodeindex", 3);
            Store.save(obj);
        }
        ListView list = EvaluateSeed.list(new EvaluateEvaluatingList(), "starttype");
        list.getFormShowParameter().setCustomParam("nodeindex", 3);
        list.refresh();
        assertEquals(List.of(401L, 402L), list.getRows().stream().map(r -> r.getLong("id")).toList());
        assertTrue(has(list, "starttype=手动启动") && has(list, "starttype=自动启动"));
    }

    @Test
    void endingTheEvaluationTakesTheDialogsInputIntoTheOperation() {
        EvaluateSeed.reset();
        ListView list = EvaluateSeed.list(new EvaluateEvaluatingList());
        list.select(401L, 402L);
        list.invokeOperation("donothing_endeval");
        // operationType and evalCount come with the endeval operation, and the count is the two
        // selected rows.
        assertTrue(has(list, "showForm epa_notparticipateeval Modal {activity=101, operationType=1, evalCount=2}"));
        list.returnFromChild(Map.of("score", 60, "level", "3", "reason", "离职"));
        assertTrue(has(list, "epa_actevalobj: donothing_endeval done"));
        assertTrue(has(list, "showSuccessNotification 结束评估成功"));
    }

    @Test
    void remindsTheOpenTasksAndSkipsTheCurrentNodes() {
        EvaluateSeed.reset();
        ListView list = EvaluateSeed.list(new EvaluateEvaluatingList());
        list.select(401L, 402L);
        list.invokeOperation("push");
        // Tasks 702 and 703 are the selected objects' tasks with taskstatus "20", so both count.
        // After skipnode moves 702 to "60", the next push finds none.
        assertTrue(has(list, "共选择数据条数：2，可催办评估任务总条数：2，全部催办成功。"));
        list.invokeOperation("skipnode");
        assertTrue(has(list, "共选择数据条数：2，跳过成功2条，失败0条。"));
        assertEquals("60", Store.row("pbs_flowrutask", 702L).getString("taskstatus"));
        list.invokeOperation("push");
        assertTrue(has(list, "共选择数据条数：2，可催办评估任务总条数：0，催办失败。"));
    }
}
