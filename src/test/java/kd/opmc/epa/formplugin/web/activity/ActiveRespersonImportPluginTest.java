/*
 * Runs the responsible-person import over small JSON files and checks the log lines it produces,
 * how many rows were saved, and the stored responsible person. Rows match existing objects by
 * performance file plus activity, so the first test expects an overwrite, not a new row.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Store;
import kd.bos.standin.form.BatchImport;

/** Responsible persons import: rows match on perffile + activity; rows of a disabled user are dropped. */
class ActiveRespersonImportPluginTest {

    @Test
    void overwritesByFileAndActivityAndDropsDisabledUsers() {
        // U006 is forbidden, and object 5001 already links P01 in ACT-01 to user 6.
        Host.seed(5L, """
            {"bos_user": [{"id": 5, "number": "U005", "isforbidden": false}, {"id": 6, "number": "U006", "isforbidden": true}],
             "pmd_perffile": [{"id": 61, "number": "P01"}, {"id": 62, "number": "P02"}],
             "epa_activity": [{"id": 100, "number": "ACT-01"}],
             "epa_actevalobj": [{"id": 5001, "activity": {"id": 100, "_entity": "epa_activity"},
                                 "perffile": {"id": 61, "_entity": "pmd_perffile"}, "resperson": {"id": 6, "_entity": "bos_user"}}]}""");
        String file = """
            {"entity": "epa_actevalobj", "refs": {"perffile": "pmd_perffile", "activity": "epa_activity", "resperson": "bos_user"},
             "rows": [{"perffile": {"number": "P01"}, "activity": {"number": "ACT-01"}, "resperson": {"number": "U005"}},
                      {"perffile": {"number": "P02"}, "activity": {"number": "ACT-01"}, "resperson": {"number": "U006"}}]}""";

        // The third argument is passed as null.
        List<String> lines = BatchImport.run(new ActiveRespersonImportPlugin(), file, null);

        // Expected in order: the start page hides both radio fields and disables and refreshes
        // keyfields, row 2 fails because its person U006 is forbidden, and 1 of 2 rows is saved.
        assertEquals(List.of("bos_importstart: setVisible false radiofield,radiofield2", "bos_importstart: setEnable false keyfields",
            "bos_importstart: updateView keyfields", "row 2: 导入失败，导入时找不到考核责任人.工号=U006的考核责任人。",
            "saved 1 of 2 rows"), lines);
        // One stored object in total means row 1 updated 5001 instead of adding a row.
        assertEquals(1, Store.load("epa_actevalobj", null, null).size());
        // Object 5001's person moved from user 6 to user 5.
        assertEquals(5L, Store.row("epa_actevalobj", 5001L).getLong("resperson.id"));
    }

    @Test
    void aRowWithoutResponsiblePersonIsStillImported() {
        // No objects exist beforehand, and the second row has no resperson.
        Host.seed(5L, """
            {"bos_user": [{"id": 5, "number": "U005", "isforbidden": false}],
             "pmd_perffile": [{"id": 61, "number": "P01"}, {"id": 62, "number": "P02"}],
             "epa_activity": [{"id": 100, "number": "ACT-01"}]}""");
        String file = """
            {"entity": "epa_actevalobj", "refs": {"perffile": "pmd_perffile", "activity": "epa_activity", "resperson": "bos_user"},
             "rows": [{"perffile": {"number": "P01"}, "activity": {"number": "ACT-01"}, "resperson": {"number": "U005"}},
                      {"perffile": {"number": "P02"}, "activity": {"number": "ACT-01"}}]}""";

        List<String> lines = BatchImport.run(new ActiveRespersonImportPlugin(), file, null);

        // Only the final summary line is checked.
        assertEquals("saved 2 of 2 rows", lines.get(lines.size() - 1));
    }
}
