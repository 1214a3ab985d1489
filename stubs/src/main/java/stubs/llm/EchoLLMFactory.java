// Replacement of the language-model server behind LLMFactory: hands out the echoing LLMService.
package stubs.llm;

import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.common.llm.LLMFactory;

public class EchoLLMFactory implements LLMFactory {

    @Override
    public LLMService getLLMService() {
        return new EchoLLMService();
    }
}
