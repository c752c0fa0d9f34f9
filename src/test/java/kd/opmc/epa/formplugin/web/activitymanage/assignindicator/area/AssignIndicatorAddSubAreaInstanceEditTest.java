/*
 * Tests limit editing on plus/minus area 9102 of object 9001 in task 7301. Each change to the
 * upper or lower limit is written to the Store at once when the pair stays ordered and is dropped
 * when the lower limit would pass the upper one. Setting both to zero is saved with a tip.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.child;
import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld;

/** The plus/minus area 9102 (limits -10..10) of object 9001: a limit pair is saved once the upper one is above the lower one. */
class AssignIndicatorAddSubAreaInstanceEditTest {

    @Test
    void aValidPairIsSavedACrossedOneIsNotAndTwoZerosAreSavedWithATip() {
        IndicatorWorld.seed();
        FormView area = child(IndicatorWorld.openTask(7301L, 9001L), "epa_addsubareains_assign");
        // A maximum of 15 is above the stored -10, so it is saved.
        area.getModel().setValue("maxareascore", new BigDecimal(15));
        assertEquals(0, Store.row("epa_addsubareains_assign", 9102L).getBigDecimal("maxareascore").compareTo(new BigDecimal(15)));
        // A minimum of 20 would pass the maximum of 15, so the stored -10 stays.
        area.getModel().setValue("minareascore", new BigDecimal(20));
        assertEquals(0, Store.row("epa_addsubareains_assign", 9102L).getBigDecimal("minareascore").compareTo(new BigDecimal(-10)));

        // The minimum goes to 0 first, which is valid against 15, so the maximum can then drop to
        // 0 as well.
        area.getModel().setValue("minareascore", BigDecimal.ZERO);
        area.getModel().setValue("maxareascore", BigDecimal.ZERO);
        assertTrue(has(area, "epa_addsubareains_assign: showTipNotification 现区域的“评分上限”、“评分下限”都为0。"));
        assertEquals(0, Store.row("epa_addsubareains_assign", 9102L).getBigDecimal("maxareascore").signum());
        // The saved row also keeps the area's flow node.
        assertEquals("7101", Store.row("epa_addsubareains_assign", 9102L).getString("areaflowrunode"));
    }
}
