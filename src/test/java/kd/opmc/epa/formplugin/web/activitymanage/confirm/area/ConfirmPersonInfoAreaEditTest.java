/*
 * Checks the employee-info area of the confirm page, nested three deep: epa_empinfoarea under
 * epa_confirmmsg_info under epa_actevalobj_confirm, with both outer pages for object 404. The open
 * helpers reseed with a confirm-permission string, set the request user, define the detail
 * controls and six labels, then open the chain from the outside in. User 5 is shown every
 * configured detail. User 21, the evaluated employee in the test names, gets what the permission
 * hides. Each test reads the recorded setText and setVisible calls.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ConfirmSeed;

class ConfirmPersonInfoAreaEditTest {

    private static FormView open(long userId) {
        // Opens with the default ConfirmSeed.PERM permission.
        return open(userId, ConfirmSeed.PERM);
    }

    private static FormView open(long userId, String perm) {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.DETAIL, ConfirmSeed.CONFIRMING, perm);
        // The user id set here is what decides whether the permission's hiding applies: 5 sees
        // everything, 21 does not.
        RequestContext.set(userId, 10L);
        ConfirmSeed.detailControls();
        // The key and value labels must be Label controls before opening, so their setText calls
        // are recorded.
        ConfirmSeed.controls(Label.class, "key1", "key2", "key3", "value1", "value2", "value3");
        FormView detail = ConfirmSeed.form("epa_actevalobj_confirm", 404L, null, Map.of());
        FormView page = ConfirmSeed.form("epa_confirmmsg_info", 404L, detail, Map.of());
        return ConfirmSeed.form("epa_empinfoarea", null, page, Map.of(), new ConfirmPersonInfoAreaEdit());
    }

    @Test
    void showsTheConfiguredDetailsOfTheEvaluatedEmployee() {
        FormView area = open(5L);
        assertTrue(area.getRecords().containsAll(List.of("epa_empinfoarea: name.setText(员工甲)", "epa_empinfoarea: value1.setText(研发中心)",
            "epa_empinfoarea: value2.setText(高级工程师)", "epa_empinfoarea: key3.setText(工龄：)", "epa_empinfoarea: value3.setText(6.5)",
            "epa_empinfoarea: setVisible false ap4", "epa_empinfoarea: setVisible false ap15")));
    }

    @Test
    void theEmployeeHimselfDoesNotSeeWhatHisConfirmPermissionHides() {
        FormView area = open(21L);
        // For user 21 the permission hides ap2, and value2 is never given its text.
        assertTrue(ConfirmSeed.has(area, "epa_empinfoarea: setVisible false ap2"));
        assertFalse(ConfirmSeed.has(area, "epa_empinfoarea: value2.setText(高级工程师)"));
    }

    @Test
    void anAreaTheConfirmPermissionHidesHidesItsFields() {
        // Switches the areaDisplay flag of area 505 from true to false in the permission JSON. The
        // search text includes the escaped quotes, so it must match PERM character for character,
        // or replace leaves the string unchanged.
        FormView area = open(21L, ConfirmSeed.PERM.replace("505, \\\"areaDisplay\\\": true", "505, \\\"areaDisplay\\\": false"));
        assertFalse(ConfirmSeed.has(area, "epa_empinfoarea: value2.setText(高级工程师)"));
    }
}
