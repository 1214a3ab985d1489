/*
 * Demonstrates MarkerAwareMessageStream on a fixed list of chunks with one <kn>…</kn> stream
 * marker, filtering the pair stream three ways: unmarked text only, marked text only, and every
 * pair with its marked and end flags. Each demo builds its own stream from a copy of the chunk
 * list.
 */
package kd.bos.gptas.common.llm.marker;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;
import java.util.stream.Collectors;

import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MarkerContent;
import kd.bos.gptas.api.llm.MarkerPair;
import kd.bos.gptas.api.llm.MessageStream;

public class MarkerAwareMessageStreamExample {

    public static void main(String[] args) {
        // 模拟原始消息流，包含带标记的内容
        Queue<String> messages = new LinkedList<String>(Arrays.asList(
            "Hello", "<kn>Knowl", "edge1", "-aaabbb", "cccddd", "eeefff</kn>", "World",
            "<k", "n>Knowledge2</k", "n>CCC", "AAAA", "BBBB"
        ));
        
        System.out.println("=== 示例: 标记内容参与流处理 ===");
        System.out.println("原始消息: " + String.join(" ", messages));
        
        // 示例1: 内容模式 - 只输出非标记内容
        demonstrateContentMode(messages);
        
        // 示例2: 标记模式 - 只输出标记相关内容
        demonstrateMarkerMode(messages);
        
        // 示例3: 组合模式 - 内容 + 标记信息
        demonstrateCombinedMode(messages);
    }
    
    private static void demonstrateContentMode(Queue<String> messages) {
        MarkedMessageStream stream = new MarkerAwareMessageStream(
            createMessageStream(messages),
            Collections.singletonList(new Marker("<kn>", "</kn>", true))
        );

        System.out.println("\n1. 内容模式输出:");
        // The stream is read to the end first, so the following getAllMarkerContents call has
        // nothing left to drain and returns the spans gathered during this pass.
        stream.stream()
            .filter(markerPair -> !markerPair.isMarked())  // 只取非标记内容
            .forEach(markerPair -> {
                System.out.println("文本: " + markerPair.getContent());
            });
        // 获取所有标记的完整内容
        System.out.println("收集到的标记: " + stream.getAllMarkerContents().stream().map(MarkerContent::getContent).collect(Collectors.joining(", ")));
    }
    
    private static void demonstrateMarkerMode(Queue<String> messages) {
        MarkerAwareMessageStream stream = new MarkerAwareMessageStream(
            createMessageStream(messages),
            Collections.singletonList(new Marker("<kn>", "</kn>", true))
        );

        System.out.println("\n2. 标记模式输出:");
        stream.stream()
            .filter(MarkerPair::isMarked) // 只取标记内容
            .forEach(markerPair -> {
                System.out.println("文本: " + markerPair.getContent());
            });
    }
    
    private static void demonstrateCombinedMode(Queue<String> messages) {
        MarkerAwareMessageStream stream = new MarkerAwareMessageStream(
            createMessageStream(messages),
            Collections.singletonList(new Marker("<kn>", "</kn>", true))
        );

        System.out.println("\n3. 组合模式输出:");
        stream.stream().forEach(markerPair -> {
            System.out.printf("文本[%s] 标记[%s] 标记结束[%s]%n",
                markerPair.getContent(),
                markerPair.isMarked(),
                markerPair.getMarkerContent().isEnd());
        });
    }
    
    /**
     * SimpleMessageStream polls and so empties its queue; copying into a new LinkedList keeps the
     * shared messages list intact for the next demo.
     */
    private static MessageStream createMessageStream(Queue<String> messages) {
        return new SimpleMessageStream(new LinkedList<String>(messages));
    }
}
