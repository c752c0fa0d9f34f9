/*
 * Immutable outcome of template generation or import, created only through the two factories. A
 * success carries data with an empty message, and a failure carries a message with null data.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

/**
 * 指标导入、模板生成的处理结果：成功时 data 为结果数据（如模板下载地址），失败时 msg 为原因
 */
public class Result {

    private final boolean success;

    private final String msg;

    private final Object data;

    private Result(boolean success, String msg, Object data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public static Result success(Object data) {
        return new Result(true, "", data);
    }

    public static Result fail(String msg) {
        return new Result(false, msg, null);
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getMsg() {
        return this.msg;
    }

    public Object getData() {
        return this.data;
    }
}
