/*
 * Opens the modify-evaluator dialog through an opener with count 2 and picks an employee in the
 * evaluaties picker. The plugin maps the employee to its user, and confirm hands that user id back
 * to the opener. An employee whose user has isforbidden true is refused with an error naming the
 * employee. Confirming with nothing picked closes the dialog, and opener.returned is null.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.EvalHost;

/**
 * The new evaluator is picked as an employee and handed back as that employee's user; a forbidden account is refused;
 * confirming with none picked closes the dialog with nothing handed back.
 */
class ModifyEvalDialogFormPluginTest {

    @Test
    void thePickedEmployeesUserGoesBack() {
        EvalHost.seed(5L, EvalHost.PERM, """
            {"bos_user": [{"id": 21, "name": "王芳", "enable": true}, {"id": 22, "name": "李强", "enable": true, "isforbidden": true}],
             "hrpi_employee": [{"id": 301, "name": "王芳", "user": {"id": 21}}, {"id": 302, "name": "李强", "user": {"id": 22}}]}""");
        FormView.defineControl("evaluaties", BasedataEdit.class);
        FormView.defineControl("depempf7", BasedataEdit.class);
        // evaluaties holds users while depempf7 holds employees, which is why a picked employee
        // must be turned into its user.
        EvalHost.ref("epa_modifyeval", "evaluaties", "bos_user", false);
        EvalHost.ref("epa_modifyeval", "depempf7", "hrpi_employee", false);
        EvalHost.Opener opener = new EvalHost.Opener();
        FormView dialog = EvalHost.dialog(opener, null, "epa_evallisttemplate", "epa_modifyeval", Map.of("count", 2),
            new ModifyEvalDialogFormPlugin());
        dialog.fireF7("evaluaties", -1);
        // Employee 302's user 22 is enabled but forbidden, and that alone is enough to refuse it.
        dialog.returnFromChild(new Object[] {302L});
        assertTrue(EvalHost.has(dialog, "epa_modifyeval: showErrorNotification 所选人员“李强”的系统账号已禁用或已失效，请重新选择。"));
        dialog.fireF7("evaluaties", -1);
        dialog.returnFromChild(new Object[] {301L});
        dialog.invokeOperation("confirm");
        // The opener gets user 21, the user of employee 301, not the employee id.
        assertEquals(21L, opener.returned);
        FormView unpicked = EvalHost.dialog(opener, null, "epa_evallisttemplate", "epa_modifyeval", Map.of("count", 2),
            new ModifyEvalDialogFormPlugin());
        unpicked.invokeOperation("confirm");
        // An empty confirm still closes the dialog rather than being refused.
        assertTrue(unpicked.isClosed());
        assertNull(opener.returned);
    }
}
