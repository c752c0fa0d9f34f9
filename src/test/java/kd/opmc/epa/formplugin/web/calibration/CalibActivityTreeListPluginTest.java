/*
 * Opens the object list with the activity tree plugin as a given user, then reads which tree node
 * gets focus and which object rows show. For user 5, activity 102 is focused and filters the list,
 * and clicking 101 switches the filter. An activity whose workflow hides a node is not offered,
 * even with a late modifytime. A user with no grant gets only the root, which shows no rows.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The activity tree beside the calibration list: the user's executing activities, newest first. */
class CalibActivityTreeListPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.seed(CalibSeed.BASE);
    }

    private static ListView open(long userId) {
        // The user is set before the list opens.
        RequestContext.set(userId, 10L);
        ListView list = ListView.create("epa_actevalobj", null, new CalibActivityTreeListPlugin());
        list.open();
        return list;
    }

    private static List<Object> shown(ListView list) {
        return list.getRows().stream().map(row -> row.getPkValue()).collect(Collectors.toList());
    }

    @Test
    void theNewestPermittedActivityIsChosenAndAnotherNodeFiltersTheList() {
        ListView list = open(5L);
        assertTrue(list.getRecords().contains("epa_actevalobj: treeview.focusNode(102)"));
        assertEquals(List.of(404L), shown(list));

        list.fireTreeNodeClick("101");
        // The four rows of 101 replace the single row of 102.
        assertEquals(List.of(401L, 402L, 403L, 405L), shown(list));
    }

    @Test
    void anActivityWhoseCalibrationNodeIsHiddenIsLeftOut() {
        // Workflow 52 marks node 6 hidden and node 8 shown, and activity 105 uses that workflow.
        Store.seed("""
            {"epa_perfworkflow": [{"id": 52, "entryentity": [{"node": 6, "isshow": "0"}, {"node": 8, "isshow": "1"}]}],
             "epa_activity": [{"id": 105, "name": "无校准考核", "activitystatus": "30", "org": 10,
               "perfworkflow": {"id": 52, "_entity": "epa_perfworkflow"}, "modifytime": "2024-12-30"}]}
            """);
        ListView list = open(5L);

        // Focus stays on 102, which shows that 105 was left out.
        assertTrue(list.getRecords().contains("epa_actevalobj: treeview.focusNode(102)"));
    }

    @Test
    void aUserWithoutAGrantGetsOnlyTheRootWhichShowsNothing() {
        // User 6 is the user without a grant in these tests.
        ListView list = open(6L);

        assertTrue(list.getRecords().contains("epa_actevalobj: treeview.focusNode(root)"));
        assertEquals(List.of(), shown(list));
    }
}
