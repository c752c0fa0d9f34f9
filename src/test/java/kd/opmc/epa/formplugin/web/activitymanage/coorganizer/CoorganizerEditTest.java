/*
 * Drives the co-organizer edit form, opened from a list for activity 101; @BeforeEach gives each
 * test a fresh list and edit. Lookups are driven with fireF7 and returnFromChild, and results are
 * read from the model, from saved rows and from recorded view calls. When employees are picked,
 * the employee collection gets the employees and the coorganizer collection gets each employee's
 * user. If any picked employee's account is forbidden or missing, the choice is cleared and an
 * error is shown.
 */
package kd.opmc.epa.formplugin.web.activitymanage.coorganizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.ActSeed;

class CoorganizerEditTest {

    private ListView list;
    private FormView edit;

    @BeforeEach
    void open() {
        // The edit is a child of the list, so the activity cached by the list reaches the new
        // record, and a save notifies the list's page.
        list = CoorgSeed.list(Map.of("activity", 101L));
        edit = ActSeed.form("epa_cooporganizer", null, list, Map.of(), new CoorganizerEdit());
    }

    /**
     * Returns the fbasedataid id of each row of a multi-lookup collection, in row order.
     */
    private static List<Long> ids(DynamicObject row, String field) {
        return row.getDynamicObjectCollection(field).stream().map(r -> r.getLong("fbasedataid.id")).toList();
    }

    @Test
    void picksPeopleAsEmployeesAndStoresTheirUsers() {
        assertEquals(101L, edit.getModel().getDataEntity().getLong("activity.id"));
        assertTrue(ActSeed.has(edit, "epa_cooporganizer: updateControlMetadata period {tips=text: 协办期间内可处理任务}"));
        edit.fireF7("coorganizer", -1);
        // The coorganizer lookup opens a list of hrpi_employee with f7field=employee, so people
        // are picked as employees, not as users.
        assertTrue(edit.getRecords().stream().anyMatch(r -> r.contains("list of hrpi_employee {f7field=employee, showeffect=0}")));
        // ROWS links employees 301 and 302 to users 6 and 7, which is what the saved coorganizer
        // collection must hold.
        edit.returnFromChild(List.of(301L, 302L));
        edit.invokeOperation("save");

        // Rows are loaded ordered by id, and index 3 is read as the newly saved row after seeded
        // 901 to 903.
        DynamicObject saved = Store.load("epa_cooporganizer", null, "id").get(3);
        assertEquals(List.of(6L, 7L), ids(saved, "coorganizer"));
        assertEquals(List.of(301L, 302L), ids(saved, "employee"));
        // The save sends a form action to the list's page id.
        assertTrue(ActSeed.has(edit, "epa_cooporganizer: sendFormAction " + list.getPageId()));
    }

    @Test
    void aForbiddenAccountClearsTheChoice() {
        edit.fireF7("coorganizer", -1);
        // Employee 303's user 8 is forbidden, so the whole pick is rejected, including the valid
        // 301.
        edit.returnFromChild(List.of(301L, 303L));
        assertTrue(ActSeed.has(edit, "epa_cooporganizer: showErrorNotification 所选人员“王五”的系统账号已禁用或已失效，请重新选择。"));
        assertTrue(edit.getModel().getDataEntity().getDynamicObjectCollection("coorganizer").isEmpty());

        edit.fireF7("authorized", -1);
        // authorized is a single lookup that also picks an employee and stores that employee's
        // user: 302 gives user 7.
        edit.returnFromChild(List.of(302L));
        assertEquals(7L, edit.getModel().getDataEntity().getLong("authorized.id"));
    }

    @Test
    void anEmployeeWithoutAnAccountClearsTheChoice() {
        // Employee 304 is seeded with no user.
        Store.seed("{\"hrpi_employee\": [{\"id\": 304, \"name\": \"赵六\"}]}");
        edit.fireF7("coorganizer", -1);
        // A valid pick first, so that the later clearing can be seen.
        edit.returnFromChild(List.of(301L));
        edit.fireF7("coorganizer", -1);
        edit.returnFromChild(List.of(304L));
        assertTrue(ActSeed.has(edit, "epa_cooporganizer: showErrorNotification 所选处理人的系统账号已禁用或已失效，请重新选择。"));
        assertEquals(List.of(), ids(edit.getModel().getDataEntity(), "employee"));

        edit.fireF7("authorized", -1);
        edit.returnFromChild(List.of(304L));
        // Picking an employee with no account for authorized leaves authdepemp empty.
        assertNull(edit.getModel().getValue("authdepemp"));
    }
}
