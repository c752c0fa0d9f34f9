/*
 * Tests the summary area of the confirm page. Each test opens the area on object 404, assessment
 * form 81 and flow instance "701", passing only a different permMap. It then checks the summary
 * entry rows and the visibility calls the form recorded. With an empty permMap the test checks row
 * contents and per-row column changes. With seeded permissions and a switched request user, the
 * hidden columns come from the queried settings.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mvc.form.FormView;

class ConfirmSumAreaTplEditTest {

    /**
     * Registers the detail controls before the form is created, so calls on them are recorded.
     */
    private static FormView open(Object permMap) {
        ConfirmSeed.detailControls();
        return ConfirmSeed.form("epa_confirm_sumareatpl", null, null, Map.of("assessformId", 81L, "actevalobj", 404L,
            "evalflowins", "701", "permMap", permMap), new ConfirmSumAreaTplEdit());
    }

    @Test
    void listsTheSummariesTheAdjustmentAndTheCrossNodeInNodeOrder() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.DETAIL, ConfirmSeed.CONFIRMING);
        FormView card = open(Map.of());
        // Each row prints handler name, node name, score, level and description, joined by ", ".
        // The fourth row has a null handler and score and an empty level, yet it still appears.
        assertEquals("王经理 上级评估 91.5 优秀 表现突出, 李总监 隔级评估 93.0 优秀 -, 管理员 隔级评估 93.0 → 92.5 优秀 → 优秀 统一校准,"
            + " null 跨级评估 null  -", card.getModel().getEntryEntity("sumrecordentry").stream().map(r -> r.getString("handler.name") + " "
            + r.getString("flowrunode.name") + " " + r.get("ose") + " " + r.get("ole") + " " + r.get("evaldes")).collect(Collectors.joining(", ")));
        // The arguments read as visible flag, row index and control keys. Row 2, the adjusted row,
        // loses its node info and weight columns, and row 3 shows the cross-level label.
        assertTrue(card.getRecords().containsAll(List.of("epa_confirm_sumareatpl: sumrecordentry.setChildVisible(false, 2, [nodeinfoap])",
            "epa_confirm_sumareatpl: sumrecordentry.setChildVisible(false, 2, [labelap21, nodeweight, labelap41])",
            "epa_confirm_sumareatpl: sumrecordentry.setChildVisible(true, 3, [iscrosslab])")));
    }

    @Test
    void theConfirmingEmployeeSeesNoScoresOnlyTheLastCommentAndNoEvaluators() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.DETAIL, ConfirmSeed.CONFIRMING, ConfirmSeed.PERM);
        // Set before the form opens, so the plugin runs under this request context.
        RequestContext.set(21L, 10L);
        FormView card = open(ListUtils.queryPermSettingByEmployeeId(301L, 101L, 8L));
        // The score column of row 0, the evaluation column of row 2, the handler of row 0 and the
        // whole eval control are hidden.
        assertTrue(card.getRecords().containsAll(List.of("epa_confirm_sumareatpl: sumrecordentry.setChildVisible(false, 0, [oseap])",
            "epa_confirm_sumareatpl: sumrecordentry.setChildVisible(false, 2, [evalap])",
            "epa_confirm_sumareatpl: sumrecordentry.setChildVisible(false, 0, [handler])", "epa_confirm_sumareatpl: setVisible false eval")));
    }
}
