/*
 * Runs NodeReportPlugin's query for run 72 and collects one column: type "0" gives two handler
 * names from the run's tasks, and type "1" gives one node name.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;

/** Type "0" reports the run's tasks, any other type its nodes. */
class NodeReportPluginTest {

    private static List<String> report(String type, String column) throws Throwable {
        ReportQueryParam query = new ReportQueryParam();
        Map<String, Object> params = new LinkedHashMap<>();
        // The custom parameters carry the run id under PROC_RU_ID and the report type.
        params.put("PROC_RU_ID", 72L);
        params.put("type", type);
        query.setCustomParam(params);
        List<String> cells = new ArrayList<>();
        // try-with-resources closes the DataSet once its rows are read; query gets null as its
        // second argument.
        try (DataSet rows = new NodeReportPlugin().query(query, null)) {
            for (Row row : rows) {
                cells.add(row.getString(column));
            }
        }
        return cells;
    }

    @Test
    void reportsTasksOrNodes() throws Throwable {
        TfSeed.reset();
        assertEquals(List.of("Li Lei", "Wang Wu"), report("0", "handlername"));
        assertEquals(List.of("Review"), report("1", "name"));
    }
}
