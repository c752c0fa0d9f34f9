/*
 * Mutable holder for the outcome of ending interviews. The domain service sets the counts and
 * joins the failure reasons with newlines. The counts default to 0 and the message to empty, so an
 * unset result reads as nothing processed.
 */
package kd.opmc.epa.business.domain.interview.entity;

/**
 * 结束面谈的结果：选择的对象数、成功数、失败数及失败原因（每个失败对象一行）
 */
public class EndInterResultBo {

    private int objCount;

    private int successCount;

    private int failCount;

    private String failMessage = "";

    public int getObjCount() {
        return this.objCount;
    }

    public void setObjCount(int objCount) {
        this.objCount = objCount;
    }

    public int getSuccessCount() {
        return this.successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return this.failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public String getFailMessage() {
        return this.failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }
}
