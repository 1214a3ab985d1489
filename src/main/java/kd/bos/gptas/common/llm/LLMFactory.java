/*
 * Obtains an LLMService by asking ServiceLoaderUtil for an LLMFactory implementation and calling
 * its getLLMService.
 */
package kd.bos.gptas.common.llm;

import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.common.ServiceLoaderUtil;

/**
 * LLM工厂接口，用于创建LLMService实例
 */
public interface LLMFactory {

	public static LLMService create(){
		LLMFactory llmFactory = ServiceLoaderUtil.getFirstService(LLMFactory.class);
		return llmFactory.getLLMService();
	}
	
	public LLMService getLLMService();
	
}
