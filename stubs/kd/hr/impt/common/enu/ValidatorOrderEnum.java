// Stand-in for the HR import engine's validator order: before, after or instead of the engine's own checks.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE,
    REPLACE,
    AFTER
}
