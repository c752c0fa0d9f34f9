/*
 * Checks that the overall result detail, opened with perfResultId 101, copies that result's role
 * rows into its grid. Each row gets file and person numbers, the evaluation text and the default
 * flag.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/** The overall result detail copies the result's role rows; role type and handler go over as ids. */
class OverallResultDetailEditTest {

    @Test
    void theResultsOverallRowsAreCopiedWithTheirRoleAndHandler() {
        ResultSeeds.reset("{\"epa_overallresultdetail\": [{\"id\": 1, \"perfresultf7\": {\"id\": 102, \"_entity\": \"epa_performanceresult\"}}]}");

        FormView view = ResultSeeds.open("epa_overallresultdetail", null, null, Map.of("perfResultId", 101L), new OverallResultDetailEdit());

        // Role type and handler are read with get and come out as bare ids, 701/601 and 702/602.
        assertEquals(List.of("P1 E1 701 601 优秀 true", "P1 E1 702 602 良好 false"), view.getModel().getEntryEntity("overallresultentity")
            .stream().map(r -> r.getString("perffilenumber") + " " + r.getString("personnumber") + " " + r.get("roletype") + " "
                + r.get("handler") + " " + r.getString("eval") + " " + r.getBoolean("oeveralldefshow")).collect(Collectors.toList()));
    }
}
