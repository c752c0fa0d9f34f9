/*
 * Opens the set-evaluator dialog with role 700 passed in custom param evaluaties. The evaluator
 * field starts with the handlers of that role's tasks, here user 22 of task 801. Picked employees
 * are turned into their users; if any picked user has enable false, the whole pick is refused with
 * an error. A valid pick replaces the field's content, and confirm hands the user ids back to the
 * opener.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.EvalHost;

/** The evaluators of role 700 start as its task handlers; picked employees replace them with their users, a disabled one refused. */
class SetEvaluatorEditPluginTest {

    @Test
    void thePickedEvaluatorsGoBackAsUsers() {
        EvalHost.seed(5L, EvalHost.PERM, """
            {"bos_user": [{"id": 21, "name": "王芳", "enable": true}, {"id": 22, "name": "李强", "enable": false}],
             "hrpi_employee": [{"id": 301, "name": "王芳", "user": {"id": 21}}, {"id": 302, "name": "李强", "user": {"id": 22}}],
             "pbs_flowrutask": [{"id": 801, "flowrurole": 700, "handler": {"id": 22}}]}""");
        FormView.defineControl("evaluaties", MulBasedataEdit.class);
        FormView.defineControl("depempf7", MulBasedataEdit.class);
        EvalHost.ref("epa_setevaluator", "evaluaties", "bos_user", true);
        EvalHost.ref("epa_setevaluator", "depempf7", "hrpi_employee", true);
        EvalHost.Opener opener = new EvalHost.Opener();
        FormView dialog = EvalHost.dialog(opener, null, "epa_setevaluatorlist", "epa_setevaluator",
            Map.of("count", 1, "evaluaties", List.of(700L)), new SetEvaluatorEditPlugin());
        // One entry, the handler of task 801, the only task on role 700.
        assertEquals(1, dialog.getModel().getDataEntity().getDynamicObjectCollection("evaluaties").size());
        dialog.fireF7("evaluaties", -1);
        // Employee 301 is valid, but 302's user 22 has enable false, so the pick is refused.
        dialog.returnFromChild(new Object[] {301L, 302L});
        assertTrue(EvalHost.has(dialog, "epa_setevaluator: showErrorNotification 所选人员“李强”的系统账号已禁用或已失效，请重新选择。"));
        dialog.fireF7("evaluaties", -1);
        dialog.returnFromChild(new Object[] {301L});
        dialog.invokeOperation("confirm");
        // Only 21 comes back: the new pick replaced the initial handler 22 rather than adding to
        // it.
        assertEquals(List.of(21L), opener.returned);
    }
}
