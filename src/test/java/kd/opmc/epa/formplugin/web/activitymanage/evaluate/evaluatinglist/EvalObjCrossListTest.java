/*
 * Opens the evaluation object list with custom param activity 100 and runs the urge operation on
 * selected objects. Tasks of each selected object's flow process are counted as urgeable; each
 * with a handler gets one stored to-do, and a task without a handler fails. Failures are reported
 * with the employee's name. When a selection has no urgeable task, only a tip is shown and nothing
 * is stored.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.EvalHost;

/** Urging the cross scoring of 王芳 (two open tasks) and 李强 (a task without handler); 周洁's flow has ended. */
class EvalObjCrossListTest {

    @Test
    void urgingSendsOneToDoPerOpenTaskAndReportsTheRest() {
        // Process 501 has procstatus "10" and tasks 801 and 802 (statuses "20" and "30"), both
        // urgeable; process 502's task 803 has no handler; process 503 has procstatus "20".
        EvalHost.seed(5L, """
            {"hrpi_employee": [{"id": 301, "name": "王芳"}, {"id": 302, "name": "李强"}],
             "epa_actevalobj": [{"id": 1001, "activity": 100, "employee": {"id": 301, "_entity": "hrpi_employee"}},
                                {"id": 1002, "activity": 100, "employee": {"id": 302, "_entity": "hrpi_employee"}},
                                {"id": 1003, "activity": 100}],
             "pbs_flowruproc": [{"id": 501, "actevalobj": 1001, "workflowtype": "2", "procstatus": "10"},
                                {"id": 502, "actevalobj": 1002, "workflowtype": "2", "procstatus": "10"},
                                {"id": 503, "actevalobj": 1003, "workflowtype": "2", "procstatus": "20"}],
             "pbs_flowrunode": [{"id": 601, "name": {"zh_CN": "交叉评分"}}],
             "pbs_flowrutask": [
               {"id": 801, "flowruproc": 501, "flowrunode": {"id": 601, "_entity": "pbs_flowrunode"}, "actevalobj": 1001, "handler": 21, "taskstatus": "20"},
               {"id": 802, "flowruproc": 501, "flowrunode": {"id": 601, "_entity": "pbs_flowrunode"}, "actevalobj": 1001, "handler": 22, "taskstatus": "30"},
               {"id": 803, "flowruproc": 502, "actevalobj": 1002, "taskstatus": "20"},
               {"id": 804, "flowruproc": 503, "actevalobj": 1003, "handler": 21, "taskstatus": "20"}]}""");
        ListView list = ListView.create("epa_actevalobj", null, new EvalObjCrossList());
        list.getFormShowParameter().setCustomParam("activity", 100L);
        list.open();
        list.select(1001L, 1002L);
        list.invokeOperation("evalobjpush");
        // 3 urgeable tasks: 801 and 802 succeed, 803 fails and is reported under object 1002's
        // employee name.
        assertTrue(EvalHost.has(list, "epa_actevalobj: showMessage 共选择数据条数：2，可催办评估任务总条数：3，催办成功：2，失败：1。"
            + " | 李强：任务没有处理人，催办失败。"));
        // The to-do title joins the urge prefix, the employee name of object 1001 and the zh_CN
        // name of node 601.
        assertEquals("【催办】王芳的交叉评分", Store.load("pss_todomsg", null, null).get(1).getString("title"));
        list.select(1003L);
        list.invokeOperation("evalobjpush");
        // Object 1003's process has procstatus "20", so task 804 is not counted even though it has
        // a handler.
        assertTrue(EvalHost.has(list, "epa_actevalobj: showTipNotification 共选择数据条数：1，可催办评估任务：0，催办失败。"));
        // Still 2 to-dos: the failed second run stored none.
        assertEquals(2, Store.load("pss_todomsg", null, null).size());
    }
}
