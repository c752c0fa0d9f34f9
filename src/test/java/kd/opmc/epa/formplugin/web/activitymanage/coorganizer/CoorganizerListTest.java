/*
 * Checks that the co-organizer list shows only the rows of the activity in its custom param and
 * caches that id for the edit form. Activity 101 lists 901 and 902 but not 903, which belongs to
 * 102. Without the param the list is empty and the cache holds "0".
 */
package kd.opmc.epa.formplugin.web.activitymanage.coorganizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;

class CoorganizerListTest {

    @Test
    void listsTheActivitysCoorganizersAndKeepsItsIdForTheEditForm() {
        ListView list = CoorgSeed.list(Map.of("activity", 101L));
        assertEquals(List.of(901L, 902L), list.allRows().stream().map(r -> r.getPrimaryKeyValue()).toList());
        assertEquals("101", list.getPageCache().get("activity.id"));
    }

    @Test
    void withoutAnActivityItListsNothing() {
        ListView list = CoorgSeed.list(Map.of());
        assertTrue(list.allRows().isEmpty());
        assertEquals("0", list.getPageCache().get("activity.id"));
    }
}
