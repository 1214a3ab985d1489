// Replacement of a language model (none can be had here): replies with the input echoed back, streamed in pieces.
package stubs.llm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.gptas.common.llm.marker.MarkerAwareMessageStream;
import kd.bos.gptas.common.llm.stream.IterMessageStream;
import kd.bos.gptas.common.llm.stream.LineReader;

/**
 * The reply is the input itself. It comes as a server-sent event body, one {@code data: {"content": piece}}
 * line per piece of {@link #PIECE_LENGTH} characters, each followed by a blank line.
 */
public class EchoLLMService implements LLMService {

    private static final int PIECE_LENGTH = 6;

    private static final String DATA = "data: ";

    @Override
    public MessageStream llm(String input, Map<String, Object> customParams) {
        BufferedReader body = new BufferedReader(new StringReader(toEvents(input == null ? "" : input)));
        LineReader reader = new LineReader() {
            @Override
            public String read() throws IOException {
                return body.readLine();
            }

            @Override
            public String readEmpty() throws IOException {
                return body.readLine(); // the blank line that ends each event
            }
        };
        return new IterMessageStream(reader, body,
                line -> JSON.parseObject(line.substring(DATA.length())).getString("content"));
    }

    @Override
    public MarkedMessageStream markerAware(MessageStream messageStream, List<Marker> markers) {
        return new MarkerAwareMessageStream(messageStream, markers);
    }

    @Override
    public String syncLLM(String input, Map<String, Object> customParams) {
        return llm(input, customParams).fetch();
    }

    private static String toEvents(String reply) {
        StringBuilder events = new StringBuilder();
        int[] codePoints = reply.codePoints().toArray();
        for (int start = 0; start < codePoints.length; start += PIECE_LENGTH) {
            int count = Math.min(PIECE_LENGTH, codePoints.length - start);
            JSONObject event = new JSONObject();
            event.put("content", new String(codePoints, start, count));
            events.append(DATA).append(event.toJSONString()).append("\n\n");
        }
        return events.toString();
    }
}
