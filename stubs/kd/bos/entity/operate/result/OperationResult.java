// Stand-in for the platform's result of an operation: success, message, errors and the ids done.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return this.success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return this.showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return this.allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    public ValidateResultCollection getValidateResult() {
        return this.validateResult;
    }

    /** The operation's errors, then those of its validators. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(this.allErrorInfo);
        for (ValidateResult r : this.validateResult.getValidateErrors()) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }

    public List<Object> getSuccessPkIds() {
        return this.successPkIds;
    }

    @Override
    public String toString() {
        return (this.success ? "success" : "failed") + (this.message == null ? "" : " " + this.message)
                + (getAllErrorOrValidateInfo().isEmpty() ? "" : " " + getAllErrorOrValidateInfo());
    }
}
