/*
 * Runs AssessObjectJoinInImportPlugin through ImportEngine on three epa_assessobject rows whose
 * perfile and employee columns are looked up by number, then checks the log and the stored row.
 * Only perffile P02 is seeded, so row 3 with P09 fails its lookup, while rows 1 and 2 repeat each
 * other and both save: 2 of 3.
 */
package kd.opmc.epa.formplugin.web.scheme.dataimport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.hr.impt.core.ImportEngine;

/** Joining objects by the HR import: the employee column is dropped and repeated rows are not refused. */
class AssessObjectJoinInImportPluginTest {

    @Test
    void theEmployeeColumnIsIgnoredAndRepeatedRowsAreImported() throws ReflectiveOperationException {
        Store.reset();
        Store.seed("{\"pmd_perffile\": [{\"id\": 902, \"number\": \"P02\"}]}");
        List<String> log = ImportEngine.run(AssessObjectJoinInImportPlugin.class.getName(), """
            {"entity": "epa_assessobject", "refs": {"perfile": "pmd_perffile", "employee": "hrpi_employee"},
             "rows": [{"perfile": {"number": "P02"}, "employee": {"number": "X1"}, "scheme": 11},
                      {"perfile": {"number": "P02"}, "employee": {"number": "X1"}, "scheme": 11},
                      {"perfile": {"number": "P09"}, "scheme": 11}]}
            """, null);

        assertEquals(List.of("row 3: Field perfile: 0 rows of pmd_perffile match {\"number\":\"P09\"}.", "saved 2 of 3 rows"), log);
        // The first saved row's employee is 0 although its row named X1.
        assertEquals(0L, Store.load("epa_assessobject", new QFilter[0], null).get(0).getLong("employee"));
    }
}
