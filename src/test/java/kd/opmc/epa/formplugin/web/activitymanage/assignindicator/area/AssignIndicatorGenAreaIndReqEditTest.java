/*
 * Adds an indicator type requirement to normal area 9101 of object 9001 and saves it. The test
 * checks that the requirement dialog shows its score field and that the save option carries the
 * area score, the score system's maximum and the sum of the other requirements. It also checks
 * that the stored row points to area 9101 and gets entry sequence 2.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.child;
import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld;

/** A third indicator type requirement of area 9101 (area score 80, requirements of 30 and 20). */
class AssignIndicatorGenAreaIndReqEditTest {

    @Test
    void theRequirementIsNumberedAfterTheOthersAndItsSaveCarriesTheOtherScores() {
        IndicatorWorld.seed();
        FormView area = child(IndicatorWorld.openTask(7301L, 9001L), "epa_genareains_assign");
        // addtypereq opens the requirement dialog as a child of the area view.
        area.invokeOperation("addtypereq");
        FormView req = child(area, "epa_genareaindreq_assign");
        assertTrue(has(req, "epa_genareaindreq_assign: setVisible true score"));
        req.getModel().setValue("indicatortype", Store.row("pbs_indicatortype", 63L));
        req.getModel().setValue("score", new BigDecimal(25));
        OperateOption option = OperateOption.create();
        req.invokeOperation("save", option);

        // otherIndSum is 30 + 20 = 50, the existing requirements only; the new score 25 is not
        // counted in it.
        assertEquals("80.0/100.0/50.0", option.getVariableValue("genAreaIndReq_areaScore") + "/"
            + option.getVariableValue("genAreaIndReq_maxScoreOfSystem") + "/" + option.getVariableValue("genAreaIndReq_otherIndSum"));
        // The key is read after save so the persisted row is checked, not only the model.
        Object pk = req.getModel().getDataEntity().getPkValue();
        assertEquals(9101L, Store.row("epa_genareaindreq_assign", pk).getLong("instanceid"));
        // Sequence 2 puts the new requirement after the two existing ones.
        assertEquals(2, Store.row("epa_genareaindreq_assign", pk).getInt("entryseq"));
    }
}
