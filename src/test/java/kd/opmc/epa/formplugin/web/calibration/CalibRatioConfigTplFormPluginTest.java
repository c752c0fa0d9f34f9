/*
 * Tests the ratio-quota dialog of group 801, opened under an epa_calibgroup page with the group id
 * as calibGroupId. It fills one row per entry of rule 91 and takes a value from the group's saved
 * nordisruleentry where one exists. Precalculate turns the percentages into head counts for the
 * group's three members. Edits arrive as change events from the custom control and are checked
 * against each other. Confirm writes the rows back onto the group and closes only when every row
 * has its ratio.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/**
 * The quota dialog of group 801 (3 members) on rule 91: S at most 20% (the group saved 40%), A..B
 * between 30% and 70%, C without limit.
 */
class CalibRatioConfigTplFormPluginTest {

    private FormView dialog;

    @BeforeEach
    void open() {
        Store.reset();
        Store.seed(CalibSeed.BASE);
        Store.seed(CalibSeed.GROUPS);
        // This group 801 row is seeded after GROUPS and adds the rule fields; its saved entry
        // overrides only numtwo of rule entry 911 (40 instead of 20).
        Store.seed("""
            {"bos_formmeta": [{"id": 2, "number": "epa_calibgrpmemlist", "name": "校准组成员清单"}],
             "perm_grant": [{"id": 3, "user": 5, "entity": "epa_calibgrpmemlist", "permitem": "4715a0df000000ac"}],
             "hbss_perflevel": [{"id": 81, "entryentity": [{"id": 811, "seq": 1, "levelname": "S"}, {"id": 812, "seq": 2, "levelname": "A"},
               {"id": 813, "seq": 3, "levelname": "B"}, {"id": 814, "seq": 4, "levelname": "C"}]}],
             "epa_nordisrule": [{"id": 91, "name": "正态分布", "indperflevel": {"id": 81, "_entity": "hbss_perflevel"}, "entryentity": [
               {"id": 911, "mulscorelevels": [{"fbasedataid": 811}], "exptype": "1", "opetwo": "<=", "numtwo": 20},
               {"id": 912, "mulscorelevels": [{"fbasedataid": 812}, {"fbasedataid": 813}], "exptype": "3", "opeone": ">=", "numone": 30, "opetwo": "<=", "numtwo": 70},
               {"id": 913, "mulscorelevels": [{"fbasedataid": 814}], "exptype": "2"}]}],
             "epa_calibgroup": [{"id": 801, "name": "研发组", "number": "G801", "datastatus": "10", "calibway": "1", "dividetype": "1", "scaletype": "1",
               "dealway": "2", "nordisrule": {"id": 91, "_entity": "epa_nordisrule"}, "nordisruleentry": [{"nordisruleentryid": 911, "numtwo": 40}]}],
             "epa_calibratioconfig": [{"id": 1, "calibgroup": {"id": 803, "_entity": "epa_calibgroup"}}]}
            """);
        RequestContext.set(5L, 10L);
        FormView.defineControl("nordisrule", BasedataEdit.class);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epa_calibratioconfig");
        p.setCustomParam("calibGroupId", 801L);
        dialog = FormView.create(p, CalibSeed.page("epa_calibgroup", new CalibSeed.Opener()), new CalibRatioConfigTplFormPlugin());
        dialog.open();
    }

    /**
     * Collects one field of every entryentity row in order, keeping nulls for rows without the
     * value.
     */
    private List<Object> column(String field) {
        return dialog.getModel().getEntryEntity("entryentity").stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /**
     * Posts the control's change event: updateRow is the zero-based row being edited and
     * lineRatioRules is the whole list of rows as JSON objects, so other rows are checked
     * alongside it.
     */
    private void edit(int row, String rules) {
        dialog.fireCustomEvent("customcontrolap", "change", "{\"updateRow\": " + row + ", \"lineRatioRules\": [" + rules + "]}");
    }

    @Test
    void splitsTheRuleIntoHeadCountsAndSavesThemOnTheGroup() {
        // Row 0 uses the group's 40, row 1 uses the rule's 70, and the unlimited row has no value.
        assertEquals(Arrays.asList(40L, 70L, null), column("numtwo"));
        dialog.getModel().setValue("dividetype", "2");
        dialog.invokeOperation("precalculate");
        assertEquals(Arrays.asList(null, 1, null), column("employeecountone"));
        // With 3 members the counts match rounding to the nearest whole: 40% gives 1.2→1, 30%
        // gives 0.9→1, 70% gives 2.1→2. Row 0 has only an upper bound, so its lower count is null.
        assertEquals(Arrays.asList(1, 2, null), column("employeecounttwo"));

        dialog.invokeOperation("confirm");
        assertTrue(dialog.isClosed());
        List<DynamicObject> saved = Store.row("epa_calibgroup", 801L).getDynamicObjectCollection("nordisruleentry");
        assertEquals(List.of(40L, 70L), saved.subList(0, 2).stream().map(e -> e.get("numtwo")).collect(Collectors.toList()));
        // The saved entries keep the percentages and the computed upper count of row 1.
        assertEquals(2, saved.get(1).get("employeecounttwo"));
    }

    @Test
    void aRangeThatDoesNotRiseOrAQuotaOutsideACoveringRuleIsRefused() {
        // Row 1 gets a range from 60 to 50, which does not rise and is refused with the first
        // message below.
        edit(1, "{\"mulScoreLevels\": [\"811\"]}, {\"mulScoreLevels\": [\"812\", \"813\"], \"expType\": \"3\", \"numOne\": 60, \"numTwo\": 50}");
        // row 2 covers S and A below 30%, so S alone may not go above 29%
        edit(0, "{\"mulScoreLevels\": [\"811\"], \"expType\": \"1\", \"opeTwo\": \"<=\", \"numTwo\": 40},"
            + " {\"mulScoreLevels\": [\"811\", \"812\"], \"expType\": \"1\", \"opeTwo\": \"<\", \"numTwo\": 30}");

        assertTrue(dialog.getRecords().contains("epa_calibratioconfig: showErrorNotification “区间”公式应满足：最低比例＜最高比例。"));
        assertTrue(dialog.getRecords().contains(
            "epa_calibratioconfig: showErrorNotification 当前等级比例设置的“值”受限于第“2”行等级比例的“值”，可设置范围为：1~29。"));
        // Both edits are refused, so the column still shows the values from opening.
        assertEquals(Arrays.asList(40L, 70L, null), column("numtwo"));
    }

    @Test
    void aRowWithoutItsRatioIsNotSaved() {
        // A null ratio clears row 0's value; confirm then stops with a tip and the dialog stays
        // open.
        edit(0, "{\"mulScoreLevels\": [\"811\"], \"expType\": \"1\", \"opeTwo\": \"<=\", \"numTwo\": null}");
        assertNull(column("numtwo").get(0));
        dialog.invokeOperation("confirm");

        assertTrue(dialog.getRecords().contains("epa_calibratioconfig: showTipNotification 存在等级未设置“比例”，请检查。"));
        assertFalse(dialog.isClosed());
    }
}
