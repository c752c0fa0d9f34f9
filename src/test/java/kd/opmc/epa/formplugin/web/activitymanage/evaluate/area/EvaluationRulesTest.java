/*
 * Checks rules beneath the evaluation areas directly against the application services and one area
 * page, on data seeded through EvalHost. Each test reseeds the store first, so no test sees
 * another test's rows. The cases cover how a task's weight splits among the tasks of its role,
 * which indicators count as imported, how cross evaluators are added per role, and how a summed
 * area limits scores and builds its title.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/** The rules the evaluation areas rest on: task weight, imported indicators, added cross evaluators, score limits. */
class EvaluationRulesTest {

    /**
     * Indicator 1602 has evalmode 30 with an iecs value, while 1601 has evalmode 10; the
     * imported-indicator test relies on this split. The indctrscore of 20 on 1601 is the cap that
     * the summed-area test expects.
     */
    private static final String AREA = """
        {"epa_normalconf": [{"id": 710, "areacustname": "业绩指标", "description": "", "isalloweval": true, "evalmode": "10", "entryentity": []}],
         "epa_genareaind_assign": [{"id": 1601, "indctrname": "销售额", "weight": 50, "indctrscore": 20}, {"id": 1602, "indctrname": "回款率", "weight": 50, "indctrscore": 30}],
         "epa_genareains_assign": [{"id": 1600, "areaweight": 60, "areascore": 50, "entryentity": [{"id": 1601, "evalmode": "10"}, {"id": 1602, "evalmode": "30", "iecs": 80}]}]}""";

    @Test
    void aTaskWeighsItsShareOfItsRole() {
        EvalHost.seed(5L, EvalHost.FLOW);
        ActEvalObjDetailApplicationService service = new ActEvalObjDetailApplicationService();
        // With FLOW alone, task 802 is the only task of role 702, so its share is the whole 1.
        assertEquals(0, BigDecimal.ONE.compareTo(service.queryTaskWeight(802L)));
        // Adds three more tasks to role 702: 803 with status 20, 804 flagged iscotask, and 805
        // with status 60.
        Store.seed("""
            {"pbs_flowrutask": [{"id": 803, "flowrurole": 702, "taskstatus": "20"}, {"id": 804, "flowrurole": 702, "iscotask": true},
                                {"id": 805, "flowrurole": 702, "taskstatus": "60"}]}""");
        // The weight drops to 0.5, so exactly one of the three added tasks counts beside 802
        // (1/2), and the other two are left out.
        assertEquals(0, new BigDecimal("0.5").compareTo(service.queryTaskWeight(802L)));
    }

    @Test
    void onlySystemInputIndicatorsCountAsImported() {
        EvalHost.seed(5L, AREA);
        // Only 1602, the evalmode 30 indicator, comes back, and the pk values are compared as an
        // ordered array.
        assertArrayEquals(new Object[] {1602L}, Arrays.stream(new ActEvalObjDetailApplicationService().queryIndicatorForGen(1600L))
            .map(indicator -> indicator.getPkValue()).toArray());
    }

    @Test
    void crossEvaluatorsAreUsersAndAHandlerGetsOneTaskPerRole() {
        EvalHost.seed(5L, EvalHost.FLOW);
        ActEvalObjManageApplicationService service = new ActEvalObjManageApplicationService();
        AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
        dto.setActevaObj(1001L);
        dto.setRoleId(702L);
        dto.setHandlerIds(List.of(21L, 22L));
        dto.setIndicatorId(1601L);
        // This request names role 799, which FLOW does not contain, and it sets no evaluation
        // object.
        AssignHandlerParamDTO noRole = new AssignHandlerParamDTO();
        noRole.setRoleId(799L);
        noRole.setHandlerIds(List.of(21L));
        // Results come back one per request, in request order.
        List<AssignHandlerVO> results = service.addEvalPersonCross(List.of(dto, noRole));
        assertTrue(results.get(0).isSuccess());
        assertFalse(results.get(1).isSuccess());
        assertEquals("评估流程的角色不存在，不支持添加评估人。", results.get(1).getErrorMessage());
        // Only handler 21 gets a new cross task for role 702, because handler 22 already holds
        // task 802 of that role.
        assertEquals(List.of(21L), Store.load("pbs_flowrutask", new QFilter[] {new QFilter("flowrurole", "=", 702L)
            .and("iscrossevaluate", "=", true)}, null).stream().map(task -> task.getLong("handler.id")).toList());
    }

    @Test
    void aSummedAreaKeepsScoresUnderTheIndicatorScoreAndACrossTitleShowsNoScore() {
        // User 22 is the handler of task 802, the task that areaParams describes.
        EvalHost.seed(22L, EvalHost.FLOW, AREA);
        FormView.defineControl("areatitle", Label.class);
        EvalHost.areaRefs("epa_gen_areains", "epa_genareains_assign", "epa_genareaind_assign");
        Map<String, Object> params = EvalHost.areaParams(2L, "epa_normalconf", 710L, "epa_genareains_assign", 1600L);
        // scorecalcway 2 makes this a summed area, unlike the weighted value 1.
        params.putAll(Map.of("scorecalcway", "2", "scoresystem", 31L));
        FormView area = EvalHost.area("epa_gen_areains", params, new GenAreaEvaluationEdit());
        // In summed mode the title shows the area score 50 of instance 1600, not a percentage.
        assertTrue(EvalHost.has(area, "epa_gen_areains: areatitle.setText(业绩指标(50))"));
        // 25.0 in row 0 is above the indctrscore of 20 on indicator 1601, so a 0~20 range tip
        // appears and the value is cleared to null.
        area.getModel().setValue("soe", new BigDecimal("25.0"), 0);
        assertTrue(EvalHost.has(area, "epa_gen_areains: showTipNotification 评分范围：0~20。"));
        assertEquals(null, area.getModel().getValue("soe", 0));
        // When the page is reopened as a cross evaluation, the score disappears from the title.
        params.put("iscrossevaluate", true);
        FormView cross = EvalHost.area("epa_gen_areains", params, new GenAreaEvaluationEdit());
        assertTrue(EvalHost.has(cross, "epa_gen_areains: areatitle.setText(业绩指标)"));
    }
}
