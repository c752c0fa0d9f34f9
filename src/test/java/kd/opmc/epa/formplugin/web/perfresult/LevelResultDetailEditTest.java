/*
 * Checks the read-only detail of level results. Opened with perfResultId, the form copies that
 * result's level rows into its entry grid, adding file, activity and person numbers to each. In
 * both tests the grid ends up disabled.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;

/** The level result detail copies the result's level rows, each with the file, activity and person numbers. */
class LevelResultDetailEditTest {

    @BeforeEach
    void seed() {
        // Seeds one detail record, pointing to result 102, on top of the shared result data.
        ResultSeeds.reset("{\"epa_levelresultdetail\": [{\"id\": 1, \"perfresultf7\": {\"id\": 102, \"_entity\": \"epa_performanceresult\"}}]}");
    }

    @Test
    void theResultsLevelRowsAreCopiedIntoTheLockedGrid() {
        FormView view = ResultSeeds.open("epa_levelresultdetail", null, null, Map.of("perfResultId", 101L), new LevelResultDetailEdit());

        DynamicObjectCollection rows = view.getModel().getEntryEntity("levelresultentity");
        // Rows keep their source order and all get numbers P1, ACT1 and E1; only the first row has
        // its rank shown.
        assertEquals(List.of("P1 ACT1 E1 A2 true", "P1 ACT1 E1 B1 false"), rows.stream().map(r -> r.getString("perffilenumber") + " "
            + r.getString("activitynumber") + " " + r.getString("personnumber") + " " + r.getString("rulelevel") + " "
            + r.getBoolean("levelrankshow")).collect(Collectors.toList()));
        // The rule grade is copied by reference, so row 0 points to grade 501.
        assertEquals(501L, rows.get(0).getLong("rulegrade.id"));
        assertTrue(view.getRecords().contains("epa_levelresultdetail: setEnable false levelresultentity"));
    }

    @Test
    void withoutAResultTheGridIsOnlyLocked() {
        FormView view = ResultSeeds.open("epa_levelresultdetail", null, null, Map.of(), new LevelResultDetailEdit());

        assertTrue(view.getModel().getEntryEntity("levelresultentity").isEmpty());
        // Without perfResultId nothing is copied, and disabling the grid is the only recorded
        // call.
        assertEquals(List.of("epa_levelresultdetail: setEnable false levelresultentity"), view.getRecords());
    }
}
