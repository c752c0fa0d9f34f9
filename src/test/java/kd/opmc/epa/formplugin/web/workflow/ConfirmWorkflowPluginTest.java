/*
 * Calls ConfirmWorkflowPlugin three times: 401, whose employee has enabled user 6, yields [6];
 * 402, whose user 8 is disabled, and 409, which has no row, yield empty lists.
 */
package kd.opmc.epa.formplugin.web.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Workflow;

class ConfirmWorkflowPluginTest {

    @Test
    void theApproverIsTheEvaluatedEmployeesEnabledUser() {
        WfSeed.reset();
        assertEquals(List.of(6L), Workflow.call(ConfirmWorkflowPlugin.class.getName(), "401"));
        assertEquals(List.of(), Workflow.call(ConfirmWorkflowPlugin.class.getName(), "402"));
        assertEquals(List.of(), Workflow.call(ConfirmWorkflowPlugin.class.getName(), "409"));
        assertEquals(6L, Workflow.approvers(Workflow.running("401")).get(0));
    }
}
