/*
 * Exercises the add-activity dialog in both modes chosen by radiogroupfield: 1 picks an execute
 * scheme, 2 picks an existing activity and a time tag. Setup grants user 5 on epa_activity for org
 * 10, seeds scheme 400 of org 10 with execute schemes 200 and 201 on time tags 1101 and 1102, and
 * activity 100 already made from scheme 200. It then opens the dialog, sets a date and scheme 400.
 * Tests check the F7 filters the plugin builds, the refusals, and the map returned to the opener
 * after a successful donothing_ok.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The add-activity dialog: plan mode takes an execute scheme, free mode an activity and a time tag not used yet. */
class AddEvaluationActivityPluginTest {

    private final Host.Opener opener = new Host.Opener();
    /**
     * Opened anew before each test, already holding the date and scheme 400.
     */
    private FormView dialog;

    @BeforeEach
    void open() {
        Host.seed(5L, """
            {"perm_grant": [{"id": 1, "user": 5, "entity": "epa_activity", "permitem": "47150e89000000ac", "org": 10}],
             "hbss_timestamp": [{"id": 1101, "name": "Q1"}, {"id": 1102, "name": "Q2"}],
             "epa_objectscope": [{"id": 21}],
             "epa_scheme": [{"id": 400, "org": 10, "startyear": "2023-01-01", "endyear": "2025-12-31"}],
             "epa_executescheme": [
               {"id": 200, "name": "Q1计划", "scheme": {"id": 400, "_entity": "epa_scheme"}, "timetag": {"id": 1101, "_entity": "hbss_timestamp"}, "assessscope": 21},
               {"id": 201, "name": "Q2计划", "scheme": {"id": 400, "_entity": "epa_scheme"}, "timetag": {"id": 1102, "_entity": "hbss_timestamp"}, "assessscope": 21}],
             "epa_activity": [{"id": 100, "period": "2024Q1", "scheme": {"id": 400, "_entity": "epa_scheme"},
                               "executescheme": {"id": 200, "_entity": "epa_executescheme"}}]}""");
        // These four fields are defined as BasedataEdit so that opening an F7 on them is recorded
        // with its filter.
        for (String key : new String[] {"scheme", "executescheme", "activity", "timetag"}) {
            FormView.defineControl(key, BasedataEdit.class);
        }
        dialog = Host.dialog(opener, "epa_addevalactivity", Map.of(), new AddEvaluationActivityPlugin());
        // This date comes back to the opener as year in both modes.
        dialog.getModel().setValue("datefield", Store.parseDate("2024-01-01"));
        dialog.getModel().setValue("scheme", Store.row("epa_scheme", 400L));
    }

    @Test
    void planModeReturnsAnExecuteSchemeWithoutActivity() {
        dialog.getModel().setValue("radiogroupfield", "1");
        dialog.fireF7("executescheme", -1);
        dialog.getModel().setValue("executescheme", Store.row("epa_executescheme", 200L));
        // Execute scheme 200 already produced activity 100, so this first confirm is refused and
        // nothing is returned.
        dialog.invokeOperation("donothing_ok");
        assertNull(opener.returned);
        dialog.getModel().setValue("executescheme", Store.row("epa_executescheme", 201L));
        dialog.invokeOperation("donothing_ok");
        dialog.close();

        // The lookup offers only execute schemes of scheme 400 whose org is in the grant's org 10.
        assertTrue(Host.has(dialog, "epa_addevalactivity: showForm bos_listf7 Modal filter=[(id in [200, 201]), (scheme.id = 400), (scheme.org in [10])] {f7field=executescheme}"));
        assertTrue(Host.has(dialog, "epa_addevalactivity: showErrorNotification 考核执行计划“Q1计划“已生成当前“考核周期”的考核活动，请检查后重试。"));
        // Plan mode returns the execute scheme and the date, with no activity key.
        assertEquals(Map.of("executescheme", 201L, "year", Store.parseDate("2024-01-01")), opener.returned);
    }

    @Test
    void freeModeOffersAndTakesOnlyUnusedTimeTags() {
        dialog.getModel().setValue("radiogroupfield", "2");
        dialog.getModel().setValue("activity", Store.row("epa_activity", 100L));
        // The lookup leaves out 1101, the time tag of scheme 200 that activity 100 came from, so
        // only 1102 is offered.
        dialog.fireF7("timetag", -1);
        dialog.getModel().setValue("timetag", Store.row("hbss_timestamp", 1102L));
        dialog.invokeOperation("donothing_ok");
        dialog.close();

        assertTrue(Host.has(dialog, "epa_addevalactivity: showForm bos_listf7 Modal filter=[(id in [1101, 1102]), (id not in [1101])] {f7field=timetag}"));
        // The chosen tag 1102 is resolved to execute scheme 201 of the same scheme, and the
        // activity id is returned too.
        assertEquals(Map.of("executescheme", 201L, "activity", 100L, "year", Store.parseDate("2024-01-01")), opener.returned);
    }

    @Test
    void planModeWithoutExecuteSchemeIsRefused() {
        dialog.getModel().setValue("radiogroupfield", "1");

        // A missing required field makes the operation itself fail, not only show a tip.
        assertFalse(dialog.invokeOperation("donothing_ok").isSuccess());
        assertTrue(Host.has(dialog, "epa_addevalactivity: showTipNotification 请填写“考核执行计划”。"));
    }

    @Test
    void freeModeWithoutTimeTagIsRefused() {
        dialog.getModel().setValue("radiogroupfield", "2");
        dialog.getModel().setValue("activity", Store.row("epa_activity", 100L));

        // Choosing the activity alone is not enough; the time tag is also required.
        assertFalse(dialog.invokeOperation("donothing_ok").isSuccess());
        assertTrue(Host.has(dialog, "epa_addevalactivity: showTipNotification 请填写“考核周期”。"));
    }
}
