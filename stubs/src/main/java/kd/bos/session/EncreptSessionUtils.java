// Stand-in of the host platform's EncreptSessionUtils: adds the current session to a URL, in plain text.
package kd.bos.session;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.context.RequestContext;

public class EncreptSessionUtils {

    /**
     * Appends {@code session=<global session id>} of the current RequestContext with {@code ?} or {@code &};
     * the URL is returned unchanged when it is null or there is no context or session id.
     */
    public static String encryptSession(String url) {
        RequestContext context = RequestContext.get();
        if (url == null || context == null || context.getGlobalSessionId() == null
                || context.getGlobalSessionId().isEmpty()) {
            return url;
        }
        String separator = url.contains("?") ? "&" : "?";
        return url + separator + "session=" + URLEncoder.encode(context.getGlobalSessionId(), StandardCharsets.UTF_8);
    }
}
