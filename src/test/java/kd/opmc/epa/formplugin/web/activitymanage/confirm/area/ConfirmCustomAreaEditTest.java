/*
 * Checks the custom-area plug-in of the confirm page, opened as a child of an epa_confirmmsg_info
 * page for evaluation object 404 and seeded with base, detail and confirming data. The open helper
 * rebuilds the seed, registers customfield1 as a field control, opens the parent page and then the
 * area with confirm id 503, object 404, activity 101 and the flow task chosen by each test.
 * Assertions read the area's model and the view calls it records. Clicks on conentpanel are
 * checked against calls recorded on the parent page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ConfirmSeed;

class ConfirmCustomAreaEditTest {

    /**
     * The task id decides which evaluator the area is built for: 752 starts from text already
     * entered by another evaluator, while 751 starts with an empty field.
     */
    private static FormView open(long taskId) {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.DETAIL, ConfirmSeed.CONFIRMING);
        // customfield1 must exist as a FieldEdit before the area opens, or its setCaption call has
        // no control to be recorded against.
        ConfirmSeed.controls(FieldEdit.class, "customfield1");
        FormView page = ConfirmSeed.form("epa_confirmmsg_info", 404L, null, Map.of());
        return ConfirmSeed.form("epa_objcustomareains", null, page, Map.of("confid", 503L, "actevalobj", 404L,
            "activity", 101L, "flowrutask", taskId), new ConfirmCustomAreaEdit());
    }

    @Test
    void theSecondEvaluatorStartsFromTheFirstOnesTextUnderTheConfiguredCaption() {
        FormView area = open(752L);
        assertEquals("全年目标达成", String.valueOf(area.getModel().getValue("customfield1")));
        // The configured caption goes on customfield1, and the other nine custom fields are hidden
        // in a single setVisible call.
        assertTrue(area.getRecords().containsAll(List.of("epa_objcustomareains: customfield1.setCaption(年度总结)",
            "epa_objcustomareains: setVisible false customfield2,customfield3,customfield5,customfield6,customfield7,customfield8,"
                + "customfield4,customfield9,customfield10")));
        // The click is handled by the area but acts on the parent page, where it shows the
        // otherevalap and emptyap panels.
        area.fireClick("conentpanel");
        assertTrue(ConfirmSeed.has(area, "epa_confirmmsg_info: setVisible true otherevalap,emptyap"));
    }

    @Test
    void clickingTheContentPanelShowsTheAreaNameAsTheParentsTitle() {
        FormView area = open(752L);
        area.fireClick("conentpanel");
        // The area's name is written into the parent's indicatorlabel, so the parent page's title
        // follows the area that was clicked.
        assertTrue(ConfirmSeed.has(area, "epa_confirmmsg_info: indicatorlabel.setText(个人总结)"));
    }

    @Test
    void theFirstEvaluatorStartsEmpty() {
        assertNull(open(751L).getModel().getValue("customfield1"));
    }
}
