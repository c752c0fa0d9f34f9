/*
 * Builds the data and the list page used by the co-organizer tests. ROWS adds users, employees
 * linked to those users, three co-organizer rows and a field tip on top of ActSeed's base data.
 * list resets that data, defines the control types of the four person fields, creates the list
 * with CoorganizerList, copies the given params into the list's custom params and only then opens
 * it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.coorganizer;

import java.util.Map;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.ActSeed;

/** Co-organizers 901, 902 of activity 101 and 903 of 102; employees 301-303 with users 6, 7 and the forbidden 8. */
final class CoorgSeed {

    /**
     * Only row 901 has people filled in: coorganizer user 6, employee 301, authdepemp 301 and
     * authorized user 6. Rows 902 and 903 hold just their activity. The hrcs_tips row is the
     * period tip that the edit form shows as a tooltip.
     */
    static final String ROWS = """
        {"bos_user": [{"id": 6, "name": "张三", "enable": true}, {"id": 7, "name": "李四", "enable": true},
           {"id": 8, "name": "王五", "enable": true, "isforbidden": true}],
         "hrpi_employee": [{"id": 301, "name": "张三", "user": {"id": 6, "_entity": "bos_user"}},
           {"id": 302, "name": "李四", "user": {"id": 7, "_entity": "bos_user"}}, {"id": 303, "name": "王五", "user": {"id": 8, "_entity": "bos_user"}}],
         "epa_cooporganizer": [
           {"id": 901, "activity": 101, "coorganizer": [{"fbasedataid": {"id": 6, "_entity": "bos_user"}}],
            "employee": [{"fbasedataid": {"id": 301, "_entity": "hrpi_employee"}}], "authdepemp": {"id": 301, "_entity": "hrpi_employee"},
            "authorized": {"id": 6, "_entity": "bos_user"}},
           {"id": 902, "activity": 101}, {"id": 903, "activity": 102}],
         "hrcs_tips": [{"id": 1, "formid": "epa_cooporganizer", "key": "period", "content": "协办期间内可处理任务"}]}
        """;

    private CoorgSeed() {
    }

    static ListView list(Map<String, Object> params) {
        ActSeed.reset(ActSeed.BASE, ROWS);
        // The two collection fields are multi-select lookups, while authorized and authdepemp are
        // single lookups. The types must be defined before any form opens.
        FormView.defineControl("coorganizer", MulBasedataEdit.class);
        FormView.defineControl("employee", MulBasedataEdit.class);
        FormView.defineControl("authorized", BasedataEdit.class);
        FormView.defineControl("authdepemp", BasedataEdit.class);
        ListView list = ListView.create("epa_cooporganizer", null, new CoorganizerList());
        // Params are copied before open(), so the list plug-in can see the activity when it loads.
        params.forEach(list.getFormShowParameter()::setCustomParam);
        list.open();
        return list;
    }
}
