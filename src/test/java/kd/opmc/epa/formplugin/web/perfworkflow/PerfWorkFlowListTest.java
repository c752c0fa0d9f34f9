/*
 * Checks the performance workflow list against rows put into the shared Store. Workflows that
 * carry an activity are filtered out of the list. The log link opens a child list page that holds
 * only the history rows whose modifybillid equals the focused workflow id. Each case resets the
 * Store, seeds its rows, defines the logview column, opens the list and then fires hyperlinks.
 */
package kd.opmc.epa.formplugin.web.perfworkflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The workflow scheme list: schemes of no activity only; the log link opens the focused scheme's log. */
class PerfWorkFlowListTest {

    @Test
    void onlySchemesWithoutActivityAreListedAndTheLogLinkOpensTheirLog() {
        // The Store is shared, so it is reset before seeding; otherwise rows from another case
        // would show up in the list or in the log.
        Store.reset();
        // 1001 has activityid 0, 1002 has activityid 301, and 1003 has no activityid at all. The
        // two log rows point at 1003 and 1001.
        Store.seed("""
            {"epa_perfworkflow": [{"id": 1001, "name": "年度", "activityid": 0}, {"id": 1002, "name": "专用", "activityid": 301},
               {"id": 1003, "name": "面谈"}],
             "hbss_history_logview": [{"id": 1, "bizobj": "epa_perfworkflow", "modifybillid": "1003"},
               {"id": 2, "bizobj": "epa_perfworkflow", "modifybillid": "1001"}]}
            """);
        ListView.defineColumn("logview", true);
        ListView list = ListView.create("epa_perfworkflow", null, new PerfWorkFlowList());
        list.open();
        // The name link on row 0 opens no page: the child count checked below is 1, and that one
        // page comes from the log link.
        list.fireHyperLink("name", 0);
        list.fireHyperLink("logview", 1);

        // 1002 is dropped for its nonzero activityid, while 1003, which has no activityid, is
        // listed the same as 1001.
        assertEquals(List.of(1001L, 1003L), list.getRows().stream().map(r -> r.getPkValue()).toList());
        assertTrue(list.getRecords().contains("epa_perfworkflow: row 1001: activityid=0, name=年度, logview=日志详情"));
        assertEquals(1, list.getChildren().size());
        ListView log = (ListView) list.getChildren().get(0);
        // The child page id is the parent page id, "_" and the focused id, so row 1 (id 1003)
        // gives pageId_1003.
        assertEquals(list.getPageId() + "_1003", log.getPageId());
        assertEquals(List.of(1L), log.getRows().stream().map(r -> r.getPkValue()).toList());
    }

    @Test
    void theLogLeavesOutSchemesWhoseIdsOnlyStartWithTheFocusedId() {
        Store.reset();
        Store.seed("""
            {"epa_perfworkflow": [{"id": 1003, "name": "面谈"}],
             "hbss_history_logview": [{"id": 1, "bizobj": "epa_perfworkflow", "modifybillid": "1003"},
               {"id": 2, "bizobj": "epa_perfworkflow", "modifybillid": "10031"}]}
            """);
        ListView.defineColumn("logview", true);
        ListView list = ListView.create("epa_perfworkflow", null, new PerfWorkFlowList());
        list.open();
        list.fireHyperLink("logview", 0);

        ListView log = (ListView) list.getChildren().get(0);
        assertEquals(List.of(1L), log.getRows().stream().map(r -> r.getPkValue()).toList());
    }
}
