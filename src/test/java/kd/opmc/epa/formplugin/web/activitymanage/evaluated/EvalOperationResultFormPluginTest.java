/*
 * Opens the operation-result detail page with custom param resultDate, which holds data.failList.
 * Each failure map becomes one listresults row: dealernum goes to number, detail to message and
 * preffileno to fileno, and starttype is set to 否. An empty failure list leaves the grid empty.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;

class EvalOperationResultFormPluginTest {

    /**
     * Resets the store to the shared base only, since the page reads its rows from the custom
     * param.
     */
    private static DynamicObjectCollection rows(List<Map<String, String>> failures) {
        EvalSeed.reset("{}");
        FormView view = EvalSeed.open("epa_starteval_detail", null,
            Map.of("resultDate", Map.of("data", Map.of("failList", failures))), new EvalOperationResultFormPlugin());
        return view.getModel().getEntryEntity("listresults");
    }

    @Test
    void listsEachFailureOfTheOperation() {
        DynamicObjectCollection rows = rows(List.of(
            Map.of("dealername", "员工甲", "dealernum", "E001", "detail", "没有评估流程", "preffileno", "P01"),
            Map.of("dealername", "员工乙", "dealernum", "E002", "detail", "没有处理人", "preffileno", "P02")));

        assertEquals(2, rows.size());
        assertEquals("E002", rows.get(1).getString("number"));
        assertEquals("没有处理人", rows.get(1).getString("message"));
        assertEquals("P02", rows.get(1).getString("fileno"));
        // starttype is not taken from the input maps; each failure row gets 否.
        assertEquals("否", rows.get(0).getString("starttype"));
    }

    @Test
    void noFailuresLeaveTheGridEmpty() {
        assertTrue(rows(List.of()).isEmpty());
    }
}
