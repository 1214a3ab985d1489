package kd.bos.gptas.common.llm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MarkerContent;
import kd.bos.gptas.api.llm.MarkerPair;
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

        assertTrue(pieces.size() > 1, "streamed in pieces: " + pieces);
        assertEquals(String.join("", pieces), stream.fetch());
        assertEquals(stream.fetch(), service.syncLLM(QUESTION, null));
    }

    @Test
    void markerAwareSeparatesMarkedFromPlainText() {
        LLMService service = LLMService.create();
        MarkedMessageStream marked = service.markerAware(service.llm(QUESTION, null),
                List.of(new Marker("<kn>", "</kn>", true)));
        List<MarkerPair<String, MarkerContent>> pairs = marked.stream().collect(Collectors.toList());

        assertEquals("请回答：它怎么排序？", join(pairs, false));
        assertEquals("向量检索按余弦相似度排序", join(pairs, true));
        List<MarkerContent> all = marked.getAllMarkerContents();
        assertEquals(1, all.size());
        assertEquals("向量检索按余弦相似度排序", all.get(0).getContent());
        assertTrue(all.get(0).isEnd());
    }

    private static String join(List<MarkerPair<String, MarkerContent>> pairs, boolean marked) {
        return pairs.stream().filter(p -> p.isMarked() == marked).map(MarkerPair::getContent)
                .collect(Collectors.joining());
    }
}
