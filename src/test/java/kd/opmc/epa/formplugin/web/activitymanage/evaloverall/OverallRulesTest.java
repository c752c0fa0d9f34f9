/*
 * Calls the application services directly on the data laid down by OverallSeed.reset(2), without
 * opening any form. Each test checks one lookup against seeded ids: level rule 81 and assess form
 * 61, summary config 75, object 2's flow process 2002, and the node-1 and node-2 tasks of objects
 * 1 and 2.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;

/** The rules the overall evaluation pages rest on: levels, field permissions, carried records, node scores, task checks. */
class OverallRulesTest {

    /**
     * JUnit creates a new test object for each method, so each test also gets its own service.
     */
    private final ActEvalObjOverallApplicationService service = new ActEvalObjOverallApplicationService();

    @BeforeEach
    void seed() {
        OverallSeed.reset(2);
    }

    @Test
    void levelsFollowTheScoreRangesAndTheirBounds() {
        // Under rule 81, 90 is S's inclusive lower bound and 75 is A's, so 89.99 falls to A and
        // 74.99 to B.
        assertEquals("1", service.calculateLevel(61L, new BigDecimal("90")));
        assertEquals("2", service.calculateLevel(61L, new BigDecimal("89.99")));
        assertEquals("2", service.calculateLevel(61L, new BigDecimal("75")));
        assertEquals("3", service.calculateLevel(61L, new BigDecimal("74.99")));
        // the overall service takes the level rule, the evaluation service the assess form that names it
        assertEquals("[1=S, 2=A, 3=B]", items(service.queryPerfLevelItemByRule(81L)));
        assertEquals("[1=S, 2=A, 3=B]", items(new ActEvalObjDetailApplicationService().queryPerfLevelItemByRule(61L)));
        // Given assess form id 61, the overall service finds no level rule and returns an empty
        // list.
        assertEquals("[]", items(service.queryPerfLevelItemByRule(61L)));
    }

    private static String items(List<kd.bos.form.field.ComboItem> items) {
        return Arrays.toString(items.stream().map(i -> i.getValue() + "=" + i.getCaption().getLocaleValue()).toArray());
    }

    @Test
    void withoutANodePermissionTheSummaryConfigDecides() {
        // Permission 71 lists only node definition 1103, so task(1, 2) takes its flags from
        // summary config 75: ose and eval are must-input, ole is not.
        Map<String, Boolean> mustInput = service.querySumMustInputMap(task(1, 2));
        assertTrue(mustInput.get("ose"));
        assertFalse(mustInput.get("ole"));
        assertTrue(mustInput.get("eval"));
        assertEquals("总分", service.querySumCustNameMap(task(1, 2)).get("ose"));
        // the pages of earlier tasks also get the permission of the node now in hand
        assertTrue(service.queryBatchProcessPermSettingScope(List.of(task(1, 1))).containsKey(1102L));
    }

    @Test
    void earlierRolesCarryTheirRecordAndScoreTheirNode() {
        // The previous role of task(2, 2) is object 2's node-1 task, whose summary comment is
        // 成绩突出.
        assertEquals("成绩突出", service.queryPrevEvalTasks(List.of(task(2, 2))).get(task(2, 2)).getPrevEvalRecord().getString("eval"));
        // Scores are keyed by object 2's process 2002 and listed by node: node 1 scored 93.00, and
        // node 2 has no summary yet, so it gives null.
        List<BigDecimal> scores = service.queryObjNodeResRecordByTaskIdList(List.of(task(2, 2))).get(2002L);
        assertEquals("93", OverallSeed.plain(scores.get(0)));
        assertNull(scores.get(1));
    }

    @Test
    void onlyWaitingOrInHandTasksCanBeEvaluated() {
        // task(1, 2) is at 20 and passes; task(1, 1) is done at 40 and fails; id 1 matches no
        // task, so the message reports it missing.
        assertTrue(service.checkTaskInfo(task(1, 2)).getKey());
        assertFalse(service.checkTaskInfo(task(1, 1)).getKey());
        assertEquals("任务不存在。", service.checkTaskInfo(1L).getValue());
    }
}
