/*
 * Opens the activity lookup over the base seed plus activity 105 as user 5, and checks each row's
 * calibactobjcount. Object 406 sits at node 5 with status 30 under activity 105, yet that row's
 * expected count is 0.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The activity lookup counts, per activity, the objects that are ready for calibration. */
class CalibEpaActivityF7ListPluginTest {

    @Test
    void countsEachActivitysObjectsAtOrJustBeforeTheCalibrationNode() {
        Store.reset();
        Store.seed(CalibSeed.BASE);
        // 105's workflow hides the calibration node, so no object of it is counted
        Store.seed("""
            {"epa_perfworkflow": [{"id": 52, "entryentity": [{"node": 5, "isshow": "1"}, {"node": 6, "isshow": "0"}]}],
             "epa_activity": [{"id": 105, "name": "无校准考核", "perfworkflow": {"id": 52, "_entity": "epa_perfworkflow"}}],
             "epa_actevalobj": [{"id": 406, "activity": {"id": 105, "_entity": "epa_activity"}, "assessnode": 5, "nodestatus": "30"}]}
            """);
        RequestContext.set(5L, 10L);
        // The count column is defined before the list is created.
        ListView.defineColumn("calibactobjcount", true);
        ListView list = ListView.create("epa_activity", null, new CalibEpaActivityF7ListPlugin());
        list.open();

        // Each entry is matched as a regular expression after the row prefix, so other columns may
        // sit between the id and the count.
        String[] expected = {"101: .*calibactobjcount=3", "102: .*calibactobjcount=1", "103: .*calibactobjcount=0",
            "105: .*calibactobjcount=0"};
        for (String row : expected) {
            // The pattern is passed as the failure message, so a miss names the row.
            assertTrue(list.getRecords().stream().anyMatch(r -> r.matches("epa_activity: row " + row)), row);
        }
    }
}
