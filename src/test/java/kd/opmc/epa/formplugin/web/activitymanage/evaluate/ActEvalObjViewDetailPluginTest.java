/*
 * Tests the indicator detail page opened over an evaluation page. It reads the picked indicator
 * ids and the area kind from the parent's cache. From them it embeds a flow-node dialog with each
 * node's evaluation of that indicator in this flow, and it carries the task id onto its own show
 * parameter. Without a picked indicator it embeds nothing.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class ActEvalObjViewDetailPluginTest {

    /**
     * A null indicatorIds leaves the parent cache without indicator keys. areaMarker 2 is passed
     * to the detail page as a parameter.
     */
    private static FormView open(String indicatorIds) {
        EvaluateSeed.reset();
        FormView eval = EvaluateSeed.open("epa_actevalobj_eval", 401L, null, Map.of("taskId", 702L));
        if (indicatorIds != null) {
            // as the area pages leave them when an indicator row is clicked
            eval.getPageCache().put("indicatorIds", indicatorIds);
            // indctrArea holds a JSON string value, hence the inner quotes.
            eval.getPageCache().put("indctrArea", "\"NORM_INDCTR_AREA\"");
        }
        return EvaluateSeed.open("epa_actevalobj_viewdetail", null, eval, Map.of("areaMarker", "2"), new ActEvalObjViewDetailPlugin());
    }

    @Test
    void showsEveryNodesEvaluationOfTheIndicatorInThisFlow() {
        // Keys join node id, node name and status with __SEPARATOR__. Only the second node's entry
        // carries a modifier picture field.
        FormView detail = open("[8001]");
        assertEquals("{\"611__SEPARATOR__自评__SEPARATOR__40\":[{\"evaldesc\":\"超额完成\",\"soe\":\"90\",\"modifierName\":\"员工甲\","
            + "\"flowruroleName\":\"本人\"}],\"612__SEPARATOR__上级评__SEPARATOR__60\":[{\"evaldesc\":\"优秀\",\"soe\":\"95\","
            + "\"modifierPicturefield\":\"u5.png\",\"modifierName\":\"李经理\",\"flowruroleName\":\"直接上级\"}]}",
            EvaluateSeed.child(detail, "epa_actevalind_flownode").getFormShowParameter().getCustomParam("flowNodeMap"));
        // The detail page was opened without a taskId, so the 702 found here comes from its parent
        // evaluation page.
        assertEquals((Object) 702L, detail.getFormShowParameter().getCustomParam("taskId"));
    }

    @Test
    void withoutAPickedIndicatorItStaysEmpty() {
        FormView detail = open(null);
        // With no indicator ids in the parent cache, the detail page opens no child at all.
        assertTrue(detail.getChildren().isEmpty());
    }
}
