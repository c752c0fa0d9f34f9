/*
 * Opens the evaluation object page for two objects. Object 5001's activity has an assess form and
 * an execute scheme, so the header shows the employee's photo, name and number, the scope name and
 * the scoring system, and the form id and accuracy are cached. Object 5002's activity has neither,
 * so the header panels for them are hidden.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;

/** The header of an evaluation page: employee, scope and scoring rule of the object's activity. */
class HeadInfoShowEditPluginTest {

    @Test
    void fillsTheHeaderOrHidesWhatTheActivityLacks() {
        // Activity 100 links assess form 31 (score system 51) and execute scheme 200 (scope 21);
        // activity 101 links nothing.
        Host.seed(5L, """
            {"hbss_scoresystem": [{"id": 51, "name": "百分制"}],
             "epa_areafield": [{"id": 72, "number": "position"}],
             "epa_empinfoconf": [{"id": 81, "entryentity": [{"areafield": {"id": 72, "_entity": "epa_areafield"}, "isshow": true}]}],
             "epa_assessform": [{"id": 31, "numaccuracy": "2", "scaletype": "1", "scoresystem": {"id": 51, "_entity": "hbss_scoresystem"}, "empinfoconf": 81}],
             "epa_objectscope": [{"id": 21, "name": "销售部全员"}],
             "epa_executescheme": [{"id": 200, "assessscope": {"id": 21, "_entity": "epa_objectscope"}}],
             "epa_activity": [{"id": 100, "assessform": {"id": 31, "_entity": "epa_assessform"}, "executescheme": {"id": 200, "_entity": "epa_executescheme"}},
                              {"id": 101}],
             "hrpi_employee": [{"id": 1001, "name": "张三", "empnumber": "E001", "headsculpture": "emp/1001.png"}],
             "epa_actevalobj": [{"id": 5001, "activity": {"id": 100, "_entity": "epa_activity"}, "employee": {"id": 1001, "_entity": "hrpi_employee"}},
                                {"id": 5002, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 1001, "_entity": "hrpi_employee"}}]}""");
        // The header controls must be an image and labels for setUrl and setText to be recorded.
        FormView.defineControl("headsculpture", Image.class);
        FormView.defineControl("name", Label.class);
        FormView.defineControl("number", Label.class);
        FormView page = Host.open("epa_actevalobj", null, 5001L, Map.of(), new HeadInfoShowEditPlugin());
        // Counts what the first page recorded when it opened, before the second page is created.
        int shown = page.getRecords().size();
        FormView bare = Host.open("epa_actevalobj", null, 5002L, Map.of(), new HeadInfoShowEditPlugin());

        // The photo path gets the /images/ prefix, and the steps appear in this exact order.
        assertEquals(List.of("epa_actevalobj: name.addTips(bill: null (epa_personinfo))", "epa_actevalobj: headsculpture.setUrl(/images/emp/1001.png)",
            "epa_actevalobj: name.setText(张三)", "epa_actevalobj: number.setText(E001)", "epa_actevalobj: assessscopelab.setText(销售部全员)",
            "epa_actevalobj: scoresystemlab.setText(百分制)"), page.getRecords().subList(0, shown));
        // The page cache keeps the assess form id and its numaccuracy "2" for later use.
        assertEquals("31", page.getPageCache().get("assessform.id"));
        assertEquals("2", page.getPageCache().get("numaccuracy"));
        // Without an assess form and execute scheme, both header panels are hidden.
        assertTrue(Host.has(bare, "epa_actevalobj: setVisible false flexpanelap71"));
        assertTrue(Host.has(bare, "epa_actevalobj: setVisible false flexpanelap91"));
    }
}
