/*
 * Opens the multi-period summary confirm plug-in for object 413 with taskId "752", for a past
 * period entered by hand. The checks: the quarter container, the top summary area and the
 * assessment table are hidden; epa_headinfo_ly is shown inside headinfoflex in VIEW mode with the
 * task id; and the name, bottom level label and form title are set.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.info.mp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ConfirmSeed;

class ConfirmEvalRecordSumMpEditTest {

    @Test
    void aPastPeriodPutInByHandShowsNeitherTheQuartersNorTheTopSummaryNorTheTable() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.DETAIL, ConfirmSeed.MP);
        ConfirmSeed.detailControls();
        FormView parent = ConfirmSeed.form("epa_actevalobj_confirm", 413L, null, Map.of());
        // The taskId param is a string, and it is passed unchanged to the head-info form, which
        // records it as {taskId=752}.
        FormView page = ConfirmSeed.form("epa_confirmmsg_mpsuminfo", 413L, parent, Map.of("taskId", "752"), new ConfirmEvalRecordSumMpEdit());

        assertTrue(page.getRecords().containsAll(List.of("epa_confirmmsg_mpsuminfo: setVisible false mpcontainer",
            "epa_confirmmsg_mpsuminfo: showForm epa_headinfo_ly InContainer in headinfoflex VIEW pk=413 {taskId=752}",
            "epa_confirmmsg_mpsuminfo: name.setText(员工丙)", "epa_confirmmsg_mpsuminfo: bottomloplabel.setText(合格)",
            "epa_confirmmsg_mpsuminfo: setVisible false topsumareaap", "epa_confirmmsg_mpsuminfo: setVisible false asstablecontainer",
            "epa_confirmmsg_mpsuminfo: setFormTitle “员工丙”确认结果详情页")));
    }
}
