/*
 * Imports three result rows as user 5, whose grants cover org 10 under one org view and admin org
 * 20 under the adminorg view, and checks which rows the permission check refuses. The rows differ
 * only in their file. P1 (org 10, admin org 20) is saved. P2 (org 11, admin org 21) and P3 (org
 * 11, admin org 20) are refused. So a visible admin org alone, as for P3, is not enough for the
 * row to pass.
 */
package kd.opmc.epa.formplugin.web.perfresult.excel.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.hr.impt.core.ImportEngine;
import kd.opmc.epa.formplugin.web.perfresult.ResultSeeds;
import kd.opmc.epa.formplugin.web.perfresult.excel.PerfResultImportPlugin;

/** A result row is refused when the user may not see its file's admin org, or else its performance org. */
class PerfResultPermDataInitValidatorTest {

    @Test
    void rowsOfFilesOutsideTheUsersOrgsAreRefused() throws Exception {
        // Extra file P3 pairs admin org 20, which user 5 may see, with org 11, which user 5 may
        // not.
        ResultSeeds.reset(ResultSeeds.LEVELS, """
            {"perm_grant": [{"id": 1, "user": 5, "entity": "epa_performanceresult", "permitem": "47150e89000000ac", "org": 10, "orgview": "36"},
               {"id": 2, "user": 5, "entity": "epa_performanceresult", "permitem": "47150e89000000ac", "org": 20, "orgview": "adminorg"}],
             "pmd_perffile": [{"id": 203, "number": "P3", "pmdorg": {"id": 11}, "affiliateadminorg": {"id": 20}}]}
            """);
        // User 5 holds only the two grants above; the open grant in LEVELS belongs to user 6.
        RequestContext.set(5L, 0L);
        // The tail closes each row object, so rows are joined with ", " and the last needs nothing
        // more.
        String rest = ", \"activity\": {\"number\": \"ACT1\"}, \"perflevel\": {\"number\": \"L3\"}, \"assessleveltext\": {\"zh_CN\": \"良好\"}}";

        List<String> log = ImportEngine.run(PerfResultImportPlugin.class.getName(), ResultSeeds.file(
            "{\"perffile\": {\"number\": \"P1\"}" + rest + ", {\"perffile\": {\"number\": \"P2\"}" + rest
                + ", {\"perffile\": {\"number\": \"P3\"}" + rest), null);

        // Rows 2 and 3 (P2 and P3) each get the same check message with their own row number, and
        // only P1's row is saved.
        assertEquals(List.of("row 2: Row 2 fails check 11.", "row 3: Row 3 fails check 11.", "saved 1 of 3 rows"), log);
    }
}
