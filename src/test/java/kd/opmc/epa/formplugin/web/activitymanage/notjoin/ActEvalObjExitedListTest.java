/*
 * Tests the list of evaluation objects that have left an activity. The list must show only the
 * exited objects of the activity it is opened for, and it must allow them to be re-added unless
 * the activity has ended. Each test first resets to ActSeed.BASE, so no test depends on another's
 * changes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.notjoin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.ActSeed;

class ActEvalObjExitedListTest {

    /**
     * Opens the epa_actevalobj list with the ActEvalObjExitedList plugin and passes the activity
     * id as the "activity" parameter that filters the rows.
     */
    private static ListView exited(long activityId) {
        return ActSeed.list("epa_actevalobj", activityId, Map.of("activity", activityId), new ActEvalObjExitedList());
    }

    @Test
    void listsTheExitedObjectsOfTheActivityAndRefreshesThePageAfterReadding() {
        ActSeed.reset(ActSeed.BASE);
        ListView list = exited(101L);
        // List equality checks order too, so 403 must come before 404.
        assertEquals(List.of(403L, 404L), list.allRows().stream().map(r -> r.getPrimaryKeyValue()).toList());
        list.select(403L, 404L);
        list.invokeOperation("readd");
        // A successful re-add must also ask the epa_activity view to run refreshjoinedtab.
        assertTrue(ActSeed.has(list, "epa_activity: invokeOperation refreshjoinedtab"));
        assertTrue(ActSeed.has(list, "epa_actevalobj: readd done"));
    }

    @Test
    void aCompletedActivityRefusesReadding() {
        ActSeed.reset(ActSeed.BASE);
        ListView list = exited(102L);
        list.select(405L);
        list.invokeOperation("readd");
        // Activity 102 is refused with the error for an ended activity, and the readd operation is
        // recorded as cancelled.
        assertTrue(ActSeed.has(list, "epa_actevalobj: showErrorNotification 考核活动“已结束”，不支持此操作。"));
        assertTrue(ActSeed.has(list, "epa_actevalobj: readd cancelled"));
    }
}
