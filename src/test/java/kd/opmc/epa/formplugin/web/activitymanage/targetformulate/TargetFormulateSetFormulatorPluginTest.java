/*
 * Tests the formulator dialog plug-in, which turns picked employees into their account ids and
 * returns them with the role ids it was opened for. The setup registers what each pick field holds
 * (handlers as users, mulperson and person as employees) and declares the controls. open builds
 * the chain dialog → task page → a top page chosen per test, passing operateKey and the roles as
 * custom params. The top page and operateKey pick the mode: under epa_activity handlers is used,
 * under epa_formulateprocess adjusthandler hides handlers for the single formulator field, and
 * addhandler hides formulator.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** Formulators are picked as employees and go back as their valid accounts, with the roles the dialog was opened for. */
class TargetFormulateSetFormulatorPluginTest {

    @BeforeEach
    void seed() {
        TfSeed.reset();
        Store.type("epa_setformulator").entryType("handlers").register("fbasedataid", new DynamicObject(Store.type("bos_user")));
        Store.type("epa_setformulator").entryType("mulperson").register("fbasedataid", new DynamicObject(Store.type("hrpi_employee")));
        // person is a header field holding one employee, while mulperson is entry-based like
        // handlers.
        Store.type("epa_setformulator").register("person", new DynamicObject(Store.type("hrpi_employee")));
        FormView.defineControl("handlers", MulBasedataEdit.class);
        FormView.defineControl("mulperson", MulBasedataEdit.class);
        FormView.defineControl("formulator", BasedataEdit.class);
        FormView.defineControl("person", BasedataEdit.class);
        FormView.defineControl("tips", Label.class);
    }

    /**
     * SELECTED_ROW always equals the number of role ids passed, so callers give only the list.
     */
    private static FormView open(String topFormId, Object operateKey, List<Long> roles) {
        FormView tasks = TfSeed.page("epa_formulatetask", null, TfSeed.page(topFormId, null, null));
        return TfSeed.open("epa_setformulator", tasks, Map.of("operateKey", operateKey, "SELECTED_ROW", roles.size(), "ROW_DATA", roles),
            new TargetFormulateSetFormulatorPlugin());
    }

    /**
     * Answers the F7 of the named field with employee ids, as a closed picker would return its
     * selection.
     */
    private static void pick(FormView view, String field, Long... employees) {
        view.fireF7(field, -1);
        view.returnFromChild(List.of(employees));
    }

    @Test
    void returnsTheRolesHandlersOrThePickedFormulator() {
        // With one role and no pick, confirm returns that role's current handlers: tasks 7211 and
        // 7212 of role 821 give users 23 and 21, returned as [21, 23].
        FormView view = open("epa_activity", "", List.of(821L));
        view.invokeOperation("confirm");
        assertTrue(TfSeed.recorded(view, "epa_setformulator: returnDataToParent {handlers=[21, 23], selectIds=[821]}"));
        // adjusthandler under the process page hides handlers; picking employee 33 in formulator
        // sets the name of user 23 and returns [23] for both roles.
        view = open("epa_formulateprocess", "adjusthandler", List.of(811L, 821L));
        pick(view, "formulator", 33L);
        view.invokeOperation("confirm");
        assertTrue(view.getRecords().containsAll(List.of("epa_setformulator: setVisible false handlers",
            "epa_setformulator: labelap.setText(请选择修改后的制定人 。)", "epa_setformulator: formulator.f7 cancelled",
            "epa_setformulator: setValue formulator = Li Lei", "epa_setformulator: returnDataToParent {handlers=[23], selectIds=[811, 821]}")));
    }

    @Test
    void confirmingSeveralRolesWithoutAPickReturnsNoHandlers() {
        // Two roles and no pick give an empty handlers list, as in the cooperator dialog.
        FormView view = open("epa_activity", "", List.of(811L, 821L));
        view.invokeOperation("confirm");
        assertTrue(TfSeed.recorded(view, "epa_setformulator: returnDataToParent {handlers=[], selectIds=[811, 821]}"));
    }

    @Test
    void addingFormulatorsShowsTheRolesFormulatorsInTheVisibleField() {
        // No confirm is needed: opening alone fills handlers from the tasks of role 821 and hides
        // formulator.
        FormView view = open("epa_formulateprocess", "addhandler", List.of(821L));
        assertTrue(view.getRecords().containsAll(List.of("epa_setformulator: setVisible false formulator",
            "epa_setformulator: setValue handlers = [handlers{fbasedataid=21, fbasedataid_id=21}, handlers{fbasedataid=23, fbasedataid_id=23}]")));
    }

    @Test
    void refusesDisabledOrMissingAccounts() {
        FormView view = open("epa_activity", "", List.of(811L, 821L));
        // The first pick holds employee 32, whose user 22 is disabled; the second is employee 34,
        // who has no account and triggers the separate missing-account error.
        pick(view, "handlers", 31L, 32L);
        pick(view, "handlers", 34L);
        assertTrue(view.getRecords().containsAll(List.of("epa_setformulator: tips.setText(“制定人”将以设置后的为准。)",
            "epa_setformulator: showErrorNotification 所选人员“Zhao Liu”的系统账号已禁用或已失效，请重新选择。",
            "epa_setformulator: showErrorNotification 存在系统账号已失效的处理人，请重新选择。")));
    }
}
