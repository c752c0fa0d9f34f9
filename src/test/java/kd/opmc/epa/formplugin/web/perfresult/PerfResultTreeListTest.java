/*
 * Opens the result list with PerfResultTreeList and clicks org tree node 20 to see which results
 * stay listed. User 5 holds a grant on org 10 only. User 6 holds a grant that names no org, and
 * still sees both results after the click. For user 5 the click keeps results whose admin org is
 * node 20. With chkincludechild set, results whose admin org hangs under node 20 in
 * haos_adminorgstruct are kept as well.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The org tree beside the results: a node click keeps a user without every org to results of the node's org (and its sub-orgs if asked). */
class PerfResultTreeListTest {

    @BeforeEach
    void seed() {
        // Adds tree node 20 and the two grants; result 101 has admin org 20 and result 102 has
        // admin org 21 in BASE.
        ResultSeeds.reset("""
            {"haos_adminorgdetail": [{"id": 20, "name": "销售部"}],
             "perm_grant": [{"id": 1, "user": 5, "entity": "epa_performanceresult", "permitem": "47150e89000000ac", "org": 10},
                            {"id": 2, "user": 6, "entity": "epa_performanceresult", "permitem": "47150e89000000ac"}]}
            """);
    }

    /**
     * Opens a fresh list for each call, so the checkbox value and the row set never carry over
     * between calls.
     */
    private static List<Object> afterNodeClick(long user, boolean includeChild) {
        RequestContext.set(user, 0L);
        ListView list = ListView.create("epa_performanceresult", null, new PerfResultTreeList());
        list.open();
        // The checkbox is set before the click because the click handler reads it.
        list.getModel().setValue("chkincludechild", includeChild);
        list.fireTreeNodeClick(20L);
        return list.getRows().stream().map(r -> r.getPkValue()).toList();
    }

    @Test
    void aNodeClickLimitsAUserWithSomeOrgsToTheTreesOrgs() {
        // Without the checkbox user 5 sees only 101, the result in node 20. User 6 sees both 101
        // and 102 after the same click.
        assertEquals(List.of(101L), afterNodeClick(5L, false));
        assertEquals(List.of(101L, 102L), afterNodeClick(6L, false));
    }

    @Test
    void aNodeClickListsTheNodesOrgAndItsSubOrgsOnlyWithIncludeChild() {
        // Adds admin org 21 as a child of 20 in the org structure, so that result 102 lies in node
        // 20's subtree.
        Store.seed("""
            {"haos_adminorgdetail": [{"id": 21, "name": "研发部"}],
             "haos_adminorgstruct": [{"id": 1, "adminorg": 20}, {"id": 2, "adminorg": 21, "parentorg": 20}]}
            """);
        // With the structure seeded but the checkbox off, 102 is still excluded.
        assertEquals(List.of(101L), afterNodeClick(5L, false));
        // With the checkbox on, 102 (admin org 21, child of 20) is listed next to 101.
        assertEquals(List.of(101L, 102L), afterNodeClick(5L, true));
    }

    @Test
    void theTreeFilterButtonOpensItsFloatingDialog() {
        ListView list = ListView.create("epa_performanceresult", null, new PerfResultTreeList());
        list.open();
        // No user is set and nothing is seeded beyond the reset; only the button click is checked.
        list.fireClick("btntreefilter");

        // The filter opens pmd_orgtreefiter floating at the button, 140px by 50px, placed
        // RightCenter, with chkshowdisable=false passed in.
        assertEquals("epa_performanceresult: showForm pmd_orgtreefiter Floating in btntreefilter 140pxx50px RightCenter {chkshowdisable=false}",
            list.getRecords().get(list.getRecords().size() - 1));
    }
}
