/*
 * Wraps embedding failures in a GptasException that carries a GptasErrorCode; the three
 * constructors hand code, detail and cause straight to the superclass, and each static factory
 * picks one embedding error code and, for some, builds the detail text.
 */
package kd.bos.gptas.common.embedding.exception;

import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.GptasException;

/**
 * Embedding服务相关异常
 * 
 */
public class EmbeddingException extends GptasException {
	private static final long serialVersionUID = 1L;

	public EmbeddingException(GptasErrorCode errorCode) {
        super(errorCode);
    }
    
    public EmbeddingException(GptasErrorCode errorCode, String errorDetail) {
        super(errorCode, errorDetail);
    }
    
    public EmbeddingException(GptasErrorCode errorCode, String errorDetail, Throwable cause) {
        super(errorCode, errorDetail, cause);
    }
    
    /**
     * 创建嵌入服务异常
     */
    public static EmbeddingException serviceError(String detail) {
        return new EmbeddingException(GptasErrorCode.EMBEDDING_SERVICE_ERROR, detail);
    }
    
    /**
     * 创建嵌入请求异常
     */
    public static EmbeddingException requestError(String detail) {
        return new EmbeddingException(GptasErrorCode.EMBEDDING_REQUEST_ERROR, detail);
    }
    
    /**
     * 创建嵌入响应异常
     */
    public static EmbeddingException responseError(String detail) {
        return new EmbeddingException(GptasErrorCode.EMBEDDING_RESPONSE_ERROR, detail);
    }
    
    /**
     * 创建超时异常
     */
    public static EmbeddingException timeoutError(long timeout) {
        // The timeout is reported in milliseconds, e.g. timeoutError(3000) gives "Operation timed
        // out after 3000 ms".
        String detail = String.format("Operation timed out after %d ms", timeout);
        return new EmbeddingException(GptasErrorCode.EMBEDDING_TIMEOUT_ERROR, detail);
    }
    
    /**
     * 创建配额超限异常
     */
    public static EmbeddingException quotaExceeded(String detail) {
        return new EmbeddingException(GptasErrorCode.EMBEDDING_QUOTA_EXCEEDED, detail);
    }
    
    /**
     * 创建模型错误异常
     */
    public static EmbeddingException modelError(String model, String detail) {
        // Model name and detail are combined, e.g. modelError("m1", "bad input") gives "Model 'm1'
        // error: bad input".
        String errorDetail = String.format("Model '%s' error: %s", model, detail);
        return new EmbeddingException(GptasErrorCode.EMBEDDING_MODEL_ERROR, errorDetail);
    }
    
    /**
     * 创建文本过长异常
     */
    public static EmbeddingException textTooLong(int maxLength, int actualLength) {
        // Arguments arrive as (max, actual) but are printed actual first: textTooLong(512, 600)
        // gives "Text length 600 exceeds maximum length 512".
        String detail = String.format("Text length %d exceeds maximum length %d", actualLength, maxLength);
        return new EmbeddingException(GptasErrorCode.EMBEDDING_TEXT_TOO_LONG, detail);
    }
    
    /**
     * 创建批量处理错误异常
     */
    public static EmbeddingException batchError(String detail, Throwable cause) {
        // The only factory that keeps an underlying cause, so the original failure of a batch
        // stays reachable from the exception.
        return new EmbeddingException(GptasErrorCode.EMBEDDING_BATCH_ERROR, detail, cause);
    }
}
