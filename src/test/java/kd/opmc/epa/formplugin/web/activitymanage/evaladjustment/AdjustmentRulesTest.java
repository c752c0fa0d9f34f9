/*
 * Calls ActEvalObjAdjApplicationService directly against data from OverallSeed.reset(3). task(i,
 * n) and obj(i) give seeded task and object ids, and plain gives a number's plain text. The tests
 * cover the limits read from a task's node, the must-input and permission maps, and saving an
 * adjustment and writing it back to the evaluation objects.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.obj;
import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.plain;
import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed;

/** The rules the adjustment pages rest on: the node's limits, the adjustment permissions, the write-back. */
class AdjustmentRulesTest {

    private final ActEvalObjAdjApplicationService service = new ActEvalObjAdjApplicationService();

    @BeforeEach
    void seed() {
        // Reseeded before each test, so a write-back in one test cannot change what another reads.
        OverallSeed.reset(3);
    }

    @Test
    void theTaskNodeGivesTheAdjustmentLimitsUnsetOnesAreZero() {
        // The node of task(1, 3) sets limits of -5 and 5. The node of task(1, 2) sets none, and
        // both limits then read as 0.
        DynamicObject limits = service.queryAdjustScoreByTaskId(task(1, 3));
        assertEquals("-5", plain(limits.get("adjusetscorelowerlimit")));
        assertEquals("5", plain(limits.get("adjustscoreuplimit")));
        DynamicObject none = service.queryAdjustScoreByTaskId(task(1, 2));
        assertEquals("0", plain(none.get("adjusetscorelowerlimit")));
        assertEquals("0", plain(none.get("adjustscoreuplimit")));
    }

    @Test
    void theNodePermissionDecidesWhatMustBeFilled() {
        // On task(1, 3), atv and ins must be filled but atcl need not be. The permission map for
        // task(1, 2) is empty.
        Map<String, Boolean> mustInput = service.querySumMustInputMap(task(1, 3));
        assertTrue(mustInput.get("atv"));
        assertFalse(mustInput.get("atcl"));
        assertTrue(mustInput.get("ins"));
        assertTrue(service.queryAdjPermMap(task(1, 2)).isEmpty());
    }

    @Test
    void submittedAdjustmentsGoBackToTheObject() {
        // An adjustment record for task(3, 3), with score 74.00 and level "3", is built in memory
        // and saved.
        DynamicObject record = new DynamicObject(Store.type("epa_evaladj_detail"));
        record.set("flowrutask", Store.row("pbs_flowrutask", task(3, 3)));
        record.set("atcs", new java.math.BigDecimal("74.00"));
        record.set("atcl", "3");
        service.saveEvalAdjObj(record);
        // The write-back takes a list of tasks. Object 3 gets the saved 74, and plain drops the
        // trailing zeros. Object 1 ends at 86.5, the same score the batch page shows for it before
        // any adjustment.
        service.updateActEvalObjInfo(List.of(task(3, 3), task(1, 3)));
        assertEquals("74", plain(Store.row("epa_actevalobj", obj(3)).get("atcs")));
        assertEquals("86.5", plain(Store.row("epa_actevalobj", obj(1)).get("atcs")));
    }
}
