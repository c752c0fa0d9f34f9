/*
 * Checks the performance result form. Picking an activity fills the period, score system, scheme,
 * cycle type and level system from the activity, its workflow and its scheme. Choosing a level
 * fills the level text and rebuilds the rank rows. The score is range-checked, and an integrated
 * result opens locked, with its role rows checked for duplicates and disabled accounts. SETUP
 * holds every record these paths read, and each test opens the form afresh, either new or on
 * result 105.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The result form: the activity sets up score and level; the level gives the rank rows; scores and role rows are checked. */
class PerfResultEditTest {

    /**
     * Activity 301 is fully configured; 303 is in org 10 but in admin org 21. User 5 has grants on
     * org 10 and on admin org 20. Level system 1401 has two levels and two rule grades: 502 with
     * grade levels 1 and 2, and 501 with 1 and 3. Result 105 has data source 2 and two role rows
     * that share role 701, with handlers 601 and 602.
     */
    private static final String SETUP = """
        {"epa_activity": [{"id": 301, "number": "ACT1", "name": "2024年度", "period": "202401", "year": "2024-01-01",
            "org": {"id": 10, "_entity": "bos_org"}, "adminorg": {"id": 20, "_entity": "haos_adminorghr"},
            "perfworkflow": {"id": 1001, "_entity": "epa_perfworkflow"}, "assessform": {"id": 1101, "_entity": "epa_assessform"},
            "scheme": {"id": 1201, "_entity": "epa_scheme"}},
          {"id": 303, "number": "ACT3", "org": {"id": 10, "_entity": "bos_org"}, "adminorg": {"id": 21, "_entity": "haos_adminorghr"}}],
         "epa_perfworkflow": [{"id": 1001, "scoresystem": {"id": 1301, "_entity": "hbss_scoresystem"},
            "sumperflevel": {"id": 1401, "_entity": "hbss_perflevel"},
            "entryentity": [{"node": {"id": 4}, "isshow": true, "seq": 1}, {"node": {"id": 5}, "isshow": true, "seq": 2}]}],
         "epa_assessform": [{"id": 1101, "numaccuracy": 1}],
         "hbss_scoresystem": [{"id": 1301, "number": "S100", "name": "百分制"}],
         "epa_scheme": [{"id": 1201, "cycletype": {"id": 1010, "_entity": "hbss_cycletype"}}],
         "hbss_cycletype": [{"id": 1010, "number": "Y", "name": "年度"}],
         "hbss_perflevel": [{"id": 1401, "name": "三级", "entryentity": [{"seq": 1, "levelname": "优秀"}, {"seq": 2, "levelname": "良好"}],
            "rulemapentryentity": [{"rulegrade": {"id": 502, "_entity": "hbss_rulegrade"}, "rulesubentryentity": [{"rulegradelevel": 1}, {"rulegradelevel": 2}]},
              {"rulegrade": {"id": 501, "_entity": "hbss_rulegrade"}, "rulesubentryentity": [{"rulegradelevel": 1}, {"rulegradelevel": 3}]}]}],
         "perm_grant": [{"id": 1, "user": 5, "entity": "epa_performanceresult", "permitem": "47150e89000000ac", "org": 10, "orgview": "36"},
           {"id": 2, "user": 5, "entity": "epa_performanceresult", "permitem": "47150e89000000ac", "org": 20, "orgview": "adminorg"}],
         "epa_performanceresult": [{"id": 105, "number": "R5", "datasource": "2", "activity": {"id": 301, "_entity": "epa_activity"},
            "perflevel": {"id": 1401, "_entity": "hbss_perflevel"}, "scheme": {"id": 1201, "_entity": "epa_scheme"},
            "rulescore": {"id": 1301, "_entity": "hbss_scoresystem"}, "cycletype": {"id": 1010, "_entity": "hbss_cycletype"},
            "depempf7": {"id": 401, "_entity": "hrpi_employee"}, "score": 91.5,
            "levelresultentity": [{"rulegrade": {"id": 501, "_entity": "hbss_rulegrade"}, "rulelevel": "A1", "levelrankshow": false},
              {"rulegrade": {"id": 502, "_entity": "hbss_rulegrade"}, "rulelevel": "B1", "levelrankshow": true}],
            "overallresultentity": [{"roletype": {"id": 701, "_entity": "pbs_roletype"}, "handler": {"id": 601, "_entity": "bos_user"}, "oeveralldefshow": true},
              {"roletype": {"id": 701, "_entity": "pbs_roletype"}, "handler": {"id": 602, "_entity": "bos_user"}, "oeveralldefshow": false}]}],
         "pbs_roletype": [{"id": 701, "number": "RT1", "name": "上级"}]}
        """;

    @BeforeEach
    void seed() {
        ResultSeeds.reset(SETUP);
        RequestContext.set(5L, 0L);
        // These controls are defined before the form opens so the plugin's calls on them are
        // recorded.
        FormView.defineControl("handler", BasedataEdit.class);
        FormView.defineControl("assesslevel", ComboEdit.class);
        FormView.defineControl("overallresultentity", EntryGrid.class);
    }

    /**
     * Opens the result form on the given key, or as a new result when the key is null.
     */
    private static FormView open(Object pk) {
        return ResultSeeds.open("epa_performanceresult", pk, null, Map.of(), new PerfResultEdit());
    }

    @Test
    void aPickedActivitySetsUpTheResultAndTheLevelGivesTheRankRows() {
        FormView view = open(null);
        // The activity lookup is filtered to user 5's granted org 10 and admin org 20, which
        // leaves activity 303 in admin org 21 out.
        view.fireF7("activity", -1);
        view.returnFromChild(List.of(301L));
        // Choosing level 2 sets the level text to the second level name and rebuilds the rank
        // rows.
        view.getModel().setValue("assesslevel", "2");

        DynamicObject result = view.getModel().getDataEntity();
        // A new result gets data source 1. Period 01 and assess period 202401 come from activity
        // 301, score system 1301 and level system 1401 from its workflow, and scheme 1201 with
        // cycle type 1010 from its scheme.
        assertEquals("1 01 202401 1301 1201 1010 1401 良好", result.getString("datasource") + " " + result.getString("period") + " "
            + result.getString("assessperiod") + " " + result.getLong("rulescore.id") + " " + result.getLong("scheme.id") + " "
            + result.getLong("cycletype.id") + " " + result.getLong("perflevel.id") + " " + result.getString("assessleveltext"));
        // Rank rows come out in rule-grade order, 501 then 502, with levels A3 and B2; only the
        // first row shows its rank.
        assertEquals(List.of("501 A3 true", "502 B2 false"), result.getDynamicObjectCollection("levelresultentity").stream()
            .map(r -> r.getLong("rulegrade") + " " + r.getString("rulelevel") + " " + r.getBoolean("levelrankshow")).collect(Collectors.toList()));
        // The level combo lists the levels in seq order, and the score control metadata is updated
        // with sc=1, matching the assessment form's numaccuracy of 1.
        assertTrue(view.getRecords().containsAll(List.of(
            "epa_performanceresult: showForm bos_listf7 Modal list of epa_activity filter=[(org in [10]), (adminorg in [20])] {f7field=activity}",
            "epa_performanceresult: assesslevel.setComboItems([1=优秀, 2=良好])",
            "epa_performanceresult: updateControlMetadata score {item={sc=1, pc=14}}")));
    }

    @Test
    void aScoreOutsideTheRangeIsClearedAndAnInRangeOneKept() {
        FormView view = open(null);
        // 10001 is just past the range -10000 to 10000, so score is left null and an error is
        // shown. -10000 is then kept, which shows the lower bound is inclusive.
        view.getModel().setValue("scoreshow", 10001L);
        assertNull(view.getModel().getValue("score"));
        assertTrue(view.getRecords().contains("epa_performanceresult: showErrorNotification “综合绩效得分”已经超过限制范围：-10000~10000。"));

        view.getModel().setValue("scoreshow", new BigDecimal("-10000"));
        assertEquals(new BigDecimal("-10000"), view.getModel().getValue("score"));
    }

    @Test
    void anIntegratedResultIsLockedAndItsRoleRowsAreChecked() {
        // Result 105 opens with activity, year and period disabled and the rank flag of row 1
        // locked, and its stored score 91.5 is copied into scoreshow.
        FormView view = open(105L);
        view.fireRowClick("overallresultentity", 1);
        // Setting row 1's handler to 601 repeats row 0's pair of role 701 and handler 601. A
        // duplicate tip is shown and row 1 is left without a handler.
        view.getModel().setValue("handler", 601L);
        view.invokeOperation("overalldeleteentry");
        view.fireRowClick("overallresultentity", 0);
        view.invokeOperation("overalldeleteentry");

        assertTrue(view.getRecords().containsAll(List.of("epa_performanceresult: setEnable false activity,year,period",
            "epa_performanceresult: setEnable false levelrankshow row 1", "epa_performanceresult: setValue scoreshow = 91.5",
            "epa_performanceresult: showTipNotification 分录中“评估角色”、“评估人工号”的组合值重复，请至少修改一项。",
            "epa_performanceresult: overalldeleteentry cancelled")));
        assertNull(view.getModel().getValue("handler", 1));
    }

    @Test
    void aHandlerWithADisabledAccountIsRefused() {
        // User 602 is reseeded with enable false.
        Store.seed("{\"bos_user\": [{\"id\": 602, \"number\": \"U2\", \"name\": \"赵总监\", \"enable\": false}]}");
        FormView view = open(105L);
        view.fireRowClick("overallresultentity", 0);
        view.fireF7("handler", 0);
        // Picking employee 402 leaves row 0 with no handler, while picking employee 401 sets it to
        // user 601.
        view.returnFromChild(List.of(402L));
        assertNull(view.getModel().getValue("handler", 0));

        view.fireF7("handler", 0);
        view.returnFromChild(List.of(401L));
        assertEquals(601L, view.getModel().getDataEntity().getDynamicObjectCollection("overallresultentity").get(0).getLong("handler.id"));
    }
}
