// Stand-in for the platform's validation results of an operation.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<ValidateResult> errors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return this.errors;
    }

    public void addValidateError(ValidateResult result) {
        this.errors.add(result);
    }
}
