/*
 * Calls the business services directly on seeded rows. The tests copy group 900's indicator area
 * into object 700's own instance 710, push a changed group indicator into that copy, ask whether a
 * started object locks a group, and generate import templates.
 */
package kd.opmc.epa.formplugin.web.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.imp.IndicatorImportService;

/** Objects of a group hold copies of its indicators that follow the group; a group in use is locked. */
class IndicatorGroupRulesTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.seed(IndicatorSeed.GROUPS);
        // Object 700's indicator area (register 2, config 501) points at instance 710, which holds
        // one own row and one preset row. Object 701 uses group 901 and has flow instance 71.
        Store.seed("""
            {"epa_actevalobj": [{"id": 700, "areaentry": [{"areareg": {"id": 2}, "areaconf": 501, "areains": 710}]},
               {"id": 701, "indigroup": {"id": 901}, "formulateflowins": {"id": 71}}],
             "epa_genareains_assign": [{"id": 710, "entryentity": [{"id": 7101, "indctrname": "Own"},
               {"id": 7102, "indctrname": "Old preset", "ispreinstall": true}]}]}""");
    }

    /**
     * The row is read again from the store on each call, so the assertions see what the services
     * saved.
     */
    private static DynamicObjectCollection objectRows() {
        return Store.row("epa_genareains_assign", 710L).getDynamicObjectCollection("entryentity");
    }

    @Test
    void copiesGroupIndicatorsAndKeepsThemInStep() {
        new ActivityEvaluationObjectDomainService().initEvalObjAssessTableFromIndicatorGroup(
            Store.row("epa_indicatorgroup", 900L), new DynamicObject[] {Store.row("epa_actevalobj", 700L)});
        // Preset row 7102 is dropped, the object's own row stays first, and group rows Revenue and
        // Margin follow it.
        assertEquals(List.of("Own", "Revenue", "Margin"), objectRows().stream().map(r -> r.getString("indctrname")).collect(Collectors.toList()));
        // Each copy keeps its source: the Revenue copy points at group row 911.
        assertEquals(911L, objectRows().get(1).getLong("srcindicator"));
        assertEquals(900L, Store.row("epa_actevalobj", 700L).getLong("indigroup.id"));

        // Only id, instance and name are set; area 2 and source 911 are enough for the service to
        // find and rename the copy.
        DynamicObject revenue = BusinessDataServiceHelper.newDynamicObject("epa_genareaindicator");
        revenue.set("id", 911L);
        revenue.set("instanceid", 910L);
        revenue.set("indctrname", "Net revenue");
        new IndicatorGroupApplicationService().updateObjIndicatorAreaEntry(2L, revenue);
        assertEquals("Net revenue", objectRows().get(1).getString("indctrname"));
    }

    @Test
    void aStartedObjectLocksItsGroupAndNoAreaGivesNoTemplate() {
        IndicatorGroupApplicationService service = new IndicatorGroupApplicationService();
        // Object 701, with its flow instance, locks group 901; no object of that kind refers to
        // group 900.
        assertTrue(service.isProcessOrDistrActevalObj(901L));
        assertFalse(service.isProcessOrDistrActevalObj(900L));
        // An empty area list gives a failed result rather than a file.
        assertFalse(IndicatorImportService.genTemplate(Collections.emptyList()).isSuccess());
    }

    @Test
    void aLaterTemplateOfTheSameNameLeavesTheEarlierFile() throws Exception {
        // Both calls use config 501 and so produce a template of the same name. The first file,
        // built from instance 910, still holds Revenue after the second, built from instance 710.
        Object first = IndicatorImportService.genTemplate(
            List.of(Map.of("confid", 501L, "entityConf", "epa_normalconf", "areaInsId", 910L))).getData();
        IndicatorImportService.genTemplate(List.of(Map.of("confid", 501L, "entityConf", "epa_normalconf", "areaInsId", 710L)));
        assertTrue(Files.readString(Path.of(URI.create((String) first))).contains("Revenue"));
    }
}
