/*
 * Opens the group lookup over the base and group seeds with an employeecount column, and checks
 * the counts of groups 801 and 802. The rows are matched by regular expression, so other columns
 * may come before the count.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The group lookup shows each group's member count, leaving out members returned from calibration. */
class CalibGroupF7ListPluginTest {

    @Test
    void countsTheMembersThatWereNotReturned() {
        Store.reset();
        Store.seed(CalibSeed.BASE);
        Store.seed(CalibSeed.GROUPS);
        // The column is defined before the list is created, so the rows carry employeecount.
        ListView.defineColumn("employeecount", true);
        ListView list = ListView.create("epa_calibgroup", null, new CalibGroupF7ListPlugin());
        list.open();

        assertTrue(list.getRecords().stream().anyMatch(r -> r.matches("epa_calibgroup: row 801: .*employeecount=2")));
        assertTrue(list.getRecords().stream().anyMatch(r -> r.matches("epa_calibgroup: row 802: .*employeecount=0")));
    }
}
