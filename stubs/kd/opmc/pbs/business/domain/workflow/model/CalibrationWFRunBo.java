// Stand-in for the performance base services' running calibration workflow of a calibration group.
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

/** The running nodes of one calibration process. */
public class CalibrationWFRunBo {
    private final List<CalibrationRuNodeBo> calibrationRuNodeBoList;

    public CalibrationWFRunBo(List<CalibrationRuNodeBo> calibrationRuNodeBoList) {
        this.calibrationRuNodeBoList = calibrationRuNodeBoList;
    }

    public List<CalibrationRuNodeBo> getCalibrationRuNodeBoList() {
        return this.calibrationRuNodeBoList;
    }
}
