/*
 * Imports two result rows as user 6 through PerfResultImportPlugin, then loads them back and
 * checks every derived field. LEVELS gives user 6 a grant with no org, defines level L3, and gives
 * activity 301 a period, a year and scheme 1201. The first row has no number and creates a result;
 * the second names R2 and updates stored result 102. Both rows get their period, scheme, file
 * version, employee, orgs and one level row per rule grade mapped from the chosen level.
 */
package kd.opmc.epa.formplugin.web.perfresult.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.hr.impt.core.ImportEngine;
import kd.opmc.epa.formplugin.web.perfresult.ResultSeeds;

/** Imported results get the activity's period and scheme, the file's person and orgs, and one rank row per rule grade. */
class PerfResultImportPluginTest {

    @Test
    void aNewAndAStoredResultAreFilledFromActivityFileAndLevel() throws Exception {
        // LEVELS supplies level L3, activity 301's period and scheme, and user 6's grant.
        ResultSeeds.reset(ResultSeeds.LEVELS);
        // The import runs as user 6, whose grant names no org, so the permission check does not
        // refuse either row.
        RequestContext.set(6L, 0L);

        List<String> log = ImportEngine.run(PerfResultImportPlugin.class.getName(), ResultSeeds.file(
            "{\"perffile\": {\"number\": \"P1\", \"name\": \"x\"}, \"activity\": {\"number\": \"ACT1\"}, \"perflevel\": {\"number\": \"L3\"},"
                + " \"assessleveltext\": {\"zh_CN\": \"良好\"}, \"score\": 88.5},"
                + "{\"number\": \"R2\", \"perffile\": {\"number\": \"P2\"}, \"activity\": {\"number\": \"ACT1\"}, \"perflevel\": {\"number\": \"L3\"},"
                + " \"assessleveltext\": {\"zh_CN\": \"优秀\"}, \"period\": \"12\"}"), null);

        // The log holds only the summary, so neither row was refused.
        assertEquals(List.of("saved 2 of 2 rows"), log);
        // The new row has no number, so it is found by its score of 88.5, and the stored one by
        // number R2.
        List<DynamicObject> saved = Store.load("epa_performanceresult", new QFilter[]{new QFilter("score", "=", 88.5).or("number", "=", "R2")}, "id");
        // R2 gives period "12", and year 2024 with period 12 gives assessperiod 202412. The new
        // row falls back to activity 301's period 202401, that is "01". P1 and P2 give versions
        // 211 and 212 with their employees and orgs. Level text 良好 is L3's second level: rule
        // grade 501's second mapped level is 3, giving A3, and 502's is 2, giving B2. 优秀 (seq 1)
        // maps to A1 and B1.
        assertEquals(List.of("12 202412 1201 212 402 21 11 [501 A1 true, 502 B1 false]", "01 202401 1201 211 401 20 10 [501 A3 true, 502 B2 false]"),
            saved.stream().map(r -> r.getString("period") + " " + r.getString("assessperiod") + " " + r.getLong("scheme.id") + " "
                + r.getLong("perffilev.id") + " " + r.getLong("employee.id") + " " + r.getLong("affiliateadminorg.id") + " "
                + r.getLong("pmdorg.id") + " " + r.getDynamicObjectCollection("levelresultentity").stream().map(l -> l.getLong("rulegrade") + " "
                    + l.getString("rulelevel") + " " + l.getBoolean("levelrankshow")).collect(Collectors.toList())).collect(Collectors.toList()));
    }
}
