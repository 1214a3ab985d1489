/*
 * Splits streamed text into plain segments and segments enclosed by configured start and end tags.
 * Each process call appends a chunk to a SlidingWindowProcessor and cuts out every complete tag it
 * can find in the buffered text. It then emits all but a tail as long as the longest tag, so a tag
 * split across chunks is still matched on the next call. currentMarker carries the open marker
 * from one call to the next. Call process for each chunk in order, then lastProcess once to flush
 * the held-back tail.
 */
package kd.bos.gptas.common.llm.marker.processor;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.stream.Stream;

import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MarkerContent;
import kd.bos.util.Pair;

/**
 * 标记处理器类，用于处理包含特殊标记的文本流
 * 识别标记的起止位置，并将标记内外的内容分别输出
 */
public class MarkerProcessor {

    /** 默认滑动窗口标记长度 */
    public static final int DEFAULT_SLIDINGWINDOW_TAG_LEN = 10;

    /** 滑动窗口处理器，用于管理文本流 */
    private final  SlidingWindowProcessor slidingWindowProcessor;

    /** 标记列表，包含所有需要识别的标记 */
    private final List<Marker> markers;

    /** 当前正在处理的标记对象 */
    private Marker currentMarker;

    /**
     * 构造函数，初始化标记处理器
     * 
     * @param markers 需要识别的标记列表
     */
    public MarkerProcessor(List<Marker> markers) {
        // The window is twice the longest non-null tag, so SAFE mode keeps exactly that many
        // chars; e.g. tags "<think>" (7) and "</think>" (8) give a window of 16 and a kept tail of
        // 8. With no markers, or only null tags, the length falls back to 10.
        this.markers = markers;
        // 根据所有标记的长度计算滑动窗口的大小
        int markerMaxLength=
            markers.stream().flatMap(data-> Stream.of(data.getStartTag(), data.getEndTag()))
                .filter(Objects::nonNull).mapToInt(String::length)
                .max().orElse(DEFAULT_SLIDINGWINDOW_TAG_LEN);
        // 初始化滑动窗口处理器，窗口大小为最大标记长度的2倍
        slidingWindowProcessor = new SlidingWindowProcessor(
            markerMaxLength * 2);
    }
    

    /**
     * 处理输入的文本块，识别其中的标记并返回处理后的内容队列
     * 
     * @param chunk 要处理的文本块
     * @return 包含标记处理结果的MarkerContent队列
     */
    public Queue<MarkerContent> process(String chunk) {
        Queue<MarkerContent> markerContentQueue = new LinkedList<>();
        slidingWindowProcessor.input(chunk);
        // 处理文本流，直到无法继续处理
        while (true) {
            if (currentMarker == null) {
                // 查找下一个标记的起始位置
                Pair<Integer, Marker> startMatch = findNextMarkerStart(slidingWindowProcessor.getContent());
                if (startMatch != null) {
                    // 将滑动窗口处理器状态设置为点处理模式
                    slidingWindowProcessor.setState(SlidingWindowProcessor.SlideModel.POINT);
                    // POINT returns the text before the start tag and drops the tag itself; that
                    // text goes out as plain content, which is empty when the tag sits at position
                    // 0.
                    String content = slidingWindowProcessor.slide(
                            startMatch.getKey(), startMatch.getValue().getStartTag().length());
                    markerContentQueue.offer(MarkerContent.create(content));
                    currentMarker = startMatch.getValue();
                }
            }
            if (currentMarker == null) {
                break;
            }
            // 查找当前标记的结束位置
            int endPos = findMarkerEnd(currentMarker, slidingWindowProcessor.getContent());
            // 新标记的起始出现在当前标记的结束之前时，按新标记关闭当前标记
            Pair<Integer, Marker> nextStart = findNextMarkerStart(slidingWindowProcessor.getContent());
            // An end tag wins over a start tag at the same or a later position, e.g. buffer
            // "a</t>b<t>" closes at 1 before the start at 6. A marker without an end tag always
            // gets -1 here, so only another start tag can close it.
            if (endPos >= 0 && (nextStart == null || endPos <= nextStart.getKey())) {
                // 找到标记结束位置，提取标记内容
                slidingWindowProcessor.setState(SlidingWindowProcessor.SlideModel.POINT);
                String content = slidingWindowProcessor.slide(endPos, currentMarker.getEndTag().length());
                markerContentQueue.offer(MarkerContent.create(content, currentMarker, true));
                currentMarker = null;
            } else {
                // 没有找到当前标记的结束位置，或新的标记开始位置在其之前
                if (nextStart != null) {
                    // 找到新的标记开始位置，处理之前的标记内容
                    slidingWindowProcessor.setState(SlidingWindowProcessor.SlideModel.POINT);
                    String content = slidingWindowProcessor.slide(
                            nextStart.getKey(), nextStart.getValue().getStartTag().length());
                    // 新标记之前的内容归入当前标记，并视为已结束
                    markerContentQueue.offer(MarkerContent.create(content, currentMarker, true));
                    // The new start tag, which may be the current marker's own start tag, opens
                    // the next marker with no plain content in between.
                    currentMarker = nextStart.getValue();
                } else {
                    // 没有找到新的标记起始位置，退出循环
                    break;
                }
            }
        }
        // SAFE releases everything except the last longest-tag-length chars and flags it as not
        // finished; exactly one of these two blocks runs because currentMarker is not changed
        // between them.
        if (currentMarker != null) {
            // 处于标记内部，使用SAFE模式处理标记内容
            slidingWindowProcessor.setState(SlidingWindowProcessor.SlideModel.SAFE);
            String content = slidingWindowProcessor.slide();
            markerContentQueue.offer(MarkerContent.create(content, currentMarker, false));
        }
        if (currentMarker == null) {
            // 处于标记外部，使用SAFE模式处理普通内容
            slidingWindowProcessor.setState(SlidingWindowProcessor.SlideModel.SAFE);
            String content = slidingWindowProcessor.slide();
            markerContentQueue.offer(MarkerContent.create(content));
        }
        return markerContentQueue;
    }
    
    /**
     * 最终处理阶段，清理并处理剩余的内容
     * 
     * @return 包含剩余处理结果的MarkerContent队列
     */
    public Queue<MarkerContent> lastProcess() {
        Queue<MarkerContent> markerContentQueue = new LinkedList<>();
        // FINISH drains the whole buffer, so the held-back tail comes out here; text of a
        // still-open marker stays flagged as not finished, and currentMarker is not reset.
        if (currentMarker != null) {
            // 处于标记内部，使用FINISH模式处理剩余内容
            slidingWindowProcessor.setState(SlidingWindowProcessor.SlideModel.FINISH);
            String content = slidingWindowProcessor.slide();
            markerContentQueue.offer(MarkerContent.create(content, currentMarker, false));
        }
        if (currentMarker == null) {
            // 处于标记外部，使用FINISH模式处理剩余内容
            slidingWindowProcessor.setState(SlidingWindowProcessor.SlideModel.FINISH);
            String content = slidingWindowProcessor.slide();
            markerContentQueue.offer(MarkerContent.create(content));
        }
        return markerContentQueue;
    }

    /**
     * 查找下一个标记的起始位置
     * 
     * @param content 要搜索的文本内容
     * @return 包含标记起始位置和标记对象的Pair，未找到则返回null
     */
    private Pair<Integer, Marker> findNextMarkerStart(String content) {
        Pair<Integer, Marker> bestMatch = null;
        for (Marker marker : markers) {
            int pos = content.indexOf(marker.getStartTag());
            // 选择最早出现的标记
            if (pos >= 0 && (bestMatch == null || pos < bestMatch.getKey())) {
                bestMatch = new Pair<>(pos, marker);
            }
        }
        return bestMatch;
    }
    
    /**
     * 查找指定标记的结束位置
     * 
     * @param marker 要查找的标记对象
     * @param content 要搜索的文本内容
     * @return 标记结束位置，未找到则返回-1
     */
    private int findMarkerEnd(Marker marker, String content) {
        // An empty end tag would match at position 0, so empty is treated like null.
        if (marker.getEndTag() == null || marker.getEndTag().isEmpty()) {
            return -1; // 没有结束标记时视为未找到
        }
        int endPos = content.indexOf(marker.getEndTag());
        if (endPos >= 0) {
            return endPos;
        }
        return -1;
    }

}
