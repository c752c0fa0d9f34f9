// Stand-in for the HR import engine's validator slots that a plug-in may fill.
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    /** The data permission check (the engine has none of its own here). */
    DATA_RULE_PERM_VALIDATOR,
    /** The plug-in's own checks. */
    CUSTOM_VALIDATOR
}
