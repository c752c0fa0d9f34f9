/*
 * Builds the multi evaluation page, the evaluation page of object 1001 under it, and a general
 * area page next to the sum area page. It checks that the sum area derives a level from its score
 * and reports the general area's sum in a tip. It also checks that score and level are mirrored
 * into the multi page's selected row, that a score above the maximum is capped, and that a
 * returned comment is kept. The page caches carry the permission flags, the selected row and the
 * task list that the sum area reads from the multi page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * 陈总监 gives 王芳 her total on the multi evaluation page (her general area sums to 95.0): the level follows the score, the
 * tip shows the sum and its level, above 100 is cut to 100.
 */
class SumAreaEvaluationEditTest {

    @Test
    void theLevelFollowsTheScoreAndTheListRowShowsBoth() {
        // Level set 81 holds S as seq 1 and A as seq 2, with ranges for score system 31 that meet
        // at 90; assess form 900 uses this set as its summary level.
        EvalHost.seed(22L, EvalHost.FLOW, """
            {"standin_table": [{"entity": "epa_actevalobj_eval", "table": "epa_actevalobj"}],
             "standin_combo": [{"entity": "epa_evalobj_order", "field": "orderway", "value": "10", "name": "按工号"}],
             "epa_areafield": [{"id": 51, "number": "ose", "name": "总分"}, {"id": 52, "number": "ole", "name": "等级"}],
             "epa_sumconf": [{"id": 950, "entryentity": [{"areafield": {"id": 51, "_entity": "epa_areafield"}, "fieldcustname": "综合得分"},
                                                         {"areafield": {"id": 52, "_entity": "epa_areafield"}}]}],
             "hbss_perflevel": [{"id": 81, "entryentity": [{"seq": 1, "levelname": "S"}, {"seq": 2, "levelname": "A"}],
               "scoremapentryentity": [{"scoresystem": {"id": 31, "_entity": "hbss_scoresystem"}, "levelscoremap": "10", "scoresubentryentity": [
                 {"seq": 1, "minscore": 90.0, "scoreminoperation": "20"}, {"seq": 2, "maxscore": 90.0, "scoremaxoperation": "10"}]}]}],
             "epa_assessform": [{"id": 900, "numaccuracy": 2, "scaletype": "30", "evalway": "1", "evasumlimit": "1",
               "scoresystem": {"id": 31, "_entity": "hbss_scoresystem"}, "sumperflevel": {"id": 81, "_entity": "hbss_perflevel"}}],
             "epa_actevalobj_eval_multi": [{"id": 1, "entryentity": [{"status": "20"}]}]}""");
        // Controls the pages touch are declared with their types before any page opens.
        FormView.defineControl("ose", DecimalEdit.class);
        FormView.defineControl("ole", ComboEdit.class);
        FormView.defineControl("eval", TextEdit.class);
        for (String key : new String[] {"difftips", "evaltotal", "evalcount", "level0", "level1", "levelcount0", "levelcount1",
            "percent0", "percent1"}) {
            FormView.defineControl(key, Label.class);
        }
        // Record 1 of the multi page opens in edit status, and its single entry row is row 0, the
        // selectedRowNum set below.
        FormView multi = EvalHost.open("epa_actevalobj_eval_multi", null, 1L, OperationStatus.EDIT, Map.of());
        Map.of("isDisplayOseByPerm", "true", "isDisplayOleByPerm", "true", "selectedRowNum", "0", "taskListCache", "[802]",
            "sumperflevel", "81").forEach(multi.getPageCache()::put);
        FormView eval = EvalHost.open("epa_actevalobj_eval", multi, 1001L, OperationStatus.EDIT, Map.of());
        FormView gen = EvalHost.open("epa_gen_areains", eval, null, OperationStatus.ADDNEW, Map.of());
        // The general area's ssr of 95.0 is found through the page id listed under isPartInPageIds
        // in the evaluation page cache.
        gen.getModel().setValue("ssr", new BigDecimal("95.0"));
        eval.getPageCache().put("isPartInPageIds", "[\"" + gen.getPageId() + "\"]");
        Map<String, Object> params = new HashMap<>(Map.of("areareg", 5L, "actevalobj", 1001L, "flowrutask", 802L, "assessform", 900L,
            "evalway", "1", "numaccuracy", "2", "scaletype", "30", "conf", EvalHost.row64("epa_sumconf", 950L),
            "task", EvalHost.row64("pbs_flowrutask", 802L)));
        // Fields 51 (ose) and 52 (ole) are both visible and editable for this handler.
        params.put("permcontent", "{\"contentfieldentry\": [{\"areaFieldId\": 51, \"fieldDisplayItem\": true, \"fieldModifyItem\": true},"
            + " {\"areaFieldId\": 52, \"fieldDisplayItem\": true, \"fieldModifyItem\": true}]}");
        FormView sum = EvalHost.open("epa_evalsumareains", eval, null, OperationStatus.ADDNEW, params, new SumAreaEvaluationEdit());
        sum.getModel().setValue("ose", new BigDecimal("86.5"));
        // 86.5 is below 90, so the level is "2", the sequence of the A entry.
        assertEquals("2", sum.getModel().getValue("ole"));
        // The tip goes to the parent evaluation page and reports the general area sum of 95.0 and
        // the level S it maps to.
        assertTrue(EvalHost.has(sum, "epa_actevalobj_eval: tipslab.setText(温馨提示：指标计算总分：95.0，推算等级：S。)"));
        // The selected row of the multi page shows the level as "/ A".
        assertEquals("/ A", multi.getModel().getValue("ole", 0));
        sum.getModel().setValue("ose", new BigDecimal("120.0"));
        // 120.0 is above the score system's maximum of 100, so the tip names the range at 2 places
        // and the score becomes 100.00.
        assertTrue(EvalHost.has(sum, "epa_evalsumareains: showTipNotification 评分已超出可评分范围：0.00~100.00，取“100.00”。"));
        // The multi page row receives the capped score as the text "100.00".
        assertEquals("100.00", multi.getModel().getValue("ose", 0));
        sum.invokeOperation("save");
        // The stored level is "1" because 100 lies in the S range.
        assertEquals("1", Store.load("epa_evalsumareains", new QFilter[] {new QFilter("flowrutask", "=", 802L)}, null).get(0).getString("ole"));
        // The count under the first level label on the multi page becomes 1.
        assertTrue(EvalHost.has(sum, "epa_actevalobj_eval_multi: levelcount0.setText(1)"));
        // the score and comment popup opens with the comment written so far; its return is written back, no area scored
        sum.getModel().setValue("eval", new OrmLocaleValue("表现良好"));
        // evalsum opens a child popup and passes it the current comment as the custom parameter
        // eval.
        sum.invokeOperation("evalsum");
        assertEquals("表现良好", sum.lastOpenChild().getFormShowParameter().getCustomParam("eval"));
        // ssr is cleared before the return, so the write-back below does not depend on any area
        // score.
        gen.getModel().setValue("ssr", null);
        sum.returnFromChild(Map.of("ose", new BigDecimal("88.0"), "ole", "2", "eval", "表现突出"));
        // The comment is a locale value, so it is compared through toString.
        assertEquals("表现突出", sum.getModel().getValue("eval").toString());
    }
}
