/*
 * Opens the single-person adjustment form as a child of epa_evalmulti_adjdetail, on data from
 * OverallSeed.reset(3). The first test checks the values copied from object 2, the must-input and
 * combo setup, and that task(2, 3) stays at status 20 both when the form opens and when an
 * out-of-range value is rejected. A valid value then saves the adjustment, moves the task to 30,
 * colours the score container and refreshes the parent. The second test opens on a task id that
 * does not exist, and checks the view refresh after a rejected value.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.has;
import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.obj;
import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.plain;
import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed;

class EvalAdjDetailEditTest {

    @Test
    void seedsFromTheObjectAndSavesAnAdjustmentWithinTheLimits() {
        OverallSeed.reset(3);
        FormView parent = OverallSeed.open("epa_evalmulti_adjdetail", null, Map.of());
        FormView view = OverallSeed.open("epa_evaladj_detail", parent, Map.of("flowrutask", task(2, 3), "actevalobj", obj(2),
            "activity", 201L), new EvalAdjDetailEdit());
        // Object 2 before adjustment: batcs 92, batcl "1", ins "优秀".
        assertEquals("92", plain(view.getModel().getValue("batcs")));
        assertEquals("1", view.getModel().getValue("batcl"));
        assertEquals("优秀", view.getModel().getValue("ins"));
        assertTrue(has(view, "epa_evaladj_detail: atv.setMustInput(true)"));
        assertTrue(has(view, "epa_evaladj_detail: atcl.setComboItems([1=S, 2=A, 3=B])"));
        // Opening the form alone leaves the task at status 20.
        assertEquals("20", Store.row("pbs_flowrutask", task(2, 3)).getString("taskstatus"));

        view.getModel().setValue("atv", new BigDecimal("9.0"));
        // The node allows -5 to 5, so 9.0 is rejected with a tip, nothing is saved and the status
        // stays 20.
        assertTrue(has(view, "epa_evaladj_detail: showTipNotification 调整值已超出可评分范围：-5.00~5.00。"));
        assertEquals("20", Store.row("pbs_flowrutask", task(2, 3)).getString("taskstatus"));
        // -2.5 is within the limits, so it is saved without any save operation: 92 + (-2.5) = 89.5
        // in atcs, level "2", and the task moves to 30.
        view.getModel().setValue("atv", new BigDecimal("-2.5"));
        DynamicObject adj = Store.load("epa_evaladj_detail", new QFilter[] {new QFilter("flowrutask", "=", task(2, 3))}, "id").get(0);
        assertEquals("89.5", plain(adj.get("atcs")));
        assertEquals("2", adj.getString("atcl"));
        assertEquals("30", Store.row("pbs_flowrutask", task(2, 3)).getString("taskstatus"));
        assertTrue(has(view, "epa_evaladj_detail: updateControlMetadata atcscontainer {bc=#ffedee}"));
        // The refresh is recorded on the parent's records, not on this form's.
        assertTrue(has(view, "epa_evalmulti_adjdetail: invokeOperation refresh"));
    }

    @Test
    void aDeletedTaskStillOpensAndARejectedAdjustmentShowsItsReset() {
        OverallSeed.reset(3);
        FormView parent = OverallSeed.open("epa_evalmulti_adjdetail", null, Map.of());
        // Task 999 is not seeded, yet the form still opens, with flexpanelap111 hidden.
        FormView gone = OverallSeed.open("epa_evaladj_detail", parent, Map.of("flowrutask", 999L, "actevalobj", obj(2),
            "activity", 201L), new EvalAdjDetailEdit());
        assertTrue(has(gone, "epa_evaladj_detail: setVisible false flexpanelap111"));

        FormView view = OverallSeed.open("epa_evaladj_detail", parent, Map.of("flowrutask", task(2, 3), "actevalobj", obj(2),
            "activity", 201L), new EvalAdjDetailEdit());
        view.getModel().setValue("atv", new BigDecimal("9.0"));
        // After the out-of-range value, the view refreshes atv to show the value that was reset.
        assertTrue(has(view, "epa_evaladj_detail: updateView atv"));
    }
}
