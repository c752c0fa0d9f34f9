/*
 * Opens the indicator lookup for an instance id and collects the primary keys of the rows shown.
 * Seeded libraries and indicators check how the filter handles disabled rows and indicators the
 * instance already holds.
 */
package kd.opmc.epa.formplugin.web.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The lookup offers enabled indicators of enabled libraries, less those the instance already holds. */
class IndicatorF7ListPluginTest {

    private static List<Object> shown(Long instanceId) {
        ListView list = ListView.create("pbs_indicator", null, new IndicatorF7ListPlugin());
        // The instance id is handed over as a custom param before open; null means no instance at
        // all.
        list.getFormShowParameter().setCustomParam("instanceid", instanceId);
        list.open();
        return list.getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    @Test
    void leavesOutDisabledAndReferencedIndicators() {
        Store.reset();
        Store.seed(IndicatorSeed.GROUPS);
        Store.seed("""
            {"pbs_indicatorlib": [{"id": 1, "enable": "1"}, {"id": 2, "enable": "0"}],
             "pbs_indicator": [{"id": 1001, "indicatorlib": {"id": 1, "_entity": "pbs_indicatorlib"}, "status": "1"},
               {"id": 1002, "indicatorlib": {"id": 1, "_entity": "pbs_indicatorlib"}, "status": "1"},
               {"id": 1003, "indicatorlib": {"id": 2, "_entity": "pbs_indicatorlib"}, "status": "1"},
               {"id": 1004, "indicatorlib": {"id": 1, "_entity": "pbs_indicatorlib"}, "status": "0"}]}""");

        // Of indicators 1001 to 1004, 1003 sits in disabled library 2 and 1004 is itself disabled,
        // which leaves 1001 and 1002. Instance 910's row 911 already refers to 1001, so only 1002
        // remains; without an instance nothing more is removed.
        assertEquals(List.of(1002L), shown(910L));
        assertEquals(List.of(1001L, 1002L), shown(null));
    }
}
