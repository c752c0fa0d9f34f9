/*
 * Builds the data for the result-summary tests. ROWS describes workflow 52, activity 107 with its
 * rule set and group, and four evaluation objects at different nodes. reset loads these rows
 * through EvalSeed before a test adds its own.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import kd.opmc.epa.formplugin.web.activitymanage.evaluated.EvalSeed;

/** Activity 107 waiting for result summary (node 5, its 2nd node after node 4), on top of EvalSeed.BASE. */
final class SummarySeed {

    /**
     * Workflow 52 shows nodes 4, 5, 6; activity 107 (executing, form 201, average rule 63 over Q1 and Q2, group 22);
     * 502 is summarizing (76.55, level 3), 501 finished node 4 (results Q1 80, Q2 91), 503 is at node 6, 504 still
     * evaluating. Sheet epa_actevalobj_mp is a form on the evaluation objects' table.
     */
    static final String ROWS = """
        {"standin_table": [{"entity": "epa_actevalobj_mp", "table": "epa_actevalobj"}],
         "epa_perfworkflow": [{"id": 52, "entryentity": [{"node": 4, "isshow": "1", "seq": 1}, {"node": 5, "isshow": "1", "seq": 2}, {"node": 6, "isshow": "1", "seq": 3}]}],
         "epa_mpruleset": [{"id": 63, "mpmode": "1", "erdealrule": "1", "entryentity": [{"timetag": "Q1"}, {"timetag": "Q2"}]}],
         "epa_assessgroup": [{"id": 22, "name": "销售组"}],
         "epa_activity": [{"id": 107, "name": "年度绩效汇总", "number": "ACT-107", "activitystatus": "30", "year": "2024-01-01",
           "perfworkflow": {"id": 52, "_entity": "epa_perfworkflow"}, "assessform": {"id": 201, "_entity": "epa_assessform"},
           "mprule": {"id": 63, "_entity": "epa_mpruleset"}, "assgroupentry": [{"assgroup": {"id": 22, "_entity": "epa_assessgroup"}}]}],
         "epa_actevalobj": [
           {"id": 502, "activity": {"id": 107, "_entity": "epa_activity"}, "employee": {"id": 302, "_entity": "hrpi_employee"},
            "perffile": {"id": 902, "_entity": "pmd_perffile"}, "perffilev": {"id": 902, "_entity": "pmd_perffile"},
            "assessnode": 5, "nodeindex": 2, "nodestatus": "20", "assessstaus": "20", "mpsop": 76.55, "mplop": "3", "mpsopgenway": "1",
            "mprealrule": {"id": 63, "_entity": "epa_mpruleset"}, "modifytime": "2024-12-02"},
           {"id": 501, "activity": {"id": 107, "_entity": "epa_activity"}, "employee": {"id": 301, "_entity": "hrpi_employee"},
            "perffile": {"id": 901, "_entity": "pmd_perffile"}, "perffilev": {"id": 901, "_entity": "pmd_perffile"},
            "assessnode": 4, "nodeindex": 1, "nodestatus": "30", "assessstaus": "20", "modifytime": "2024-12-01"},
           {"id": 503, "activity": {"id": 107, "_entity": "epa_activity"}, "employee": {"id": 303, "_entity": "hrpi_employee"},
            "assessnode": 6, "nodeindex": 3, "nodestatus": "20", "assessstaus": "20"},
           {"id": 504, "activity": {"id": 107, "_entity": "epa_activity"}, "employee": {"id": 304, "_entity": "hrpi_employee"},
            "assessnode": 4, "nodeindex": 1, "nodestatus": "20", "assessstaus": "20"}],
         "epa_mpcalcitem": [{"id": 11, "evaobj": 501, "timetag": "Q1", "sop": 80}, {"id": 12, "evaobj": 501, "timetag": "Q2", "sop": 91}]}
        """;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private SummarySeed() {
    }

    /**
     * Callers pass their extra rows as JSON in the same shape as ROWS.
     */
    static void reset(String more) {
        // The base rows are laid down first, so the caller's rows go in on top of a fresh ROWS set
        // every time.
        EvalSeed.reset(ROWS);
        // Added after the reset so that the caller's JSON sits beside the rows in ROWS.
        kd.bos.standin.Store.seed(more);
    }
}
