/*
 * Checks the task-linked request cache. A request is persisted under a task id and can then be
 * found again by that task. It carries a first-in first-out data queue and a stop flag. Once
 * released, it leaves nothing behind. Before each test a fresh account is bound to the request
 * context, and the cache key at the second test is prefixed with that account id.
 */
package kd.bos.gptas.common.llm.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.context.RequestContext;
import kd.bos.id.ID;

class LLMDataCacheTest {

    @BeforeEach
    void setContext() {
        RequestContext context = new RequestContext();
        // The random account id makes every account-prefixed key differ from test to test.
        context.setAccountId("acct" + ID.genStringId());
        RequestContext.set(context);
    }

    @Test
    void taskLinksToPersistedRequestWithFifoDataAndIsReleased() {
        String reqId = ID.genStringId();
        String taskId = ID.genStringId();
        new LLMDataCache(reqId).setTaskId(taskId).persist();

        LLMDataCache found = LLMDataCache.getByTaskId(taskId);
        assertEquals(taskId, found.getTaskId());
        assertFalse(found.isStop());
        found.pushLLMData("first");
        found.pushLLMData("second");
        assertEquals("first", found.popLLMData());
        assertEquals("second", found.popLLMData());
        assertNull(found.popLLMData());

        // Data still queued at release must not survive it: a cache rebuilt later for the same
        // request and task pops null.
        found.pushLLMData("left over");
        found.release();
        assertNull(LLMDataCache.getByTaskId(taskId));
        // A cache rebuilt from the same request id has no task id, so release also dropped the
        // link between task and request.
        LLMDataCache afterRelease = new LLMDataCache(reqId);
        assertNull(afterRelease.getTaskId());
        assertNull(afterRelease.setTaskId(taskId).popLLMData());
    }

    @Test
    void stopFieldInTheRequestMapStopsAndUnknownTaskGivesNull() {
        String reqId = ID.genStringId();
        String taskId = ID.genStringId();
        new LLMDataCache(reqId).setTaskId(taskId).persist();
        // The request's map lives under <account>.qacallback.req.<reqId> in the null region;
        // merging the field stop=true into it must make isStop report true for the linked task.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true))
                .put(RequestContext.get().getAccountId() + ".qacallback.req." + reqId, Map.of("stop", "true"));

        assertTrue(LLMDataCache.getByTaskId(taskId).isStop());
        // A task id that was never persisted gives null, not an empty cache.
        assertNull(LLMDataCache.getByTaskId(ID.genStringId()));
    }
}
