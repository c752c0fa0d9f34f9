/*
 * Holds the world the task-page tests share, in which group 801 has three members whose original
 * scores fall in the S, A and B bands. Group 801 follows rule 91 under strict control. The flow
 * has a processed first-node task of user 6, a waiting second-node task of user 5, and a task of
 * user 5 on group 802 at the same node definition. seed resets the store, loads WORLD, sets the
 * current user and declares the control types the pages need. parameter builds the show parameter
 * all these pages are opened with.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/**
 * Group 801 of calibration activity 601: objects 411 (original A), 412 (B) and 413 (S) on levels S/A/B/C
 * (S from 90, A from 80, B from 60); rule 91 allows S up to 40%, A..B 30% to 70%, C without limit,
 * under strict control. Its flow has node 1 (李四's task 1331, processed, with a record of 411 at 91/S)
 * and node 2 (张三's waiting task 1332); 张三 also holds task 1342 of group 802 at the same node.
 */
final class CalibTaskSeed {

    /**
     * Original scores map to their original levels through the score bands: 85.0 lies in 80–90,
     * giving level "2"; 72.5 in 60–80, giving "3"; 93.0 from 90, giving "1". Each flow task's
     * actevalobj holds a group id (801 or 802). Tasks 1312 and 1322 share node definition 1202,
     * which is what merges tasks 1332 and 1342. Record 1101 keeps object 411's result on task
     * 1331, and the epa_calibration_task and epa_calibration rows exist only for task 1342.
     */
    static final String WORLD = """
        {"bos_user": [{"id": 5, "name": "张三"}, {"id": 6, "name": "李四"}],
         "hrpi_employee": [{"id": 301, "name": "员工甲"}, {"id": 302, "name": "员工乙"}, {"id": 303, "name": "员工丙"}],
         "pmd_perffile": [{"id": 901, "number": "P001"}, {"id": 902, "number": "P002"}, {"id": 903, "number": "P003"}],
         "hbss_perflevel": [{"id": 81, "entryentity": [{"id": 811, "seq": 1, "levelname": "S"}, {"id": 812, "seq": 2, "levelname": "A"},
           {"id": 813, "seq": 3, "levelname": "B"}, {"id": 814, "seq": 4, "levelname": "C"}],
           "scoremapentryentity": [{"scoresystem": 71, "levelscoremap": "10", "scoresubentryentity": [{"seq": 1, "minscore": 90, "scoreminoperation": "20"},
             {"seq": 2, "minscore": 80, "scoreminoperation": "20", "maxscore": 90, "scoremaxoperation": "10"},
             {"seq": 3, "minscore": 60, "scoreminoperation": "20", "maxscore": 80, "scoremaxoperation": "10"},
             {"seq": 4, "maxscore": 60, "scoremaxoperation": "10"}]}]}],
         "epa_nordisrule": [{"id": 91, "indperflevel": {"id": 81, "_entity": "hbss_perflevel"}, "scoresystem": 71, "entryentity": [
           {"id": 911, "mulscorelevels": [{"fbasedataid": 811}], "exptype": "1", "opetwo": "<=", "numtwo": 40},
           {"id": 912, "mulscorelevels": [{"fbasedataid": 812}, {"fbasedataid": 813}], "exptype": "3", "opeone": ">=", "numone": 30, "opetwo": "<=", "numtwo": 70},
           {"id": 913, "mulscorelevels": [{"fbasedataid": 814}], "exptype": "2"}]}],
         "epa_actevalobj": [{"id": 411, "employee": {"id": 301, "_entity": "hrpi_employee"}}, {"id": 412, "employee": {"id": 302, "_entity": "hrpi_employee"}},
           {"id": 413, "employee": {"id": 303, "_entity": "hrpi_employee"}}],
         "epa_calibactivity": [{"id": 601, "name": "年度校准"}],
         "epa_calibgroup": [{"id": 801, "name": "研发组", "calibway": "1", "dividetype": "1", "scaletype": "1", "dealway": "1", "calibactivity": 601,
             "perflevel": {"id": 81, "_entity": "hbss_perflevel"}, "scoresystem": 71, "nordisrule": {"id": 91, "_entity": "epa_nordisrule"}},
           {"id": 802, "name": "产品组", "calibway": "2", "calibactivity": 601, "perflevel": {"id": 81, "_entity": "hbss_perflevel"}}],
         "epa_calibgroupobj": [
           {"id": 821, "calibgroup": 801, "actevalobj": 411, "employee": 301, "perffilev": {"id": 901, "_entity": "pmd_perffile"}, "ocsop": 85.0, "oclop": "2", "ocsopscoresystem": 71, "ocsoplevel": 81},
           {"id": 822, "calibgroup": 801, "actevalobj": 412, "employee": 302, "perffilev": {"id": 902, "_entity": "pmd_perffile"}, "ocsop": 72.5, "oclop": "3", "ocsopscoresystem": 71, "ocsoplevel": 81},
           {"id": 823, "calibgroup": 801, "actevalobj": 413, "employee": 303, "perffilev": {"id": 903, "_entity": "pmd_perffile"}, "ocsop": 93.0, "oclop": "1", "ocsopscoresystem": 71, "ocsoplevel": 81}],
         "pbs_flowrunode": [{"id": 1311, "flowruproc": 1301, "flownodedef": 1201, "index": 1}, {"id": 1312, "flowruproc": 1301, "flownodedef": 1202, "index": 2},
           {"id": 1322, "flowruproc": 1302, "flownodedef": 1202, "index": 2}],
         "pbs_flowrutask": [
           {"id": 1331, "flowruproc": 1301, "flowrunode": 1311, "actevalobj": 801, "handler": 6, "taskstatus": "40", "createtime": "2025-01-06"},
           {"id": 1332, "flowruproc": 1301, "flowrunode": 1312, "actevalobj": 801, "handler": 5, "taskstatus": "20", "createtime": "2025-01-08"},
           {"id": 1342, "flowruproc": 1302, "flowrunode": 1322, "actevalobj": 802, "handler": 5, "taskstatus": "30", "createtime": "2025-01-07"}],
         "epa_calibrecord": [{"id": 1101, "flowrutask": 1331, "calibgroup": 801, "actevalobj": {"id": 411, "_entity": "epa_actevalobj"},
           "csop": 91.0, "clop": "1", "csopscoresystem": 71, "csoplevel": 81, "remark": "表现突出", "modifytime": "2025-01-07"}],
         "epa_calibration_task": [{"id": 1, "calibgroup": {"id": 802, "_entity": "epa_calibgroup"}, "rutask": {"id": 1342, "_entity": "pbs_flowrutask"},
           "calibactivity": {"id": 601, "_entity": "epa_calibactivity"}, "entryentity": [{"actevalobj": {"id": 411, "_entity": "epa_actevalobj"},
           "employee": {"id": 301, "_entity": "hrpi_employee"}}]}],
         "epa_calibration": [{"id": 2, "entryentity": [{"rutask": {"id": 1342, "_entity": "pbs_flowrutask"}, "calibgroup": {"id": 802, "_entity": "epa_calibgroup"}}]}]}
        """;

    /**
     * Only static members; no instances.
     */
    private CalibTaskSeed() {
    }

    /** The store, the current user and the level combo and card controls of the calibration task pages. */
    static void seed(long userId) {
        // Reset first so each test starts from WORLD alone.
        Store.reset();
        Store.seed(WORLD);
        // The current user decides which tasks count as the user's own; the org is 0 in this
        // world.
        RequestContext.set(userId, 0L);
        // The level fields are combo edits and the entry a card entry, so the pages find controls
        // of these types.
        FormView.defineControl("clop", ComboEdit.class);
        FormView.defineControl("bclop", ComboEdit.class);
        FormView.defineControl("oclop", ComboEdit.class);
        FormView.defineControl("entryentity", CardEntry.class);
    }

    /** A show parameter of the form with the group and task ids as the pages pass them. */
    static FormShowParameter parameter(String formId, String groupId, String taskId) {
        // The ids travel as strings under pkId and taskId; a null id is passed through unchanged,
        // which tests use for a broken message parameter.
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("pkId", groupId);
        p.setCustomParam("taskId", taskId);
        return p;
    }
}
