/*
 * Runs the result export plugin through ExportEngine on a seeded store and compares the exported
 * lines, a column header followed by rows. The first test seeds results R1 and R2, with two level
 * results that both point at R1. The second test reruns the first to get the same store, adds one
 * overall result for R1, and exports all three entities. Its expected rows show that level and
 * overall results each add their own rows for R1; they are never joined into one row.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Store;
import kd.hr.expt.core.ExportEngine;

/** Each exported result becomes one row per level and overall result it has; a result without any is left out. */
class PerfResultExportPluginTest {

    @Test
    void eachResultRowIsExpandedIntoItsLevelResults() throws Exception {
        // Empties the store so that only the rows seeded below exist; the second test depends on
        // this to start from the same state.
        Store.reset();
        Store.seed("""
            {"epa_performanceresult": [{"id": 101, "number": "R1", "boid": {"id": 101, "_entity": "epa_performanceresult"}},
               {"id": 102, "number": "R2", "boid": {"id": 102, "_entity": "epa_performanceresult"}}],
             "epa_levelresult": [{"id": 1, "boid": {"id": 101, "_entity": "epa_performanceresult"}, "rulelevel": "A2"},
               {"id": 2, "boid": {"id": 101, "_entity": "epa_performanceresult"}, "rulelevel": "B1"}]}
            """);

        // The third argument is null, and the exported entities are the head entity plus the level
        // result entity.
        List<String> lines = ExportEngine.run(PerfResultExportPlugin.class.getName(),
            List.of("epa_performanceresult", "epa_levelresult"), null);

        // R2 has no level results, so it yields no row. R1 yields one row per level result:
        // rulelevel A2, then B1. The boid columns repeat R1's number because the level rows point
        // back at result 101.
        assertEquals(List.of("columns: number | boid.number | boid.name | boid.number | boid.name | rulelevel",
            "row:  | R1 |  | R1 |  | A2", "row:  | R1 |  | R1 |  | B1"), lines);
    }

    @Test
    void bothPartsExpandTheSameResultRow() throws Exception {
        // Runs the whole first test, including its reset, seed and assertion, so the seed below is
        // added on top of its store.
        eachResultRowIsExpandedIntoItsLevelResults();
        Store.seed("""
            {"epa_overallresult": [{"id": 3, "boid": {"id": 101, "_entity": "epa_performanceresult"}, "dimlevel": "X1"}]}
            """);

        List<String> lines = ExportEngine.run(PerfResultExportPlugin.class.getName(),
            List.of("epa_performanceresult", "epa_levelresult", "epa_overallresult"), null);

        // subList(1, ...) skips the column header. The two level rows leave the trailing overall
        // column empty. The overall row X1 leaves rulelevel empty. So R1 is expanded once per
        // part, not once per pair of rows.
        assertEquals(List.of("row:  | R1 |  | R1 |  | A2 | R1 |  | ", "row:  | R1 |  | R1 |  | B1 | R1 |  | ",
            "row:  | R1 |  | R1 |  |  | R1 |  | X1"), lines.subList(1, lines.size()));
    }
}
