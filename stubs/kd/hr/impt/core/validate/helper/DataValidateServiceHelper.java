// Stand-in for the HR import engine's validation helper: writes a row log for a failed check code.
package kd.hr.impt.core.validate.helper;

import kd.hr.impt.common.dto.ImportLog;

public class DataValidateServiceHelper {

    /** Logs the row span as failing the check with that code, at the given row. */
    public static void writeRowErrorLog(int code, ImportLog importLog, String sheetName, int startIndex, int endIndex,
            int rowIndex) {
        importLog.writeRowLog(sheetName, startIndex, endIndex, "Row " + rowIndex + " fails check " + code + ".");
    }
}
