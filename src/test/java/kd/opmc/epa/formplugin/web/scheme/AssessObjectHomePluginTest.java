/*
 * Exercises the page where a scheme's joined objects are maintained. On opening, the page shows a
 * joined list, whose page id it keeps in its page cache under joinPageId. It also opens a
 * not-joined list in a container. A group or persons picked through F7 are applied only to the
 * rows selected in the joined list. Picked employees are turned into their users, and one employee
 * without a usable account stops the whole pick from being saved.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The joined objects of a scheme: a picked group or responsible persons go onto the rows selected in the joined list. */
class AssessObjectHomePluginTest {

    @BeforeEach
    void seed() {
        // Objects 41 to 43 all start in group 31. Employees 301, 302 and 303 map to users 5, 6 and
        // 7, and employee 304 has no user. User 7, named 离职丙, is disabled with enable "0".
        SchemeSeed.reset("""
            {"epa_assessobject": [{"id": 41, "name": "张三", "assgroup": 31}, {"id": 42, "name": "李四", "assgroup": 31}, {"id": 43, "name": "王五", "assgroup": 31}],
             "epa_assessgroup": [{"id": 31, "name": "一组"}, {"id": 32, "name": "二组"}],
             "hrpi_employee": [{"id": 301, "user": 5}, {"id": 302, "user": 6}, {"id": 303, "user": 7}, {"id": 304}],
             "bos_user": [{"id": 5, "enable": "1"}, {"id": 6, "enable": "1"}, {"id": 7, "name": "离职丙", "enable": "0"}],
             "epa_assessobjhome": [{"id": 1, "groupf7": {"id": 0, "_entity": "epa_assessgroup"},
               "respersonf7": [{"fbasedataid": {"id": 0, "_entity": "hrpi_employee"}}]}]}
            """);
        // respersonf7 is registered as a multi-select basedata field, so the F7 can return several
        // employees at once.
        SchemeSeed.controls(MulBasedataEdit.class, "respersonf7");
    }

    /** The page with rows 41 and 42 selected in its joined list. */
    private static FormView open() {
        FormView page = SchemeSeed.open("epa_assessobjhome", null, new AssessObjectHomePlugin(), "schemeId", 11L);
        ((ListView) page.getView(page.getPageCache().get("joinPageId"))).select(41L, 42L);
        return page;
    }

    @Test
    void thePickedGroupAndPersonsGoOntoTheSelectedObjects() {
        FormView page = open();
        assertTrue(page.getRecords().contains("epa_assessobjhome: showForm bos_list InContainer in notjoinpage list of epa_assessobject_perffile {schemeId=11}"));
        page.fireF7("groupf7", -1);
        page.returnFromChild(Arrays.asList(32L));
        page.fireF7("respersonf7", -1);
        page.returnFromChild(Arrays.asList(301L, 302L));

        // 42 moves to group 32, while 43, which was not selected, stays in 31.
        assertEquals(32L, Store.row("epa_assessobject", 42L).getLong("assgroup"));
        assertEquals(31L, Store.row("epa_assessobject", 43L).getLong("assgroup"));
        // The person entries hold user ids, not employee ids: the second pick, employee 302, is
        // stored as user 6.
        assertEquals(6L, Store.row("epa_assessobject", 41L).getDynamicObjectCollection("resperson").get(1).getLong("fbasedataid"));
        // The group change is run as the changegroup operation on the joined list.
        assertTrue(page.getRecords().contains("bos_list: invokeOperation changegroup"));
    }

    @Test
    void aPersonWithADisabledAccountSavesNothing() {
        FormView page = open();
        page.fireF7("respersonf7", -1);
        // Employee 303 maps to disabled user 7, so the whole pick is refused, and even 301 is not
        // saved on 41.
        page.returnFromChild(Arrays.asList(301L, 303L));

        assertTrue(page.getRecords().contains("epa_assessobjhome: showErrorNotification 所选人员“离职丙”的系统账号已禁用或已失效，请重新选择。"));
        assertTrue(Store.row("epa_assessobject", 41L).getDynamicObjectCollection("resperson").isEmpty());
    }

    @Test
    void aPersonWithoutAccountSavesNothing() {
        FormView page = open();
        page.fireF7("respersonf7", -1);
        // Employee 304 has no user, so nothing is saved. Unlike the disabled case, no message is
        // checked here.
        page.returnFromChild(Arrays.asList(301L, 304L));

        assertTrue(Store.row("epa_assessobject", 41L).getDynamicObjectCollection("resperson").isEmpty());
    }
}
