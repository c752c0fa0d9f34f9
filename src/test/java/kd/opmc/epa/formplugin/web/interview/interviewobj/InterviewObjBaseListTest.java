/*
 * Opens the interview-object list under an epa_interviewmanage page and checks three things. The
 * person filter lookup is narrowed, the open fixes the fseq and perffile.name columns, and a
 * refresh is passed on to the parent page.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.interview.InterviewSeed;

/** The interview-object list: its person lookup, fixed columns and a refresh that reaches the page above. */
class InterviewObjBaseListTest {

    @Test
    void narrowsThePersonLookupAndRefreshesTheParent() {
        Store.reset();
        Store.seed(InterviewSeed.BASE);
        // Person 91 carries business field 95 (number 105010_S) and person 92 has none, so only
        // one of the two should pass the narrowed lookup.
        Store.seed("""
            {"bd_bizfield": [{"id": 95, "number": "105010_S"}],
             "pmd_perffile": [{"id": 51, "name": "File", "pmdperson": {"id": 91, "_entity": "bd_pmdperson"}}],
             "bd_pmdperson": [{"id": 91, "bussinessfield": {"id": 95, "_entity": "bd_bizfield"}}, {"id": 92}]}""");
        // Object 804 links to file 51, whose person is 91.
        Store.seed("{\"epa_interviewobj\": [{\"id\": 804, \"perffile\": {\"id\": 51, \"_entity\": \"pmd_perffile\"}}]}");
        // The list needs a parent page so that the refresh has a page above it to reach.
        FormView parent = InterviewSeed.page("epa_interviewmanage", null, null);
        ListView list = ListView.create("epa_interviewobj", parent, new InterviewObjBaseList());
        list.open();

        // Firing the filter lookup on the person name opens a bd_pmdperson list as the newest
        // child.
        list.fireFilterF7("perffile.pmdperson.name");
        ListView lookUp = (ListView) list.lastOpenChild();
        assertEquals("bd_pmdperson", ((ListShowParameter) lookUp.getFormShowParameter()).getBillFormId());
        assertEquals(1, lookUp.getRows().size());
        // A refresh must be recorded on the parent page as well as on the list.
        list.invokeOperation("refresh");
        assertTrue(list.getRecords().containsAll(List.of("epa_interviewobj: fixed columns: fseq, perffile.name",
            "epa_interviewmanage: invokeOperation refresh")));
    }
}
