/*
 * Calls ConfirmDisagreeWorkflowPlugin for evaluation object 401 and checks the confirm_disagree
 * operation it runs, and that a refusal seeded for that operation makes the workflow call throw
 * KDBizException.
 */
package kd.opmc.epa.formplugin.web.workflow;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Store;
import kd.bos.standin.Workflow;

class ConfirmDisagreeWorkflowPluginTest {

    @Test
    void runsTheDisagreeOperationWithTheAuditMessageAsDescription() {
        WfSeed.reset();
        Workflow.call(ConfirmDisagreeWorkflowPlugin.class.getName(), "401");
        // The description 分数偏低 is the zh_CN text of the auditMessage variable on process 601 in
        // WfSeed.
        assertTrue(Store.notes().stream().anyMatch(n -> n.startsWith("operation confirm_disagree epa_actevalobj [401]")
            && n.endsWith("401{description=分数偏低}")));
    }

    @Test
    void aRefusedOperationFailsTheStep() {
        WfSeed.reset();
        Store.seed("{\"standin_operror\": [{\"entity\": \"epa_actevalobj\", \"op\": \"confirm_disagree\", \"message\": \"已不在确认中\"}]}");
        assertThrows(KDBizException.class, () -> Workflow.call(ConfirmDisagreeWorkflowPlugin.class.getName(), "401"),
            "已不在确认中");
    }
}
