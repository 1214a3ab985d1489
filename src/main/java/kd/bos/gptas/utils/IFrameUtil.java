/*
 * Builds iframe URLs and image URLs against the current domain context, pushes form actions to a
 * root page over the push service, and converts objects to and from URL-safe Base64 JSON. buildUrl
 * has a side effect: it switches the parameter's show type to IFrame and writes the form config
 * into the page cache under the parameter's page id. The URL it returns carries only that page id
 * plus a few flags.
 */
package kd.bos.gptas.utils;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.url.UrlService;

public class IFrameUtil {

  // 拼接URL，统一处理URL编码逻辑
  public static String buildUrl(int height, FormShowParameter formShowParameter) {
    // 定义期望的宽高
    int width = 350;
    // Width is fixed at 350 while the caller supplies the height; the map is sent as JSON in
    // gaiIframeSize.
    Map<String, Object> mapSize = new HashMap<>();
    mapSize.put("width", width);
    mapSize.put("height", height);
    mapSize.put("padding", 0);

    // 需要编码的开始
    try {
      String domainContextUrl = UrlService.getDomainContextUrl();

      // Ensures exactly one slash sits between the context path and the query.
      if (!domainContextUrl.endsWith("/")) {
        domainContextUrl = domainContextUrl + "/"; // 确保URL以斜杠结尾
      }

      // 根据环境拼接当前页面的URL，确保BOS能够识别这是一个Iframe的展现方式。
      formShowParameter.getOpenStyle().setShowType(ShowType.IFrame);
      // The URL carries only byPageId, so the form config is stored in the cache of that page id
      // for the page to find it.
      PageCache pageCache = new PageCache(formShowParameter.getPageId());
      Map<String, Object> formConfig = FormConfigFactory.createConfig(formShowParameter);
      pageCache.put("formconfig", SerializationUtils.toJsonString(formConfig));
      // 接下来这些信息自己拼。
      String url = "byPageId=" + formShowParameter.getPageId();
      RequestContext requestContext = RequestContext.get();
      // Boolean.parseBoolean yields false for a missing property, so kdcdc is added only when the
      // tenant value reads true.
      boolean svcLoginAccountSession =  Boolean.parseBoolean(kd.bos.session.SystemPropertyUtils.getProptyByTenant("svc_login_account_session",requestContext.getTenantId())) ;
      if(svcLoginAccountSession) {
        url += "&kdcdc=" + requestContext.getAccountId();
      }
      //补充参数
      //1. 方便组件了解自己运行在什么环境下。
      url += "&isCosmicUI=true";
      //2. 方便组件获知组件自己的期望高宽。
      url += "&gaiIframeSize=" + SerializationUtils.toJsonString(mapSize);

      // 完整的URL，包括协议、主机名和路径
      return domainContextUrl + "?" + URLEncoder.encode(url, "UTF-8"); // 对URL进行编码
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported, so this wrapper exists only to satisfy the checked exception.
      throw new RuntimeException(e);
    }
  }

  // 构建图片链接
  public static String buildImageUrl(String relativeUrl,boolean isLoadCache) {

    // 获取域名和上下文路径
    String domainContextUrl = UrlService.getDomainContextUrl();
    // 确保上下文路径不以斜杠结尾，以便后续拼接
    if(domainContextUrl.endsWith("/")){
      // Drops a trailing slash so that joining with the leading slash below gives a single one.
      domainContextUrl = domainContextUrl.substring(0,domainContextUrl.length() - 1);
    }
    // 确保相对URL以斜杠开头
    if (!relativeUrl.startsWith("/")) {
      relativeUrl = "/" + relativeUrl;
    }
    // Returns the plain URL when caching is allowed; otherwise a "?" plus the current millisecond
    // time is appended so each call yields a distinct URL.
    if(isLoadCache){
      return domainContextUrl + relativeUrl;
    }
    // 生成时间戳，避免读取缓存
    long timestamp = new Date().getTime();

    // 拼接最终的图片链接，包括协议、主机名和图片路径
    return domainContextUrl + relativeUrl + "?"+timestamp;
  }

  // 通过推送消息把动作发送到根页面
  public static void sendFormActionByWS(String pageId, List<Object> acts) {
    // The actions are serialized as a JSON array and pushed to the root page identified by pageId.
    PushMessage message = new PushMessage(PushMessageRange.RootPage, pageId, JSON.toJSONString(acts));
    PushServiceHelper.push(message);
  }
  public static void sendFormActionByWS(IFormView rootView, IFormView formView) {
    // The root view first takes formView's actions, then its collected action result is pushed to
    // the root page.
    rootView.sendFormAction(formView);
    PushMessage message = new PushMessage(PushMessageRange.RootPage, rootView.getPageId(), JSON.toJSONString(rootView.getActionResult()));
    PushServiceHelper.push(message);
  }

  // 把一个对象，序列化后进行Base64编码，最后返回base64String
  public static String toBase64(Object o){
    // Uses the URL-safe alphabet, so fromBase64 must decode it with the URL decoder as well.
    return Base64.getUrlEncoder().encodeToString(SerializationUtils.toJsonString(o).getBytes(StandardCharsets.UTF_8));
  }
  public static String fromBase64(String o){
    // Returns the JSON text, not an object; the caller deserializes it.
    return new String(Base64.getUrlDecoder().decode(o.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
  }

}
