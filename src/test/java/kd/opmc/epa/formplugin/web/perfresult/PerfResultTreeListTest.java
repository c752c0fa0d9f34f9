package kd.opmc.epa.formplugin.web.perfresult;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mvc.list.ListView;

/** The org tree beside the results: a node click keeps a user without every org to results of the tree's orgs. */
class PerfResultTreeListTest {

    @BeforeEach
    void seed() {
        ResultSeeds.reset("""
            {"haos_adminorgdetail": [{"id": 20, "name": "销售部"}],
             "perm_grant": [{"id": 1, "user": 5, "entity": "epa_performanceresult", "permitem": "47150e89000000ac", "org": 10},
                            {"id": 2, "user": 6, "entity": "epa_performanceresult", "permitem": "47150e89000000ac"}]}
            """);
    }

    private static List<Object> afterNodeClick(long user) {
        RequestContext.set(user, 0L);
        ListView list = ListView.create("epa_performanceresult", null, new PerfResultTreeList());
        list.open();
        list.fireTreeNodeClick(20L);
        return list.getRows().stream().map(r -> r.getPkValue()).toList();
    }

    @Test
    void aNodeClickLimitsAUserWithSomeOrgsToTheTreesOrgs() {
        assertEquals(List.of(101L), afterNodeClick(5L));
        assertEquals(List.of(101L, 102L), afterNodeClick(6L));
    }

    @Test
    void theTreeFilterButtonOpensItsFloatingDialog() {
        ListView list = ListView.create("epa_performanceresult", null, new PerfResultTreeList());
        list.open();
        list.fireClick("btntreefilter");

        assertEquals("epa_performanceresult: showForm pmd_orgtreefiter Floating in btntreefilter 140pxx50px RightCenter {chkshowdisable=null}",
            list.getRecords().get(list.getRecords().size() - 1));
    }
}
