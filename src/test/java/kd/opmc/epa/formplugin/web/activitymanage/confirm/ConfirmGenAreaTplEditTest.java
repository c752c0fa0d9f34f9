/*
 * Opens the general area evaluation template for indicator 6011 of object 404 with the assess
 * form's calculation parameters, once without and once with the permissions of the object's own
 * employee. It checks the evaluation rows, the title and labels, and which cells and panels are
 * hidden.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;

class ConfirmGenAreaTplEditTest {

    /**
     * The value labels are declared before opening so their setText calls are recorded; permMap
     * goes straight into Map.of, which rejects null, so callers pass an empty map for no
     * permissions.
     */
    private static FormView open(Object permMap) {
        ConfirmSeed.detailControls();
        ConfirmSeed.controls(Label.class, "indctrnameval", "weightval", "qualityresval");
        return ConfirmSeed.form("epa_confirm_genareatpl", null, null, Map.of("indicatorId", 6011L, "actevalobjId", 404L,
            "confid", 501L, "scorecalcway", "1", "numaccuracy", "1", "scaletype", "30", "permMap", permMap), new ConfirmGenAreaTplEdit());
    }

    @Test
    void showsTheIndicatorAndItsEvaluationsInTaskOrder() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.DETAIL, ConfirmSeed.CONFIRMING);
        FormView detail = open(Map.of());
        // Two evaluations of 6011 are seeded, by tasks 751 and 752, so the rows list their
        // handlers in that order.
        assertEquals("王经理 95 超额完成, 李总监 96 认可", detail.getModel().getEntryEntity("evalrecordentry").stream()
            .map(r -> r.getString("handler.name") + " " + r.get("soe") + " " + r.get("eval")).collect(Collectors.joining(", ")));
        assertTrue(detail.getRecords().containsAll(List.of("epa_confirm_genareatpl: setFormTitle 销售额（40.0%）的评估详情",
            "epa_confirm_genareatpl: setVisible false weight,indctrscore,qualityres", "epa_confirm_genareatpl: indctrnamelab.setText(考核指标)",
            "epa_confirm_genareatpl: qualityresval.setText(完成120%)")));
    }

    @Test
    void theConfirmingEmployeeSeesTheLastCommentOnlyAndNoEvaluatorsOfAnAnonymousFlow() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.DETAIL, ConfirmSeed.CONFIRMING, ConfirmSeed.PERM);
        // User 21 belongs to employee 301, the object's own employee; for user 5 the permission
        // map is empty.
        RequestContext.set(21L, 10L);
        FormView detail = open(ListUtils.queryPermSettingByEmployeeId(301L, 101L, 8L));
        // Row 0 loses its score and comment, and row 1, from a node whose definition is anonymous,
        // loses its handler.
        assertTrue(detail.getRecords().containsAll(List.of("epa_confirm_genareatpl: evalrecordentry.setChildVisible(false, 0, [soe])",
            "epa_confirm_genareatpl: evalrecordentry.setChildVisible(false, 0, [eval])",
            "epa_confirm_genareatpl: evalrecordentry.setChildVisible(false, 1, [handler])", "epa_confirm_genareatpl: setVisible false qualityresap")));
    }
}
