/*
 * Opens the multi-period confirm record plug-in on epa_confirmmsg_mpinfo, a child of the confirm
 * detail for object 412, with the MP seed. It checks the summary-rule tooltip on mpareaname, the
 * year result with its level, and the top and bottom score labels. It then flattens the
 * mpentryentity rows into period, current flag, score and weight to check both quarters in order.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.info.mp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ConfirmSeed;

class ConfirmEvalRecordMpEditTest {

    @Test
    void sumsTheQuartersIntoTheYearResultAboveTheThreeResults() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.DETAIL, ConfirmSeed.MP);
        ConfirmSeed.detailControls();
        FormView parent = ConfirmSeed.form("epa_actevalobj_confirm", 412L, null, Map.of());
        FormView page = ConfirmSeed.form("epa_confirmmsg_mpinfo", 412L, parent, Map.of(), new ConfirmEvalRecordMpEdit());

        // The year result follows the weights in the tooltip: 84.5 × 30% + 87.3 × 70% = 86.46,
        // which matches the 86.5 expected in mpresult at one decimal.
        assertTrue(page.getRecords().containsAll(List.of("epa_confirmmsg_mpinfo: updateControlMetadata mpareaname {tips=text: 汇总规则: Q1×30% + Q2×70%}",
            "epa_confirmmsg_mpinfo: mpresult.setText(86.5 / 良好)", "epa_confirmmsg_mpinfo: bottomsoplabel.setText(88.5)",
            "epa_confirmmsg_mpinfo: topsoplabel.setText(88.5)", "epa_confirmmsg_mpinfo: topmpsoplabel.setText(87)")));
        // Each row becomes "period iscurrent score weight". Only 2024Q2 is flagged as the current
        // period.
        assertEquals("2024Q1 false 84.5|良好 30.0%, 2024Q2 true 87.3|良好 70.0%", page.getModel().getEntryEntity("mpentryentity").stream()
            .map(r -> r.get("period") + " " + r.get("iscurrent") + " " + r.get("score") + " " + r.get("weight")).collect(Collectors.joining(", ")));
    }
}
