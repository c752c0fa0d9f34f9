package kd.opmc.epa.common.utils.export;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.opmc.epa.common.vo.ExportSheetBO;

/**
 * Exports several sheets into one workbook, written as an XML spreadsheet that spreadsheet
 * programs open, in the temp folder.
 */
public class EPAExportDataHelper {
    private static final String EXPORT_DIR = "epa-export";

    /**
     * Writes one worksheet per sheet, in list order: a row of captions, then one row per data row
     * with the value under each column key (empty when missing). Returns the file's URL.
     */
    public static String getExportExcelUrl(String excelName, List<ExportSheetBO> sheets) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"")
                .append(" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n");
        for (ExportSheetBO sheet : sheets) {
            xml.append("<Worksheet ss:Name=\"").append(escape(sheet.getSheetName())).append("\"><Table>\n<Row>");
            for (HRExportHeadObject head : sheet.getHeadList()) {
                appendCell(xml, head.getName());
            }
            xml.append("</Row>\n");
            for (Map<String, Object> row : sheet.getDataList()) {
                xml.append("<Row>");
                for (HRExportHeadObject head : sheet.getHeadList()) {
                    appendCell(xml, row.get(head.getKey()));
                }
                xml.append("</Row>\n");
            }
            xml.append("</Table></Worksheet>\n");
        }
        xml.append("</Workbook>\n");
        Path dir = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), EXPORT_DIR));
        Path file = Files.createTempDirectory(dir, "export").resolve(excelName.replaceAll("[\\\\/:*?\"<>|]", "_") + ".xls");
        Files.write(file, xml.toString().getBytes(StandardCharsets.UTF_8));
        return file.toUri().toString();
    }

    private static void appendCell(StringBuilder xml, Object value) {
        String text = value == null ? "" : String.valueOf(value);
        xml.append("<Cell><Data ss:Type=\"String\">").append(escape(text)).append("</Data></Cell>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
