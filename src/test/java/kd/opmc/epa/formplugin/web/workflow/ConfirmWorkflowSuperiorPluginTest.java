/*
 * For 401, position 71's direct superiors 302 and 304 give users 7 and 5 and indirect 303 is left
 * out; 402's position 72 has none, so the list is empty.
 */
package kd.opmc.epa.formplugin.web.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Workflow;

class ConfirmWorkflowSuperiorPluginTest {

    @Test
    void theApproversAreTheDirectSuperiorsOfThePosition() {
        WfSeed.reset();
        assertEquals(List.of(7L, 5L), Workflow.call(ConfirmWorkflowSuperiorPlugin.class.getName(), "401"));
        assertEquals(List.of(), Workflow.call(ConfirmWorkflowSuperiorPlugin.class.getName(), "402"));
    }
}
