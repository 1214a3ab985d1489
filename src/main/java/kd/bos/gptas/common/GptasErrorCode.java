/*
 * Defines the fixed set of module error codes, each pairing an int with a Chinese message, grouped
 * into the numeric ranges listed in the Javadoc. fromCode maps a number back to its constant,
 * toString renders the pair as text, and toErrorCode turns a constant into the platform ErrorCode,
 * whose code is the decimal string of the int. GptasException carries one of these constants and
 * builds its own message from getMessage.
 */
package kd.bos.gptas.common;

import kd.bos.exception.ErrorCode;

/**
 * GPTAS模块错误码枚举
 * 
 * <p>统一管理GPTAS模块的所有错误码，便于维护和扩展。
 * 错误码按功能模块分段：</p>
 * <ul>
 *   <li>10000-10999: 通用错误</li>
 *   <li>11000-11999: 向量存储错误</li>
 *   <li>12000-12999: Embedding服务错误</li>
 * </ul>
 */
public enum GptasErrorCode {
    
    // ========== 通用错误 (10000-10999) ==========
    /** 未知错误 */
    UNKNOWN_ERROR(10000, "未知错误"),
    
    /** 参数无效 */
    INVALID_PARAMETER(10001, "参数无效"),
    
    /** 服务不可用 */
    SERVICE_NOT_AVAILABLE(10002, "服务不可用"),
    
    /** 操作超时 */
    OPERATION_TIMEOUT(10003, "操作超时"),
    
    // ========== 向量存储错误 (11000-11999) ==========
    /** 向量存储操作失败 */
    VECTOR_STORE_ERROR(11000, "向量存储错误"),
    
    /** 向量存储连接失败 */
    VECTOR_STORE_CONNECTION_ERROR(11001, "向量存储连接错误"),
    
    /** 向量写入失败 */
    VECTOR_STORE_WRITE_ERROR(11002, "向量写入错误"),
    
    /** 向量读取失败 */
    VECTOR_STORE_READ_ERROR(11003, "向量读取错误"),
    
    /** 向量删除失败 */
    VECTOR_STORE_DELETE_ERROR(11004, "向量删除错误"),
    
    /** 向量维度不匹配 */
    VECTOR_DIMENSION_MISMATCH(11005, "向量维度不匹配"),
    
    /** 向量ID不存在 */
    VECTOR_ID_NOT_FOUND(11006, "向量ID不存在"),
    
    /** 批量操作失败 */
    VECTOR_BATCH_OPERATION_ERROR(11007, "向量批量操作错误"),
    
    /** 向量检索失败 */
    VECTOR_SEARCH_ERROR(11008, "向量检索错误"),
    
    // ========== Embedding服务错误 (12000-12999) ==========
    /** Embedding操作失败 */
    EMBEDDING_ERROR(12000, "Embedding错误"),
    
    /** Embedding服务错误 */
    EMBEDDING_SERVICE_ERROR(12001, "Embedding服务错误"),
    
    /** Embedding请求失败 */
    EMBEDDING_REQUEST_ERROR(12002, "Embedding请求错误"),
    
    /** Embedding响应解析失败 */
    EMBEDDING_RESPONSE_ERROR(12003, "Embedding响应错误"),
    
    /** Embedding超时 */
    EMBEDDING_TIMEOUT_ERROR(12004, "Embedding超时"),
    
    /** Embedding配额超限 */
    EMBEDDING_QUOTA_EXCEEDED(12005, "Embedding配额超限"),
    
    /** Embedding模型错误 */
    EMBEDDING_MODEL_ERROR(12006, "Embedding模型错误"),
    
    /** 文本过长 */
    EMBEDDING_TEXT_TOO_LONG(12007, "文本长度超限"),
    
    /** 批量Embedding失败 */
    EMBEDDING_BATCH_ERROR(12008, "批量Embedding错误");
    
    // ========== 成员变量 ==========
    
    /** 错误码 */
    private final int code;
    
    /** 错误消息 */
    private final String message;
    
    // ========== 构造方法 ==========
    
    GptasErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
    
    // ========== Getter 方法 ==========
    
    public int getCode() {
        return code;
    }
    
    public String getMessage() {
        return message;
    }
    
    // ========== 工具方法 ==========
    
    /**
     * 根据错误码获取枚举
     * 
     * @param code 错误码
     * @return 对应的枚举，如果不存在返回 UNKNOWN_ERROR
     */
    public static GptasErrorCode fromCode(int code) {
        // Linear scan over all constants. The codes in the list are distinct, so the first match
        // is the only one. An unknown number such as 99999 falls through to UNKNOWN_ERROR rather
        // than null, so callers cannot tell it apart from a genuine 10000.
        for (GptasErrorCode errorCode : values()) {
            if (errorCode.getCode() == code) {
                return errorCode;
            }
        }
        return UNKNOWN_ERROR;
    }
    
    /**
     * 返回格式化的错误信息
     * 
     * @return [code] message 格式
     */
    @Override
    public String toString() {
        // For example, VECTOR_ID_NOT_FOUND prints as "[11006] 向量ID不存在". name() is unaffected, so
        // valueOf still takes the constant name.
        return String.format("[%d] %s", code, message);
    }
    
    /**
     * 转换为 ErrorCode
     * 
     * @return ErrorCode对象
     */
    public ErrorCode toErrorCode() {
        // The int becomes its decimal string, so 12004 becomes "12004". Getting the enum back
        // needs Integer.parseInt before fromCode.
        return new ErrorCode(String.valueOf(code), message);
    }
}
