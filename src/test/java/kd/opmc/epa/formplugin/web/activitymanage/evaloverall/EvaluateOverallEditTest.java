/*
 * Tests EvaluateOverallEdit, the list page of one batch of overall-evaluation tasks, and provides
 * page(), which the other evaluation tests also use to open it. page() opens batch 7002, the
 * node-2 batch seeded by reset(2), whose three rows are objects 1 to 3. The tests cover values and
 * level statistics on load, inline scoring with clamping and level, and batch submit with its
 * must-input check and result dialog. They also cover the guards for no selection and for
 * rejecting a finished task.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.has;
import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

class EvaluateOverallEditTest {

    /**
     * Each test starts from freshly seeded data with node 2 current.
     */
    @BeforeEach
    void seed() {
        OverallSeed.reset(2);
    }

    static FormView page() {
        // "7002" is 7000 plus node 2, the batch the seed gives every current task.
        return OverallSeed.open("epa_evaloverall", null, Map.of("batchTaskId", "7002"), new EvaluateOverallEdit());
    }

    @Test
    void scoresClampedLeveledAndSubmittedRowsWithTheirMustInput() {
        FormView view = page();
        DynamicObject first = view.getModel().getEntryEntity("entryentity").get(0);
        // node1 shows object 1's self-evaluation score 88.00, and ole its seeded overall level
        // "2".
        assertEquals("88", OverallSeed.plain(first.get("node1")));
        assertEquals("2", first.getString("ole"));
        // Each of the three seeded levels occurs once among the objects, so level 1's count label
        // reads 1.
        assertTrue(has(view, "epa_evaloverall: levelstatnumlab_1.setText(1)"));

        view.fireRowClick("entryentity", 0);
        // Inline edits clamp like the detail page: 120.0 becomes 100.00 with level "1", and the
        // row's task is saved to 30.
        view.getModel().setValue("ose", new BigDecimal("120.0"), 0);
        assertTrue(has(view, "epa_evaloverall: showTipNotification 评分已超出可评分范围：0.00~100.00，取“100.00”。"));
        assertEquals("1", view.getModel().getValue("ole", 0));
        assertEquals("30", Store.row("pbs_flowrutask", task(1, 2)).getString("taskstatus"));

        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {0, 1});
        // Row 0 has every must-input value and is submitted to 40. Object 2 has no score at node 2
        // yet, so row 1 fails, and the dialog reports 1 success out of 2 with that employee's
        // name, number and the missing field.
        view.fireItemClick("submit");
        assertTrue(has(view, "epa_evaloverall: showForm epa_evaloverall_batchmsg Modal 460pxx294px \"存在必填项未填写。\" {total=2, success=1,"
            + " fail=[\"请填写字段“李四”、“E002”、“总分”。\"]}"));
        assertEquals("40", Store.row("pbs_flowrutask", task(1, 2)).getString("taskstatus"));
        assertEquals("20", Store.row("pbs_flowrutask", task(2, 2)).getString("taskstatus"));
        DynamicObject sum = Store.load("epa_evalsumareains", new QFilter[] {new QFilter("flowrutask", "=", task(1, 2))}, "id").get(0);
        // The submitted summary keeps the clamped 100.
        assertEquals("100", OverallSeed.plain(sum.get("ose")));
    }

    @Test
    void nothingSelectedAndFinishedTasks() {
        FormView view = page();
        // With no row selected, submit only shows a tip.
        view.fireItemClick("submit");
        assertTrue(has(view, "epa_evaloverall: showTipNotification 请选择要执行的数据。"));
        // Object 3's task is finished first, so reject refuses it: only tasks waiting or in
        // evaluation can go back.
        OverallSeed.setStatus(task(3, 2), "40");
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {2});
        view.fireItemClick("reject");
        assertTrue(has(view, "epa_evaloverall: showErrorNotification 状态为“待评估、评估中”的任务才能退回。"));
    }
}
