/*
 * Exercises the helpers and services behind the confirm pages directly; only the last test opens a
 * page, the update dialog. Each test reseeds the store through ConfirmSeed, so results do not
 * depend on test order.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;

/** The rules the confirm pages rest on: the confirmer's permissions, starting a confirmation, levels and the dialogs' checks. */
class ConfirmRulesTest {

    @Test
    void theConfirmPermissionHoldsOnlyForTheEmployeeHimself() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.DETAIL, ConfirmSeed.PERM);
        // Before switching users the current user is 5, set by reset, who is not employee 301, so
        // no permission applies.
        assertEquals(Map.of(), ListUtils.queryPermSettingByEmployeeId(301L, 101L, 8L));
        RequestContext.set(21L, 10L);
        Map<String, Object> permMap = ListUtils.queryPermSettingByEmployeeId(301L, 101L, 8L);
        // Field 812, whose number is position, is hidden in the employee info config 505 for node
        // 8.
        assertEquals(List.of("position"), ((Map<?, ?>) permMap.get("notShowFields")).get("505"));
        // Area page 3 and its instance 502 are the area the permission marks as not displayed.
        assertEquals(List.of(3L, 502L), permMap.get("notShowAreas"));
    }

    @Test
    void withTheConfirmWorkflowAConfirmationIsSubmittedEvenForADisabledAccount() {
        // Only a procedure definition for the confirm entity is added; object 403's employee maps
        // to user 23, whose account is disabled.
        ConfirmSeed.reset(ConfirmSeed.BASE, "{\"wf_procdef\": [{\"key\": \"confirm\", \"entity\": \"epa_actevalobj_confirm\", \"enable\": true,"
            + " \"name\": {\"zh_CN\": \"结果确认\"}}]}");
        DynamicObject[] evalObjs = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(List.of(403L));
        // The first callback returns an empty text for each object and the second sets its node
        // status to 20.
        Map<Long, String> result = ListUtils.doStartConfirm(evalObjs, evalObj -> "", evalObj -> evalObj.set("nodestatus", "20"));
        assertEquals(Map.of(403L, ""), result);
        assertTrue(Store.notes().get(0).startsWith("operation submit epa_actevalobj_confirm [403]"));
        assertEquals(0, Store.load("pss_todomsg", new QFilter[0], "id").size());
    }

    @Test
    void aConfirmNodeRecordKeepsTheConfirmedResult() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.CONFIRMING);
        // CONFIRMING holds no node record for 405 before this call, so the filtered load below
        // finds only the new one.
        new ActivityEvaluationObjectDomainService().saveNodeRecords(Collections.singletonList(ConfirmSeed.row("epa_actevalobj", 405L)), "2");
        DynamicObject record = Store.load("epa_actobjrecord", new QFilter[] {new QFilter("actevalobj", "=", 405L)}, "id").get(0);
        // 405 has both fsop and cfsop at 85 and both levels at 2, so this result does not tell
        // which pair was copied.
        assertEquals("40 85 2", record.getString("nodestatus") + " " + record.getBigDecimal("ose") + " " + record.getString("ole"));
    }

    @Test
    void aScoreTakesTheLevelOfItsRangeAtTheBounds() {
        ConfirmSeed.reset(ConfirmSeed.BASE);
        // 90 and 80 land in the higher range at their lower bound, while 89.99 stays below 90: seq
        // 1 starts at 90 and seq 2 covers 80 up to 90 in level 71's map for score system 61.
        assertEquals(List.of("1", "2", "2", "3"), List.of("90", "89.99", "80", "79.9").stream()
            .map(s -> ScoreAndLevelUtils.calculateLevel(61L, 71L, new BigDecimal(s))).toList());
    }

    @Test
    void theUpdateDialogsRejectAnOutOfRangeScoreAMissingLevelAndAskBeforeDroppingChanges() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.CONFIRMING);
        FormView dialog = ConfirmUptResultFromPluginTest.open(405L, "epa_confirmuptrestpl", new ConfirmUptResultFromPlugin(), Map.of());
        // 100.5 exceeds the maximum 100 of score system 61, the one assess form 81 uses.
        dialog.getModel().setValue("scorefield", new BigDecimal("100.5"));
        assertTrue(ConfirmSeed.has(dialog, "epa_confirmuptrestpl: showErrorNotification 已超出评估表评分限制范围：0~100。"));
        dialog.getModel().setValue("levelfield", null);
        assertFalse(dialog.invokeOperation("confirm").isSuccess());
        assertTrue(ConfirmSeed.has(dialog, "epa_confirmuptrestpl: showErrorNotification 请填写“确认等级”。"));
        assertTrue(ConfirmSeed.has(dialog, "epa_confirmuptrestpl: showFieldTip Error scorefield: 值不能为空"));

        // closeByUser returning false means the close waits on a question; answering Yes then
        // closes the dialog.
        assertFalse(dialog.closeByUser());
        dialog.answer(MessageBoxResult.Yes);
        assertTrue(dialog.isClosed());
    }
}
