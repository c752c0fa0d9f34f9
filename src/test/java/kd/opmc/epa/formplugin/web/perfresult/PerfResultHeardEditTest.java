/*
 * Opens a result detail form with PerfResultHeardEdit and checks what the plugin fills in from the
 * file id cached on the home page. The detail is opened under a list, and the list sits under the
 * home view, so the plugin reaches the home page cache two levels up. In the first test, perfId
 * 201 leads through the query-list row to version 211, employee 401 and admin org 20. The header
 * labels then take the employee number, the org names and the post type, and a label left empty is
 * hidden. A detail with no parents gets nothing.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * A new detail under the list under the home view takes the file cached on the home page: the file's employee
 * and orgs, its version, and the header labels; a label without text is hidden with its icon.
 */
class PerfResultHeardEditTest {

    /**
     * Adds version 211 of file 201, with post type 801 and admin org 20. It also adds the
     * query-list row that links file 201, version 211, employee 401, org 10 and admin org 20. BASE
     * already gives file 201 a sourcevid of 211.
     */
    private static final String VERSIONS = """
        {"pmd_perffile": [{"id": 211, "number": "P1V", "pmdorg": {"id": 10, "_entity": "bos_org"},
            "postype": {"id": 801, "_entity": "hbss_postype"}, "adminorg": {"id": 20, "_entity": "haos_adminorghr"},
            "company": {"id": 21, "_entity": "haos_adminorghr"}}],
         "hbss_postype": [{"id": 801, "number": "T1", "name": "正式员工"}],
         "epa_perfresultquerylists": [{"id": 1, "perffile": {"id": 201, "_entity": "pmd_perffile"},
            "perffilev": {"id": 211, "_entity": "pmd_perffile"}, "employee": {"id": 401, "_entity": "hrpi_employee"},
            "pmdorg": {"id": 10, "_entity": "bos_org"}, "affiliateadminorg": {"id": 20, "_entity": "haos_adminorghr"}}]}
        """;

    @BeforeEach
    void seed() {
        // Each test starts from BASE plus VERSIONS, so earlier tests cannot leave rows behind.
        ResultSeeds.reset(VERSIONS);
        // Registers emplyeetype (spelled as it stands) as a Label, so the plugin's setText on it
        // is recorded; it receives the name of post type 801.
        FormView.defineControl("emplyeetype", Label.class);
    }

    @Test
    void theHeaderShowsTheFileCachedOnTheHomePage() {
        FormView home = ResultSeeds.open("epa_perfresulthome", null, null, Map.of());
        // The plugin reads the file id from this cache key, so it must be put before the detail
        // opens.
        home.getPageCache().put("perfId", "201");
        ListView list = ListView.create("epa_perfresultquerylists", home);
        list.open();

        // A null pk opens the detail as ADDNEW, under the list, with no custom parameters.
        FormView detail = ResultSeeds.open("epa_perfresultquerylists", null, list, Map.of(), new PerfResultHeardEdit());

        assertEquals(211L, detail.getModel().getDataEntity().getLong("perffilev.id"));
        assertEquals(20L, detail.getModel().getDataEntity().getLong("affiliateadminorg.id"));
        // The name comes from employee 401 in BASE, reached through the query-list row and not
        // from any parameter.
        assertEquals("张三", detail.getModel().getValue("name"));
        // labelapno shows empnumber E1, labelapgroup shows org 10, and labelapcompany shows admin
        // org 21. labelapjob gets empty text, so it is hidden together with jobicon. labelaptest
        // is hidden as well.
        assertTrue(detail.getRecords().containsAll(List.of("epa_perfresultquerylists: labelapno.setText(E1)",
            "epa_perfresultquerylists: labelapgroup.setText(华南)", "epa_perfresultquerylists: emplyeetype.setText(正式员工)",
            "epa_perfresultquerylists: labelapcompany.setText(研发部)", "epa_perfresultquerylists: labelapjob.setText()",
            "epa_perfresultquerylists: setVisible false labelapjob,jobicon", "epa_perfresultquerylists: setVisible false labelaptest")));
    }

    @Test
    void aDetailOpenedOnItsOwnStaysEmpty() {
        // With no parent there is no home page and no cached perfId.
        FormView detail = ResultSeeds.open("epa_perfresultquerylists", null, null, Map.of(), new PerfResultHeardEdit());

        assertTrue(detail.getRecords().isEmpty());
        // perffile.id reads 0 because nothing was set on the new entity.
        assertEquals(0L, detail.getModel().getDataEntity().getLong("perffile.id"));
    }
}
