package kd.opmc.epa.common.vo;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/**
 * One sheet of an exported workbook: its name, its rows (column key to value) and its columns.
 */
public class ExportSheetBO {
    private final String sheetName;
    private final List<Map<String, Object>> dataList;
    private final List<HRExportHeadObject> headList;

    public ExportSheetBO(String sheetName, List<Map<String, Object>> dataList, List<HRExportHeadObject> headList) {
        this.sheetName = sheetName;
        this.dataList = dataList;
        this.headList = headList;
    }

    public String getSheetName() {
        return this.sheetName;
    }

    public List<Map<String, Object>> getDataList() {
        return this.dataList;
    }

    public List<HRExportHeadObject> getHeadList() {
        return this.headList;
    }
}
