/*
 * Clicks two buttons that open lookups on epa_evaladj_f7test. buttonap opens a multi-select list
 * of hbss_perflevelhr with callback after_levelf7, and closing it without returning data sets no
 * label. buttonap1 opens a lookup whose returned rows are written into labelap1, one line per row,
 * giving the entry id, name and order and then the scheme id, name and number.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed;

class EvalAdjF7TestFromPluginTest {

    @Test
    void thePickedRowsOfEachLookupGoToItsLabel() {
        OverallSeed.reset(3);
        FormView view = OverallSeed.open("epa_evaladj_f7test", null, Map.of(), new EvalAdjF7TestFromPlugin());
        view.fireClick("buttonap");
        assertTrue(has(view, "epa_evaladj_f7test: showForm bos_listf7 Modal 960pxx580px \"绩效等级\" list of hbss_perflevelhr lookup multi"
            + " callback=after_levelf7"));
        view.lastOpenChild().close();
        // A lookup closed without returned data writes no labelap text.
        assertTrue(view.getRecords().stream().noneMatch(r -> r.contains("labelap.setText")));

        view.fireClick("buttonap1");
        FormView lookup = view.lastOpenChild();
        // Each map is one picked entry row with its parent scheme's fields. Both rows share scheme
        // 1900000000091.
        lookup.returnDataToParent(List.of(
            Map.of("id", 1900000000011L, "name", "A档", "seq", 1, "billId", 1900000000091L, "billNumber", "RG01", "billName", "标尺"),
            Map.of("id", 1900000000012L, "name", "B档", "seq", 2, "billId", 1900000000091L, "billNumber", "RG01", "billName", "标尺")));
        lookup.close();
        // Rows appear in the order returned, joined by "\n".
        assertTrue(has(view, "epa_evaladj_f7test: labelap1.setText(分录ID：1900000000011, 名称：A档, 排序：1；方案ID：1900000000091, 名称：标尺,"
            + " 编码：RG01。\n分录ID：1900000000012, 名称：B档, 排序：2；方案ID：1900000000091, 名称：标尺, 编码：RG01。)"));
    }
}
