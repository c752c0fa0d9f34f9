/*
 * Tests the comment page opened from a batch task. For batch 710 it embeds the evaluation page
 * with the task id and a serialized task record, and saves that page when closed. For batch 700
 * with its two tasks, it embeds the batch page instead. It refuses to open for a missing or empty
 * batch, or one that belongs to another handler.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.child;
import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

class ActEvalObjDetailMsgFormPluginTest {

    @Test
    void embedsTheTaskOfASingleBatchAndSavesItOnClose() {
        EvaluateSeed.reset();
        FormView page = EvaluateSeed.commentPage("710");
        FormView eval = child(page, "epa_actevalobj_eval");
        assertEquals(401L, eval.getModel().getDataEntity().getPkValue());
        // The cast picks the Object overload of assertEquals, so the boxed Long is compared with
        // equals.
        assertEquals((Object) 702L, eval.getFormShowParameter().getCustomParam("taskId"));
        Map<?, ?> task = (Map<?, ?>) SerializationUtils.deSerializeFromBase64((String) eval.getFormShowParameter().getCustomParam("selectedTask"));
        // The serialized task lists its merged task ids; a single task gives a one-element list.
        assertEquals(List.of(702L), task.get("mergedTaskIds"));
        // The embedded page's id is kept in the comment page's cache under
        // epa_actevalobj_eval_page_id. The close below saves that page.
        assertEquals(eval.getPageId(), page.getPageCache().get("epa_actevalobj_eval_page_id"));

        // A user close of the comment page invokes save on the embedded evaluation page.
        page.closeByUser();
        assertTrue(has(page, "epa_actevalobj_eval: invokeOperation save"));
    }

    @Test
    void embedsTheBatchPageForSeveralTasks() {
        EvaluateSeed.reset();
        FormView page = EvaluateSeed.open("epa_actevalobj_evalmsg", null, null, Map.of("batchTaskId", "700", "mask", "403"),
            new ActEvalObjDetailMsgFormPlugin());
        FormShowParameter multi = child(page, "epa_actevalobj_eval_multi").getFormShowParameter();
        // mask 403 is passed on to the batch page as maskId. batchTaskList carries the batch's
        // tasks, serialized in base64.
        assertEquals((Object) 403L, multi.getCustomParam("maskId"));
        Map<?, ?> batch = (Map<?, ?>) SerializationUtils.deSerializeFromBase64((String) multi.getCustomParam("batchTaskList"));
        assertEquals(2, ((List<?>) batch.get("batchTasks")).size());
    }

    @Test
    void refusesAMissingBatchAnEmptyOneAndAnotherHandlersTask() {
        EvaluateSeed.reset();
        // Batch ids 0 and 799 both get the expired-task message.
        assertTrue(has(open("0"), "open cancelled: 该任务已失效。"));
        assertTrue(has(open("799"), "open cancelled: 该任务已失效。"));
        // Switching the current user to 6 makes the otherwise valid batch 710 belong to another
        // handler.
        RequestContext.set(6L, 0L);
        assertTrue(has(open("710"), "open cancelled: 该任务不属于当前处理人。"));
    }

    /**
     * Opens the comment page for the given batch id with no other parameters.
     */
    private static FormView open(String batchTaskId) {
        return EvaluateSeed.open("epa_actevalobj_evalmsg", null, null, Map.of("batchTaskId", batchTaskId), new ActEvalObjDetailMsgFormPlugin());
    }
}
