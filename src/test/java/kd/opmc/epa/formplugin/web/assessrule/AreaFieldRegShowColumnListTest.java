/*
 * Checks that the area field list orders its rows by the seeded index and fills each row's
 * fieldprop column from its proptype. Three rows are seeded with an empty fieldprop, the list is
 * opened with AreaFieldRegShowColumnList, and the row records are compared in order.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;

/** The area field list: rows by index, the fieldprop column showing each row's property type. */
class AreaFieldRegShowColumnListTest {

    @Test
    void rowsFollowTheirIndexAndShowTheirPropertyType() {
        // Indexes 3, 1 and 2 for ids 11, 12 and 13 give the expected order 12, 13, 11. Every
        // fieldprop starts empty, so any value seen later was filled in by the plug-in.
        AssessRuleSeeds.seed("{'epa_areafield': ["
            + "{'id': 11, 'number': 'weight', 'index': 3, 'proptype': 'Decimal', 'fieldprop': ''},"
            + "{'id': 12, 'number': 'indctrname', 'index': 1, 'proptype': 'Text', 'fieldprop': ''},"
            + "{'id': 13, 'number': 'soe', 'index': 2, 'proptype': 'Decimal', 'fieldprop': ''}]}");
        ListView list = ListView.create("epa_areafield", null, new AreaFieldRegShowColumnList());
        list.open();

        // Only records containing ": row " describe data rows, so other records are dropped before
        // counting.
        List<String> rows = list.getRecords().stream().filter(r -> r.contains(": row ")).collect(Collectors.toList());
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).startsWith("epa_areafield: row 12: ") && rows.get(0).contains("fieldprop=Text"));
        assertTrue(rows.get(1).startsWith("epa_areafield: row 13: ") && rows.get(1).contains("fieldprop=Decimal"));
        assertTrue(rows.get(2).startsWith("epa_areafield: row 11: ") && rows.get(2).contains("fieldprop=Decimal"));
    }
}
