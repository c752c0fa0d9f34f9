/*
 * Tests the page shown after a batch operation. It receives a parsed JSON result and the operation
 * type as custom parameters. It writes total and failure counts into labels and lists each failure
 * with the employee's name and number. It exports one line per object, successes included, to a
 * file whose URL it records as a download action.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;

class ConfirmTplFromPluginTest {

    @Test
    void countsTheOutcomeListsTheFailuresAndExportsEveryObject() throws Exception {
        ConfirmSeed.reset(ConfirmSeed.BASE);
        // Registers both labels so their setText calls are recorded.
        ConfirmSeed.controls(Label.class, "totalnumlap", "failnumlap");
        // Three ids, one success and two failures keyed by id as strings; 401 has no message, so
        // it is reported as a success.
        Object resultDate = JSON.parse("{\"data\": {\"totalcount\": 3, \"sucesscount\": 1, \"failcount\": 2, \"id\": [401, 402, 403],"
            + " \"failMessageMap\": {\"402\": \"数据状态已发生变化，请刷新列表后重试。\", \"403\": \"员工已在平台禁用。\"}}}");
        FormView page = ConfirmSeed.form("epa_confirmtpl", null, null, Map.of("resultDate", resultDate,
            "operationType", "confirm_startup"), new ConfirmTplFromPlugin());
        assertTrue(ConfirmSeed.has(page, "epa_confirmtpl: totalnumlap.setText(3)"));
        assertTrue(ConfirmSeed.has(page, "epa_confirmtpl: failnumlap.setText(2)"));
        assertTrue(ConfirmSeed.has(page, "epa_confirmtpl: labelap12.setText(员工丙E003：员工已在平台禁用。)"));

        page.invokeOperation("exportexcel");
        // Takes the second-to-last record, so exactly one record must follow the download action.
        String url = page.getRecords().get(page.getRecords().size() - 2).replace("epa_confirmtpl: addAction download ", "");
        List<String> lines = Files.readAllLines(Path.of(URI.create(url)));
        // One header plus one line per id in the order given; confirm_startup appears as its
        // display name in the first column.
        assertEquals(List.of("操作信息,状态,处理结果", "启动确认,成功,员工甲E001：操作成功", "启动确认,失败,员工乙E002：数据状态已发生变化，请刷新列表后重试。",
            "启动确认,失败,员工丙E003：员工已在平台禁用。"), lines);
    }
}
