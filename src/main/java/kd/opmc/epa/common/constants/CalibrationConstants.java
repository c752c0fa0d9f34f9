package kd.opmc.epa.common.constants;

/**
 * Limits of the calibration settings.
 */
public interface CalibrationConstants {
    /**
     * Most nodes a calibration flow may have.
     */
    int MAX_CALIB_NODE_COUNT = 20;
}
