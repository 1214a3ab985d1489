package kd.bos.gptas.common.llm.service;

import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.gptas.common.llm.LLMFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * LLMService接口的实现类，提供大语言模型相关的服务功能
 * 该类通过工厂模式创建具体的LLM服务实例，并委托执行相关操作
 */
@SdkPublic
public class LLMServiceImpl implements LLMService {

	/**
	 * 执行大语言模型调用
	 * @param input 输入文本
	 * @param customParams 自定义参数
	 * @return 返回MessageStream类型的消息流
	 */
	@Override
	public MessageStream llm(String input, Map<String, Object> customParams) {
		// Each call obtains a new instance from LLMFactory and delegates the whole request to it.
		LLMService llmService = LLMFactory.create();
		return llmService.llm(input,customParams);
	}

	/**
	 * 将消息流转换为标记意识消息流
	 * @param messageStream 输入的消息流
	 * @param markers 标记列表
	 * @return 返回MarkedMessageStream类型的标记意识消息流
	 */
	@Override
	public MarkedMessageStream markerAware(MessageStream messageStream, List<Marker> markers) {
		// The factory is called again here, so the marker-aware stream may come from a different
		// instance than the one that produced messageStream.
		LLMService llmService = LLMFactory.create();
		return llmService.markerAware(messageStream, markers);
	}

	/**
	 * 执行同步的大语言模型调用
	 * @param input 输入文本
	 * @param customParams 自定义参数
	 * @return 返回同步调用的结果字符串
	 */
	@Override
	public String syncLLM(String input, Map<String, Object> customParams) {
		LLMService llmService = LLMFactory.create();
		return llmService.syncLLM(input, customParams);
	}
}
