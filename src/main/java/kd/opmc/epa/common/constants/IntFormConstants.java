package kd.opmc.epa.common.constants;

/**
 * Preset area registrations ("areareg") that are fixed parts of a form and never picked by hand.
 */
public interface IntFormConstants {
    /**
     * Employee information area, the same record as AreaEnum.EMPINFO.
     */
    Long EMPCONF_PK = 1L;
    /**
     * Activity information area.
     */
    Long ACTCONF_PK = 7L;
    /**
     * Interview area.
     */
    Long INTERCONF_PK = 8L;
    /**
     * Signature area.
     */
    Long SIGCONF_PK = 9L;
}
