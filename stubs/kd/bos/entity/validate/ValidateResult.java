// Stand-in for the platform's result of one validator: its errors.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return this.errors;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        this.errors.add(info);
    }
}
