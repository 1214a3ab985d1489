/*
 * Checks the helpers for embedded frames. buildUrl stores the form configuration in the page cache
 * and builds a query whose account part depends on a per-tenant system property. buildImageUrl
 * prefixes the domain and may add a numeric query. sendFormActionByWS pushes actions to a page,
 * and the base64 helpers round-trip JSON with non-ASCII text. URLs are compared after their query
 * is URL-decoded.
 */
package kd.bos.gptas.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.url.UrlService;

import org.junit.jupiter.api.Test;

class IFrameUtilTest {

    /**
     * Stripping a trailing slash lets expected URLs be written as BASE + "/..." without a double
     * slash.
     */
    private static final String BASE = UrlService.getDomainContextUrl().replaceAll("/$", "");

    @Test
    void buildUrlAddsAccountOnlyWhenTheTenantSaysSo() {
        RequestContext ctx = new RequestContext();
        // A fresh tenant id means the system property set below cannot be left over from earlier
        // runs.
        ctx.setTenantId("t" + ID.genLongId());
        ctx.setAccountId("acct9");
        RequestContext.set(ctx);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_panel");

        String plain = IFrameUtil.buildUrl(480, parameter);
        // Once the property named after the tenant id plus "_svc_login_account_session" is "true",
        // buildUrl adds kdcdc with the account id.
        System.setProperty(ctx.getTenantId() + "_svc_login_account_session", "true");
        String withAccount = IFrameUtil.buildUrl(480, parameter);

        // the environment flag is matched by its form, is<name>UI=true
        String query = "byPageId=" + parameter.getPageId() + "&%sis\\w+UI=true&gaiIframeSize=(\\{.*})";
        assertTrue(decodedQuery(plain).matches(String.format(query, "")), plain);
        Matcher matcher = Pattern.compile(String.format(query, "kdcdc=acct9&")).matcher(decodedQuery(withAccount));
        assertTrue(matcher.matches(), withAccount);
        // Height comes from the argument 480, while width 350 and padding 0 do not depend on it.
        assertEquals(Map.of("width", 350, "height", 480, "padding", 0), JSON.parseObject(matcher.group(1)));
        // buildUrl leaves the form configuration in the page cache under the page id, with the
        // form id and showType IFrame.
        JSONObject config = JSON.parseObject(new PageCache(parameter.getPageId()).get("formconfig"));
        assertEquals("gai_panel", config.getString("formId"));
        assertEquals("IFrame", config.getString("showType"));
    }

    @Test
    void buildImageUrlAddsATimestampUnlessCached() {
        // A path with or without a leading slash gives one slash after the base; when the second
        // argument is false a numeric query is appended.
        assertEquals(BASE + "/images/a.png", IFrameUtil.buildImageUrl("images/a.png", true));
        assertTrue(IFrameUtil.buildImageUrl("/images/a.png", false).matches(BASE + "/images/a\\.png\\?\\d+"));
    }

    @Test
    void sendFormActionByWSPushesToTheRootPage() {
        String pageId = ID.genStringId();
        // One overload pushes a list of actions to a page id as a JSON array; the other, given
        // root and child views, pushes to the root page a message naming the child page.
        IFrameUtil.sendFormActionByWS(pageId, List.of(Map.of("a", "close")));
        IFormView root = new FormShowParameter().createViewForWebApi();
        root.initialize(new FormShowParameter());
        IFormView child = new FormShowParameter().createViewForWebApi();
        child.initialize(new FormShowParameter());
        IFrameUtil.sendFormActionByWS(root, child);

        assertEquals("[{\"a\":\"close\"}]", pushedTo(pageId).getContent());
        PushMessage viewMessage = pushedTo(root.getPageId());
        // The message built from the views goes out with range RootPage.
        assertEquals(PushMessageRange.RootPage, viewMessage.getRange());
        assertEquals(child.getPageId(), JSON.parseArray(viewMessage.getContent()).getJSONObject(0).getString("pageId"));
    }

    @Test
    void base64RoundTripsNonAscii() {
        Map<String, Object> obj = Map.of("问题", "知识库 ü €");
        // The map must come back equal, characters outside ASCII included.
        assertEquals(obj, JSON.parseObject(IFrameUtil.fromBase64(IFrameUtil.toBase64(obj))));
    }

    private static String decodedQuery(String url) {
        // Requires the base followed by "/?" and decodes the rest as UTF-8, so the patterns match
        // plain text.
        assertTrue(url.startsWith(BASE + "/?"), url);
        return URLDecoder.decode(url.substring(BASE.length() + 2), StandardCharsets.UTF_8);
    }

    private static PushMessage pushedTo(String pageId) {
        // Finds the first message pushed to the page; orElseThrow fails the test when none was
        // sent.
        return PushServiceHelper.getPushedMessages().stream()
            .filter(m -> pageId.equals(m.getPageId())).findFirst().orElseThrow();
    }
}
