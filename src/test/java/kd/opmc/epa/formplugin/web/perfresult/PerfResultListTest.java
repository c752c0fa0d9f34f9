/*
 * Opens the performance result list with PerfResultList as a chosen user and checks the permission
 * limits, operation columns, lookups and detail opening. GRANTS gives user 5 a single grant, on
 * org 10, and gives result 101 one level result. The list therefore shows only result 101, and
 * only its level view button is filled. Two tests open the list on its own. The other opens it as
 * epa_perfresultreelist, the first child of the home page, where the file lookup and closing go
 * through the home page.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/**
 * The result list: a user with some orgs sees their results only (also in the org filter and its lookup); the view
 * buttons of a row follow its detail rows; the focused row's detail opens with its id.
 */
class PerfResultListTest {

    /**
     * User 5's only grant names org 10, so of BASE's results only 101 (pmdorg 10) is visible. The
     * single epa_levelresult row for 101 is the only detail row seeded.
     */
    private static final String GRANTS = """
        {"perm_grant": [{"id": 1, "user": 5, "entity": "epa_performanceresult", "permitem": "47150e89000000ac", "org": 10}],
         "bos_org_structure": [{"id": 1, "org": {"id": 10, "_entity": "bos_org"}, "view": 36}],
         "epa_levelresult": [{"id": 1, "boid": {"id": 101, "_entity": "epa_performanceresult"}}]}
        """;

    @BeforeEach
    void seed() {
        ResultSeeds.reset(GRANTS);
        // Each operation column holds one operation. Row 101 keeps rulelevelview because it has a
        // level result, and its overallviewap stays empty because no overall result is seeded.
        ListView.defineOperationColumn("epa_performanceresult", "rulelevelviewap", "rulelevelview");
        ListView.defineOperationColumn("epa_performanceresult", "overallviewap", "overallview");
    }

    private static ListView open(long user) {
        // Sets the current user before the list opens, because the permission filter is applied
        // while the list loads.
        RequestContext.set(user, 0L);
        ListView list = ListView.create("epa_performanceresult", null, new PerfResultList());
        list.open();
        return list;
    }

    @Test
    void aUserSeesThePermittedOrgsResultsAndOpensTheirDetail() {
        ListView list = open(5L);
        list.fireFilterF7("pmdorg.name");
        list.select(101L);
        list.invokeOperation("rulelevelview");

        // Only result 101 is listed; 102 belongs to org 11, which user 5 has no grant for.
        assertEquals(List.of(101L), list.getRows().stream().map(r -> r.getPkValue()).toList());
        // The org filter offers only org 10, and its lookup is filtered to id in [10] in
        // multi-select mode. Invoking rulelevelview on the focused row 101 opens
        // epa_levelresultdetail modally in VIEW with perfResultId=101.
        assertTrue(list.getRecords().containsAll(List.of("epa_performanceresult: filter pmdorg.name: [10=华南]",
            "epa_performanceresult: row 101: pmdorg.name=华南, number=R1, activity.name=2024年度, perffile.name=张三档案, "
                + "perffilev.name=张三档案, employee.name=张三, affiliateadminorg.name=销售部, rulelevelviewap=[rulelevelview], overallviewap=[]",
            "epa_performanceresult: showForm bos_listf7 Modal list of bos_org filter=[(id in [10])] lookup multi",
            "epa_performanceresult: showForm epa_levelresultdetail Modal VIEW {perfResultId=101}")));
    }

    @Test
    void theFileLookupGoesToTheHomePageAndClosingTheListClosesIt() {
        RequestContext.set(5L, 0L);
        // Gives the home record file 202, on top of the GRANTS seed.
        Store.seed("{\"epa_perfresulthome\": [{\"id\": 1, \"perffile\": {\"id\": 202, \"_entity\": \"pmd_perffile\"}}]}");
        // Binds PerfResultList to epa_perfresultreelist, the list form that the home page opens as
        // its first child.
        FormView.bindPlugins("epa_perfresultreelist", PerfResultList.class.getName());
        FormView home = ResultSeeds.open("epa_perfresulthome", null, null, Map.of(), new PefResultHomeFormPlugin());
        FormView list = home.getChildren().get(0);
        // From inside the home page, the lookup is shown by the home page itself, with
        // f7field=perffile. The list first sends a form action addressed to the home page id.
        list.invokeOperation("openperffilef7");
        // Closing the list as the user also closes the home page, which the next assertions check.
        list.closeByUser();

        assertTrue(home.getRecords().containsAll(List.of("epa_perfresulthome: showForm bos_listf7 Modal list of pmd_perffile {f7field=perffile}",
            "epa_perfresultreelist: sendFormAction " + home.getPageId(), "epa_perfresulthome: close")));
        assertTrue(home.isClosed());
    }

    @Test
    void withoutAHomePageTheFileLookupDoesNothing() {
        ListView list = open(5L);
        // This list has no home parent, so the lookup only records completion.
        list.invokeOperation("openperffilef7");

        // The last record is the completion marker, and no child form was opened.
        assertEquals("epa_performanceresult: openperffilef7 done", list.getRecords().get(list.getRecords().size() - 1));
        assertTrue(list.getChildren().isEmpty());
    }
}
