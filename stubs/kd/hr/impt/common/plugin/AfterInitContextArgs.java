// Stand-in for the HR import event after the import context is set up.
package kd.hr.impt.common.plugin;

public class AfterInitContextArgs {

    private boolean disableRepeatDataValidator;

    public boolean isDisableRepeatDataValidator() {
        return disableRepeatDataValidator;
    }

    /** True turns off the engine's check for rows repeated in the file. */
    public void setDisableRepeatDataValidator(boolean disable) {
        this.disableRepeatDataValidator = disable;
    }
}
