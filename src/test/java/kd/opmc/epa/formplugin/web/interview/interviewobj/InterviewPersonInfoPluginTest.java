/*
 * Opens the person-info panel under an interview-object page and checks how it fills numbered
 * key/value label slots from the display configuration of the assessment form. The seed chains
 * activity object 700 to employee 31 and file 51, and assessment form 300 to configuration 350.
 * Each configuration row gives a field its slot number and a show flag. Every test reads the
 * recorded control calls.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.interview.InterviewSeed;

/** The panel shows the configured fields of the interview object's person, "-" for missing values. */
class InterviewPersonInfoPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.seed(InterviewSeed.BASE);
        // Configuration rows use seq 1, 2, 3 and 7, so slot numbers need not be contiguous. Row 3
        // has isshow false, so slot 3 (ap3) is expected to stay hidden.
        Store.seed("""
            {"hrpi_assignment": [{"id": 41, "employee": {"id": 31}, "comserviceyear": 3.50}],
             "pmd_perffile": [{"id": 51, "company": {"id": 1, "name": "Acme"}, "employedate": "2020-03-15"}],
             "epa_areafield": [{"id": 601, "number": "company", "name": "Company"}, {"id": 602, "number": "entservicelen", "name": "Years"},
               {"id": 603, "number": "workyear", "name": "Work"}, {"id": 604, "number": "entrytime", "name": "Entry"}],
             "epa_empinfoconf": [{"id": 350, "entryentity": [{"areafield": {"id": 601, "_entity": "epa_areafield"}, "seq": 1, "isshow": true},
               {"areafield": {"id": 602, "_entity": "epa_areafield"}, "seq": 2, "isshow": true},
               {"areafield": {"id": 603, "_entity": "epa_areafield"}, "seq": 3, "isshow": false},
               {"areafield": {"id": 604, "_entity": "epa_areafield"}, "seq": 7, "isshow": true}]}],
             "epa_assessform": [{"id": 300, "empinfoconf": {"id": 350, "_entity": "epa_empinfoconf"}}]}""");
        // Object 700 ties activity 100 to employee 31 and file 51, which hold the company,
        // service-year and entry-date values.
        Store.seed("{\"epa_actevalobj\": [{\"id\": 700, \"activity\": {\"id\": 100}, \"employee\": {\"id\": 31, \"_entity\": \"hrpi_employee\"},"
            + " \"perffile\": {\"id\": 51, \"_entity\": \"pmd_perffile\"}}]}");
        // Controls are defined before any panel opens so their calls are recorded. Labels exist
        // only for name, number and slots 1, 2 and 7.
        FormView.defineControl("headsculpture", Image.class);
        for (String key : new String[] {"name", "number", "key1", "value1", "key2", "value2", "key7", "value7"}) {
            FormView.defineControl(key, Label.class);
        }
    }

    /**
     * Opens the panel as a child of an epa_interviewobj page keyed by the given object id and
     * returns the calls it recorded.
     */
    private static List<String> open(long interObjId) {
        FormView parent = InterviewSeed.page("epa_interviewobj", interObjId, null);
        return InterviewSeed.page("epa_interviewpersoninfo", null, parent, new InterviewPersonInfoPlugin()).getRecords();
    }

    @Test
    void fillsTheConfiguredSlots() {
        // Object 801 resolves to employee 31, whose picture URL contains that id. Service years
        // 3.50 print as 3.5 and the entry date prints as seeded.
        assertTrue(open(801L).containsAll(List.of("epa_interviewpersoninfo: headsculpture.setUrl(/images/p/31.png)",
            "epa_interviewpersoninfo: number.setText(E031)", "epa_interviewpersoninfo: value1.setText(Acme)",
            "epa_interviewpersoninfo: value2.setText(3.5)", "epa_interviewpersoninfo: setVisible false ap3",
            "epa_interviewpersoninfo: value7.setText(2020-03-15)", "epa_interviewpersoninfo: setVisible true splitline",
            "epa_interviewpersoninfo: setVisible false ap15")));
    }

    @Test
    void missingValuesShowADash() {
        // For object 802 no values are found, so every shown slot gets "-" instead of staying
        // blank.
        assertTrue(open(802L).containsAll(List.of("epa_interviewpersoninfo: value1.setText(-)",
            "epa_interviewpersoninfo: value2.setText(-)", "epa_interviewpersoninfo: value7.setText(-)")));
    }
}
