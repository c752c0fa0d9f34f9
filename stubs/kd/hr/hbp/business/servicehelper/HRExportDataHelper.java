// Stand-in for the HR export helper: writes the rows as a CSV file in the temp folder and returns its URL.
package kd.hr.hbp.business.servicehelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class HRExportDataHelper {

    /** One line of captions, then one line per row with the value under each column key (empty when missing). */
    public static String getExportExcelUrl(String fileName, List<Map<String, Object>> rows,
            List<HRExportHeadObject> heads) throws IOException {
        List<String> lines = new ArrayList<>(rows.size() + 1);
        lines.add(heads.stream().map(head -> cell(head.getName())).collect(Collectors.joining(",")));
        for (Map<String, Object> row : rows) {
            lines.add(heads.stream().map(head -> cell(row.get(head.getKey()))).collect(Collectors.joining(",")));
        }
        Path dir = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "hr-export"));
        Path file = dir.resolve(fileName.replaceAll("[\\\\/:*?\"<>|]", "_") + ".csv");
        Files.write(file, lines, StandardCharsets.UTF_8);
        return file.toUri().toString();
    }

    private static String cell(Object value) {
        String text = value == null ? "" : String.valueOf(value);
        if (text.contains(",") || text.contains("\"") || text.contains("\n")) {
            return '"' + text.replace("\"", "\"\"") + '"';
        }
        return text;
    }
}
