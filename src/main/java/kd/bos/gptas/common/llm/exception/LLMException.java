/*
 * Exception type for LLM failures; each constructor forwards the error code, optional detail text
 * and optional cause unchanged to GptasException.
 */
package kd.bos.gptas.common.llm.exception;

import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.GptasException;

public class LLMException extends GptasException {

	public LLMException(GptasErrorCode errorCode) {
		super(errorCode);
	}

	public LLMException(GptasErrorCode errorCode, String errorDetail) {
		super(errorCode, errorDetail);
	}

	public LLMException(GptasErrorCode errorCode, String errorDetail, Throwable cause) {
		super(errorCode, errorDetail, cause);
	}

}
