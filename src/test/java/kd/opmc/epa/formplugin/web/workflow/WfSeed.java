/*
 * Seeds users, employees, superior relations, evaluation objects, to-dos and one running process
 * for the workflow plug-in tests, and reads to-do status back by id. Each test calls reset first,
 * which clears the Store, loads ROWS and signs in as user 5.
 */
package kd.opmc.epa.formplugin.web.workflow;

import kd.bos.context.RequestContext;
import kd.bos.standin.Store;

/** Evaluation objects whose confirmation runs through the workflow engine. */
final class WfSeed {

    /**
     * 401: employee 301 (user 6), position 71 with direct superiors 302 (user 7) and 304 (user 5); its running
     * process has approvers 7 and 5 and open to-dos of 7 and 9. 402: employee 303 whose user 8 is disabled.
     */
    static final String ROWS = """
        {"bos_user": [{"id": 5, "enable": true}, {"id": 6, "enable": true}, {"id": 7, "enable": true}, {"id": 8, "enable": false}],
         "hrpi_employee": [{"id": 301, "name": "员工甲", "user": {"id": 6, "_entity": "bos_user"}}, {"id": 302, "user": {"id": 7, "_entity": "bos_user"}},
           {"id": 303, "name": "员工丙", "user": {"id": 8, "_entity": "bos_user"}}, {"id": 304, "user": {"id": 5, "_entity": "bos_user"}}],
         "pmd_perffile": [{"id": 901, "empposrel": 71}, {"id": 902, "empposrel": 72}],
         "hrpi_empsuprel": [{"empposorgrel": 71, "superior": {"id": 302, "_entity": "hrpi_employee"}, "isdirect": true},
           {"empposorgrel": 71, "superior": {"id": 304, "_entity": "hrpi_employee"}, "isdirect": true},
           {"empposorgrel": 71, "superior": {"id": 303, "_entity": "hrpi_employee"}, "isdirect": false}],
         "epa_actevalobj": [{"id": 401, "employee": {"id": 301, "_entity": "hrpi_employee"}, "perffilev": {"id": 901, "_entity": "pmd_perffile"}, "reslauncher": 5},
           {"id": 402, "employee": {"id": 303, "_entity": "hrpi_employee"}, "perffilev": {"id": 902, "_entity": "pmd_perffile"}}],
         "pss_todomsg": [{"id": 501, "relateid": "401", "processor": "7", "tasktype": "1008", "taskstatus": "0"},
           {"id": 502, "relateid": "401", "processor": "9", "tasktype": "1008", "taskstatus": "0"}],
         "wf_procinst": [{"id": 601, "businesskey": "401", "entity": "epa_actevalobj", "ended": false, "taskid": 7001, "taskname": "结果确认",
           "approvers": [{"user": 7}, {"user": 5}], "variables": {"auditMessage": "{\\"zh_CN\\": \\"分数偏低\\"}"}}]}
        """;

    /**
     * Private so only the static members are used.
     */
    private WfSeed() {
    }

    static void reset() {
        Store.reset();
        // auditMessage is JSON text inside the JSON, escaped twice in the text block, so process
        // 601 holds the string {"zh_CN": "分数偏低"}.
        Store.seed(ROWS);
        // User 5 is the reslauncher of 401 and an approver of process 601; the second value is 0,
        // where SchemeSeed.reset passes 10.
        RequestContext.set(5L, 0L);
    }

    static String todoStatus(long id) {
        // Store.row gives null for an id with no row, as the scope tests assert, so an unknown id
        // here ends in a NullPointerException.
        return Store.row("pss_todomsg", id).getString("taskstatus");
    }
}
