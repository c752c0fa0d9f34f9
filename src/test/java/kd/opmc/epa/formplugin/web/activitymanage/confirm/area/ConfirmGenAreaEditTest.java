/*
 * Opens the general-area confirm plug-in on area 601 with confirm 501, score calculation way and
 * accuracy "1", scale type "30" and consistentwitharea false. At open, the area label carries its
 * weight, the indicator score column is hidden, the area score is set, a grid column header is
 * renamed and a tooltip is built from the scale and description. One entry score is also checked.
 * The evalview operation opens nothing until a grid row is selected, and then opens the indicator
 * evaluation template for that row.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ConfirmSeed;

class ConfirmGenAreaEditTest {

    @Test
    void showsTheWeightedAreaWithItsConfiguredColumnsAndOpensAnIndicatorsEvaluations() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.DETAIL, ConfirmSeed.CONFIRMING);
        FormView area = ConfirmSeed.form("epa_genarea_confirm", 601L, null, Map.of("confid", 501L, "scorecalcway", "1",
            "numaccuracy", "1", "scaletype", "30", "consistentwitharea", false), new ConfirmGenAreaEdit());
        assertTrue(area.getRecords().containsAll(List.of("epa_genarea_confirm: lblareaname.setText(业绩指标（70.0%）)",
            "epa_genarea_confirm: setVisible false indctrscore", "epa_genarea_confirm: setValue soz = 63.5",
            "epa_genarea_confirm: invokeControlMethod entryentity setColProp [qualityres, header, 达成情况]",
            "epa_genarea_confirm: updateControlMetadata lblareaname {tips=text: 业绩指标: 区域分制：百分制\r\n描述：按年度目标评估}")));
        // ies is read from entry row 0 and compared as text, so its scale is part of the expected
        // "95.3".
        assertEquals("95.3", area.getModel().getValue("ies", 0).toString());

        // With no row selected, evalview opens no child form.
        area.invokeOperation("evalview");
        assertTrue(area.getChildren().isEmpty());
        ((kd.bos.form.control.EntryGrid) area.getControl("entryentity")).selectRows(0);
        area.invokeOperation("evalview");
        assertEquals(6011L, area.lastOpenChild().getFormShowParameter().<Long>getCustomParam("indicatorId"));
        assertEquals("epa_confirm_genareatpl", area.lastOpenChild().getFormShowParameter().getFormId());
    }
}
