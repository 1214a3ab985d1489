/*
 * Unchecked exception that carries an optional error code. The code is null when the exception is
 * built from only a message, or from a message and a cause.
 */
package kd.bos.gptas.openapi;

/**
 * OpenAPI 调用失败：HTTP 状态码或接口返回的 errorCode 放在 errorCode 中
 */
public class OpenApiException extends RuntimeException {
    private final String errorCode;

    public OpenApiException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public OpenApiException(String message) {
        // The cast selects the (String, String) constructor; a bare null would also match (String,
        // Throwable) and would not compile.
        this(message, (String) null);
    }

    public OpenApiException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = null;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
