/*
 * Immutable result holder: all three fields are final and set once by the constructor. The helpers
 * shown pass a null message when a call succeeds.
 */
package kd.taxc.bdtaxr.common.dto;

/**
 * 服务调用结果：是否成功、数据和提示信息
 */
public class TaxResult<T> {
    private final boolean success;
    private final T data;
    private final String message;

    public TaxResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
