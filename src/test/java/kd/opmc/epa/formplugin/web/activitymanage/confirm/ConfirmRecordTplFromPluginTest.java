/*
 * Checks the confirm history template: for object 405 it lists the four seeded node records in
 * order with status, score and level, and fills the start and end result from the first and last
 * record. For 401, which has no records, the result fields are hidden.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.cardentry.CardEntry;
import kd.bos.mvc.form.FormView;

class ConfirmRecordTplFromPluginTest {

    @Test
    void showsTheConfirmHistoryWithItsFirstAndLastResult() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.CONFIRMING, ConfirmSeed.RECORDS);
        ConfirmSeed.controls(CardEntry.class, "entryentity");
        // pk is null, so the template opens as new and finds its object only through the
        // actevalobj parameter.
        FormView page = ConfirmSeed.form("epa_confirmrecordtpl", null, null, Map.of("actevalobj", 405L), new ConfirmRecordTplFromPlugin());

        // The records' node statuses 20, 40, 20, 30 appear as the texts below, and level 2 as its
        // level name.
        assertEquals("确认中 85 良好, 不认同 85 良好, 确认中 88.5 良好, 已确认 88.5 良好", page.getModel().getEntryEntity("entryentity")
            .stream().map(r -> r.getString("nodestatus") + " " + r.getString("ose") + " " + r.getString("ole")).collect(Collectors.joining(", ")));
        assertEquals("85 良好 88.5 良好", page.getModel().getValue("startose") + " " + page.getModel().getValue("startole") + " "
            + page.getModel().getValue("endose") + " " + page.getModel().getValue("endole"));
        // 405 is disagreed again, still at the confirmation node: its final result is not shown yet
        assertTrue(ConfirmSeed.has(page, "epa_confirmrecordtpl: setVisible false flexpanelap2,labelap511,labelap5111"));
        assertTrue(ConfirmSeed.has(page, "epa_confirmrecordtpl: updateControlMetadata labelap511 {h=138px}"));
    }

    @Test
    void anObjectNotYetConfirmedHidesTheResults() {
        // Only BASE is seeded, so 401 has no node records at all.
        ConfirmSeed.reset(ConfirmSeed.BASE);
        ConfirmSeed.controls(CardEntry.class, "entryentity");
        FormView page = ConfirmSeed.form("epa_confirmrecordtpl", null, null, Map.of("actevalobj", 401L), new ConfirmRecordTplFromPlugin());
        assertTrue(ConfirmSeed.has(page, "epa_confirmrecordtpl: setVisible false labelap22,endole"));
        assertTrue(ConfirmSeed.has(page, "epa_confirmrecordtpl: updateControlMetadata labelap511 {h=10px}"));
    }
}
