/*
 * Opens the activity list of a scheme that has no activities, so the list shows its empty-data
 * page. Running batchnew there should act on the list: the list hides its bill area and opens the
 * batch-add dialog, and the empty page sends its action to the list.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** A scheme without activities: its activity list shows the empty-data page, whose operations run on the list. */
class ActivityListEmpPagePluginTest {

    @Test
    void anOperationOfTheEmptyPageRunsOnTheList() {
        // Scheme 400 has no activities, which makes the list open the empty page.
        Host.seed(5L, "{\"epa_scheme\": [{\"id\": 400}]}");
        for (String column : new String[] {"fseq", "number", "name"}) {
            ListView.defineColumn(column, false);
        }
        FormView.bindPlugins("epa_activitylistemppage", ActivityListEmpPagePlugin.class.getName());
        FormView scheme = Host.open("epa_scheme", null, 400L, Map.of());
        ListShowParameter p = new ListShowParameter();
        p.setFormId("epa_activity");
        p.setBillFormId("epa_activity");
        p.setCustomParam("schemeId", 400L);
        // The list carries schemeId 400 and the AssessActivityConfList plugin; lastOpenChild
        // returns the empty page it opened.
        ListView list = new ListView(p, scheme, List.of(new AssessActivityConfList()));
        list.open();
        FormView page = list.lastOpenChild();

        page.invokeOperation("batchnew");

        assertTrue(Host.has(page, "epa_activity: setVisible false billlistap"));
        // The dialog receives the scheme id, and its callback is keyed by the dialog form id.
        assertTrue(Host.has(page, "epa_activity: showForm epa_batchaddactivity Modal {schemeId=400} callback=epa_batchaddactivity"));
        // The empty page has to push the change to the list page, identified by its page id.
        assertTrue(Host.has(page, "epa_activitylistemppage: sendFormAction " + list.getPageId()));
    }
}
