/*
 * A null from read ends an IterMessageStream; readEmpty defaults to no-op.
 */
package kd.bos.gptas.common.llm.stream;

import java.io.IOException;

public interface LineReader {
    String read() throws IOException;

    default String readEmpty() throws IOException {
        return "";
    }
}
