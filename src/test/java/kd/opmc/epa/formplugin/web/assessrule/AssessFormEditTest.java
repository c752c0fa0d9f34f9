/*
 * Drives the assessment form editor through its two-tab wizard, either on the seeded form 201 or
 * on a new form. Next checks the first tab and moves to the area tab, where each area of the form
 * is shown as a child form. The tests also cover the save question, changing the score calculation
 * way after the areas exist, and copying a form. Each test reseeds and opens the editor with
 * AssessFormEdit, then reads results from the records, page cache, model and Store.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The two-tab assessment form wizard: base settings, then the areas drawn as child forms. */
class AssessFormEditTest {

    @BeforeEach
    void seed() {
        // COMBOS goes before FORM in the same reset, because a field's kind is fixed when the
        // form's rows are seeded.
        AssessRuleSeeds.seed(AssessRuleSeeds.COMBOS, AssessRuleSeeds.FORM);
    }

    /**
     * A null pk opens a new form in ADDNEW; any other pk loads that row in EDIT.
     */
    private static FormView open(Object pk, Map<String, Object> params) {
        return AssessRuleSeeds.open("epa_assessform", pk, pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT,
            null, params, new AssessFormEdit());
    }

    /**
     * True when any child view was shown with the given form id.
     */
    private static boolean shown(FormView view, String formId) {
        return view.getChildren().stream().anyMatch(c -> formId.equals(c.getFormShowParameter().getFormId()));
    }

    @Test
    void nextDrawsTheAreasAndSaveAsksAboutTheZeroPlusMinusArea() {
        FormView view = open(201L, Map.of());
        view.invokeOperation("bar_next");
        // Reaching the second tab moves the wizardTabIndex kept in the page cache from "1" to "2".
        view.fireTabSelected("tabap", "areapageap");
        assertEquals("2", view.getPageCache().get("wizardTabIndex"));
        assertTrue(shown(view, "epa_normindctrarea") && shown(view, "epa_plusminusarea") && shown(view, "epa_sumarea"));

        view.getModel().setValue("name", "年度评估表2024");
        // The plus/minus area of form 201 has both limits at 0, so the first save click is
        // cancelled and a question is asked. Only the Yes answer writes the new name to the Store.
        view.fireMainItemClick("bar_save");
        assertTrue(view.getRecords().contains("epa_assessform: tbmain.itemClick cancelled(bar_save)"));
        view.answer(MessageBoxResult.Yes);
        assertEquals("年度评估表2024", Store.row("epa_assessform", 201L).getString("name"));
    }

    @Test
    void nextWithRequiredFieldsEmptyStaysOnTheFirstTab() {
        FormView view = open(null, Map.of());
        // With name and scorecalcway still empty, next names both missing fields, and the tab
        // index stays at "1".
        view.getModel().setValue("evalway", "1");
        view.invokeOperation("bar_next");

        assertTrue(view.getRecords().contains("epa_assessform: showErrorNotification 请填写\"name\"、\"scorecalcway\"。"));
        assertEquals("1", view.getPageCache().get("wizardTabIndex"));
    }

    @Test
    void switchingToSumAfterNextRewritesTheNormalAreaOnYesAndRestoresOnNo() {
        FormView view = open(null, Map.of());
        view.getModel().setValue("name", "新表");
        view.getModel().setValue("normdefname", "业绩");
        view.getModel().setValue("evalway", "1");
        view.getModel().setValue("scorecalcway", "1");
        view.invokeOperation("bar_next");
        view.fireTabSelected("tabap", "areapageap");
        // Keeps the new config id of the first area, created when the areas were drawn, so its
        // fields can be read back from the Store later.
        long conf = view.getModel().getEntryEntity("areaconfentry").get(0).getLong("areaconfnew");
        view.invokeOperation("bar_last");

        // Changing the calculation way after next asks first; No puts the previous value "1" back.
        view.getModel().setValue("scorecalcway", "3");
        view.answer(MessageBoxResult.No);
        assertEquals("1", view.getModel().getValue("scorecalcway"));
        view.invokeOperation("bar_next");
        // Yes rewrites the first normal area's config so that its second field row is the area
        // score field, and consistentwitharea becomes "1".
        view.getModel().setValue("scorecalcway", "2");
        view.answer(MessageBoxResult.Yes);
        DynamicObject field = Store.row("epa_normalconf", conf).getDynamicObjectCollection("entryentity").get(1);
        assertEquals(1539747497394589696L, field.getLong("areafield.id"));
        assertEquals("1", view.getModel().getValue("consistentwitharea"));
    }

    @Test
    void aCopiedFormClonesEveryAreaConfigAndLeavesTheOriginals() {
        // With iscopy, next clones the employee info, summary and area configs under new ids. The
        // original summary config 301 keeps both of its field rows, while its clone holds one.
        FormView view = open(201L, Map.of("iscopy", true));
        view.invokeOperation("bar_next");

        DynamicObject form = view.getModel().getDataEntity();
        assertNotEquals(311L, form.getLong("empinfoconfnew"));
        assertNotEquals(301L, form.getLong("sumconf"));
        assertNotEquals(321L, form.getDynamicObjectCollection("areaconfentry").get(0).getLong("areaconf"));
        assertEquals(2, Store.row("epa_sumconf", 301L).getDynamicObjectCollection("entryentity").size());
        assertEquals(1, Store.row("epa_sumconf", form.getLong("sumconf")).getDynamicObjectCollection("entryentity").size());
    }
}
