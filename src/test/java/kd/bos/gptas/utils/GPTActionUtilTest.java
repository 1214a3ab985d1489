/*
 * Checks two helpers. parseObject pulls a JSON object out of surrounding model prose. startProcess
 * starts the saved process with the given number for a page, passing the input along, and rejects
 * a number with no saved process.
 */
package kd.bos.gptas.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.stub.GaiService;

import org.junit.jupiter.api.Test;

class GPTActionUtilTest {

    @Test
    void parseObjectDropsProseAndMendsCurlyQuotes() {
        // Leading and trailing prose, including a non-breaking space, is dropped while the nested
        // object and array survive.
        JSONObject obj = GPTActionUtil.parseObject("Sure:\n{\"a\": {\"b\": [1, 2]}}\u00A0 Done.");
        assertEquals(2, obj.getJSONObject("a").getJSONArray("b").getIntValue(1));
        // Curly quotes around keys and values are read as plain JSON quotes.
        assertEquals("张三", GPTActionUtil.parseObject("好的 {“name”: “张三”}").getString("name"));
    }

    @Test
    void startProcessStartsTheNumberedProcess() {
        String number = "proc-" + ID.genLongId();
        // The process is saved first so startProcess can find it by number and its id can be
        // compared with the started one.
        DynamicObject process = EntityMetadataCache.getDataEntityType("gai_process").createInstance();
        process.set("number", number);
        OperationServiceHelper.executeOperate("save", "gai_process", new DynamicObject[]{process}, OperateOption.create());
        String pageId = ID.genStringId();

        GPTActionUtil.startProcess(number, pageId, "hello");

        // The started process is picked out by its root page id, which is new in each run.
        GaiService.StartedProcess started = GaiService.getStartedProcesses().stream()
            .filter(p -> pageId.equals(p.rootPageId())).findFirst().orElseThrow();
        assertEquals(process.getLong("id"), started.processId());
        assertEquals("hello", started.input());
        assertEquals("hello", started.params().get("input"));
        // Appending "x" gives a number no process was saved under, which must raise
        // KDBizException.
        assertThrows(KDBizException.class, () -> GPTActionUtil.startProcess(number + "x", pageId, "hello"));
    }
}
