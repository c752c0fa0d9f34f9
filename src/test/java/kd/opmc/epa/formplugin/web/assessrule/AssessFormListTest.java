/*
 * Checks that AssessFormList pins the sequence, number, name and creating organization name
 * columns of the list it opens. It also checks that opening the plug-in on a list lacking one of
 * these columns throws a NullPointerException.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.mvc.list.ListView;

/** The assessment form list pins its sequence, number, name and creating organization columns. */
class AssessFormListTest {

    @Test
    void theFourColumnsArePinned() {
        AssessRuleSeeds.seed("{'bos_org': [{'id': 10, 'name': '总部'}], 'epa_assessform': ["
            + "{'id': 201, 'number': 'AF-01', 'name': '年度评估表', 'createorg': {'id': 10, '_entity': 'bos_org'}, 'status': 'C'},"
            + "{'id': 202, 'number': 'AF-02', 'name': '季度评估表', 'createorg': {'id': 10, '_entity': 'bos_org'}, 'status': 'A'}]}");
        ListView list = ListView.create("epa_assessform", null, new AssessFormList());
        list.open();

        // Collects the key of every column marked fixed. The set must equal the four keys exactly,
        // and a record must list them starting with fseq.
        Set<String> fixed = list.getColumns().stream().filter(c -> ((ListColumn) c).isFixed()).map(IListColumn::getKey)
            .collect(Collectors.toSet());
        assertEquals(Set.of("fseq", "number", "name", "createorg.name"), fixed);
        assertTrue(list.getRecords().stream().anyMatch(r -> r.startsWith("epa_assessform: fixed columns: fseq, ")));
    }

    @Test
    void aListWithoutOneOfTheColumnsCannotBePinned() {
        // Only the area field list is seeded, and it is expected to lack at least one of the four
        // columns, so open must throw.
        AssessRuleSeeds.seed("{'epa_areafield': [{'id': 11, 'number': 'weight', 'name': '区域权重'}]}");
        ListView list = ListView.create("epa_areafield", null, new AssessFormList());

        assertThrows(NullPointerException.class, list::open);
    }
}
