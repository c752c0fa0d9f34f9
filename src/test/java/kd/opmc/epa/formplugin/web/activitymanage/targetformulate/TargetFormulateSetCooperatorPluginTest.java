/*
 * Tests the cooperator dialog plug-in, opened for a flow run role: employees picked in handlers go
 * back to the parent as their account ids, and an employee whose account is disabled clears both
 * pick fields. The setup registers what each pick field's entries hold and declares the controls.
 * It then opens the dialog under a task page whose own parent is a process page, passing the role
 * ids as ROW_DATA. Each test drives the view through F7 returns and the confirm operation, then
 * checks the lines the view recorded.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** Cooperators are picked as employees and go back as their accounts; a disabled one clears the pick. */
class TargetFormulateSetCooperatorPluginTest {

    /**
     * The dialog under test; one test replaces it with a dialog opened under a different parent
     * and params.
     */
    private FormView view;

    @BeforeEach
    void open() {
        TfSeed.reset();
        // handlers entries hold bos_user rows while coophandler entries hold hrpi_employee rows,
        // which is why employee 33 comes back in handlers as user 23, the account seeded on that
        // employee.
        Store.type("epa_setcooperator").entryType("handlers").register("fbasedataid", new DynamicObject(Store.type("bos_user")));
        Store.type("epa_setcooperator").entryType("coophandler").register("fbasedataid", new DynamicObject(Store.type("hrpi_employee")));
        // All four pick fields are declared multi-basedata so fireF7 and returnFromChild find a
        // control under each key.
        for (String key : new String[] {"handlers", "formulator", "coophandler", "coopformulator"}) {
            FormView.defineControl(key, MulBasedataEdit.class);
        }
        FormView.defineControl("tips", Label.class);
        // Builds the chain dialog → epa_formulatetask → epa_formulateprocess; the several-roles
        // test opens under a task page that has no parent.
        FormView tasks = TfSeed.page("epa_formulatetask", null, TfSeed.page("epa_formulateprocess", null, null));
        // SELECTED_ROW is 1 with the single role id 821, whose run node 721 has tasks for users 23
        // and 21 in the seed.
        view = TfSeed.open("epa_setcooperator", tasks, Map.of("operateKey", "setcooperator", "SELECTED_ROW", 1, "ROW_DATA", List.of(821L)),
            new TargetFormulateSetCooperatorPlugin());
    }

    /**
     * Fires the handlers F7 at row -1 and answers it with the employee ids; the first test expects
     * a "handlers.f7 cancelled" record after this call.
     */
    private void pick(Long... employees) {
        view.fireF7("handlers", -1);
        view.returnFromChild(List.of(employees));
    }

    @Test
    void returnsThePickedCooperatorsForTheRole() {
        // Employee 33 maps to user 23, so the parent receives handlers=[23] with selectIds=[821].
        pick(33L);
        view.invokeOperation("confirm");
        assertTrue(view.getRecords().containsAll(List.of("epa_setcooperator: labelap.setText(选择设置的协办人)",
            "epa_setcooperator: handlers.f7 cancelled", "epa_setcooperator: setValue handlers = [handlers{fbasedataid=23, fbasedataid_id=23}]",
            "epa_setcooperator: returnDataToParent {handlers=[23], selectIds=[821]}")));
    }

    @Test
    void confirmingSeveralRolesWithoutAPickReturnsNoHandlers() {
        // With two roles (811 and 821) and no pick, confirm returns an empty handlers list rather
        // than the handlers of either role.
        view = TfSeed.open("epa_setcooperator", TfSeed.page("epa_formulatetask", null, null),
            Map.of("operateKey", "setcooperator", "SELECTED_ROW", 2, "ROW_DATA", List.of(811L, 821L)), new TargetFormulateSetCooperatorPlugin());
        view.invokeOperation("confirm");
        assertTrue(view.getRecords().contains("epa_setcooperator: returnDataToParent {handlers=[], selectIds=[811, 821]}"));
    }

    @Test
    void refusesADisabledAccountOrAUserWithoutPermission() {
        // Employees 31 and 32 map to users 21 and 22; user 22 has enable "0", so the notification
        // names employee 32 and both coophandler and handlers are set empty.
        pick(31L, 32L);
        // User 6 has no perm_grant row, so confirm is refused with the permission error and the
        // operation is cancelled.
        RequestContext.set(6L, 0L);
        view.invokeOperation("confirm");
        assertTrue(view.getRecords().containsAll(List.of(
            "epa_setcooperator: showErrorNotification 所选人员“Zhao Liu”的系统账号已禁用或已失效，请重新选择。",
            "epa_setcooperator: setValue coophandler = []", "epa_setcooperator: setValue handlers = []",
            "epa_setcooperator: showErrorNotification 无“考核活动”的“执行过程管理”权限，请联系管理员。", "epa_setcooperator: confirm cancelled")));
    }
}
