/*
 * Holds the JSON rows that the calibration tests seed into the store, and a factory for the parent
 * page their dialogs open under. BASE is seeded first. GROUPS refers to activity 601, evaluation
 * objects 401–403 and calibration objects 701–703 of BASE, so it is seeded after BASE. In BASE,
 * employees 301 and 302 are linked to users 6 and 7, while 303 and 304 have no user. Objects 403
 * and 405 are the same employee in activity 101. Activity 103 lies in org 11, outside user 5's
 * grant on org 10.
 */
package kd.opmc.epa.formplugin.web.calibration;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

/** Seed rows shared by the calibration tests, and the page that opens their dialogs. */
final class CalibSeed {

    /**
     * Users 5 (grant on org 10's activities), 6, 7; activities 101, 102 (org 10, executing), 103 (org 11)
     * and 104 (completed), all on a workflow whose shown nodes are 4, 5, 6, 8; objects 401 (at node 6),
     * 402, 405 (node 5 done), 403 (node 4) of 101 and 404 (node 6) of 102; calibration activity 601 with
     * 401, 402 and the returned 403, and the completed 602.
     */
    static final String BASE = """
        {"bos_user": [{"id": 5, "name": "张三"}, {"id": 6, "name": "李四"}, {"id": 7, "name": "王五"}],
         "perm_grant": [{"id": 1, "user": 5, "entity": "epa_activity", "permitem": "47150e89000000ac", "org": 10}],
         "hrpi_employee": [{"id": 301, "name": "员工甲", "empnumber": "E001", "user": 6}, {"id": 302, "name": "员工乙", "empnumber": "E002", "user": 7},
           {"id": 303, "name": "员工丙"}, {"id": 304, "name": "员工丁"}],
         "epa_perfworkflow": [{"id": 51, "entryentity": [{"node": 4, "isshow": "1"}, {"node": 5, "isshow": "1"}, {"node": 6, "isshow": "1"}, {"node": 8, "isshow": "1"}]}],
         "epa_activity": [
           {"id": 101, "name": "年度考核", "activitystatus": "30", "org": 10, "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"}, "modifytime": "2024-12-01"},
           {"id": 102, "name": "下半年考核", "activitystatus": "30", "org": 10, "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"}, "modifytime": "2024-12-20"},
           {"id": 103, "name": "华南考核", "activitystatus": "30", "org": 11, "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"}, "modifytime": "2024-12-25"},
           {"id": 104, "name": "往年考核", "activitystatus": "40", "org": 10, "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"}, "modifytime": "2023-12-25"}],
         "epa_actevalobj": [
           {"id": 401, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 301, "_entity": "hrpi_employee"}, "assessnode": 6, "nodestatus": "20"},
           {"id": 402, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 302, "_entity": "hrpi_employee"}, "assessnode": 5, "nodestatus": "30"},
           {"id": 403, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 303, "_entity": "hrpi_employee"}, "assessnode": 4, "nodestatus": "20"},
           {"id": 404, "activity": {"id": 102, "_entity": "epa_activity"}, "employee": {"id": 304, "_entity": "hrpi_employee"}, "assessnode": 6, "nodestatus": "20"},
           {"id": 405, "activity": {"id": 101, "_entity": "epa_activity"}, "employee": {"id": 303, "_entity": "hrpi_employee"}, "assessnode": 5, "nodestatus": "30"}],
         "epa_calibactivity": [{"id": 601, "name": "年度校准", "datastatus": "20"}, {"id": 602, "name": "往年校准", "datastatus": "30"}],
         "epa_calibactobj": [
           {"id": 701, "calibactivity": {"id": 601, "_entity": "epa_calibactivity"}, "actevalobj": {"id": 401, "_entity": "epa_actevalobj"}, "status": "10"},
           {"id": 702, "calibactivity": {"id": 601, "_entity": "epa_calibactivity"}, "actevalobj": {"id": 402, "_entity": "epa_actevalobj"}, "status": "10"},
           {"id": 703, "calibactivity": {"id": 601, "_entity": "epa_calibactivity"}, "actevalobj": {"id": 403, "_entity": "epa_actevalobj"}, "status": "20"}]}
        """;

    /** Groups of activity 601: 801 (new; objects 401, 402 and the returned 403), 802 (calibrating), 803 (completed). */
    static final String GROUPS = """
        {"epa_calibgroup": [
           {"id": 801, "name": "研发组", "number": "G801", "datastatus": "10", "calibactivity": {"id": 601, "_entity": "epa_calibactivity"}},
           {"id": 802, "name": "产品组", "number": "G802", "datastatus": "20", "calibactivity": {"id": 601, "_entity": "epa_calibactivity"}},
           {"id": 803, "name": "职能组", "number": "G803", "datastatus": "30", "calibactivity": {"id": 601, "_entity": "epa_calibactivity"}}],
         "epa_calibgroupobj": [
           {"id": 821, "calibgroup": 801, "calibactobj": {"id": 701, "_entity": "epa_calibactobj"}, "actevalobj": {"id": 401, "_entity": "epa_actevalobj"}},
           {"id": 822, "calibgroup": 801, "calibactobj": {"id": 702, "_entity": "epa_calibactobj"}, "actevalobj": {"id": 402, "_entity": "epa_actevalobj"}},
           {"id": 823, "calibgroup": 801, "calibactobj": {"id": 703, "_entity": "epa_calibactobj"}, "actevalobj": {"id": 403, "_entity": "epa_actevalobj"}}]}
        """;

    /**
     * Only static members; no instances.
     */
    private CalibSeed() {
    }

    /** The page that opens a dialog; keeps what the dialog sent back. */
    static final class Opener extends AbstractFormPlugin {
        /**
         * Null until a dialog closes; each close overwrites it, so it holds only the last return.
         */
        Object returned;

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            // Keeps the return data as given, null included.
            this.returned = e.getReturnData();
        }
    }

    /** An opened page of that form with the opener's plug-in (no parent). */
    static FormView page(String formId, Opener opener) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // A null parent makes this a top-level page, and the given opener is its plug-in.
        FormView page = FormView.create(p, null, opener);
        // Opened before it is returned, so callers can create dialogs on it right away.
        page.open();
        return page;
    }
}
