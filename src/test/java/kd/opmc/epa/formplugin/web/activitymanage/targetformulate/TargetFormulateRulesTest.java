/*
 * Checks three rules of the target-formulation lists against TfSeed data for activity 100: copying
 * history indicators, handing out objects, and which objects the formulated list shows. Each test
 * starts from a fresh TfSeed.reset.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The rules behind the lists: partial copies, hand-outs that need indicators, and which objects count as formulated. */
class TargetFormulateRulesTest {

    @BeforeEach
    void seed() {
        TfSeed.reset();
    }

    private static String status(long id) {
        // String concatenation turns a null nodestatus into the text null, as in 10/null.
        return Store.row("epa_actevalobj", id).getString("assessstaus") + "/" + Store.row("epa_actevalobj", id).getString("nodestatus");
    }

    @Test
    void aCopyThatFillsOnlySomeAreasIsAPartialSuccess() {
        // Object 701 has two areas, and area instance 5009 has an empty entry, so only one area
        // has indicators to copy and the copy counts as a partial success.
        Store.seed("""
            {"epa_genareains_assign": [{"id": 5009, "entryentity": []}],
             "epa_actevalobj": [{"id": 701, "activity": {"id": 100}, "employee": {"id": 31, "_entity": "hrpi_employee"}, "perffile": {"id": 901},
               "assessstaus": "10", "areaentry": [{"areareg": {"id": 2}, "areaconf": {"id": 11}, "areains": 5001},
               {"areareg": {"id": 3}, "areaconf": {"id": 12}, "areains": 5009}]}]}""");
        ListView list = TfSeed.list(100L, new TobeFormulateList());
        list.select(701L);
        list.invokeOperation("copyhisindicator");
        list.returnFromChild(List.of(99L));
        assertTrue(TfSeed.recorded(list, "{title=数据总条数：1，复制成功：0，部分成功部分失败：1，失败：0。, msgs=[\"Wang Wu（E031）：部分区域没有可复制的指标。\"]"));
    }

    @Test
    void objectsWithoutIndicatorsAreHandedOutOnlyWhenConfirmed() {
        ListView list = TfSeed.list(100L, new TobeFormulateList());
        list.select(702L, 703L);
        list.invokeOperation("unifieddist");
        // Answering No leaves 703 at status 10 with no node status.
        list.answer(MessageBoxResult.No);
        assertEquals("10/null", status(703L));
        list.select(702L);
        // 702 alone is handed out without a question and reaches 20/30.
        list.invokeOperation("unifieddist");
        assertEquals("20/30", status(702L));
        assertTrue(TfSeed.recorded(list, "showSuccessNotification 全部启动成功。"));
    }

    @Test
    void onlyObjectsPastTheFormulationThatStayInTheActivityCountAsFormulated() {
        // 707 has status 40 and 708 is still at node 1 with node status 20, so neither joins 704
        // to 706 in the formulated list.
        Store.seed("""
            {"epa_actevalobj": [{"id": 707, "activity": {"id": 100}, "assessstaus": "40", "assessnode": {"id": 4}, "nodestatus": "30"},
              {"id": 708, "activity": {"id": 100}, "assessstaus": "20", "assessnode": {"id": 1}, "nodestatus": "20"}]}""");
        assertEquals(List.of(706L, 705L, 704L), TfSeed.list(100L, new TargetFormulatedList()).getRows().stream().map(r -> r.getPkValue()).toList());
    }
}
