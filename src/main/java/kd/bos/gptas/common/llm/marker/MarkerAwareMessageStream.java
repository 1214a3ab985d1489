/*
 * Wraps a raw MessageStream and splits its chunks into plain and marked pieces via
 * MarkerProcessor. Each hasNext call pulls at most one source chunk, runs it through the processor
 * and files the resulting pieces into contentQueue, which next drains for callers, and
 * allMarkerContents, which accumulates whole marked spans. When the source runs dry, lastProcess
 * flushes once. stream and getAllMarkerContents drive the same hasNext/next loop, so they share a
 * single pass over the source.
 */
package kd.bos.gptas.common.llm.marker;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.stream.Stream;

import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MarkerContent;
import kd.bos.gptas.api.llm.MarkerPair;
import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.gptas.common.llm.marker.processor.MarkerProcessor;
import kd.bos.gptas.common.llm.marker.stream.StreamHandler;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 标记感知消息流实现
 * 
 */
public class MarkerAwareMessageStream implements MarkedMessageStream {
    
    private final MessageStream originalMessage;
    private final MarkerProcessor processor;
    private final Queue<MarkerContent> contentQueue;
    private final Deque<MarkerContent> allMarkerContents;
    /**
     * Set once the source is exhausted so lastProcess runs exactly once.
     */
    private boolean isFinished = false;
    

    public MarkerAwareMessageStream(MessageStream originalMessage, List<Marker> markers) {
        if (originalMessage == null) {
            throw new IllegalArgumentException("originalMessage cannot be null");
        }
        if (CollectionUtils.isEmpty(markers)) {
            throw new IllegalArgumentException("markers cannot be empty");
        }
        
        this.originalMessage = originalMessage;
        this.processor = new MarkerProcessor(markers);
        this.contentQueue = new LinkedList<MarkerContent>();
        this.allMarkerContents = new LinkedList<MarkerContent>();
    }

    @Override
    public Stream<MarkerPair<String, MarkerContent>> stream() {
        return new StreamHandler(this).stream();
    }

    /**
     * hasNext has side effects: it consumes a source chunk and may return true even when that
     * chunk queued nothing, in which case next returns an empty pair with a null marker.
     */
    @Override
    public boolean hasNext() {
        // 处理下一个chunk
        boolean nextChunk = processNextChunk();
        if (nextChunk) {
            return true;
        }
        
        // 原始消息已读完，队列中仍有内容则返回true
        return !contentQueue.isEmpty();
    }

    @Override
    public MarkerPair<String, MarkerContent> next() {
        if (contentQueue.isEmpty()) {
            // 如果队列为空，返回空内容
            return new MarkerPair<String, MarkerContent>("", new MarkerContent(null, false, ""));
        }
        
        MarkerContent markerContent = contentQueue.poll();
        return new MarkerPair<String, MarkerContent>(
                StringUtils.isBlank(markerContent.getContent()) ? "" : markerContent.getContent(), 
                markerContent);
    }

    private boolean processNextChunk() {
        if (isFinished) {
            return false;
        }
        
        if (this.originalMessage.hasNext()) {
        	String chunk = this.originalMessage.next();
        	Queue<MarkerContent> result = processor.process(chunk);
            addToQueues(result);
            return true;
        }else{
        	// 处理完毕
            isFinished = true;
            Queue<MarkerContent> result = processor.lastProcess();
            addToQueues(result);
            return false;
        }
    }
    
    private void addToQueues(Queue<MarkerContent> markerContents) {
        while (!markerContents.isEmpty()) {
            MarkerContent markerContent = markerContents.poll();
            
            // 如果是普通内容词或者标记中的内容词，都放入内容队列
            if (markerContent.getMarker() == null || (markerContent.getMarker() != null && markerContent.getMarker().isStream())) {
                contentQueue.offer(markerContent);
            }
            
            // 如果有标记，提取标记内容
            if (markerContent.getMarker() != null) {
            	// Consecutive pieces merge while the last entry is not ended, e.g. a piece "Knowl"
            	// (open) then "edge1" (end) become one entry "Knowledge1" marked ended; an ended
            	// last entry makes the next marked piece start a new one.
            	if(!allMarkerContents.isEmpty() && allMarkerContents.peekLast() != null && !allMarkerContents.peekLast().isEnd()) {
            		MarkerContent markerContentLast = allMarkerContents.peekLast();
            		markerContentLast.setEnd(markerContent.isEnd());
            		markerContentLast.setContent(markerContentLast.getContent() + markerContent.getContent());
            	}else {
            		// A copy is stored so later merges do not alter the object already placed in
            		// contentQueue.
            		allMarkerContents.add(new MarkerContent(markerContent.getMarker(), markerContent.isEnd(), markerContent.getContent()));
				}
            }
        }
    }

    @Override
    public List<MarkerContent> getAllMarkerContents() {
        // Drains what is left of the source, discarding those pieces; after a full stream() pass
        // the loop stops at once and the spans already gathered are returned.
        while (hasNext()) {
            next();
        }
        return new ArrayList<MarkerContent>(allMarkerContents);
    }
}
