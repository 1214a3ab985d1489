/*
 * Vector store failures, each tied to a GptasErrorCode, plus static helpers that pick the right
 * code and format the detail for common cases such as connection, read, write, search, missing id
 * and dimension mismatch.
 */
package kd.bos.gptas.common.vectordb.exception;

import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.GptasException;

public class VectorException extends GptasException {
    private static final long serialVersionUID = 1L;

    public VectorException(GptasErrorCode errorCode) {
        super(errorCode);
    }

    public VectorException(GptasErrorCode errorCode, String errorDetail) {
        super(errorCode, errorDetail);
    }

    public VectorException(GptasErrorCode errorCode, String errorDetail, Throwable cause) {
        super(errorCode, errorDetail, cause);
    }

    /**
     * 创建向量存储连接错误异常
     */
    public static VectorException connectionError(String detail) {
        // Connection, write, read and search helpers pass the caller's detail through unchanged
        // under their own error code.
        return new VectorException(GptasErrorCode.VECTOR_STORE_CONNECTION_ERROR, detail);
    }

    /**
     * 创建向量存储写入错误异常
     */
    public static VectorException writeError(String detail) {
        return new VectorException(GptasErrorCode.VECTOR_STORE_WRITE_ERROR, detail);
    }

    /**
     * 创建向量存储读取错误异常
     */
    public static VectorException readError(String detail) {
        return new VectorException(GptasErrorCode.VECTOR_STORE_READ_ERROR, detail);
    }

    /**
     * 创建向量维度不匹配异常
     */
    public static VectorException dimensionMismatch(int expected, int actual) {
        // For example dimensionMismatch(1024, 768) gives the detail "Expected dimension: 1024,
        // actual dimension: 768".
        String detail = String.format("Expected dimension: %d, actual dimension: %d", expected, actual);
        return new VectorException(GptasErrorCode.VECTOR_DIMENSION_MISMATCH, detail);
    }

    /**
     * 创建向量ID不存在异常
     */
    public static VectorException idNotFound(String vectorId) {
        // The detail is "Vector ID not found: " followed by the id as given, so a null id appears
        // as "null".
        return new VectorException(GptasErrorCode.VECTOR_ID_NOT_FOUND, "Vector ID not found: " + vectorId);
    }

    /**
     * 创建向量批量操作错误异常
     */
    public static VectorException batchError(String detail, Throwable cause) {
        // The only helper here that keeps an underlying cause, for failures of a whole batch
        // operation.
        return new VectorException(GptasErrorCode.VECTOR_BATCH_OPERATION_ERROR, detail, cause);
    }

    /**
     * 创建向量搜索错误异常
     */
    public static VectorException searchError(String detail) {
        return new VectorException(GptasErrorCode.VECTOR_SEARCH_ERROR, detail);
    }
}
