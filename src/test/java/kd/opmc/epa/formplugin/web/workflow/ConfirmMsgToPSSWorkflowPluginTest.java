/*
 * Calls ConfirmMsgToPSSWorkflowPlugin for object 401 and checks it returns an empty list, leaves
 * process 601's approvers as 7 then 5 and makes no Store changes.
 */
package kd.opmc.epa.formplugin.web.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Store;
import kd.bos.standin.Workflow;

class ConfirmMsgToPSSWorkflowPluginTest {

    @Test
    void leavesTheApproversAndToDosAsTheyAre() {
        WfSeed.reset();
        assertEquals(List.of(), Workflow.call(ConfirmMsgToPSSWorkflowPlugin.class.getName(), "401"));
        assertEquals(List.of(7L, 5L), Workflow.approvers(Workflow.running("401")));
        assertTrue(Store.changes().isEmpty());
    }
}
