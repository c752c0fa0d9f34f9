/*
 * Checks that only an activity in the scheme's summary period (Q4, tag 1104) may take the scheme's
 * summary rule. On the list, sync_mprule copies rule 3001 onto activity 100 and deletes its sync
 * row, while activity 101 is refused. On the edit page, the rule panel and formula appear only for
 * a new activity whose execute scheme is in Q4.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** Summary rules of activities: which period may take the scheme's rule, and when the edit page offers it. */
class ActivityRulesTest {

    /** Quarter scheme 400 summarising in Q4 by rule 3001; activity 100 runs Q4, 101 runs Q1. */
    private static final String SCHEME = """
        {"perm_grant": [{"id": 1, "user": 5, "entity": "epa_activity", "permitem": "485L670VPK5Z"},
                        {"id": 2, "user": 5, "entity": "epa_activity", "permitem": "47150e89000000ac"}],
         "pbs_perfparamconfig": [{"id": 1, "number": "EPA_ISOPENPERFSUM", "value": "1"}],
         "hbss_cycletype": [{"id": 1363180109330260992, "name": "季度"}],
         "hbss_timestamp": [{"id": 1101, "name": "Q1", "cycletype": 1363180109330260992}, {"id": 1104, "name": "Q4", "cycletype": 1363180109330260992}],
         "epa_mpruleset": [{"id": 3001, "mpmode": 1, "mpformula": "Q1*25%+Q4*75%", "entryentity": [{"timetag": "Q1", "weight": 25.0}]}],
         "epa_scheme": [{"id": 400, "cycletype": {"id": 1363180109330260992, "_entity": "hbss_cycletype"}, "mprule": {"id": 3001, "_entity": "epa_mpruleset"},
                         "isneedmpgenway": true, "mpgenway": "1", "mpsoptimetag": {"id": 1104, "_entity": "hbss_timestamp"}}],
         "epa_executescheme": [{"id": 204, "timetag": {"id": 1104, "_entity": "hbss_timestamp"}, "scheme": 400},
                               {"id": 201, "timetag": {"id": 1101, "_entity": "hbss_timestamp"}, "scheme": 400}],
         "epa_perfsumdatasync": [{"id": 9001, "activity": 100}],
         "epa_activity": [{"id": 100, "number": "A4", "name": "Q4", "activitystatus": "30", "scheme": {"id": 400, "_entity": "epa_scheme"},
                           "executescheme": {"id": 204, "_entity": "epa_executescheme"}},
                          {"id": 101, "number": "A1", "name": "Q1", "activitystatus": "30", "isneedmpgenway": false, "scheme": {"id": 400, "_entity": "epa_scheme"},
                           "executescheme": {"id": 201, "_entity": "epa_executescheme"}}]}""";

    /**
     * Checks the list operation: activity 101 is refused, then activity 100 receives a copy of the
     * rule.
     */
    @Test
    void onlyTheSchemesSummaryPeriodTakesItsRule() {
        Host.seed(5L, SCHEME);
        ListView.defineColumn("fseq", false);
        ListView list = ListView.create("epa_activity", null, new AssessActivityConfList());
        list.open();
        list.select(101L);
        // Activity 101 runs in Q1 rather than the summary tag Q4, so the operation fails.
        assertFalse(list.invokeOperation("sync_mprule").isSuccess());
        list.select(100L);
        list.invokeOperation("sync_mprule");
        // The sync asks for confirmation, which Yes accepts.
        list.answer(MessageBoxResult.Yes);

        DynamicObject activity = Store.row("epa_activity", 100L);
        DynamicObject rule = Store.row("epa_mpruleset", activity.getLong("mprule.id"));
        assertTrue(Host.has(list, "epa_activity: showSuccessNotification 同步汇总规则成功。"));
        // The activity's new rule keeps the scheme rule's formula.
        assertEquals("Q1*25%+Q4*75%", rule.getString("mpformula"));
        // Its id differs from 3001, so the rule was copied rather than shared, and the activity
        // now needs the generation way.
        assertTrue(rule.getLong("id") != 3001L && activity.getBoolean("isneedmpgenway"));
        // Activity 100's summary sync row 9001 is removed.
        assertNull(Store.row("epa_perfsumdatasync", 9001L));
        // The refused Q1 activity still has no rule.
        assertNull(Store.row("epa_activity", 101L).get("mprule"));
    }

    /**
     * Checks that the edit page shows the rule panel and formula only for an activity in the
     * summary period.
     */
    @Test
    void theEditPageOffersTheRuleOnlyInTheSummaryPeriod() {
        Host.seed(5L, SCHEME);
        // Execute scheme 204 is Q4 and 201 is Q1.
        FormView q4 = newActivity(204L);
        FormView q1 = newActivity(201L);

        // The Q4 page shows the rule panel and fills in the scheme's formula.
        assertTrue(Host.has(q4, "epa_activity: setVisible true flexpanelap4"));
        assertEquals("Q1*25%+Q4*75%", q4.getModel().getValue("mpruleformula"));
        assertTrue(Host.has(q1, "epa_activity: setVisible false flexpanelap4"));
        // The Q1 page hides the panel and never shows it.
        assertFalse(Host.has(q1, "epa_activity: setVisible true flexpanelap4"));
    }

    /**
     * Opens a new activity edit page for the given execute scheme and year.
     */
    private static FormView newActivity(long executeScheme) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("epa_activity");
        // The parameters are copied into a HashMap because Map.of returns an immutable map.
        p.setCustomParams(new HashMap<>(Map.of("executescheme", executeScheme, "year", Store.parseDate("2024-01-01"))));
        FormView view = FormView.create(p, null, new EvaluationActivityEdit());
        view.open();
        return view;
    }
}
