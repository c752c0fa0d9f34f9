/*
 * Checks that the submit of a single indicator task runs both of its submit checks and stops when
 * either fails. The seed gives an attached area whose two key actions share one name, and a
 * general area whose indicator weights add up to 90 (60 + 30). So both notifications must appear,
 * the assindsubmit operation must be recorded as cancelled, and flow task 7301 must keep its
 * status.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl;

import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld;

/** The submit checks of the single indicator form: repeated key action names and weights not adding up to 100%. */
class IndicatorSingleSubmitExtPluginImplTest {

    @Test
    void repeatedNamesAndAWeightSumBelowHundredStopTheSubmit() {
        // The general area's own areaweight of 60 is not part of the sum. Only its two entry
        // weights count, 60 + 30 = 90, which is short of 100.
        IndicatorWorld.seed("""
            {"epa_attachareains_assign": [{"id": 9103, "areaconf": 341, "entryentity": [{"id": 91031, "keyactname": "市场拓展"},
              {"id": 91032, "keyactname": "市场拓展"}]}],
             "epa_genareains_assign": [{"id": 9101, "areaconf": 321, "areaweight": 60.0,
              "entryentity": [{"id": 91011, "indctrname": "销售额", "weight": 60.0}, {"id": 91012, "indctrname": "回款率", "weight": 30.0}]}]}""");
        FormView single = IndicatorWorld.openTask(7301L, 9001L);
        single.invokeOperation("assindsubmit");
        assertTrue(has(single, "epa_indicator_single: showTipNotification 关键举措中有重复名称的指标，请修改"));
        assertTrue(has(single, "epa_indicator_single: showTipNotification “业绩指标”中指标权重之和须为100%，请修改后再提交。"));
        assertTrue(has(single, "epa_indicator_single: assindsubmit cancelled"));
        // Status "30" is unchanged because the cancelled submit writes nothing back to
        // pbs_flowrutask row 7301.
        assertEquals("30", Store.row("pbs_flowrutask", 7301L).getString("taskstatus"));
    }
}
