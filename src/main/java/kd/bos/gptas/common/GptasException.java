package kd.bos.gptas.common;

/**
 * GPTAS异常类
 * 
 * <p>用于表示GPTAS模块中的所有异常情况。
 * 支持携带错误码和错误详情信息。</p>
 */
public class GptasException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;
    
    /** 错误码 */
    private final GptasErrorCode errorCode;
    
    /** 错误详情 */
    private final String errorDetail;
    
    // ========== 构造方法 ==========
    
    /**
     * 使用错误码构造异常
     * 
     * @param errorCode 错误码枚举
     */
    public GptasException(GptasErrorCode errorCode) {
        // errorCode must not be null, because its message is read before the field is assigned and
        // a null would throw NullPointerException here.
        super(errorCode.getMessage());
        this.errorCode = errorCode;
        this.errorDetail = null;
    }
    
    /**
     * 使用错误码和详情构造异常
     * 
     * @param errorCode 错误码枚举
     * @param errorDetail 错误详情
     */
    public GptasException(GptasErrorCode errorCode, String errorDetail) {
        // A null detail is concatenated as the text "null", so the message reads "参数无效: null",
        // while getErrorDetail still returns null.
        super(errorCode.getMessage() + ": " + errorDetail);
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
    }
    
    /**
     * 使用错误码、详情和原因构造异常
     * 
     * @param errorCode 错误码枚举
     * @param errorDetail 错误详情
     * @param cause 原始异常
     */
    public GptasException(GptasErrorCode errorCode, String errorDetail, Throwable cause) {
        // The cause is kept for stack traces, and the message follows the same "message: detail"
        // format as the two-argument constructor.
        super(errorCode.getMessage() + ": " + errorDetail, cause);
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
    }
    
    // ========== Getter 方法 ==========
    
    /**
     * 获取错误码枚举
     * 
     * @return 错误码枚举
     */
    public GptasErrorCode getErrorCode() {
        return errorCode;
    }
    
    /**
     * 获取错误详情
     * 
     * @return 错误详情，可能为null
     */
    public String getErrorDetail() {
        return errorDetail;
    }
    
    /**
     * 获取错误码数值
     * 
     * @return 错误码数值
     */
    public int getCode() {
        return errorCode.getCode();
    }
    
    // ========== 工具方法 ==========
    
    /**
     * 返回格式化的错误信息
     * 
     * @return 错误信息字符串
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName())
          .append(": [").append(errorCode.getCode()).append("] ")
          .append(errorCode.getMessage());
        // The " - detail" suffix appears only when a detail was given, so the single-argument form
        // prints just "[code] message".
        if (errorDetail != null) {
            sb.append(" - ").append(errorDetail);
        }
        return sb.toString();
    }
}
