/*
 * Declares calls to a large language model: a streamed reply, a blocking reply returned as one
 * string, and a wrapper that splits a stream into sections by start and end tags. create returns
 * the default implementation.
 */
package kd.bos.gptas.api;

import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.gptas.common.llm.service.LLMServiceImpl;

/**
 * 大语言模型服务
 */
public interface LLMService {

    static LLMService create() {
        return new LLMServiceImpl();
    }

    MessageStream llm(String input, Map<String, Object> customParams);

    MarkedMessageStream markerAware(MessageStream messageStream, List<Marker> markers);

    String syncLLM(String input, Map<String, Object> customParams);
}
