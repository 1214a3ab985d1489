/*
 * Turns a LineReader into a MessageStream: each line read is passed through resultConsumer,
 * returned by next, and appended to bufCollector. When the reader returns null or throws,
 * silentlyClose closes the closeable and puts the collected text into a BufferedMessageStream.
 * From then on, hasNext and next delegate to that buffer, and fetch returns its full text.
 */
package kd.bos.gptas.common.llm.stream;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.function.Function;

import kd.bos.gptas.api.llm.MessageStream;

public class IterMessageStream implements MessageStream, AutoCloseable {
    private final LineReader lineReader;
    private final AutoCloseable closeable;
    private boolean closed = false;
    private final Function<String, String> resultConsumer;
    private String nextLine = null;
    private BufferedMessageStream buf;
    private StringBuilder bufCollector = new StringBuilder(1024);

    public IterMessageStream(LineReader reader, AutoCloseable closeable, Function<String, String> resultConsumer) {
        this.lineReader = reader;
        this.closeable = closeable;
        this.resultConsumer = resultConsumer;
    }

    @Override
    public boolean hasNext() {
        if (buf != null) {
            return buf.hasNext();
        }
        if (nextLine != null) {
            return true; // 已经读取了一行，但还没有返回
        }
        try {
            // nextLine caches one read-ahead line, so repeated hasNext calls consume no extra
            // lines.
            nextLine = lineReader.read(); // 尝试读取下一行
            if (null == nextLine) {
                silentlyClose();
            }
            lineReader.readEmpty(); // 读取并丢弃行间的空内容
            return nextLine != null; // 返回是否读取到了新行
        } catch (Exception e) {
            silentlyClose();
            return false; // 出现异常时假设没有下一行
        }
    }

    @Override
    public String next() {
        if (buf != null) {
            return buf.next();
        }
        // next may be called without hasNext, in which case it reads ahead itself.
        if (nextLine == null && !hasNext()) {
            silentlyClose();
            throw new NoSuchElementException();
        }

        String lineToReturn = nextLine;
        nextLine = null; // 清除已返回的行
        String data = resultConsumer.apply(lineToReturn);
        // The collector keeps transformed text, not raw lines, e.g. pieces "Hel" and "lo" make
        // fetch return "Hello".
        bufCollector.append(data);
        return data;
    }

    private void silentlyClose() {
        if (!closed) {
            closed = true;
            this.buf = new BufferedMessageStream(this.bufCollector.toString());
            this.bufCollector = null;
            try {
                // Close failures are swallowed so that end of input or a read error still just
                // ends the stream.
                closeable.close();
            } catch (Exception e) {
                //ignore
            }
        }
    }

    public String fetch() {
        if (buf == null) {
            // Drains the remaining lines into the collector; pieces already returned by next are
            // in it. hasNext returns false only after silentlyClose has set buf.
            while (hasNext()) {
                next();
            }
        }
        return buf.fetch();
    }

    @Override
    public void close() throws IOException {
        // Like silentlyClose, this keeps the text returned so far for fetch, but it rethrows close
        // failures as IOException.
        if (!closed) {
            closed = true;
            this.buf = new BufferedMessageStream(this.bufCollector.toString());
            this.bufCollector = null;
            try {
                closeable.close();
            } catch (Exception e) {
                throw new IOException("Failed to close " + this.getClass().getSimpleName(), e); // 显式处理关闭异常
            }
        }
    }
}
