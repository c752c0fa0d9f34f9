/*
 * Tests the single evaluation page embedded in the comment page of batch 710. Opening the page
 * moves its task into progress and embeds the area pages. Submit first shows a tips dialog with
 * area subtotals, the total and the level, and submits only once that dialog returns a
 * confirmation. The summary button lists earlier flow nodes, an expired task blocks the flow view,
 * and a finished task opens read-only.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.child;
import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

class ActEvalObjDetailEditTest {

    @Test
    void showsTheAreasOfTheTaskAndSubmitsAfterTheSubtotalsAreConfirmed() {
        EvaluateSeed.reset();
        FormView page = EvaluateSeed.commentPage("710");
        FormView eval = child(page, "epa_actevalobj_eval");
        // Opening the page is enough to move task 702 to status 30, shown in the status label as
        // 评估中.
        assertEquals("30", Store.row("pbs_flowrutask", 702L).getString("taskstatus"));
        assertTrue(has(eval, "assessstatus.setText(评估中)"));
        FormView area = child(eval, "epa_gen_areains");
        assertEquals(812L, area.getModel().getDataEntity().getPkValue());

        // the area pages' own plug-ins mark them as scored, the summary page holds the total
        area.getPageCache().put("isPartInStr", "true");
        area.getPageCache().put("IS_ALLOW_EVAL_AREA", "true");
        area.getPageCache().put("areaCustomerName", "业绩指标");
        area.getPageCache().put("areaWeightCache", "100");
        FormView sum = child(eval, "epa_evalsumareains");
        // The total of 91.456 reaches the tips dialog rounded to two places, 91.46. Level 1 is
        // passed on as its name, 优秀.
        sum.getModel().setValue("ose", new BigDecimal("91.456"));
        sum.getModel().setValue("ole", "1");
        eval.invokeOperation("submiteval");
        // The first submit is cancelled on purpose: it opens the tips dialog and waits for a
        // confirmation.
        assertTrue(has(eval, "submiteval cancelled"));
        FormShowParameter tips = child(eval, "epa_evalsubittips").getFormShowParameter();
        // Each area appears under its cached name, with its cached weight in brackets.
        assertEquals("[{\"name\":\"业绩指标(100%)\",\"score\":92.00}]", tips.getCustomParam("areaSubTotalList"));
        assertEquals(new BigDecimal("91.46"), tips.getCustomParam("totalScore"));
        assertEquals("优秀", tips.getCustomParam("totalLevel"));

        // Returning confirm=true from the tips dialog runs the real submit. It then asks the
        // comment page to refresh.
        eval.returnFromChild(Map.of("confirm", "true"));
        assertTrue(has(eval, "epa_actevalobj_eval: submiteval done"));
        assertTrue(has(eval, "epa_actevalobj_evalmsg: invokeOperation refresh"));
    }

    @Test
    void theSummaryButtonListsTheNodesBeforeWithTheirScores() {
        EvaluateSeed.reset();
        FormView eval = child(EvaluateSeed.commentPage("710"), "epa_actevalobj_eval");
        // sumarearecordaction opens the flow-node dialog. flowNodeMap keys each earlier node by
        // node id, node name and status, joined with __SEPARATOR__. ndrMap maps node 611 to its
        // score, 86.5.
        eval.fireClick("sumarearecordaction");
        FormShowParameter flow = child(eval, "epa_actevalind_flownode").getFormShowParameter();
        assertEquals("{\"611__SEPARATOR__自评__SEPARATOR__40\":[{\"evaldesc\":\"自评良好\",\"soe\":\"86.5\",\"ole\":\"良好\","
            + "\"modifierName\":\"员工甲\",\"flowruroleName\":\"本人\"}]}", flow.getCustomParam("flowNodeMap"));
        assertEquals("{611:\"86.5\"}", flow.getCustomParam("ndrMap"));
    }

    @Test
    void aTaskThatExpiredMeanwhileOpensNoFlowAndTellsTheCommentPage() {
        EvaluateSeed.reset();
        FormView page = EvaluateSeed.commentPage("710");
        FormView eval = child(page, "epa_actevalobj_eval");
        // Setting task 702 to status 60 after the page opened makes it expire in between. The
        // processap click then sees the new status.
        Store.seed("{\"pbs_flowrutask\": [{\"id\": 702, \"taskstatus\": \"60\"}]}");
        eval.fireClick("processap");
        // The error is shown on the comment page, not on the evaluation page, and no workflow
        // dialog opens.
        assertTrue(has(page, "epa_actevalobj_evalmsg: showErrorNotification 任务已失效。"));
        assertFalse(has(eval, "showForm epa_workflow_proc"));
    }

    @Test
    void aFinishedTaskOpensReadOnlyWithoutButtonsAndTheFirstNodeCannotGoBack() {
        EvaluateSeed.reset();
        // assessstatus is defined as a label so that its setText call is recorded.
        EvaluateSeed.define(kd.bos.form.control.Label.class, "assessstatus");
        FormView page = EvaluateSeed.open("epa_actevalobj_eval_multi", null, null, Map.of());
        // Task 706 is already at status 40. selectedTask is a base64-serialized map of the task's
        // flags: here not a cross evaluation and not rolled back.
        FormView eval = EvaluateSeed.open("epa_actevalobj_eval", 403L, page, Map.of("taskId", 706L,
            "selectedTask", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(
                new java.util.HashMap<>(Map.of("iscrossevaluate", false, "isrollbacked", false)))), new ActEvalObjDetailEdit());
        assertEquals("40", Store.row("pbs_flowrutask", 706L).getString("taskstatus"));
        assertTrue(has(eval, "assessstatus.setText(已评估)"));
        // For a finished task, the button bar and the back button are hidden, and so is reject on
        // the parent batch page. The area page opens in VIEW mode inside asstableap0.
        assertTrue(has(eval, "epa_actevalobj_eval: setVisible false buttonap"));
        assertTrue(has(eval, "epa_actevalobj_eval: setVisible false bar_back"));
        assertTrue(has(eval, "epa_actevalobj_eval_multi: setVisible false reject"));
        assertTrue(has(eval, "showForm epa_gen_areains InContainer in asstableap0 VIEW"));
    }
}
