/*
 * Exercises EvalOverallDetailEdit, the single-object overall-evaluation page, opened under a
 * multi-detail parent with the task, object and activity as custom parameters. After
 * OverallSeed.reset(2), object 1's node-2 task is in hand and its node-1 summary is done, so the
 * page starts from that earlier role's values. Each edit is checked for clamping, level, save,
 * task status and parent refresh. A finished or deleted task changes what an edit does.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.has;
import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.obj;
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

class EvalOverallDetailEditTest {

    @Test
    void carriesThePreviousRoleAndSavesEachEdit() {
        OverallSeed.reset(2);
        // The parent is opened without plugins; the refresh invoked on it is logged in the detail
        // view's records under the parent's form id.
        FormView parent = OverallSeed.open("epa_evalmulti_detail", null, Map.of());
        FormView view = OverallSeed.open("epa_evaloverall_detail", parent, Map.of("flowrutask", task(1, 2), "actevalobj", obj(1),
            "activity", 201L), new EvalOverallDetailEdit());
        assertTrue(has(view, "epa_evaloverall_detail: title.setText(请填写您对“张三”的绩效总评估。)"));
        assertTrue(has(view, "epa_evaloverall_detail: ose.setCaption(总分)"));
        // Object 1's node-1 summary holds level "2" and comment 工作认真, which become the starting
        // values while the task is still at 20.
        assertEquals("2", view.getModel().getValue("ole"));
        assertEquals("工作认真", view.getModel().getValue("eval"));
        assertEquals("20", Store.row("pbs_flowrutask", task(1, 2)).getString("taskstatus"));

        // 120.0 is above score system 91's 0..100, so it is clamped to 100.00 with a tip, and this
        // step alone does not move the task off 20.
        view.getModel().setValue("ose", new BigDecimal("120.0"));
        assertTrue(has(view, "epa_evaloverall_detail: showTipNotification 评分已超出可评分范围：0.00~100.00，取“100.00”。"));
        assertEquals("20", Store.row("pbs_flowrutask", task(1, 2)).getString("taskstatus"));
        // 96.5 is in range and is saved: the summary row of task(1, 2) gets ose 96.5 and level "1"
        // because 96.5 >= 90, the task moves to 30 and the parent is refreshed.
        view.getModel().setValue("ose", new BigDecimal("96.5"));
        DynamicObject sum = Store.load("epa_evalsumareains", new QFilter[] {new QFilter("flowrutask", "=", task(1, 2))}, "id").get(0);
        assertEquals("96.5", OverallSeed.plain(sum.get("ose")));
        assertEquals("1", sum.getString("ole"));
        assertEquals("30", Store.row("pbs_flowrutask", task(1, 2)).getString("taskstatus"));
        assertTrue(has(view, "epa_evalmulti_detail: invokeOperation refresh"));

        // With the task marked 40 (done), any further edit is refused with the finished-task
        // error.
        OverallSeed.setStatus(task(1, 2), "40");
        view.getModel().setValue("eval", "完成出色");
        assertTrue(has(view, "epa_evaloverall_detail: showErrorNotification 任务已评估完成。"));
    }

    @Test
    void opensForATaskNoLongerThereAndOnlyRefreshesTheListOnAnEdit() {
        OverallSeed.reset(2);
        // Deleting the node-2 task leaves only the object and activity to build the page from; the
        // title still names the object's employee.
        Store.delete("pbs_flowrutask", task(1, 2));
        FormView parent = OverallSeed.open("epa_evalmulti_detail", null, Map.of());
        FormView view = OverallSeed.open("epa_evaloverall_detail", parent, Map.of("flowrutask", task(1, 2), "actevalobj", obj(1),
            "activity", 201L), new EvalOverallDetailEdit());
        assertTrue(has(view, "epa_evaloverall_detail: title.setText(请填写您对“张三”的绩效总评估。)"));
        // With no task row to save against, the edit only asks the parent for refresh_entry.
        view.getModel().setValue("eval", "完成出色");
        assertTrue(has(view, "epa_evalmulti_detail: invokeOperation refresh_entry"));
    }
}
