/*
 * Opens the summary result page twice from the confirmed list, once for each completed object, and
 * checks that the flow info panel shows for one and is hidden for the other.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

class ConfirmEvalRecordSumEditTest {

    @Test
    void showsTheApprovalFlowOnlyOfAResultConfirmedThroughTheConfirmWorkflow() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.DETAIL, ConfirmSeed.DONE);
        DynamicObject ended = ConfirmSeed.row("epa_actevalobj", 411L);
        // 411 is given the same node status as 410, so the panel's difference has to come from the
        // rest of their data, such as their ended workflow instances.
        ended.set("nodestatus", "30");
        Store.save(ended);
        ConfirmSeed.detailControls();
        // Binding by form id gives these plugins to the forms the list opens, which the test does
        // not create itself.
        FormView.bindPlugins("epa_actevalobj_confirm", ConfirmEvalObjDetailEdit.class.getName());
        FormView.bindPlugins("epa_confirmmsg_suminfo", ConfirmEvalRecordSumEdit.class.getName());
        ListView list = ConfirmSeed.list(new ConfirmedList());
        list.fireHyperLink("employee.name", 0);
        list.fireHyperLink("employee.name", 1);

        FormView page = ConfirmSeed.child(list.lastOpenChild(), "epa_confirmmsg_suminfo");
        // containsAll ignores order, so the check does not depend on which object is row 0.
        assertTrue(page.getRecords().containsAll(List.of("epa_confirmmsg_suminfo: bottomsoplabel.setText(88)",
            "epa_confirmmsg_suminfo: setFormTitle 员工甲-确认结果详情页", "epa_confirmmsg_suminfo: setVisible true flowinfoap",
            "epa_confirmmsg_suminfo: setFormTitle 员工乙-确认结果详情页", "epa_confirmmsg_suminfo: setVisible false flowinfoap")));
    }
}
