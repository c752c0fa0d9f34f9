/*
 * Opens the cross-evaluator dialog from an object list with objects 1001 and 1002 selected; the
 * dialog lists one row per indicator entry of their cross-evaluation tasks. The batch-add action
 * needs selected rows and then takes an employee from the child picker. Confirm adds that
 * employee's user as evaluator only where the indicator's role and the object's node allow it. It
 * then reports counts and per-row reasons and returns to the parent. The second test shows that
 * the task made on confirm carries the indicator row, so a later opening lists it as well.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.EvalHost;

/**
 * Cross evaluators for the indicators of 王芳 (销售额 of a running role, 客户满意度 of an ended one) and 李强 (evaluation
 * ended): only 销售额 gets a task for the picked 孙伟.
 */
class AddEvalCrossDialogFormPluginTest {

    @Test
    void onlyIndicatorsOfRunningRolesGetTheNewEvaluator() {
        FormView dialog = openDialog();
        // Three rows: tasks 811 and 813 of object 1001 give indicators 1601 and 1603, task 812 of
        // object 1002 gives 1611.
        assertEquals(3, dialog.getModel().getEntryEntity("entryentity").size());
        dialog.invokeOperation("addbatch");
        // With no row selected, addbatch stops at a tip and opens no picker.
        assertTrue(EvalHost.has(dialog, "epa_addevalcross: showTipNotification 请选择要执行的数据。"));
        ((EntryGrid) dialog.getControl("entryentity")).selectRows(0, 1, 2);
        dialog.invokeOperation("addbatch");
        // The picker returns employee 304, whose user is 24; user 24, not the employee, becomes
        // the new task's handler.
        dialog.returnFromChild(new Object[] {304L});
        dialog.invokeOperation("confirm");
        // Of 3 rows only 1601 succeeds. Indicator 1603 fails because its role 713 has rolestatus
        // "40", reported with role name from flowdefrole 723. Indicator 1611 fails because object
        // 1002 has nodestatus "30", which gets the ended-or-reset message.
        assertTrue(EvalHost.has(dialog, "epa_addevalcross: showMessage 数据总条数：3，添加评估人成功：1，失败：2。 | "
            + "王芳（E301）：指标“客户满意度”所对应的“角色”及“状态”不支持添加评估人（角色：跨部门评价，状态：40）。\n"
            + "李强（E302）：评估流程“已结束”或被“重置”，不支持添加评估人。"));
        assertTrue(EvalHost.has(dialog, "epa_addevalcross: returnDataToParent true"));
        // Exactly one task was created for handler 24, on role 711 of indicator 1601, with
        // taskstatus "20".
        assertEquals(1, Store.load("pbs_flowrutask", new QFilter[] {new QFilter("handler", "=", 24L)
            .and("flowrurole", "=", 711L).and("taskstatus", "=", "20")}, null).size());
    }

    /** The task made for 孙伟 holds the area row 1601, so the dialog opened again lists it beside task 811. */
    @Test
    void aSecondOpeningListsTheTaskTheFirstConfirmMade() {
        FormView dialog = openDialog();
        ((EntryGrid) dialog.getControl("entryentity")).selectRows(0);
        dialog.invokeOperation("addbatch");
        dialog.returnFromChild(new Object[] {304L});
        dialog.invokeOperation("confirm");
        // The first dialog's parent list is reused with its selection, so the reopening reads the
        // store as left by the first confirm.
        FormView again = openDialog((ListView) dialog.getParentView());
        // 1601 appears twice: once for task 811 and once for the task made for user 24; 1603 and
        // 1611 come from tasks 813 and 812.
        assertEquals(List.of(1601L, 1601L, 1603L, 1611L), again.getModel().getEntryEntity("entryentity").stream()
            .map(row -> row.getLong("indicator.id")).sorted().toList());
    }

    /**
     * Objects 1001 and 1002 sit on assessnode 4. Only node 601 and its three roles hold tasks,
     * each task carrying one area row from epa_genareaind_assign.
     */
    private static FormView openDialog() {
        EvalHost.seed(5L, EvalHost.PERM, """
            {"bos_user": [{"id": 24, "name": "孙伟", "enable": true}],
             "hrpi_employee": [{"id": 301, "name": "王芳", "empnumber": "E301"}, {"id": 302, "name": "李强", "empnumber": "E302"},
                               {"id": 304, "name": "孙伟", "user": {"id": 24}}],
             "epa_actevalobj": [{"id": 1001, "employee": {"id": 301, "_entity": "hrpi_employee"}, "assessnode": 4, "nodestatus": "20"},
                                {"id": 1002, "employee": {"id": 302, "_entity": "hrpi_employee"}, "assessnode": 4, "nodestatus": "30"}],
             "pbs_flowrunode": [{"id": 601, "flowruproc": 501, "nodestatus": "20"}],
             "pbs_flowrurole": [{"id": 711, "flowrunode": 601, "rolestatus": "30"}, {"id": 712, "flowrunode": 601, "rolestatus": "30"},
                                {"id": 713, "flowrunode": 601, "rolestatus": "40", "flowdefrole": {"id": 723, "rolename": "跨部门评价"}}],
             "pbs_flowrutask": [
               {"id": 811, "flowrurole": {"id": 711, "_entity": "pbs_flowrurole"}, "actevalobj": 1001, "iscrossevaluate": true, "taskstatus": "20", "indicatorentry": [{"indicator": 1601}]},
               {"id": 812, "flowrurole": {"id": 712, "_entity": "pbs_flowrurole"}, "actevalobj": 1002, "iscrossevaluate": true, "taskstatus": "20", "indicatorentry": [{"indicator": 1611}]},
               {"id": 813, "flowrurole": {"id": 713, "_entity": "pbs_flowrurole"}, "actevalobj": 1001, "iscrossevaluate": true, "taskstatus": "10", "indicatorentry": [{"indicator": 1603}]}],
             "epa_genareains_assign": [{"id": 1600, "actevalobj": 1001, "entryentity": [{"id": 1601}, {"id": 1603}]}, {"id": 1610, "actevalobj": 1002, "entryentity": [{"id": 1611}]}],
             "epa_genareaind_assign": [{"id": 1601, "indctrname": "销售额", "indicator": 91}, {"id": 1603, "indctrname": "客户满意度", "indicator": 93},
                                       {"id": 1611, "indctrname": "销售额", "indicator": 91}]}""");
        // The controls and reference types must be declared before the dialog opens, since the
        // plugin reads these fields while loading.
        FormView.defineControl("evaluaties", MulBasedataEdit.class);
        FormView.defineControl("depempf7", MulBasedataEdit.class);
        EvalHost.ref("epa_addevalcross", "depempf7", "hrpi_employee", true);
        EvalHost.ref("epa_addevalcross", "entryentity.evaluaties", "bos_user", true);
        EvalHost.ref("epa_addevalcross", "entryentity.flowrurole", "pbs_flowrurole", false);
        EvalHost.ref("epa_addevalcross", "entryentity.actobj", "epa_actevalobj", false);
        EvalHost.ref("epa_addevalcross", "entryentity.indicator", "epa_genareaind_assign", false);
        ListView list = ListView.create("epa_actevalobj", null);
        list.open();
        // The dialog builds its rows from the objects selected here.
        list.select(1001L, 1002L);
        return openDialog(list);
    }

    private static FormView openDialog(ListView list) {
        return EvalHost.open("epa_addevalcross", list, null, null, Map.of(), new AddEvalCrossDialogFormPlugin());
    }
}
