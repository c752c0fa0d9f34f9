/*
 * Opens the evaluation record view of an evaluation object in view status, under an activity page.
 * It checks the record's headings, person labels, summary records and tab children. It also checks
 * that an object with no record shows a tip and closes the page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord;

import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.child;
import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed;

class ActEvalRecordEditTest {

    /**
     * Resets the data, declares the controls the record page fills and the flowrunode reference of
     * its summary entry, then opens the record page under the activity 101 page. Tips raised by
     * the record page therefore appear on that parent page.
     */
    private static FormView open(long evalObjId) {
        EvaluateSeed.reset();
        EvaluateSeed.define(Image.class, "headsculpture");
        EvaluateSeed.define(Label.class, "name", "number", "adminorg", "position");
        EvaluateSeed.define(CardEntry.class, "sumrecordentry");
        EvaluateSeed.ref("epa_actevalobj_evalres", "sumrecordentry.flowrunode", "pbs_flowrunode");
        FormView list = EvaluateSeed.open("epa_activity", 101L, null, Map.of());
        kd.bos.base.BaseShowParameter p = new kd.bos.base.BaseShowParameter();
        p.setFormId("epa_actevalobj_evalres");
        p.setPkId(evalObjId);
        p.setStatus(OperationStatus.VIEW);
        FormView record = FormView.create(p, list, new ActEvalRecordEdit());
        record.open();
        return record;
    }

    @Test
    void showsTheActivityThePersonTheAreasAndTheProcessedSummaryRecords() {
        FormView record = open(403L);
        assertTrue(has(record, "scorecalcwaylab.setText(加权计算)") && has(record, "assessscopelab.setText(全员)"));
        assertTrue(has(record, "adminorg.setText(研发部)") && has(record, "position.setText(工程师)"));
        // The general area result child opens with pk 203.
        assertEquals(203L, ((kd.bos.base.BaseShowParameter) child(record, "epa_genarea_evalres").getFormShowParameter()).getPkId());
        assertTrue(has(record, "topsoplabel.setText(71.46)") && has(record, "toploplabel.setText(合格)"));
        // Summary rows keep their order, with the processed records' scores at 71.00 and 75.00.
        assertEquals(List.of("71.00", "75.00"), record.getModel().getEntryEntity("sumrecordentry").stream()
            .map(r -> r.getBigDecimal("ose").toPlainString()).toList());
        // the self-evaluation left no comment: its comment is hidden
        assertTrue(has(record, "sumrecordentry.setChildVisible(false, 1, [eval, evalap])"));
        // The page title quotes the name of the evaluated person.
        assertTrue(has(record, "setFormTitle “员工丙”的评估记录详情页"));

        // Selecting tab page tabpageap opens the process node child for flow run 603.
        record.fireTabSelected("tabap", "tabpageap");
        assertEquals((Object) 603L, child(record, "epa_evaluatingprocessnode").getFormShowParameter().getCustomParam("FLOW_RU_ID"));
        // The second tab page opens the modification info child, which receives assess form 31 as
        // a string.
        record.fireTabSelected("tabap", "tabpageap1");
        assertEquals("31", child(record, "epa_complete_evalmodinfo").getFormShowParameter().getCustomParam("assessform.id"));
    }

    @Test
    void anObjectEnteredByHandHasNoRecordAndThePageCloses() {
        // Object 404 has no evaluation record, so the tip appears on the parent activity page and
        // the record page closes.
        FormView record = open(404L);
        assertTrue(has(record, "epa_activity: showTipNotification 当前评估对象未参与评估流程，没有评估记录。"));
        assertTrue(record.isClosed());
    }
}
