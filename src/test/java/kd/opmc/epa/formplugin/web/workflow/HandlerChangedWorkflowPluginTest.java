/*
 * Calls HandlerChangedWorkflowPlugin for object 401, whose process approvers are 7 and 5 while its
 * open to-dos belong to 7 and 9.
 */
package kd.opmc.epa.formplugin.web.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.standin.Workflow;

class HandlerChangedWorkflowPluginTest {

    @Test
    void expiresTheReplacedHandlersToDosAndSendsTheNewHandlerOne() {
        WfSeed.reset();
        Workflow.call(HandlerChangedWorkflowPlugin.class.getName(), "401");

        assertEquals("0", WfSeed.todoStatus(501L));
        // To-do 502 of user 9, not an approver, moves to "2"; 501 of approver 7 stays "0".
        assertEquals("2", WfSeed.todoStatus(502L));
        List<DynamicObject> sent = Store.load("pss_todomsg", new QFilter[] {new QFilter("processor", "=", "5")}, null);
        assertEquals(1, sent.size());
        assertEquals("0", sent.get(0).getString("taskstatus"));
        assertEquals("员工甲的结果确认", sent.get(0).getString("taskname"));
        // The new to-do of user 5 takes its name from employee 301 and task name 结果确认, and its
        // link carries task id 7001.
        assertEquals("/index.html?formId=wf_approvalpage_bac&type=toHandle&taskId=7001", sent.get(0).getString("pcurl"));
    }
}
