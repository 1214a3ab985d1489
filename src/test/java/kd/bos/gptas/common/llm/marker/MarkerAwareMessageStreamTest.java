/*
 * Checks that a marker-aware stream splits streamed text into plain and marked pairs, even when
 * tags are cut across chunk boundaries. It also checks that each completed marked section is
 * recorded. Plain and marked pieces are joined before comparing, so how the output is chunked does
 * not matter.
 */
package kd.bos.gptas.common.llm.marker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MarkerContent;
import kd.bos.gptas.api.llm.MarkerPair;

import org.junit.jupiter.api.Test;

class MarkerAwareMessageStreamTest {

    @Test
    void separatesPlainAndMarkedTextAcrossChunks() {
        // The tags arrive split: "<k" + "n>" opens and "</k" + "n>" closes, so partial tags must
        // be held back until they can be matched.
        MarkerAwareMessageStream stream = new MarkerAwareMessageStream(
            new SimpleMessageStream(new LinkedList<>(List.of("Hello <k", "n>Know", "ledge</k", "n> World"))),
            List.of(new Marker("<kn>", "</kn>", true)));

        List<MarkerPair<String, MarkerContent>> pairs = stream.stream().collect(Collectors.toList());
        String plain = pairs.stream().filter(p -> !p.isMarked()).map(MarkerPair::getContent)
            .collect(Collectors.joining());
        String marked = pairs.stream().filter(MarkerPair::isMarked).map(MarkerPair::getContent)
            .collect(Collectors.joining());

        assertEquals("Hello World", plain);
        assertEquals("Knowledge", marked);
        // Read after the stream is fully collected: one marked section gives one entry, and isEnd
        // is true because its end tag was seen.
        List<MarkerContent> all = stream.getAllMarkerContents();
        assertEquals(1, all.size());
        assertEquals("Knowledge", all.get(0).getContent());
        assertEquals("<kn>", all.get(0).getMarker().getStartTag());
        assertTrue(all.get(0).isEnd());
    }
}
