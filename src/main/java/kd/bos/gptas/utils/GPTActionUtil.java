/*
 * Holds two helpers for the AI flow. parseObject and parseJson extract and parse the JSON object
 * found inside free text, retrying once after replacing Chinese curly quotes. startProcess looks
 * up a gai_process record by number and starts it through the remote GaiService, choosing between
 * two call forms of startProcessInSideBar.
 */
package kd.bos.gptas.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class GPTActionUtil {


	private static final Log logger = LogFactory.getLog(GPTActionUtil.class);

    public static JSONObject parseObject(String json) {
        return parseJson(json, JSON::parseObject);
    }

    /**
     * The caller's parseFunc decides the result type; parseObject passes JSON::parseObject to get
     * a JSONObject.
     */
    public static <T> T parseJson(String json, Function<String, T> parseFunc) {
        // The text must contain a '{' before a '}', otherwise the substring below throws; for
        // example, Answer: {"a":1} ok is trimmed to {"a":1}.
        int start = json.indexOf("{");
        int end = json.lastIndexOf("}");
        //只保留第一个{到最后一个}之间的内容

        json = json.substring(start, end + 1);
        //去除不换行空格和全角空格
        json = json.replaceAll("\\u00A0+", "")
                .replaceAll("\\u3000+", "");
        try {
            // A failure here is logged with the parser feature flags, and the text is then retried
            // with curly quotes replaced; an exception from the second attempt reaches the caller.
            return parseFunc.apply(json);
        } catch (Exception ex) {
            logger.error("GPTMockUtil.parseObject", ex);
            logger.error("GPTMockUtil.parseObject :DEFAULT_PARSER_FEATURE 989 {}", JSON.DEFAULT_PARSER_FEATURE);

            //把中文格式的双引号替换为英文双引号
            if (json.contains("“")) {
                // Both the opening and the closing curly quote become a plain double quote, so a
                // quoted key written with them becomes valid JSON.
                json = json.replaceAll("“", "\"");
            }
            if (json.contains("”")) {
                json = json.replaceAll("”","\"");
            }
            //再parse一次吧
            return parseFunc.apply(json);
        }
    }

    public static void startProcess(String processNumber,String rootPageId,String input){
        QFilter[] filters = {new QFilter("number", "=", processNumber)};
        // Read through the cache by the unique number field; a missing process is logged and
        // raised as KDBizException.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("gai_process", filters);
        if (obj == null) {
            String msg = String.format("GaiService.startProcessInSideBar error, %s process not exists.", processNumber);
            logger.error(msg);
            throw new KDBizException(msg);
        }
        long processId = obj.getLong("id");
        Map<String, String> startParams = new HashMap<>();
        startParams.put("input", input);
        try {
            // The first attempt passes input as a fourth argument as well as inside startParams.
            DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "startProcessInSideBar", new Object[]{processId,rootPageId, startParams, input} );
        }
        catch(RuntimeException ex) {
            // The cause chain is walked because the NoSuchMethodException arrives wrapped in the
            // RuntimeException.
            Throwable temp = ex.getCause();
            while(temp != null) {
                //找不到带input参数的方法时，改用不带最后一个参数的方法
                if(temp instanceof NoSuchMethodException) {
                    // The three-argument form still delivers the input through startParams.
                    DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "startProcessInSideBar", new Object[]{processId,rootPageId, startParams}  );
                    break;
                }
                temp = temp.getCause();
            }
            //不是找不到方法的异常，原样抛出
            if(temp == null) {
                // The loop reaches null only when no NoSuchMethodException was found in the chain.
                throw ex;
            }
        }
    }

}
