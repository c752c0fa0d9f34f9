/*
 * Tests the batch evaluation page of batch 700. It lists the batch's tasks as cards filtered by
 * the filter dialog's status set, shows each card's score and level, and shows a level
 * distribution. It opens the evaluation of a selected card and rebuilds the list after an order
 * confirmation. Batch submit and batch return run over the checked rows and report per-task
 * failures in a summary dialog. open() binds the real filter and order plug-ins, so the filter's
 * save reaches the batch page as filter_confirm.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.PKG;
import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.child;
import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

class ActEvalObjMultiFormPluginTest {

    /** The batch page of batch 700 (703 waiting, 704 evaluated), its filter widened to evaluated tasks too. */
    private static FormView open() {
        // Controls are defined and the employee reference is registered before anything opens. The
        // three plug-ins are bound by form name, so dialogs opened by the batch page run their own
        // plug-ins.
        EvaluateSeed.reset();
        EvaluateSeed.define(MulBasedataEdit.class, "adminorg", "position", "job", "empposrel");
        EvaluateSeed.define(kd.bos.form.field.ComboEdit.class, "evalstatus");
        EvaluateSeed.define(Container.class, "cardentryinfolap");
        EvaluateSeed.define(kd.bos.ext.form.control.CustomControl.class, "ordercontrolap");
        EvaluateSeed.define(Label.class, "evaltotal", "evalcount", "level0", "levelcount0", "percent0", "level1", "levelcount1",
            "percent1", "level2", "levelcount2", "percent2");
        EvaluateSeed.ref("epa_actevalobj_eval_multi", "employeecartentity.employee", "hrpi_employee");
        FormView.bindPlugins("epa_actevalobj_eval_multi", PKG + "ActEvalObjMultiFormPlugin");
        FormView.bindPlugins("epa_evalobj_batchfilter", PKG + "ActEvalObjBatchFilterFormPlugin");
        FormView.bindPlugins("epa_evalobj_order", PKG + "ActEvalObjBatchOrderFormPlugin");
        FormView multi = child(EvaluateSeed.commentPage("700"), "epa_actevalobj_eval_multi");
        // Before the filter is widened, only waiting task 703 is listed, so the default status set
        // excludes evaluated tasks.
        assertEquals(List.of(703L), taskIds(multi));
        FormView filter = child(multi, "epa_evalobj_batchfilter");
        // Adding 40 to the status set and saving calls filter_confirm on the batch page, which
        // rebuilds the list with 704.
        filter.getModel().setValue("evalstatus", "20,30,40");
        filter.invokeOperation("save");
        return multi;
    }

    /**
     * Reads each card row's task id in entry order, so tests check both which tasks are listed and
     * their order.
     */
    private static List<Long> taskIds(FormView multi) {
        return multi.getModel().getEntryEntity("employeecartentity").stream().map(r -> r.getLong("taskid")).toList();
    }

    @Test
    void listsTheBatchByTheFilterWithScoresAndTheLevelDistribution() {
        FormView multi = open();
        assertEquals(List.of(703L, 704L), taskIds(multi));
        // The first row is task 703. Its score shows as 80.13, and its level is shown with a
        // leading slash.
        DynamicObject rolledBack = multi.getModel().getEntryEntity("employeecartentity").get(0);
        assertEquals("80.13", rolledBack.getBigDecimal("ose").toPlainString());
        assertEquals("/ 良好", rolledBack.getString("ole"));
        // Level counts and percentages go into the numbered labels. Here one level's count reads 1
        // and another level's share reads 50%.
        assertTrue(has(multi, "levelcount1.setText(1)") && has(multi, "percent2.setText(50%)"));

        ((EntryGrid) multi.getControl("employeecartentity")).selectRows(new int[] {1});
        multi.fireClick("cardentryinfolap");
        assertEquals("704", multi.getPageCache().get("taskId"));
        assertEquals(403L, child(multi, "epa_actevalobj_eval").getModel().getDataEntity().getPkValue());
    }

    @Test
    void aRebuiltCartOpensTheEvaluationAtItsTasksNode() {
        FormView multi = open();
        ((EntryGrid) multi.getControl("employeecartentity")).selectRows(new int[] {1});
        multi.fireClick("cardentryinfolap");
        // The embedded page receives flowrunode 614, the node of task 704, as a custom parameter.
        assertEquals(614L, child(multi, "epa_actevalobj_eval").getFormShowParameter().<Long>getCustomParam("flowrunode"));
    }

    @Test
    void anOrderUnderAnAssignmentFilterMatchingNobodyStartsAgainFromTheOpenTasks() {
        FormView multi = open();
        // Registers a base data type for the empposrel picker entries so an assignment id can be
        // set. Id 1 matches no task.
        Store.type("epa_evalobj_batchfilter").entryType("empposrel").register("fbasedataid", new DynamicObject(Store.type("hrpi_empposorgrel")));
        FormView filter = child(multi, "epa_evalobj_batchfilter");
        filter.getModel().setValue("empposrel", new Object[] {1L});
        filter.invokeOperation("save");
        // After the assignment filter empties the list, an order confirmation does not sort the
        // empty result. It lists open task 703 again.
        multi.invokeOperation("order_confirm");
        assertEquals(List.of(703L), taskIds(multi));
    }

    @Test
    void batchSubmitSubmitsTheEvaluatedTaskAndReportsTheOthers() {
        FormView multi = open();
        // batch switches on batch mode; submitting with no row checked only shows a tip.
        multi.invokeOperation("batch");
        multi.invokeOperation("assindsubmit");
        assertTrue(has(multi, "showTipNotification 请选择要执行的数据"));

        multi.getModel().setValue("selectcheck", true, 0);
        multi.getModel().setValue("selectcheck", true, 1);
        // Of the two checked rows, 703 is submitted: its task moves to 40 and its process, 602, to
        // 20. 704 fails as already handled, so the summary shows total 2, success 1.
        multi.invokeOperation("assindsubmit");
        assertEquals("40", Store.row("pbs_flowrutask", 703L).getString("taskstatus"));
        assertEquals("20", Store.row("pbs_flowruproc", 602L).getString("procstatus"));
        assertTrue(has(multi, "showForm epa_evaloverall_batchmsg Modal 460pxx294px {total=2, success=1, fail=[\"员工丙（E003）：任务状态为“已处理”。\"]}"));
    }

    @Test
    void theSubmitJobRefusesATaskNotEvaluatedOrMissingAMustField() {
        FormView multi = open();
        multi.invokeOperation("batch");
        // Deleting summary record 803 makes task 703 count as not yet evaluated.
        Store.delete("epa_evalsumareains", 803L);
        multi.getModel().setValue("selectcheck", true, 0);
        multi.invokeOperation("assindsubmit");
        assertTrue(has(multi, "fail=[\"员工乙（E002）：尚未评估。\"]"));

        // the summary page asks for a comment, which the record lacks
        Store.seed("{\"epa_evalsumareains\": [{\"id\": 803, \"flowrutask\": 703, \"actevalobj\": 402, \"ose\": 80, \"ole\": \"2\"}]}");
        multi.getPageCache().put("SUM_AREA_mustInputFields", "[\"eval\"]");
        multi.getModel().setValue("selectcheck", true, 0);
        multi.invokeOperation("assindsubmit");
        assertTrue(has(multi, "fail=[\"员工乙（E002）：“评语”为必填项。\"]"));
        // Neither failed submit changes task 703, which stays at 30.
        assertEquals("30", Store.row("pbs_flowrutask", 703L).getString("taskstatus"));
    }

    @Test
    void batchReturnSendsTheWaitingTaskBackToTheSelfEvaluation() {
        FormView multi = open();
        multi.invokeOperation("batch");
        multi.getModel().setValue("selectcheck", true, 0);
        multi.getModel().setValue("selectcheck", true, 1);
        // Reject opens the return dialog with each selected task id in a list of its own.
        multi.invokeOperation("reject");
        assertEquals("[[703],[704]]", child(multi, "epa_batchreject").getFormShowParameter().getCustomParam("taskIdList"));

        // Returning a reason from the dialog sets 703 to 50 and 705, the self-evaluation task, to
        // 20. 704 is reported as already completed.
        multi.returnFromChild(Map.of("reason", "请补充自评"));
        assertEquals("50", Store.row("pbs_flowrutask", 703L).getString("taskstatus"));
        assertEquals("20", Store.row("pbs_flowrutask", 705L).getString("taskstatus"));
        assertTrue(has(multi, "fail=[\"员工丙（E003）：任务状态为“已完成”。\"]"));
    }
}
