/*
 * Tests the add-and-subtract area of a confirm card, opened for record 602 with confid 502,
 * numaccuracy "2" and the calc and scale parameters. It checks the area title and the sum set to
 * two decimals. It also checks the item column header renamed through invokeControlMethod and the
 * row maximum shown with two decimals. Finally, evalview on a selected row must open the item's
 * evaluations modally with indicator and object ids.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ConfirmSeed;

class ConfirmAddSubAreaEditTest {

    @Test
    void roundsTheScoresRenamesTheItemColumnAndOpensAnItemsEvaluations() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.DETAIL, ConfirmSeed.CONFIRMING);
        FormView area = ConfirmSeed.form("epa_addsubarea_confirm", 602L, null, Map.of("confid", 502L, "scorecalcway", "1",
            "numaccuracy", "2", "scaletype", "20"), new ConfirmAddSubAreaEdit());
        assertTrue(area.getRecords().containsAll(List.of("epa_addsubarea_confirm: lblareaname.setText(加减分)",
            "epa_addsubarea_confirm: setValue soz = 3.00",
            "epa_addsubarea_confirm: invokeControlMethod entryentity setColProp [indctrname, header, 加减分项]")));
        // numaccuracy "2" shows the maximum with two decimals, "5.00".
        assertEquals("5.00", area.getModel().getValue("addscoremax", 0).toString());

        ((EntryGrid) area.getControl("entryentity")).selectRows(0);
        area.invokeOperation("evalview");
        // startsWith leaves any further parameters unchecked.
        assertTrue(area.getRecords().stream().anyMatch(r -> r.startsWith("epa_addsubarea_confirm: showForm epa_confirm_addsubareatpl Modal"
            + " {indicatorId=6021, actevalobjId=404")));
    }
}
