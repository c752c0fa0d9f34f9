/*
 * Checks change-log support on the performance result list. A base-data config flag decides
 * whether the log button shows and whether the log operation column stays. viewonelog opens the
 * history log filtered to a single result id. Each test opens the list through open, which reseeds
 * everything.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The change log of results: shown only when the entity's change check is on; one row's log filters by its id. */
class PerfResultDataLogListTest {

    /**
     * Seeds the config with the given change-check flag, plus log records 1 (bill 101) and 2 (bill
     * 102). It then adds the viewlogap column bound to viewonelog and opens the list with no
     * parent.
     */
    private static ListView open(boolean changeCheck) {
        ResultSeeds.reset("{\"standin_basedataconfig\": [{\"entity\": \"epa_performanceresult\", \"changecheck\": " + changeCheck + "}],"
            + " \"hbss_history_logview\": [{\"id\": 1, \"bizobj\": \"epa_performanceresult\", \"modifybillid\": \"101\"},"
            + " {\"id\": 2, \"bizobj\": \"epa_performanceresult\", \"modifybillid\": \"102\"}]}");
        ListView.defineOperationColumn("epa_performanceresult", "viewlogap", "viewonelog");
        ListView list = ListView.create("epa_performanceresult", null, new PerfResultDataLogList());
        list.open();
        return list;
    }

    @Test
    void withChangeCheckTheLogOfTheFirstSelectedRowOpens() {
        ListView list = open(true);
        // Selected as 102 then 101, the log still opens for 101 only, and its page id is the
        // list's page id plus "_101".
        list.select(102L, 101L);
        list.invokeOperation("viewonelog");

        ListView log = (ListView) list.getChildren().get(0);
        assertTrue(list.getRecords().contains("epa_performanceresult: setVisible true log"));
        assertEquals("hbss_history_logview", log.getBillFormId());
        assertEquals(list.getPageId() + "_101", log.getPageId());
        assertEquals(List.of(1L), log.getRows().stream().map(r -> r.getPkValue()).toList());
    }

    @Test
    void theLogOfARowLeavesOutRecordsWhoseIdsOnlyStartWithItsId() {
        ListView list = open(true);
        // Record 3 has bill id 1011, which starts with 101. An exact match on the id must leave it
        // out, so only record 1 is shown.
        Store.seed("{\"hbss_history_logview\": [{\"id\": 3, \"bizobj\": \"epa_performanceresult\", \"modifybillid\": \"1011\"}]}");
        list.select(101L);
        list.invokeOperation("viewonelog");

        ListView log = (ListView) list.getChildren().get(0);
        assertEquals(List.of(1L), log.getRows().stream().map(r -> r.getPkValue()).toList());
    }

    @Test
    void withoutChangeCheckTheButtonIsHiddenAndTheLogColumnDropped() {
        ListView list = open(false);

        assertTrue(list.getRecords().contains("epa_performanceresult: setVisible false log"));
        // With change check off, the button is hidden and the viewlogap column is removed.
        assertFalse(list.getColumns().stream().anyMatch(c -> "viewlogap".equals(c.getListFieldKey())));
    }
}
