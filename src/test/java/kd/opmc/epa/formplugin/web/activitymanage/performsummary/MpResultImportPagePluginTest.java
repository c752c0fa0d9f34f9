/*
 * Tests the import page for summary results. The page must embed the result list with the same
 * activity, node and selection parameters. It must publish that list's page id and the import
 * plugin class name as its own parameters, and hand the data download to the list. A user without
 * the import right must be refused when pressing start.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluated.EvalSeed;

class MpResultImportPagePluginTest {

    private static FormView open() {
        // Grants user 5 the right on epa_actevalobj that the start button checks. The app and
        // permission item ids are used exactly as seeded.
        SummarySeed.reset("{\"perm_grant\": [{\"user\": 5, \"app\": \"24E05ECYZ6K0\", \"entity\": \"epa_actevalobj\", \"permitem\": \"5K8V4S88BF3J\"}]}");
        return EvalSeed.open("epa_mpresultimport", null, Map.of("activity", 107L, "nodeindex", 2, "selectIds", List.of(501L)),
            new MpResultImportPagePlugin());
    }

    @Test
    void embedsTheResultListTiesTheImportToItAndHandsTheDownloadToIt() {
        FormView page = open();
        // The embedded result list is the page's first child.
        FormView list = page.getChildren().get(0);
        // The child gets exactly the page's three parameters, no more and no less.
        assertEquals(Map.of("selectIds", List.of(501L), "activity", 107L, "nodeindex", 2), list.getFormShowParameter().getCustomParams());
        assertEquals(list.getPageId(), page.getFormShowParameter().getCustomParam("pageId"));
        assertEquals(MpResultImportListPlugin.class.getName(), page.getFormShowParameter().getCustomParam("importPlugin"));

        page.fireClick("btnstart");
        page.invokeOperation("downloaddata");
        // With the grant in place, btnstart is not cancelled.
        assertFalse(page.getRecords().contains("epa_mpresultimport: btnstart.click cancelled"));
        // downloaddata is passed on as export_mp_result on the bos_list view, and a form action is
        // sent to the list's page id.
        assertTrue(page.getRecords().containsAll(List.of("bos_list: invokeOperation export_mp_result",
            "epa_mpresultimport: sendFormAction " + list.getPageId())));
    }

    @Test
    void aUserWithoutTheImportRightCannotUseThePage() {
        FormView page = open();
        // Switches the request context to user 6, who has no seeded grant.
        RequestContext.set(6L, 0L);
        page.fireClick("btnstart");

        assertTrue(page.getRecords().containsAll(List.of(
            "epa_mpresultimport: showErrorNotification 无“考核活动-评估对象”的“结果汇总-导入汇总结果”权限，请联系管理员。",
            "epa_mpresultimport: btnstart.click cancelled")));
    }
}
