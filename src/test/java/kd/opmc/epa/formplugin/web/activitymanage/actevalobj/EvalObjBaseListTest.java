/*
 * Tests the base evaluation-object list of activity 101. Its group filter offers only that
 * activity's groups 11 and 12, and `importindsoi` opens `epa_importindsoistart` with the activity
 * and the selected ids. The second case drops the `activity` custom parameter, and no group filter
 * appears even though the parent page is still activity 101.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;

class EvalObjBaseListTest {

    @Test
    void offersTheActivitysGroupsAndHandsTheSelectionToTheImport() {
        ActSeed.reset(ActSeed.BASE);
        ListView list = ActSeed.list("epa_actevalobj", 101L, Map.of("activity", 101L), new EvalObjBaseList());
        assertTrue(ActSeed.has(list, "epa_actevalobj: filter assgroup.name: [11=研发组, 12=产品组]"));
        assertTrue(ActSeed.has(list, "epa_actevalobj: fixed columns: employee.name"));

        // The filter's F7 opens a group list limited to the same ids 11 and 12.
        list.fireFilterF7("assgroup.name");
        assertTrue(list.getRecords().stream().anyMatch(r -> r.contains("list of epa_assessgroup filter=[(id in [11, 12])]")));

        list.select(401L, 402L);
        list.invokeOperation("importindsoi");
        FormShowParameter p = list.lastOpenChild().getFormShowParameter();
        assertEquals("epa_importindsoistart", p.getFormId());
        assertEquals((Object) 101L, p.getCustomParam("activity"));
        // The selected ids reach the child as an `Object[]`, in the order they were selected.
        assertArrayEquals(new Object[] {401L, 402L}, (Object[]) p.getCustomParam("selectIds"));
    }

    @Test
    void aListWithoutItsActivityOffersNoGroups() {
        ActSeed.reset(ActSeed.BASE);
        // `Map.of()` leaves out the `activity` parameter, which is what makes the group filter
        // disappear.
        ListView list = ActSeed.list("epa_actevalobj", 101L, Map.of(), new EvalObjBaseList());
        assertTrue(list.getRecords().stream().noneMatch(r -> r.contains("filter assgroup.name")));
    }
}
