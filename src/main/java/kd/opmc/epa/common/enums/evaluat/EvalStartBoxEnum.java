package kd.opmc.epa.common.enums.evaluat;

/**
 * Which dialog reports the result of starting evaluations: none when all started, a small one when
 * only failures or only suspensions occurred, the middle one otherwise.
 */
public enum EvalStartBoxEnum {
    ALL_SUCCESS_BOX,
    SMALL_BOX,
    MIDDLE_BOX
}
