/*
 * Opens the set-evaluator flow page for activity 100 up to nodeindex 3, as a child of a process
 * management page. A card click shows, in listpanel, a list form chosen per card, passing
 * activity, flow, node, seq and nodeindex. The export label writes a spreadsheet of the tasks with
 * handler and manual flag. After the parent's cache marks a data change, the next card click asks
 * to close, and export by a user without the right shows an error.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.EvalHost;

/** Setting evaluators of activity 100 up to node 3: cards of the default flow, lists by card, the export needs the right. */
class SetEvaluatorDynamicFormPluginTest {

    @Test
    void cardsOpenTheirEvaluatorListsAndTheExportListsTheTasks() throws Exception {
        EvalHost.seed(5L, EvalHost.PERM, EvalHost.FLOWS, """
            {"bos_user": [{"id": 21, "name": "张经理"}],
             "pbs_flowrutask": [{"id": 813, "flowruproc": 503, "flowrunode": {"id": 603, "_entity": "pbs_flowrunode"},
               "handler": {"id": 21, "_entity": "bos_user"}, "iscrossevaluate": false, "ismanual": true}]}""");
        FormView.defineControl("entryentity", CardEntry.class);
        FormView.defineControl("flowcombo", ComboEdit.class);
        EvalHost.ref("epa_setevaluatorflow", "entryentity.flownode", "pbs_flowdefnode", false);
        FormView process = EvalHost.open("epa_processmanage", null, null, null, Map.of());
        FormView dialog = EvalHost.open("epa_setevaluatorflow", process, null, null, Map.of("activity", 100L, "nodeindex", 3),
            new SetEvaluatorDynamicFormPlugin());
        // Card 1 is node 3000000112 with seq 2, which opens the role query list.
        dialog.fireRowClick("entryentity", 1);
        assertTrue(EvalHost.has(dialog, "epa_setevaluatorflow: showForm bos_list InContainer in listpanel list of "
            + "epa_evalobjrolequery_all {activity=100, flowDefId=3000000401, flownode=3000000112, seq=2, nodeindex=3}"));
        dialog.fireRowClick("entryentity", 0);
        // Card 0 is node 3000000111 with seq 1, which opens the cross indicator list instead.
        assertTrue(EvalHost.has(dialog, "epa_setevaluatorflow: showForm bos_list InContainer in listpanel list of "
            + "epa_evalobjindlist_corss {activity=100, flowDefId=3000000401, flownode=3000000111, seq=1, nodeindex=3}"));
        dialog.fireClick("exportlabelap");
        // The export adds a record whose last part, from "file:" on, is the URI of the written
        // spreadsheet.
        String url = dialog.getRecords().get(dialog.getRecords().size() - 1);
        String xls = Files.readString(Path.of(java.net.URI.create(url.substring(url.indexOf("file:")))));
        // The XML spreadsheet puts the employee name and number E303 in adjacent cells.
        assertTrue(xls.contains("<Data ss:Type=\"String\">周洁</Data></Cell><Cell><Data ss:Type=\"String\">E303</Data>"));
        // Task 813's handler is user 21, and its ismanual true is written as 是.
        assertTrue(xls.contains("张经理</Data></Cell><Cell><Data ss:Type=\"String\">是</Data>"));
        // a change in the process page, then a user without the right
        process.getPageCache().put("datachange", "1");
        dialog.fireRowClick("entryentity", 1);
        // Switching to user 6 before exportflexap makes the export fail the right check.
        RequestContext.set(6L, 0L);
        dialog.fireClick("exportflexap");
        assertTrue(EvalHost.has(dialog, "epa_setevaluatorflow: showConfirm “考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。 "
            + "OKCancel callback=closeView"));
        assertTrue(EvalHost.has(dialog, "epa_setevaluatorflow: showErrorNotification 无“考核活动”的“执行过程管理”权限，请联系管理员。"));
    }
}
