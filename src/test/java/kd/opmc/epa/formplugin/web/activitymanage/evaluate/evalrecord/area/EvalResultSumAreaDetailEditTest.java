/*
 * Seeds evaluation object 1001 with three total-score rows, opens it on the record form in view
 * mode, then opens the sum-area detail page as that record view's child with assessform 900. The
 * checks show that the plugin copies every row into the card entry and sets per-row visibility.
 * Node info is shown once per node, an empty comment hides the comment parts, and a cross node
 * shows its label. Label texts come from sum configuration 950, reached through assessform 900.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.EvalHost;

/** The total-score records of the record page: two roles of one node (node info once), a cross node record. */
class EvalResultSumAreaDetailEditTest {

    @Test
    void theRecordsAreCopiedAndShownByTheSumConfiguration() {
        // The standin_table row stores the record form's data in the epa_actevalobj rows, so
        // opening 1001 on epa_actevalrecord reads the three sumrecordentry rows seeded below.
        EvalHost.seed(5L, """
            {"standin_table": [{"entity": "epa_actevalrecord", "table": "epa_actevalobj"}],
             "pbs_flowrunode": [{"id": 601, "iscrossnode": false}, {"id": 602, "iscrossnode": true}],
             "epa_areafield": [{"id": 51, "number": "ose", "name": "总分"}, {"id": 53, "number": "eval", "name": "评语"}],
             "epa_sumconf": [{"id": 950, "entryentity": [{"areafield": {"id": 51, "_entity": "epa_areafield"}, "fieldcustname": "综合得分"},
                                                         {"areafield": {"id": 53, "_entity": "epa_areafield"}, "fieldcustname": ""}]}],
             "epa_assessform": [{"id": 900, "sumconf": {"id": 950, "_entity": "epa_sumconf"}}],
             "epa_actevalobj": [{"id": 1001, "sumrecordentry": [
               {"handler": 21, "flowrunode": {"id": 601, "_entity": "pbs_flowrunode"}, "nodeweight": 70, "ose": 88.5, "eval": "表现突出"},
               {"handler": 22, "flowrunode": {"id": 601, "_entity": "pbs_flowrunode"}, "nodeweight": 70, "ose": 82, "eval": ""},
               {"handler": 23, "flowrunode": {"id": 602, "_entity": "pbs_flowrunode"}, "ose": 90}]}]}""");
        FormView.defineControl("sumrecordentry", CardEntry.class);
        // Declaring flowrunode as a reference to pbs_flowrunode lets the plugin read iscrossnode
        // of each row's node (601 false, 602 true).
        EvalHost.ref("epa_sumarearecord_dv", "sumrecordentry.flowrunode", "pbs_flowrunode", false);
        FormView record = EvalHost.open("epa_actevalrecord", null, 1001L, OperationStatus.VIEW, Map.of());
        // The record view is passed as parent because the rows come from the opened record, so the
        // record must be opened before the detail page.
        FormView detail = EvalHost.open("epa_sumarearecord_dv", record, null, null, Map.of("assessformId", 900L),
            new EvalResultSumAreaDetailEdit());
        assertEquals(3, detail.getModel().getEntryEntity("sumrecordentry").size());
        String p = "epa_sumarearecord_dv: sumrecordentry.setChildVisible(";
        // Rows 0 and 1 both belong to node 601, so the second row (index 1) hides its node info
        // panel.
        assertTrue(EvalHost.has(detail, p + "false, 1, [nodeinfoap])"));
        // Row 1 has an empty eval value, so both the eval field and its panel are hidden for that
        // row only.
        assertTrue(EvalHost.has(detail, p + "false, 1, [eval, evalap])"));
        // Row 2 is on node 602, whose iscrossnode is true, so only that row shows the cross label.
        assertTrue(EvalHost.has(detail, p + "true, 2, [iscrosslab])"));
        // Area field 51 has the custom name set in configuration 950, so its label uses that name
        // plus a full-width colon.
        assertTrue(EvalHost.has(detail, "epa_sumarearecord_dv: oselab.setText(综合得分：)"));
        // Area field 53 has an empty custom name, so the label falls back to the area field's own
        // name.
        assertTrue(EvalHost.has(detail, "epa_sumarearecord_dv: evallab.setText(评语：)"));
    }
}
