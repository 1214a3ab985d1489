/*
 * Declares an iterator over pairs of raw text and the MarkerContent parsed from it, with a stream
 * view and all collected marker contents.
 */
package kd.bos.gptas.api.llm;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * 带标记的消息流
 */
public interface MarkedMessageStream extends Iterator<MarkerPair<String, MarkerContent>> {

    Stream<MarkerPair<String, MarkerContent>> stream();

    List<MarkerContent> getAllMarkerContents();
}
