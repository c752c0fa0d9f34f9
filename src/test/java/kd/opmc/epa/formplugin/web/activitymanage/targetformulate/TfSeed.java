/*
 * Shared fixture for the target formulation tests: a freshly seeded store, the current user, and
 * the pages the forms under test open under. reset must run first in each test, since it clears
 * the store, loads BASE and sets user 5. page, list and open then build views over those rows, and
 * recorded searches what a view wrote. list nests the evaluation-object list under an activity
 * page loaded in edit status, while open attaches a plug-in to a dialog and hands it custom
 * params.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.container.TabPage;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** Rows the target formulation tests share, and the pages their forms open under. */
final class TfSeed {

    /**
     * User 5 may manage activities (6 may not); users 21, 23 valid, 22 disabled; employees 31..36 (34..36 without
     * account). Activity 100 (executing, weighted form 300, workflow 51, groups 61, 62) with group 91 (two indicators);
     * 99 last year's, 98 ended. To be formulated: 701 (flow 81, own indicator), 702 (group 91, no flow), 703 (flow 82
     * whose role has no handler, no indicators). Formulated: 704 (flow run 72, handler Li Lei), 705 (unified
     * distribution); 706 evaluating. 691/692 are last year's objects of 701's and 702's files; 681 is in activity 98.
     */
    static final String BASE = """
        {"bos_user": [{"id": 5, "name": "admin", "enable": "1"}, {"id": 6, "name": "guest", "enable": "1"},
           {"id": 21, "name": "Wang Wu", "enable": "1"}, {"id": 22, "name": "Zhao Liu", "enable": "0"}, {"id": 23, "name": "Li Lei", "enable": "1"}],
         "perm_grant": [{"id": 1, "user": 5, "app": "24E05ECYZ6K0", "entity": "epa_activity", "permitem": "37LTQSOQE94P"}],
         "hrpi_employee": [{"id": 31, "name": "Wang Wu", "empnumber": "E031", "user": {"id": 21}},
           {"id": 32, "name": "Zhao Liu", "empnumber": "E032", "user": {"id": 22}}, {"id": 33, "name": "Li Lei", "empnumber": "E033", "user": {"id": 23}},
           {"id": 34, "name": "Sun Qi", "empnumber": "E034"}, {"id": 35, "name": "Zhou Ba", "empnumber": "E035"}, {"id": 36, "name": "Wu Jiu", "empnumber": "E036"}],
         "epa_assessgroup": [{"id": 61, "name": "Sales", "objectscope": {"id": 66}}, {"id": 62, "name": "R&D"}, {"id": 63, "name": "Ops", "objectscope": {"id": 66}}],
         "epa_assessform": [{"id": 300, "scorecalcway": "1"}],
         "epa_perfworkflow": [{"id": 51, "entryentity": [{"node": {"id": 1}, "isshow": "1", "seq": 1, "customname": "目标制定"},
             {"node": {"id": 4}, "isshow": "1", "seq": 2, "customname": "绩效评估"}],
           "flowentry": [{"flowid": {"id": 81}, "workflowtype": "1"}, {"flowid": {"id": 82}, "workflowtype": "1"}, {"flowid": {"id": 83}, "workflowtype": "2"}]}],
         "epa_activity": [{"id": 100, "name": "2024 review", "activitystatus": "30", "scheme": {"id": 90}, "assessform": {"id": 300, "_entity": "epa_assessform"},
             "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"},
             "assgroupentry": [{"assgroup": {"id": 61, "_entity": "epa_assessgroup"}}, {"assgroup": {"id": 62, "_entity": "epa_assessgroup"}}]},
           {"id": 99, "name": "2023 review", "activitystatus": "40", "scheme": {"id": 90}}, {"id": 98, "activitystatus": "40", "scheme": {"id": 90}}],
         "pbs_workflow": [{"id": 81, "name": "Formulate flow", "workflowtype": "1", "entryentity": [{"flowdefproc": 8101}]},
           {"id": 82, "name": "Short flow", "workflowtype": "1", "entryentity": [{"flowdefproc": 8201}]}],
         "pbs_flowdefproc": [{"id": 8101, "ismajor": true}, {"id": 8201, "ismajor": true}],
         "pbs_flowdefnode": [{"id": 8111, "defproc": 8101, "name": "Formulate", "entryseq": 1}, {"id": 8211, "defproc": 8201, "name": "Formulate", "entryseq": 1}],
         "pbs_flowdefrole": [{"id": 8121, "defnode": 8111, "rolename": "Manager", "users": "[{\\"userId\\": 21}]"}, {"id": 8221, "defnode": 8211, "rolename": "Lead"}],
         "epa_indicatorgroup": [{"id": 91, "name": "Sales KPIs", "activity": {"id": 100}, "indareaconfentry": [{"area": {"id": 2}, "areainstance": 6001, "areaconf": 11}]}],
         "epa_genareainstance": [{"id": 6001, "entryentity": [{"id": 6011, "indctrname": "Revenue", "weight": 60}, {"id": 6012, "indctrname": "Margin", "weight": 40}]}],
         "epa_genareains_assign": [{"id": 5001, "entryentity": [{"indctrname": "Quality", "weight": 100}]},
           {"id": 5002, "entryentity": [{"indctrname": "Revenue", "ispreinstall": true, "srcindicator": 6011}, {"indctrname": "Own goal"}]},
           {"id": 5003, "entryentity": []}, {"id": 5004, "entryentity": []}, {"id": 5005, "entryentity": [{"indctrname": "Delivery"}]},
           {"id": 4991, "entryentity": [{"indctrname": "Revenue 2023"}, {"indctrname": "Cost 2023"}]}, {"id": 4992, "entryentity": []}],
         "epa_actevalobj": [
           {"id": 701, "activity": {"id": 100, "_entity": "epa_activity"}, "employee": {"id": 31, "_entity": "hrpi_employee"}, "perffile": {"id": 901},
            "assgroup": {"id": 61, "_entity": "epa_assessgroup"}, "assessstaus": "10", "formulateflow": {"id": 81, "_entity": "pbs_workflow"}, "formulateflowins": {"id": 71}, "modifytime": "2024-05-03 10:00:00",
            "areaentry": [{"areareg": {"id": 2}, "areaconf": {"id": 11}, "areains": 5001}]},
           {"id": 702, "activity": {"id": 100, "_entity": "epa_activity"}, "employee": {"id": 32, "_entity": "hrpi_employee"}, "perffile": {"id": 902},
            "assessstaus": "10", "indigroup": {"id": 91, "_entity": "epa_indicatorgroup"}, "modifytime": "2024-05-02 10:00:00",
            "areaentry": [{"areareg": {"id": 2}, "areaconf": {"id": 11}, "areains": 5002}]},
           {"id": 703, "activity": {"id": 100, "_entity": "epa_activity"}, "employee": {"id": 33, "_entity": "hrpi_employee"}, "perffile": {"id": 903},
            "assessstaus": "10", "formulateflow": {"id": 82, "_entity": "pbs_workflow"}, "modifytime": "2024-05-01 10:00:00",
            "areaentry": [{"areareg": {"id": 2}, "areaconf": {"id": 11}, "areains": 5003}]},
           {"id": 704, "activity": {"id": 100, "_entity": "epa_activity"}, "employee": {"id": 34, "_entity": "hrpi_employee"}, "assessstaus": "20",
            "assessnode": {"id": 1}, "nodeindex": 1, "nodestatus": "30", "formulateflow": {"id": 81, "_entity": "pbs_workflow"}, "formulateflowins": {"id": 72},
            "modifytime": "2024-05-04 10:00:00", "areaentry": [{"areareg": {"id": 2}, "areaconf": {"id": 11}, "areains": 5004}]},
           {"id": 705, "activity": {"id": 100, "_entity": "epa_activity"}, "employee": {"id": 35, "_entity": "hrpi_employee"}, "assessstaus": "20",
            "assessnode": {"id": 1}, "nodeindex": 1, "nodestatus": "30", "modifytime": "2024-05-05 10:00:00",
            "areaentry": [{"areareg": {"id": 2}, "areaconf": {"id": 11}, "areains": 5005}]},
           {"id": 706, "activity": {"id": 100, "_entity": "epa_activity"}, "employee": {"id": 36, "_entity": "hrpi_employee"}, "assessstaus": "20",
            "assessnode": {"id": 4}, "nodeindex": 2, "nodestatus": "20", "formulateflow": {"id": 81, "_entity": "pbs_workflow"}, "modifytime": "2024-05-06 10:00:00"},
           {"id": 691, "activity": {"id": 99}, "employee": {"id": 31}, "perffile": {"id": 901}, "assessstaus": "30",
            "areaentry": [{"areareg": {"id": 2}, "areaconf": {"id": 11}, "areains": 4991}]},
           {"id": 692, "activity": {"id": 99}, "employee": {"id": 32}, "perffile": {"id": 902}, "assessstaus": "30",
            "areaentry": [{"areareg": {"id": 2}, "areaconf": {"id": 11}, "areains": 4992}]},
           {"id": 681, "activity": {"id": 98, "_entity": "epa_activity"}, "employee": {"id": 31, "_entity": "hrpi_employee"}, "assessstaus": "10"}],
         "pbs_roletype": [{"id": 85, "name": "Manager"}],
         "pbs_flowruproc": [{"id": 71, "workflowtype": "1", "procstatus": "10", "actevalobj": 701, "flowv": {"id": 81}},
           {"id": 72, "workflowtype": "1", "procstatus": "20", "actevalobj": 704, "flowv": {"id": 81}}],
         "pbs_flowrunode": [{"id": 711, "flowruproc": {"id": 71}, "name": "Formulate", "index": 1, "nodestatus": "20", "starttime": "2024-05-01 09:00:00"},
           {"id": 721, "flowruproc": {"id": 72}, "name": "Review", "index": 1, "nodestatus": "30", "starttime": "2024-04-01 09:00:00"}],
         "pbs_flowrurole": [{"id": 811, "flowrunode": {"id": 711}, "roletype": {"id": 85, "_entity": "pbs_roletype"}},
           {"id": 821, "flowrunode": {"id": 721}, "roletype": {"id": 85, "_entity": "pbs_roletype"}}],
         "pbs_flowrutask": [{"id": 7111, "flowruproc": {"id": 71}, "flowrunode": {"id": 711, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 811, "_entity": "pbs_flowrurole"},
            "handler": {"id": 21, "_entity": "bos_user"}, "taskstatus": "20"},
           {"id": 7211, "flowruproc": {"id": 72}, "flowrunode": {"id": 721, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 821, "_entity": "pbs_flowrurole"},
            "handler": {"id": 23, "_entity": "bos_user"}, "taskstatus": "40", "starttime": "2024-04-01 09:00:00"},
           {"id": 7212, "flowruproc": {"id": 72}, "flowrunode": {"id": 721, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 821, "_entity": "pbs_flowrurole"},
            "handler": {"id": 21, "_entity": "bos_user"}, "taskstatus": "40", "starttime": "2024-04-02 09:00:00"}],
         "epa_actobjrecord": [{"id": 7041, "actevalobj": {"id": 704}, "assessnode": {"id": 1}, "nodeindex": 1, "nodestatus": "30",
           "createtime": "2024-04-01 09:00:00", "endtime": "2024-04-03 09:00:00"}]}
        """;

    /**
     * All members are static, so the class is never instantiated.
     */
    private TfSeed() {
    }

    /** A fresh store with BASE, the current user 5 (and the tab pages of the activity page). */
    static void reset() {
        // The store is cleared first so rows seeded or changed by an earlier test, such as the
        // rollbackhandler error one list test seeds or the indicators a copy rewrites, do not
        // carry over.
        Store.reset();
        // BASE links rows by id, so expected values are traced through it: role 821 gets its
        // handlers from tasks 7211 and 7212 (users 23 and 21); object 701's flow column comes from
        // run 71, node 711 "Formulate", task 7111, user 21. Indicators are read through each
        // object's areaentry: 701→5001 and so on up to 705→5005. Group 91 gives Revenue 60 and
        // Margin 40 through area instance 6001. Last year's 691 shares file 901 with 701 and has
        // two indicators, while 692 has none.
        Store.seed(BASE);
        // User 5 is the only user with a perm_grant row for epa_activity; tests that switch to
        // user 6 expect the permission error.
        RequestContext.set(5L, 0L);
        // The three tab pages are declared as TabPage controls; the to-be-formulated list test
        // expects the activity page to record a tobeformulatedap caption with the count.
        for (String tab : new String[] {"tobeformulatedap", "formulatingap", "formulatedap"}) {
            FormView.defineControl(tab, TabPage.class);
        }
    }

    /** A page of the form (loading the row pk when given) under the parent given. */
    static FormView page(String formId, Object pk, FormView parent) {
        // With a null pk the page opens blank in its default status; with a pk it loads that row
        // in EDIT status.
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        if (pk != null) {
            p.setPkId(pk);
            p.setStatus(OperationStatus.EDIT);
        }
        // The view is opened before it is returned, so callers can use it at once as a parent of
        // further views.
        FormView view = FormView.create(p, parent);
        view.open();
        return view;
    }

    /** The activity's list of evaluation objects with the plug-in, under the activity page, at node index 1. */
    static ListView list(long activity, IFormPlugin plugin) {
        // The list gets the activity twice: as the row loaded into its parent page and as the
        // activity custom param set below.
        ListView list = ListView.create("epa_actevalobj", page("epa_activity", activity, null), plugin);
        list.getFormShowParameter().setCustomParam("activity", activity);
        // Node index 1 matches the first node of workflow 51 (node 1, seq 1) and the nodeindex 1
        // stored on 704 and 705.
        list.getFormShowParameter().setCustomParam("nodeindex", 1);
        // Both params are set before open, so they are present when the list opens.
        list.open();
        return list;
    }

    /** Opens the form with these custom params under the parent. */
    static FormView open(String formId, FormView parent, Map<String, Object> params, IFormPlugin plugin) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        // Each map entry becomes one custom param; callers build the map with Map.of, which
        // rejects null values, so no param can be passed as null this way.
        params.forEach(p::setCustomParam);
        // Unlike page, the plug-in is attached here, and no pk or status is set.
        FormView view = FormView.create(p, parent, plugin);
        view.open();
        return view;
    }

    /** Whether a recorded line holds the text. */
    static boolean recorded(FormView view, String text) {
        // Matches a substring, so a test can check only the start of a long line, as with the
        // print preview line that stops at "src=file:".
        return view.getRecords().stream().anyMatch(r -> r.contains(text));
    }
}
