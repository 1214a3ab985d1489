package kd.bos.gptas.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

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

    private static final String BASE = UrlService.getDomainContextUrl().replaceAll("/$", "");

    @Test
    void buildUrlAddsAccountOnlyWhenTheTenantSaysSo() {
        RequestContext ctx = new RequestContext();
        ctx.setTenantId("t" + ID.genLongId());
        ctx.setAccountId("acct9");
        RequestContext.set(ctx);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_panel");

        String plain = IFrameUtil.buildUrl(480, parameter);
        System.setProperty(ctx.getTenantId() + "_svc_login_account_session", "true");
        String withAccount = IFrameUtil.buildUrl(480, parameter);

        assertTrue(plain.startsWith(BASE + "/?byPageId%3D" + parameter.getPageId() + "%26isCosmicUI%3Dtrue%26"), plain);
        String query = URLDecoder.decode(withAccount.substring(BASE.length() + 2), StandardCharsets.UTF_8);
        String prefix = "byPageId=" + parameter.getPageId() + "&kdcdc=acct9&isCosmicUI=true&gaiIframeSize=";
        assertTrue(query.startsWith(prefix), query);
        assertEquals(Map.of("width", 350, "height", 480, "padding", 0), JSON.parseObject(query.substring(prefix.length())));
        JSONObject config = JSON.parseObject(new PageCache(parameter.getPageId()).get("formconfig"));
        assertEquals("gai_panel", config.getString("formId"));
        assertEquals("IFrame", config.getString("showType"));
    }

    @Test
    void buildImageUrlAddsATimestampUnlessCached() {
        assertEquals(BASE + "/images/a.png", IFrameUtil.buildImageUrl("images/a.png", true));
        assertTrue(IFrameUtil.buildImageUrl("/images/a.png", false).matches(BASE + "/images/a\\.png\\?\\d+"));
    }

    @Test
    void sendFormActionByWSPushesToTheRootPage() {
        String pageId = ID.genStringId();
        IFrameUtil.sendFormActionByWS(pageId, List.of(Map.of("a", "close")));
        IFormView root = new FormShowParameter().createViewForWebApi();
        root.initialize(new FormShowParameter());
        IFormView child = new FormShowParameter().createViewForWebApi();
        child.initialize(new FormShowParameter());
        IFrameUtil.sendFormActionByWS(root, child);

        assertEquals("[{\"a\":\"close\"}]", pushedTo(pageId).getContent());
        PushMessage viewMessage = pushedTo(root.getPageId());
        assertEquals(PushMessageRange.RootPage, viewMessage.getRange());
        assertEquals(child.getPageId(), JSON.parseArray(viewMessage.getContent()).getJSONObject(0).getString("pageId"));
    }

    @Test
    void base64RoundTripsNonAscii() {
        Map<String, Object> obj = Map.of("问题", "知识库 ü €");
        String encoded = IFrameUtil.toBase64(obj);
        assertFalse(encoded.contains("知"));
        assertEquals(obj, JSON.parseObject(IFrameUtil.fromBase64(encoded)));
    }

    private static PushMessage pushedTo(String pageId) {
        return PushServiceHelper.getPushedMessages().stream()
            .filter(m -> pageId.equals(m.getPageId())).findFirst().orElseThrow();
    }
}
