/*
 * Holds the rows the interview tests seed and a helper that opens the pages they drive. The rows
 * form one chain linked by id. Activity 100 lists assess groups 61 and 62, and objects 700 and 701
 * belong to it. Flow instances 71 and 72 each point at a current node, tasks 7111, 7112 and 7211
 * tie a node to an object, and interview objects 801 to 803 refer back through interact and
 * employee. Groups 61 and 63 share object scope 66, while 62 has none. Each call to page builds
 * and opens a new view, so every test gets its own tree of views.
 */
package kd.opmc.epa.formplugin.web.interview;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;

/** Seed rows shared by the interview tests, and the pages that the interview forms open under. */
public final class InterviewSeed {

    /**
     * User 5 may handle interviews; users 21 and 23 are valid, 22 disabled; employees 31-33 have them, 34 none.
     * Interview activity 100 has objects 801 (flow 71 at node Interview: a waiting task of Wang Wu and a done one
     * of Li Lei) and 802 (flow 72: a waiting task without handler), both in hand, and the finished 803.
     */
    public static final String BASE = """
        {"perm_grant": [{"id": 1, "user": 5, "entity": "epa_activity", "permitem": "37LTQSOQE94P"}],
         "bos_user": [{"id": 21, "name": "Wang Wu", "number": "U021", "enable": "1"},
           {"id": 22, "name": "Zhao Liu", "enable": "0"}, {"id": 23, "name": "Li Lei", "enable": "1"}],
         "hrpi_employee": [{"id": 31, "name": "Wang Wu", "empnumber": "E031", "user": {"id": 21}, "headsculpture": "p/31.png"},
           {"id": 32, "name": "Zhao Liu", "user": {"id": 22}}, {"id": 33, "name": "Li Lei", "user": {"id": 23}}, {"id": 34, "name": "No Account"}],
         "epa_assessgroup": [{"id": 61, "objectscope": {"id": 66}}, {"id": 62}, {"id": 63, "objectscope": {"id": 66}}],
         "epa_activity": [{"id": 100, "assessform": {"id": 300}, "assgroupentry": [
           {"assgroup": {"id": 61, "_entity": "epa_assessgroup"}}, {"assgroup": {"id": 62, "_entity": "epa_assessgroup"}}]}],
         "epa_actevalobj": [{"id": 700, "activity": {"id": 100}, "employee": {"id": 31, "_entity": "hrpi_employee"}, "assgroup": {"id": 61, "_entity": "epa_assessgroup"}},
           {"id": 701, "activity": {"id": 100}, "employee": {"id": 32, "_entity": "hrpi_employee"}}],
         "pbs_workflow": [{"id": 81, "name": "Interview flow"}],
         "pbs_roletype": [{"id": 85, "name": "Interviewer"}],
         "pbs_flowruproc": [{"id": 71, "workflowtype": "3", "procstatus": "10", "currentnode": {"id": 711, "_entity": "pbs_flowrunode"}},
           {"id": 72, "workflowtype": "3", "procstatus": "10", "currentnode": {"id": 721, "_entity": "pbs_flowrunode"}}],
         "pbs_flowrunode": [{"id": 711, "flowruproc": {"id": 71}, "name": "Interview", "index": 1, "starttime": "2024-05-01 09:00:00"},
           {"id": 721, "flowruproc": {"id": 72}, "name": "Confirm", "index": 1, "starttime": "2024-05-03 09:00:00"}],
         "pbs_flowrurole": [{"id": 811, "flowrunode": {"id": 711}, "roletype": {"id": 85, "_entity": "pbs_roletype"}}],
         "pbs_flowrutask": [
           {"id": 7111, "flowruproc": {"id": 71}, "flowrunode": {"id": 711, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 811, "_entity": "pbs_flowrurole"},
            "actevalobj": {"id": 700}, "handler": {"id": 21, "_entity": "bos_user"}, "taskstatus": "20"},
           {"id": 7112, "flowruproc": {"id": 71}, "flowrunode": {"id": 711, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 811, "_entity": "pbs_flowrurole"},
            "actevalobj": {"id": 700}, "handler": {"id": 23, "_entity": "bos_user"}, "taskstatus": "40"},
           {"id": 7211, "flowruproc": {"id": 72}, "flowrunode": {"id": 721, "_entity": "pbs_flowrunode"}, "actevalobj": {"id": 701}, "taskstatus": "20"}],
         "epa_interviewobj": [
           {"id": 801, "interact": {"id": 100}, "evalobj": {"id": 700, "_entity": "epa_actevalobj"}, "employee": {"id": 31, "_entity": "hrpi_employee"},
            "interstatus": "20", "interflow": {"id": 81, "_entity": "pbs_workflow"}, "interflowins": {"id": 71, "_entity": "pbs_flowruproc"},
            "modifytime": "2024-05-02 10:00:00"},
           {"id": 802, "interact": {"id": 100}, "evalobj": {"id": 701, "_entity": "epa_actevalobj"}, "employee": {"id": 32, "_entity": "hrpi_employee"},
            "interstatus": "20", "interflowins": {"id": 72, "_entity": "pbs_flowruproc"}, "modifytime": "2024-05-04 10:00:00"},
           {"id": 803, "interact": {"id": 100}, "employee": {"id": 33, "_entity": "hrpi_employee"}, "interstatus": "30"}]}""";

    /**
     * The private constructor leaves only the static seed and helper in use.
     */
    private InterviewSeed() {
    }

    /** A page of that form (loading the row pk when given) with these plug-ins, opened under the parent given. */
    public static FormView page(String formId, Object pk, FormView parent, IFormPlugin... plugins) {
        // BaseShowParameter is used for its pk setter, which the row loading below needs.
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        // Without a pk, neither the key nor a status is set, so the page opens with no row loaded;
        // with one, the row is loaded in edit mode.
        if (pk != null) {
            p.setPkId(pk);
            p.setStatus(OperationStatus.EDIT);
        }
        // Plug-ins are attached at creation, before open, so opening already runs through them; an
        // empty argument list gives a page without plug-ins.
        FormView view = FormView.create(p, parent, plugins);
        // The view is opened before it is returned, so callers can check its children and records
        // at once.
        view.open();
        return view;
    }
}
