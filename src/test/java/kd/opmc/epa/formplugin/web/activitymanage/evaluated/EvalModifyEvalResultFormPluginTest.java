/*
 * Opens the modify-result dialog for an activity and a list of objects on a store reset to the
 * shared base plus these rows. For activity 101 (form 201, one decimal, perf level 81), scores are
 * rounded and levels mapped from score. A new score remaps the level, a score outside score system
 * 31 is refused, and confirm returns a JSON array of object id, score and level. Activity 102
 * reaches form 202 through its execute scheme: its limits 60 and 120 are shown and the level
 * column is hidden. An empty confirm gets a tip, and user 6 also fails the right check.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;

class EvalModifyEvalResultFormPluginTest {

    /**
     * Object 401 has sop 85.26 and 402 has 72. Activity 102 reaches form 202 only through scheme
     * 91, and form 202 has no sumperflevel.
     */
    private static final String OBJECTS = """
        {"epa_actevalobj": [{"id": 401, "perffilev": 901, "assgroup": 21, "sop": 85.26, "lop": "2"},
           {"id": 402, "perffilev": 902, "assgroup": 21, "sop": 72, "lop": "3"}],
         "hbss_scoresystem": [{"id": 32, "maxscore": 100, "minscore": 0}],
         "epa_assessform": [{"id": 202, "numaccuracy": "0", "evasumlimit": "2", "limitmaxscore": 120, "limitminscore": 60, "scoresystem": 32}],
         "epa_executescheme": [{"id": 91, "assessform": {"id": 202, "_entity": "epa_assessform"}}],
         "epa_activity": [{"id": 102, "executescheme": {"id": 91, "_entity": "epa_executescheme"}}]}
        """;

    /**
     * Each open resets the store, so no test sees edits made by another.
     */
    private FormView open(long activity, List<Long> objects) {
        EvalSeed.reset(OBJECTS);
        EvalSeed.scoreGrid();
        return EvalSeed.open("epa_evalmodify", null, Map.of("activity", activity, "evalObjectIds", objects),
            new EvalModifyEvalResultFormPlugin());
    }

    @Test
    void roundsAndMapsEditedScoresAndHandsThemBackOnConfirm() {
        FormView view = open(101L, List.of(401L, 402L));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("assessobjectentryentity");
        // Form 201 keeps one decimal, so 85.26 becomes 85.3.
        assertEquals(new BigDecimal("85.3"), rows.get(0).getBigDecimal("scorefield"));
        // 72 is below 80, so it maps to entry 813, the lowest band of perf level 81; the combo
        // value is the entry id.
        assertEquals("813", rows.get(1).getString("levelfield"));

        // 95.26 rounds to 95.3, which is at least 90 and falls in the top band.
        view.getModel().setValue("scorefield", new BigDecimal("95.26"), 0);
        view.invokeOperation("comfirm");

        String back = view.getRecords().stream().filter(r -> r.startsWith("epa_evalmodify: returnDataToParent "))
            .findFirst().orElseThrow().substring("epa_evalmodify: returnDataToParent ".length());
        JSONArray results = JSON.parseArray(back);
        assertEquals(new BigDecimal("95.3"), results.getJSONObject(0).getBigDecimal("score"));
        // The returned level is "1", not the entry id the grid's combo shows.
        assertEquals("1", results.getJSONObject(0).getString("level"));
        assertEquals(402L, results.getJSONObject(1).getLongValue("evalObjId"));
    }

    @Test
    void aScoreOutsideTheFormsLimitIsRefused() {
        FormView view = open(101L, List.of(401L));
        // 150 is above score system 31's maximum of 100, so the value is refused before any
        // remapping.
        view.getModel().setValue("scorefield", new BigDecimal("150"), 0);

        assertTrue(view.getRecords().contains("epa_evalmodify: showErrorNotification “绩效评估得分”已超出评估表评分限制范围：0~100。"));
        // The level stays 812, mapped at open from 85.3 (between 80 and 90).
        assertEquals("812", view.getModel().getEntryEntity("assessobjectentryentity").get(0).getString("levelfield"));
    }

    @Test
    void theSchemesFormWithoutLevelsHidesTheLevelAndAnEmptyConfirmIsRefused() {
        FormView view = open(102L, List.of());
        // Switching to user 6 makes the right check fail as well, so all three messages are
        // recorded on one confirm.
        RequestContext.set(6L, 0L);
        view.invokeOperation("comfirm");

        // The labels show form 202's limitminscore and limitmaxscore. The level field is hidden
        // because form 202 has no perf level, and the confirm is cancelled.
        assertTrue(view.getRecords().containsAll(List.of("epa_evalmodify: minlab.setText(60)", "epa_evalmodify: maxlab.setText(120)",
            "epa_evalmodify: setVisible false levelfield", "epa_evalmodify: showTipNotification 没有可保存的数据，请添加数据。",
            "epa_evalmodify: showErrorNotification 无“epa_activity”的“执行过程管理”权限，请联系管理员。", "epa_evalmodify: comfirm cancelled")));
    }
}
