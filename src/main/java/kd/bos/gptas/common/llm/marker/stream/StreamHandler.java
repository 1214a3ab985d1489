/*
 * Adapts a MarkedMessageStream, read through hasNext and next, into a lazy sequential Stream that
 * skips null pairs and pairs with blank content. Pairs are pulled from messageStream only as the
 * returned Stream is consumed. Every Stream returned by stream() draws from the same source, and
 * pulled pairs are gone from it.
 */
package kd.bos.gptas.common.llm.marker.stream;

import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.MarkerContent;
import kd.bos.gptas.api.llm.MarkerPair;

import org.apache.commons.lang3.StringUtils;

/**
 * 流处理器类，用于处理标记意识消息流
 * 该类封装了对 MarkedMessageStream 的流式访问，
 * 提供了更便捷的方式来处理和过滤消息流中的内容。
 */
public class StreamHandler {
    /**
     * 标记意识消息流对象，由构造函数注入
     */
    private final MarkedMessageStream messageStream;

    /**
     * 构造函数，初始化流处理器
     * 
     * @param markerAwareMessageStream 标记意识消息流对象
     */
    public StreamHandler(MarkedMessageStream markerAwareMessageStream) {
        this.messageStream = markerAwareMessageStream;
    }

    /**
     * 返回处理后的流对象，过滤掉空白内容
     * 
     * @return 包含 MarkerPair<String, MarkerContent> 的 Stream 流
     */
    public Stream<MarkerPair<String, MarkerContent>> stream() {
        Spliterator<MarkerPair<String, MarkerContent>> spliterator = new Spliterator<MarkerPair<String, MarkerContent>>() {
            @Override
            public boolean tryAdvance(Consumer<? super MarkerPair<String, MarkerContent>> action) {
                // 遍历消息流，直到找到一个非空白内容或流结束
                while (messageStream.hasNext()) {
                    MarkerPair<String, MarkerContent> markerPair = messageStream.next();
                    // 如果 markerPair 为 null 或者 content 为空白，则继续获取下一个
                    if (markerPair == null || StringUtils.isBlank(markerPair.getContent())) {
                        continue;
                    }
                    action.accept(markerPair);
                    return true;
                }
                return false;
            }

            @Override
            public Spliterator<MarkerPair<String, MarkerContent>> trySplit() {
                return null; // 不支持并行分割
            }

            @Override
            public long estimateSize() {
                // Long.MAX_VALUE is the Spliterator convention for an unknown size, and SIZED is
                // not reported.
                return Long.MAX_VALUE; // 由于我们过滤了元素，无法准确估算大小
            }

            @Override
            public int characteristics() {
                // Encounter order is the order in which messageStream yields pairs.
                return Spliterator.ORDERED; // 流是有序的
            }
        };
        // 创建并返回流对象，false 表示不是并行流
        return StreamSupport.stream(spliterator, false);
    }
}
