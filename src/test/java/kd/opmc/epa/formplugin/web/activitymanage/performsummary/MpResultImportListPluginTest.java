/*
 * Tests importing summary results through the import engine with MpResultImportListPlugin.
 * importRows opens the import page first, so that its page cache holds the id that is passed to
 * the engine. It then runs the given rows against epa_actevalobj_mp, matching rows on perffile and
 * activity and resolving perffile, activity and employee by reference. MpResultScoreValidatorTest
 * reuses importRows.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.hr.impt.core.ImportEngine;
import kd.opmc.epa.formplugin.web.activitymanage.evaluated.EvalSeed;

class MpResultImportListPluginTest {

    /** The import started from the page's embedded list; returns the engine's lines. */
    static List<String> importRows(String rows) throws ReflectiveOperationException {
        // The page must be opened before the run, because the engine is given the value of its
        // "mpResultImportPageId" cache entry.
        FormView page = EvalSeed.open("epa_mpresultimport", null, Map.of("activity", 107L, "nodeindex", 2, "selectIds", List.of()),
            new MpResultImportPagePlugin());
        // formatted(rows) puts the caller's JSON array in place of %s as the "rows" value.
        return ImportEngine.run(MpResultImportListPlugin.class.getName(), """
            {"entity": "epa_actevalobj_mp", "keys": ["perffile", "activity"],
             "refs": {"perffile": "pmd_perffile", "activity": "epa_activity", "employee": "hrpi_employee"}, "rows": %s}
            """.formatted(rows), page.getPageCache().get("mpResultImportPageId"));
    }

    @Test
    void savesTheImportedResultsOnTheObjectsWaitingForSummaryAndLogsThem() throws ReflectiveOperationException {
        SummarySeed.reset("{}");
        List<String> lines = importRows("""
            [{"perffile": {"number": "P01"}, "activity": {"number": "ACT-107"}, "employee": {"empnumber": "E002"}, "mpsop": 91.5, "mplop": "S"},
             {"perffile": {"number": "P02"}, "activity": {"number": "ACT-107"}, "mpsop": 77.1, "mplop": "A"}]""");

        // Both rows pass, so the engine reports 2 of 2 saved.
        assertEquals(List.of("saved 2 of 2 rows"), lines);
        DynamicObject imported = Store.row("epa_actevalobj", 501L);
        assertEquals(new BigDecimal("91.5"), imported.getBigDecimal("mpsop"));
        // Row P01 updates object 501. Its level S is stored as "1", its generation way is "2", and
        // its empnumber E002 resolves to employee 301.
        assertEquals("1", imported.getString("mplop"));
        assertEquals("2", imported.getString("mpsopgenway"));
        assertEquals(301L, imported.getLong("employee.id"));
        // Row P02 updates object 502, and its level A is stored as "2".
        assertEquals("2", Store.row("epa_actevalobj", 502L).getString("mplop"));
        List<DynamicObject> logs = Store.load("epa_mpresultmodifylog", new QFilter[0], "id");
        // One modify log is written per saved object, in row order. The log copies the generation
        // way "2".
        assertEquals(List.of(501L, 502L), logs.stream().map(log -> log.getLong("actevalobj")).toList());
        assertEquals("2", logs.get(0).getString("mpsopgenway"));
    }
}
