/*
 * Builds one calibration record from a calibration task table row by copying a fixed set of fields
 * and attaching the flow task and calibration activity. The record is returned unsaved for the
 * caller to persist.
 */
package kd.opmc.epa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 校准业务工具
 */
public final class CalibrationBusinessUtils {

    /** 校准任务表格行中记入校准记录的字段 */
    private static final String[] RECORD_FIELDS = {"calibgroupobj", "actevalobj", "employee", "perffilev", "csop", "clop",
        "csopscoresystem", "csoplevel", "bcsop", "bclop", "bcsopscoresystem", "bcsoplevel", "remark"};

    private CalibrationBusinessUtils() {
    }

    /**
     * 由校准任务的表格行生成一条（未保存的）校准记录 epa_calibrecord，记下所在的流程任务和校准活动
     */
    public static DynamicObject generateCalibRecord(DynamicObject entryRow, DynamicObject ruTask, DynamicObject calibActivity) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("epa_calibrecord");
        // Each name in RECORD_FIELDS is read from the row and set on epa_calibrecord by that same
        // name, so a field added to the list must exist on both.
        for (String field : RECORD_FIELDS) {
            record.set(field, entryRow.get(field));
        }
        record.set("flowrutask", ruTask);
        record.set("calibactivity", calibActivity);
        return record;
    }
}
