/*
 * Checks that the attachment dialog, opened over the evaluation page of object 401, counts only
 * that object's attachments into the parent's attachment caption on save, and closes on cancel.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class ActEvalDetailAttachmentEditTest {

    @Test
    void countsTheObjectsAttachmentsIntoTheParentCaptionOnSaveAndCancel() {
        // Three rows have bill type epa_actevalobj, but only two of them carry interid 401. One
        // row belongs to object 402 and one has another bill type, so the expected count is 2.
        EvaluateSeed.reset("""
            {"bos_attachment": [{"interid": "401", "billtype": "epa_actevalobj"}, {"interid": "401", "billtype": "epa_actevalobj"},
               {"interid": "402", "billtype": "epa_actevalobj"}, {"interid": "401", "billtype": "epa_activity"}]}""");
        FormView eval = EvaluateSeed.open("epa_actevalobj_eval", 401L, null, Map.of());
        FormView dialog = EvaluateSeed.open("epa_evalattachment", null, eval, Map.of(), new ActEvalDetailAttachmentEdit());
        // The caption is written on the parent evaluation page, not on the dialog itself.
        dialog.invokeOperation("save");
        assertTrue(has(dialog, "epa_actevalobj_eval: setFieldProperty attachmentap text 附件 (2)"));
        dialog.invokeOperation("cancel");
        assertTrue(dialog.isClosed());
    }
}
