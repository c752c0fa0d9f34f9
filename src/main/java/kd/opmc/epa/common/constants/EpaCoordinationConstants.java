package kd.opmc.epa.common.constants;

/**
 * Preset records of the performance file coordination.
 */
public interface EpaCoordinationConstants {
    /**
     * Id of the performance file's business object in "hrcs_coordbizobject61".
     */
    Long COORD_BIZ_OBJECT_ID = 1L;
}
