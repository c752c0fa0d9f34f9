package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;

/** The base's helpers as its pages call them after binding, under a permission that hides the position and the level. */
class ConfirmEvalRecordBaseEditTest {

    @Test
    void fillsTheHeaderAndTheSummaryAndHidesWhatThePermissionHides() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.DETAIL, ConfirmSeed.CONFIRMING);
        ConfirmSeed.detailControls();
        ConfirmEvalRecordBaseEdit plugin = new ConfirmEvalRecordBaseEdit();
        FormView parent = ConfirmSeed.form("epa_actevalobj_confirm", 404L, null, Map.of());
        FormView page = ConfirmSeed.form("epa_confirmmsg_info", 404L, parent,
            Map.of("permMap", Map.of("notShowFields", Map.of("1", List.of("position"), "5", List.of("ole")))), plugin);

        plugin.setActivityInfo();
        plugin.setEmployeeInfo();
        plugin.showSumAreaView(new ActEvalObjDetailApplicationService().queryExecuteAssessForm(81L));
        assertTrue(page.getRecords().containsAll(List.of("epa_confirmmsg_info: activitynamelab.setText(年度考核)",
            "epa_confirmmsg_info: adminorg.setText(研发中心)", "epa_confirmmsg_info: setVisible false position,positionline",
            "epa_confirmmsg_info: topsoplabel.setText(92.5)",
            "epa_confirmmsg_info: setVisible false bottomlopflex,oseline,toploplabel,mposeline,topmploplabel")));
        // opened outside the confirm list (e.g. by audit), the approval flow is not shown
        assertFalse(plugin.isShowApprovalRecord(page.getModel().getDataEntity()));
    }
}
