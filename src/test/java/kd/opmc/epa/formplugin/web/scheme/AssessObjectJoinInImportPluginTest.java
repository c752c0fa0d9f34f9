/*
 * Runs the override import of assessment objects through BatchImport with three rows that refer to
 * files, a scheme and responsible persons by number. Rows whose person number matches a forbidden
 * user or no user at all fail with a logged message. Other rows override the existing object for
 * the same file. The returned log holds the import start page's control changes, one line per
 * failed row and a saved count.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.standin.form.BatchImport;

/** The override import of assessment objects: rows whose responsible person is unknown or forbidden are dropped and logged. */
class AssessObjectJoinInImportPluginTest {

    @Test
    void rowsWithAForbiddenOrUnknownResponsiblePersonAreNotImported() {
        // P01 already has object 41 in scheme 11. User E005 is allowed, and E007 is forbidden.
        SchemeSeed.reset(SchemeSeed.BASE, """
            {"pmd_perffile": [{"id": 901, "number": "P01"}, {"id": 902, "number": "P02"}, {"id": 903, "number": "P03"}],
             "epa_assessobject": [{"id": 41, "scheme": {"id": 11, "_entity": "epa_scheme"}, "perfile": {"id": 901, "_entity": "pmd_perffile"}}],
             "bos_user": [{"id": 5, "number": "E005", "isforbidden": false}, {"id": 7, "number": "E007", "isforbidden": true}]}
            """);
        List<String> log = BatchImport.run(new AssessObjectJoinInImportPlugin(), """
            {"entity": "epa_assessobject", "refs": {"perfile": "pmd_perffile", "scheme": "epa_scheme", "resperson": "bos_user"},
             "rows": [{"perfile": {"number": "P01"}, "scheme": {"number": "S01"}, "resperson": {"number": "E005"}},
                      {"perfile": {"number": "P02"}, "scheme": {"number": "S01"}, "resperson": {"number": "E007"}},
                      {"perfile": {"number": "P03"}, "scheme": {"number": "S01"}, "resperson": {"number": "E404"}}]}
            """, null);

        // The radio fields are hidden and the key fields disabled on the start page. A forbidden
        // person (E007) and an unknown one (E404) fail with the same not-found message.
        assertEquals(List.of("bos_importstart: setVisible false radiofield,radiofield2", "bos_importstart: setEnable false keyfields",
            "bos_importstart: updateView keyfields", "row 2: 导入失败，导入时找不到考核责任人.工号=E007的考核责任人。",
            "row 3: 导入失败，导入时找不到考核责任人.工号=E404的考核责任人。", "saved 1 of 3 rows"), log);
        // the existing object of P01 is overridden, not doubled
        assertEquals(1, Store.load("epa_assessobject", new QFilter[0], null).size());
        // Object 41 now has E005's user, 5, as its responsible person.
        assertEquals(5L, Store.row("epa_assessobject", 41L).getLong("resperson.id"));
    }
}
