package kd.bos.gptas.common.llm.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class IterMessageStreamTest {

    @Test
    void yieldsEachLineThenClosesOnceAndFetchGivesAllOfItOnce() throws Exception {
        Deque<String> body = new ArrayDeque<>(List.of("data:Hello", "data:, ", "data:world"));
        AtomicInteger closes = new AtomicInteger();
        IterMessageStream stream = new IterMessageStream(body::poll, closes::incrementAndGet, line -> line.substring(5));

        List<String> lines = new ArrayList<>();
        while (stream.hasNext()) {
            lines.add(stream.next());
        }
        stream.close();

        assertEquals(List.of("Hello", ", ", "world"), lines);
        assertEquals(1, closes.get());
        assertEquals("Hello, world", stream.fetch());
        assertEquals("Hello, world", stream.fetch());
    }
}
