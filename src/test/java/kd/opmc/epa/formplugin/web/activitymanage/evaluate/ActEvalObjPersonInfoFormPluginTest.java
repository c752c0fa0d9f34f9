/*
 * Tests the person card embedded under an evaluation page. It fills the photo, name, number and
 * configured info rows of the evaluated object. It hides rows the task's flow node does not allow
 * and areas the node hides. With no task, it falls back to the object cached by the parent page.
 * When the service length cannot be read, it shows a dash.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** Card rows (emp info conf 35): 1 组织, 2 岗位 (hidden by node 1102's permission), 3 职位 (not shown), 4 工龄, 7 入职日期. */
class ActEvalObjPersonInfoFormPluginTest {

    /**
     * Opens the card as a child of the given page, which supplies the task or the cached object
     * id.
     */
    private static FormView card(FormView parent) {
        return EvaluateSeed.open("epa_personinfo", null, parent, Map.of(), new ActEvalObjPersonInfoFormPlugin());
    }

    /**
     * Defines the image and the key/value label pairs of rows 1, 2, 4 and 7, so that their setText
     * and setUrl calls are recorded.
     */
    private static void controls() {
        EvaluateSeed.define(Image.class, "headsculpture");
        EvaluateSeed.define(Label.class, "name", "number", "key1", "value1", "key2", "value2", "key4", "value4", "key7", "value7");
    }

    @Test
    void fillsTheConfiguredRowsTheTasksNodeMayShow() {
        EvaluateSeed.reset();
        controls();
        // Under task 702, whose node permission hides row 2, ap2 and ap3 are hidden while rows 1,
        // 4 and 7 are filled.
        FormView card = card(EvaluateSeed.open("epa_actevalobj_eval", 401L, null, Map.of("taskId", 702L)));
        assertTrue(has(card, "headsculpture.setUrl(/images/h301.png)") && has(card, "number.setText(E001)"));
        assertTrue(has(card, "value1.setText(销售部)"));
        assertTrue(has(card, "value4.setText(5.5)"));
        assertTrue(has(card, "value7.setText(2019-03-01)") && has(card, "setVisible true splitline"));
        assertTrue(has(card, "setVisible false ap2") && has(card, "setVisible false ap3"));
    }

    @Test
    void aPageWithoutTaskShowsEveryConfiguredRowOfTheCachedObject() {
        EvaluateSeed.reset();
        controls();
        FormView head = EvaluateSeed.open("epa_headinfo_ly", null, null, Map.of());
        // A page without a task supplies the object through ACT_EVAL_OBJ_ID in its cache. Object
        // 402 then shows row 2, which node 1102 would otherwise hide.
        head.getPageCache().put("ACT_EVAL_OBJ_ID", "402");
        FormView card = card(head);
        assertTrue(has(card, "name.setText(员工乙)") && has(card, "value2.setText(销售经理)"));
        // no assignment: no service length row
        assertTrue(has(card, "setVisible false ap4"));
        assertFalse(has(card, "key4.setText"));
    }

    @Test
    void aFailedServiceLengthLookupShowsDashesAndTheRestOfTheCard() {
        // workyear holds text, not a number, so the service-length value fails. Only that row
        // shows a dash, and row 7 is still filled.
        EvaluateSeed.reset("{\"hrpi_assignment\": [{\"id\": 1301, \"workyear\": \"五年\", \"comserviceyear\": 3}]}");
        controls();
        FormView card = card(EvaluateSeed.open("epa_actevalobj_eval", 401L, null, Map.of("taskId", 702L)));
        assertTrue(has(card, "value4.setText(-)") && has(card, "value7.setText(2019-03-01)"));
    }

    @Test
    void anAreaTheNodeHidesHidesItsFields() {
        EvaluateSeed.reset();
        controls();
        // Edits node permission 61 so that area 35 is not displayed, while one of its fields stays
        // marked as displayed. The area setting wins: row 1 is not filled, yet the header number
        // is still set.
        DynamicObject perm = Store.row("epa_dynamicpermission", 61L);
        perm.set("contentareas", perm.getString("contentareas").replace("\"areapageInsId\": 35, \"areaDisplay\": true, \"fieldEntries\": [",
            "\"areapageInsId\": 35, \"areaDisplay\": false, \"fieldEntries\": [{\"areaFieldId\": 84, \"fieldDisplay\": true}, "));
        Store.save(perm);
        FormView card = card(EvaluateSeed.open("epa_actevalobj_eval", 401L, null, Map.of("taskId", 702L)));
        assertTrue(has(card, "number.setText(E001)"));
        assertFalse(has(card, "value1.setText"));
    }
}
