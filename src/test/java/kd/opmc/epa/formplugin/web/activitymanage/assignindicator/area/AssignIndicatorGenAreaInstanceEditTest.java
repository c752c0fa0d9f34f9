/*
 * Edits the weight and score of normal area 9101 in task 7301's form and checks what reaches the
 * store. stored() reads the persisted area row and setTo() writes through the area's model, so
 * each change is checked against both notification and saved value. A weight up to 100 is saved
 * together with the area's flow node, and one above is refused and taken back on screen. Under
 * summed score calculation, an area score must cover its indicators' scores and, added to the
 * other area, fit the system maximum.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.change;
import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.child;
import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld;

/** The normal indicator area 9101 of object 9001 inside its indicator form. */
class AssignIndicatorGenAreaInstanceEditTest {

    /**
     * Reads the store, not the model, so it shows what the plugin persisted.
     */
    private static BigDecimal stored(String field) {
        return Store.row("epa_genareains_assign", 9101L).getBigDecimal(field);
    }

    private static void setTo(FormView area, String field, int value) {
        area.getModel().setValue(field, new BigDecimal(value));
    }

    @Test
    void anAreaWeightUpToHundredIsSavedAndAboveItIsTakenBack() {
        IndicatorWorld.seed();
        FormView area = child(IndicatorWorld.openTask(7301L, 9001L), "epa_genareains_assign");
        setTo(area, "areaweight", 70);
        assertEquals(0, stored("areaweight").compareTo(new BigDecimal(70)));
        assertEquals("7101", Store.row("epa_genareains_assign", 9101L).getString("areaflowrunode"));
        // 120 is over 100%: an error is shown and the model value returns to the previous 70.
        setTo(area, "areaweight", 120);
        assertTrue(has(area, "epa_genareains_assign: showErrorNotification 区域“权重”应小于或等于100%。"));
        assertEquals(0, ((BigDecimal) area.getModel().getValue("areaweight")).compareTo(new BigDecimal(70)));
    }

    @Test
    void aSummedAreaScoreMustHoldItsIndicatorsAndFitTheSystemTogetherWithTheOtherArea() {
        // Area 9104 with score 30 is seeded here and linked to object 9001 below as a second area
        // under register 2.
        IndicatorWorld.seed("{'epa_genareains_assign': [{'id': 9104, 'areascore': 30.0}]}");
        change("epa_assessform", 201L, f -> f.set("scorecalcway", "2"));
        // Every indicator of 9101 is set to 25, so their sum exceeds an area score of 40.
        change("epa_genareains_assign", 9101L, a -> a.getDynamicObjectCollection("entryentity")
            .forEach(i -> i.set("indctrscore", new BigDecimal(25))));
        change("epa_actevalobj", 9001L, o -> {
            DynamicObject other = o.getDynamicObjectCollection("areaentry").addNew();
            other.set("areareg", Store.row("epa_areareg", 2L));
            other.set("areains", 9104L);
        });
        FormView area = child(IndicatorWorld.openTask(7301L, 9001L), "epa_genareains_assign");
        setTo(area, "areascore", 40);
        assertTrue(has(area, "epa_genareains_assign: showErrorNotification 区域中指标“分值”之和应小于或等于区域“分值”。"));
        // 90 + 30 from area 9104 = 120 exceeds the base maximum 100, so the stored score stays at
        // 80.
        setTo(area, "areascore", 90);
        assertTrue(has(area, "epa_genareains_assign: showErrorNotification 所有区域的“分值”之和应小于或等于分制的基准最高分：100。"));
        assertEquals(0, stored("areascore").compareTo(new BigDecimal(80)));
        // 70 + 30 = 100 fits exactly, and maxareascore is stored as the same 70.
        setTo(area, "areascore", 70);
        assertEquals(0, stored("areascore").compareTo(new BigDecimal(70)));
        assertEquals(0, stored("maxareascore").compareTo(new BigDecimal(70)));
    }
}
