/*
 * Imports five rows through PerfResultImportPlugin as user 6, each row meant to break at most one
 * row check, and compares the whole log. Rows are counted from 1 in file order. Row 1 updates R1
 * with a score of exactly 10000 and is the only row saved, which shows that the upper bound is
 * inclusive. Rows 2 to 5 each fail one check: an unknown number, a level text outside L3's
 * options, a score below -10000, and activity ACT2, which has not ended.
 */
package kd.opmc.epa.formplugin.web.perfresult.excel.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.hr.impt.core.ImportEngine;
import kd.opmc.epa.formplugin.web.perfresult.ResultSeeds;
import kd.opmc.epa.formplugin.web.perfresult.excel.PerfResultImportPlugin;

/** The row checks of a result import: a known number, a level among the options, a score in range, an ended activity. */
class PerfResultImportValidatorTest {

    @Test
    void eachBrokenRuleRefusesItsRowAndBoundsPass() throws Exception {
        // LEVELS supplies L3's options 优秀 and 良好 and the ended activity 301.
        ResultSeeds.reset(ResultSeeds.LEVELS);
        RequestContext.set(6L, 0L);
        // Shared tail of every row; row 3 swaps the level text for one that L3 does not offer.
        String rest = ", \"perffile\": {\"number\": \"P1\"}, \"perflevel\": {\"number\": \"L3\"}, \"assessleveltext\": {\"zh_CN\": \"优秀\"}";

        List<String> log = ImportEngine.run(PerfResultImportPlugin.class.getName(), ResultSeeds.file(
            "{\"number\": \"R1\", \"activity\": {\"number\": \"ACT1\"}, \"score\": 10000" + rest + "},"
                + "{\"number\": \"R9\", \"activity\": {\"number\": \"ACT1\"}, \"score\": 1" + rest + "},"
                + "{\"activity\": {\"number\": \"ACT1\"}, \"score\": 2" + rest.replace("优秀", "卓越") + "},"
                + "{\"activity\": {\"number\": \"ACT1\"}, \"score\": -10000.01" + rest + "},"
                + "{\"activity\": {\"number\": \"ACT2\"}, \"score\": 3" + rest + "}"), null);

        // Row 2 fails because R9 matches no stored result. Row 3 fails because 卓越 is not an
        // option. Row 4 fails because -10000.01 lies just past the lower bound. Row 5 fails on
        // ACT2's status. Each refused row gets one message and is not saved.
        assertEquals(List.of("row 2: “绩效结果编码”在系统中未匹配到数据，无法更新，请检查数据。",
            "row 3: “综合绩效等级”匹配不到下拉选项：“优秀”、“良好”。", "row 4: “综合绩效得分”已经超过限制范围：-10000~10000。",
            "row 5: 考核活动状态为“已结束”才能导入。", "saved 1 of 5 rows"), log);
    }
}
