/*
 * Presents one fixed message as a single-element MessageStream: hasNext reports true once and
 * marks it consumed, while next, fetch and toString return the message whenever called.
 */
package kd.bos.gptas.common.llm.stream;

import kd.bos.gptas.api.llm.MessageStream;

public class BufferedMessageStream implements MessageStream {
    private final String message;
    private boolean consumed = false;

    public BufferedMessageStream(String message) {
        this.message = message;
    }

    @Override
    public boolean hasNext() {
        if (consumed) {
            return false;
        }
        consumed = true;
        return true;
    }

    @Override
    public String next() {
        return message;
    }

    public String fetch() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
