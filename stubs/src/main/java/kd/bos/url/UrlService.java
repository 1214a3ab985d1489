// Stand-in of the host platform's UrlService: URLs built on the domain context URL setting.
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlService {

    /** System property holding the domain context URL. */
    public static final String DOMAIN_CONTEXT_URL = "domain.contextUrl";

    public static String getDomainContextUrl() {
        return System.getProperty(DOMAIN_CONTEXT_URL, "http://localhost:8080");
    }

    /** {@code <context url>/preview?path=<url-encoded file id>}. */
    public static String getAttachmentPreviewUrl(String fileId) {
        String base = getDomainContextUrl();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String path = fileId == null ? "" : URLEncoder.encode(fileId, StandardCharsets.UTF_8);
        return base + "/preview?path=" + path;
    }
}
