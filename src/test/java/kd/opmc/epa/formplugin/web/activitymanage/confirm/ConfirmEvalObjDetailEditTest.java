/*
 * Tests the confirmation detail page ConfirmEvalObjDetailEdit. open() reseeds the store, sets the
 * request context, binds the disagree dialog plugin and opens the page for one object with the
 * given parameters. It checks the permission map handed to the embedded info form, and that
 * disagreeing with a reason runs confirm_disagree with that description. It also checks that
 * agreeing works only while confirming and that opening without skipValidate is cancelled.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

class ConfirmEvalObjDetailEditTest {

    private static FormView open(long pk, Map<String, Object> params) {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.DETAIL, ConfirmSeed.CONFIRMING, ConfirmSeed.PERM);
        RequestContext.set(21L, 10L);
        FormView.bindPlugins("epa_confirmtpl_disagree", ConfirmTplDisagreeFormPlugin.class.getName());
        return ConfirmSeed.form("epa_actevalobj_confirm", pk, null, params, new ConfirmEvalObjDetailEdit());
    }

    @Test
    void theEmployeeSeesHisResultUnderHisPermissionsAndDisagreesWithAReason() {
        FormView page = open(404L, Map.of("skipValidate", "true"));
        // The info form gets permMap as a custom parameter: areas 3 and 502 are hidden, and sum
        // and comment get their score-show modes.
        Map<?, ?> permMap = ConfirmSeed.child(page, "epa_confirmmsg_info").getFormShowParameter().getCustomParam("permMap");
        assertEquals("[3, 502] {sum=show_result, comment=show_last}", permMap.get("notShowAreas") + " " + permMap.get("scoreShow"));

        page.invokeOperation("disagree");
        FormView dialog = page.lastOpenChild();
        dialog.getModel().setValue("reason", "等级偏低");
        dialog.invokeOperation("confirm");
        // The page's success tip is checked after the dialog closes.
        dialog.close();
        // The operation runs on 404 with permission options set and stores the reason as
        // description.
        assertTrue(Store.notes().contains("operation confirm_disagree epa_actevalobj [404] {ishasright=true, skipCheckDataPermission=true} set 404{description=等级偏低}"));
        assertTrue(ConfirmSeed.has(page, "epa_actevalobj_confirm: showSuccessNotification 结果不认同，已反馈。"));
    }

    @Test
    void agreesOnlyWhileConfirmingAndRefusesABareLink() {
        assertTrue(open(404L, Map.of("skipValidate", "true")).invokeOperation("confirm_complete").isSuccess());
        // Object 408 is no longer confirming, so confirm_complete fails with a tip.
        FormView disagreed = open(408L, Map.of("skipValidate", "true"));
        assertFalse(disagreed.invokeOperation("confirm_complete").isSuccess());
        assertTrue(ConfirmSeed.has(disagreed, "epa_actevalobj_confirm: showTipNotification 确认状态已改变，不支持执行此操作。"));
        // Without skipValidate the open is cancelled as a direct link.
        assertTrue(ConfirmSeed.has(open(404L, Map.of()), "epa_actevalobj_confirm: open cancelled: 禁止直接链接访问。"));
    }
}
