/*
 * Calls ConfirmAgreeWorkflowPlugin for evaluation object 401 and checks that both its to-dos, 501
 * and 502, go from "0" to "1".
 */
package kd.opmc.epa.formplugin.web.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Workflow;

class ConfirmAgreeWorkflowPluginTest {

    @Test
    void agreeingCompletesTheObjectsOpenToDos() {
        WfSeed.reset();
        Workflow.call(ConfirmAgreeWorkflowPlugin.class.getName(), "401");
        assertEquals("1", WfSeed.todoStatus(501L));
        assertEquals("1", WfSeed.todoStatus(502L));
    }
}
