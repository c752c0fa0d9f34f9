/*
 * Opens the verification bill list with a tab number in its page cache and checks the plug-in's
 * effects. On tab 1120 the confirm button is shown, and bills opened from the list carry the skip
 * flag according to their group. The batch edit and confirm operations leave markers in the list's
 * page cache. On another tab the button is not touched.
 */
package kd.opmc.epa.formplugin.web.coordination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The pending-verification list: its confirm button, the bills it opens and the markers of its operations. */
class PerffileCoordVerifyListPluginTest {

    private static ListView open(String tab) {
        ListView list = ListView.create("epa_empcoordverifbill", null, new PerffileCoordVerifyListPlugin());
        // The tab number is put into the page cache before open, so it is already there when the
        // list opens.
        list.getPageCache().put("activeTabNumber", tab);
        list.open();
        return list;
    }

    private static Object skipFlagOfBill(ListView list, Object pk) {
        // Each bill opened from the list becomes a new child, so the last child is the bill just
        // opened.
        list.fireShowBill(pk);
        FormView bill = list.getChildren().get(list.getChildren().size() - 1);
        return bill.getFormShowParameter().getCustomParam("effect_skip_validate");
    }

    @Test
    void opensBillsWithTheSkipFlagAndMarksItsOperations() {
        Store.reset();
        Store.seed("{\"epa_empcoordverifbill\": [{\"id\": 11, \"group\": \"1120\"}, {\"id\": 12, \"group\": \"1010\"}]}");
        ListView list = open("tab_1120_s");

        assertTrue(list.getRecords().contains("epa_empcoordverifbill: setVisible true tblconfirmeffect"));
        assertEquals("true", skipFlagOfBill(list, 11L));
        assertNull(skipFlagOfBill(list, 12L));
        // A null key opens a bill with no row behind it, and that bill gets no flag.
        assertNull(skipFlagOfBill(list, null));
        list.invokeOperation("batchedit");
        list.invokeOperation("confirmeffect");
        // batchedit stores the batch edit page number and confirmeffect stores the skip flag, both
        // in the list's own page cache.
        assertEquals("epa_empcoordbatchedit", list.getPageCache().get("batchEditPageNum"));
        assertEquals("true", list.getPageCache().get("effect_skip_validate"));
    }

    @Test
    void anotherTabLeavesTheButtonAlone() {
        Store.reset();
        assertFalse(open("tab_1010_s").getRecords().stream().anyMatch(r -> r.contains("tblconfirmeffect")));
    }
}
