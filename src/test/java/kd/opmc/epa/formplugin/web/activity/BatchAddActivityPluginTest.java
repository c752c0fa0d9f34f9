/*
 * Drives the batch activity generation dialog against scheme 400, whose execute schemes 200, 201
 * and 202 cover Q1, Q2 and Q3 of sales scope 21. open() reseeds the store with the scheme status
 * spliced into SEED, opens the dialog from an Opener page, and fills scheme, year 2024 and execute
 * schemes 200 and 201, so each test calls it first. The tests then add rows, save, and check the
 * generated activities through periods(), the names in the entry, the data handed back to the
 * opener, or the error notifications.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** Batch generation: scheme 400, year 2024, execute schemes Q1 and Q2 (Q3 added from the picker). */
class BatchAddActivityPluginTest {

    /** Row 1 of epa_batchaddactivity only gives the dialog's fields their types. */
    private static final String SEED = """
        {"hbss_cycletype": [{"id": 1030, "name": "季度"}],
         "hbss_timestamp": [{"id": 1101, "name": "Q1", "cycletype": {"id": 1030, "_entity": "hbss_cycletype"}},
                            {"id": 1102, "name": "Q2", "cycletype": {"id": 1030, "_entity": "hbss_cycletype"}},
                            {"id": 1103, "name": "Q3", "cycletype": {"id": 1030, "_entity": "hbss_cycletype"}}],
         "epa_objectscope": [{"id": 21, "name": "销售部"}],
         "epa_assessgroup": [{"id": 81, "objectscope": 21}, {"id": 82, "objectscope": 21}],
         "epa_scheme": [{"id": 400, "name": "2024方案", "startyear": "2023-01-01", "schstatus": "%s"}],
         "epa_executescheme": [
           {"id": 200, "name": "Q1计划", "scheme": {"id": 400, "_entity": "epa_scheme"}, "timetag": {"id": 1101, "_entity": "hbss_timestamp"}, "assessscope": {"id": 21, "_entity": "epa_objectscope"}},
           {"id": 201, "name": "Q2计划", "scheme": {"id": 400, "_entity": "epa_scheme"}, "timetag": {"id": 1102, "_entity": "hbss_timestamp"}, "assessscope": {"id": 21, "_entity": "epa_objectscope"}},
           {"id": 202, "name": "Q3计划", "scheme": {"id": 400, "_entity": "epa_scheme"}, "timetag": {"id": 1103, "_entity": "hbss_timestamp"}, "assessscope": {"id": 21, "_entity": "epa_objectscope"}}],
         "epa_activity": [{"id": 100, "year": "2023-01-01", "executescheme": {"id": 202, "_entity": "epa_executescheme"}}],
         "epa_batchaddactivity": [{"id": 1, "scheme": {"id": 400, "_entity": "epa_scheme"},
           "mulexecutescheme": [{"fbasedataid": {"id": 200, "_entity": "epa_executescheme"}}],
           "executeschemef7": [{"fbasedataid": {"id": 200, "_entity": "epa_executescheme"}}],
           "entryentity": [{"executescheme": {"id": 200, "_entity": "epa_executescheme"}}]}]}""";

    /**
     * Receives the dialog's return data through the close callback; it stays null unless the
     * dialog closes after a successful generation.
     */
    private final Host.Opener opener = new Host.Opener();
    /**
     * Replaced on every open(), so a second open() in one test works on a fresh dialog.
     */
    private FormView dialog;

    /**
     * schemeStatus fills the only %s in SEED, which is scheme 400's schstatus; the store is reset
     * each time, so data seeded after an earlier open() is gone.
     */
    private void open(String schemeStatus) {
        Host.seed(5L, String.format(SEED, schemeStatus));
        // The two fields become multi-basedata edits before the dialog is created, so their values
        // can be set as lists of ids.
        FormView.defineControl("mulexecutescheme", MulBasedataEdit.class);
        FormView.defineControl("executeschemef7", MulBasedataEdit.class);
        dialog = Host.dialog(opener, "epa_batchaddactivity", Map.of(), new BatchAddActivityPlugin());
        dialog.getModel().setValue("scheme", Store.row("epa_scheme", 400L));
        // Activity 100 already uses execute scheme 202 but in year 2023, so choosing 2024 keeps it
        // from blocking Q3 in the first test.
        dialog.getModel().setValue("year", Store.parseDate("2024-01-01"));
        // Picks Q1 and Q2; seed row 1 holds only 200 and only gives the fields their types.
        dialog.getModel().setValue("mulexecutescheme", Arrays.asList(200L, 201L));
    }

    /**
     * Lists every activity except the seeded 100 as "period groupcount", for example "2024Q1 2"
     * for scope 21, which has groups 81 and 82.
     */
    private List<String> periods() {
        return Store.load("epa_activity", new QFilter[] {new QFilter("id", "!=", 100L)}, "period").stream()
            .map(a -> a.getString("period") + " " + a.getDynamicObjectCollection("assgroupentry").size()).collect(Collectors.toList());
    }

    @Test
    void everyRowBecomesASavedActivity() {
        open("10");
        // addactivity opens the execute scheme picker, and returnFromChild answers it with 202, so
        // a third row (Q3) joins Q1 and Q2.
        dialog.invokeOperation("addactivity");
        dialog.returnFromChild(List.of(202L));
        dialog.invokeOperation("saveactivity");

        List<String> names = dialog.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("name")).collect(Collectors.toList());
        // Each name joins year, period name, scope name and 考核活动, for example 2024 + Q1 + 销售部.
        assertEquals(List.of("2024Q1销售部考核活动", "2024Q2销售部考核活动", "2024Q3销售部考核活动"), names);
        // Each activity receives one group entry per assess group of scope 21, which gives 2 here.
        assertEquals(List.of("2024Q1 2", "2024Q2 2", "2024Q3 2"), periods());
        assertEquals(Map.of("genActivitySuccess", "true"), opener.returned);
        DynamicObject first = Store.load("epa_activity", new QFilter[] {new QFilter("period", "=", "2024Q1")}, null).get(0);
        // Q1 of the quarter cycle 1030 yields the period name 2024年1季度.
        assertEquals("2024年1季度", first.getString("periodname"));
    }

    @Test
    void aStoppedSchemeOrAnExistingActivityGeneratesNothing() {
        // Status "20" makes the save fail with the terminated-scheme error before anything is
        // generated.
        open("20");
        dialog.invokeOperation("saveactivity");
        assertTrue(Host.has(dialog, "epa_batchaddactivity: showErrorNotification 2024方案考核计划已终止，不支持用于生成考核活动。"));

        open("10");
        // Adds activity 101 for execute scheme 201 in year 2024 without a reset, so the Q2 row
        // counts as already generated.
        Store.seed("{\"epa_activity\": [{\"id\": 101, \"year\": \"2024-06-01\", \"executescheme\": 201}]}");
        dialog.invokeOperation("saveactivity");

        assertTrue(Host.has(dialog, "epa_batchaddactivity: showErrorNotification Q2计划-已生成考核活动。"));
        assertFalse(dialog.isClosed());
        // One refused row stops the whole batch: Q1 is not saved either, and only 101 is left
        // beyond 100.
        assertEquals(1, periods().size());
        // The dialog stays open, so the close callback never runs.
        assertNull(opener.returned);
    }

    @Test
    void aScopeWithoutAssessGroupsGivesAnActivityWithoutGroups() {
        open("10");
        // Scope 22 has no assess groups, and execute scheme 203 ties it to Q3 of scheme 400.
        Store.seed("""
            {"epa_objectscope": [{"id": 22, "name": "研发部"}],
             "epa_executescheme": [{"id": 203, "name": "Q3研发计划", "scheme": {"id": 400, "_entity": "epa_scheme"},
               "timetag": {"id": 1103, "_entity": "hbss_timestamp"}, "assessscope": {"id": 22, "_entity": "epa_objectscope"}}]}""");
        dialog.invokeOperation("addactivity");
        dialog.returnFromChild(List.of(203L));
        dialog.invokeOperation("saveactivity");

        // The Q3 activity still saves, but with 0 group entries.
        assertEquals(List.of("2024Q1 2", "2024Q2 2", "2024Q3 0"), periods());
    }

    @Test
    void theExecuteSchemePickerNeedsAYear() {
        open("10");
        dialog.getModel().setValue("year", null);
        // Row -1 fires the lookup on the header field; the missing year produces the 年份未填写 error.
        dialog.fireF7("mulexecutescheme", -1);

        assertTrue(Host.has(dialog, "epa_batchaddactivity: showErrorNotification 年份未填写"));
    }
}
