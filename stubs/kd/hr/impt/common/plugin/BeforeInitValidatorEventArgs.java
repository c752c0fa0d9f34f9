// Stand-in for the HR import event before the validators are set up: a plug-in puts its validators in their slots.
package kd.hr.impt.common.plugin;

import java.util.EnumMap;
import java.util.Map;

import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class BeforeInitValidatorEventArgs {

    private final String extParams;

    private final Map<ValidatorEnum, AbstractValidateHandler> validators = new EnumMap<>(ValidatorEnum.class);

    public BeforeInitValidatorEventArgs(String extParams) {
        this.extParams = extParams;
    }

    /** The text set by the start page event. */
    public String getExtParams() {
        return extParams;
    }

    public void setValidator(ValidatorEnum slot, AbstractValidateHandler validator) {
        validators.put(slot, validator);
    }

    public Map<ValidatorEnum, AbstractValidateHandler> getValidators() {
        return validators;
    }
}
