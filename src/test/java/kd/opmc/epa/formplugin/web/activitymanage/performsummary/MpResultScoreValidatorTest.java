/*
 * Tests the row checks applied to imported summary results, run through
 * MpResultImportListPluginTest.importRows. Every problem found on a row is logged on that row,
 * with problems joined by "; ". A batch with any failing row saves none of its rows, and rows that
 * pass are marked as valid.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Store;

class MpResultScoreValidatorTest {

    @Test
    void logsEachProblemAndMarksTheCleanRowsOfAFailedBatch() throws ReflectiveOperationException {
        // Seeds activity ACT-109 so that row 2's code resolves but is rejected as not the current
        // activity, 107.
        SummarySeed.reset("{\"epa_activity\": [{\"id\": 109, \"number\": \"ACT-109\"}]}");
        List<String> lines = MpResultImportListPluginTest.importRows("""
            [{"perffile": {"number": "P01"}, "activity": {"number": "ACT-107"}, "mpsop": 91.5, "mplop": "S"},
             {"perffile": {"number": "P02"}, "activity": {"number": "ACT-109"}, "mpsop": 77.125, "mplop": "优秀"},
             {"perffile": {"number": "P02"}, "activity": {"number": "ACT-107"}, "mpsop": 12000},
             {"perffile": {"number": "P03"}, "activity": {"number": "ACT-107"}, "mpsop": 60, "mplop": "B"}]""");

        // Row 2 has three faults: the wrong activity, 77.125 with three decimals against a limit
        // of 1, and a level not in the grade list. Row 3 is out of range and has no level. Row 4's
        // P03 matches no file and no waiting object.
        assertEquals(List.of("row 1: 数据校验正确",
            "row 2: 列B的字段“考核活动编码”：非当前考核活动的编码。; 第I列的字段“汇总得分”：已超过评估表单或结果汇总的小数位限制：1。; "
                + "第J列的字段“汇总等级”：考核活动所使用的“绩效等级”中未匹配到该“等级”。",
            "row 3: 第I列的字段“汇总得分”：已超出分数限制范围：-10000~10000。; 第J列的字段“汇总等级”：没有填写数据，请维护数据后上传。",
            "row 4: Field perffile: 0 rows of pmd_perffile match {\"number\":\"P03\"}.;  “结果汇总>待汇总”列表找不到该数据。",
            "saved 0 of 4 rows"), lines);
        // With four failing rows out of four, nothing is written, not even the clean row 1.
        assertTrue(Store.changes().isEmpty());
    }

    @Test
    void aScoreThatIsNoNumberIsLoggedOnItsRowAndTheOthersAreStillChecked() throws ReflectiveOperationException {
        SummarySeed.reset("{}");
        // "九十" is not a number, so row 1 gets only a format error. Row 2 is still checked and
        // reports its missing level.
        List<String> lines = MpResultImportListPluginTest.importRows("""
            [{"perffile": {"number": "P01"}, "activity": {"number": "ACT-107"}, "mpsop": "九十", "mplop": "S"},
             {"perffile": {"number": "P02"}, "activity": {"number": "ACT-107"}, "mpsop": 77.1}]""");

        assertEquals(List.of("row 1: 第I列的字段“汇总得分”：格式不正确。",
            "row 2: 第J列的字段“汇总等级”：没有填写数据，请维护数据后上传。", "saved 0 of 2 rows"), lines);
    }
}
