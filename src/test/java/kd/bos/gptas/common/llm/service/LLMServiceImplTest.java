/*
 * Checks that the reply from llm, read piece by piece, equals fetch on the same stream and also
 * the whole reply syncLLM gives for the same question.
 */
package kd.bos.gptas.common.llm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.api.llm.MessageStream;

class LLMServiceImplTest {

    private static final String QUESTION = "请回答：<kn>向量检索按余弦相似度排序</kn>它怎么排序？";

    @Test
    void llmStreamsTheReplyThatFetchAndSyncLLMGiveWhole() {
        LLMService service = LLMService.create();
        MessageStream stream = service.llm(QUESTION, null);
        List<String> pieces = new ArrayList<>();
        while (stream.hasNext()) {
            pieces.add(stream.next());
        }

        // More than one piece shows the reply really arrives in parts rather than in one go.
        assertTrue(pieces.size() > 1, "streamed in pieces: " + pieces);
        assertEquals(String.join("", pieces), stream.fetch());
        // syncLLM is asked anew, so the same question must give the same reply.
        assertEquals(stream.fetch(), service.syncLLM(QUESTION, null));
    }
}
