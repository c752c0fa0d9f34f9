// Stand-in for the HR import engine's log: row logs by sheet and start row; a row with a log is not saved.
package kd.hr.impt.common.dto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class ImportLog {

    private final Map<String, Map<Integer, ImportRowErrorLog>> rowErrors = new LinkedHashMap<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        rowErrors.computeIfAbsent(sheetName, k -> new TreeMap<>())
            .computeIfAbsent(startIndex, k -> new ImportRowErrorLog(startIndex, endIndex))
            .getMessages().add(message);
    }

    public Map<String, Map<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }

    /** Whether the row starting at that index has a log. */
    public boolean hasRowLog(String sheetName, int startIndex) {
        Map<Integer, ImportRowErrorLog> rows = rowErrors.get(sheetName);
        return rows != null && rows.containsKey(startIndex);
    }
}
