/*
 * Serves chunks from a queue: next polls and removes the head, and fetch concatenates all
 * remaining chunks, returning "" when the queue is already empty.
 */
package kd.bos.gptas.common.llm.marker;

import java.util.Queue;

import kd.bos.gptas.api.llm.MessageStream;

/**
 * 简单的消息流实现
 * 
 */
class SimpleMessageStream implements MessageStream{
    private final Queue<String> messages;


    public SimpleMessageStream(Queue<String> messages) {
        this.messages = messages;
    }

    @Override
    public boolean hasNext() {
        return !messages.isEmpty();
    }

    @Override
    public String next() {
        return messages.poll();
    }

    public String fetch() {
        StringBuilder result = new StringBuilder();
        while (hasNext()) {
            result.append(next());
        }
        return result.toString();
    }
}
