/*
 * Checks the result detail page of object 404, opened with its plugin as a child of a confirm form
 * for the same object. It asserts the group and position labels filled from the seeded group and
 * performance file, three area sub-forms embedded in view mode, and the summary score, level and
 * title. It then checks that a click on labelap2 opens the summary template as a modal carrying
 * the assess form, object and flow ids.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class ConfirmEvalRecordEditTest {

    @Test
    void showsTheHeaderTheEvaluatedAreasAndTheSummaryAndOpensTheSummaryDetail() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.DETAIL, ConfirmSeed.CONFIRMING);
        ConfirmSeed.detailControls();
        FormView parent = ConfirmSeed.form("epa_actevalobj_confirm", 404L, null, Map.of());
        FormView page = ConfirmSeed.form("epa_confirmmsg_info", 404L, parent, Map.of(), new ConfirmEvalRecordEdit());

        assertTrue(ConfirmSeed.has(page, "epa_confirmmsg_info: assgrouplab.setText(研发组)"));
        assertTrue(ConfirmSeed.has(page, "epa_confirmmsg_info: position.setText(高级工程师)"));
        // Exactly three lines must match: areas 601 and 602 of 404 and custom area 791, each in
        // one of asstableap0..2 with a config id from 501 to 503.
        assertEquals(3, page.getRecords().stream().filter(r -> r.matches("epa_confirmmsg_info: showForm epa_(genarea_confirm|addsubarea_confirm"
            + "|objcustomareains) InContainer in asstableap[012] VIEW pk=(601|602|791) \\{confid=50[123], isFromConfirm=true.*")).count());
        assertTrue(ConfirmSeed.has(page, "epa_confirmmsg_info: topsoplabel.setText(92.5)"));
        assertTrue(ConfirmSeed.has(page, "epa_confirmmsg_info: bottomloplabel.setText(优秀)"));
        assertTrue(ConfirmSeed.has(page, "epa_confirmmsg_info: setFormTitle 员工甲-确认结果详情页"));

        page.fireClick("labelap2");
        assertTrue(ConfirmSeed.has(page, "epa_confirmmsg_info: showForm epa_confirm_sumareatpl Modal {assessformId=81, actevalobj=404,"
            + " permMap=null, evalflowins=701}"));
    }
}
