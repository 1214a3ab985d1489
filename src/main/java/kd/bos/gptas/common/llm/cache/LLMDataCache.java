/*
 * Keeps per-request LLM state in a distributed cache: a field map stored under a request key, a
 * task-to-request index, and a list of LLM data chunks under the task key. Callers find a request
 * through getByTaskId and change the local map, and must call persist for map changes to reach the
 * cache; release either persists, for external requests, or deletes every related key.
 */
package kd.bos.gptas.common.llm.cache;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;

public class LLMDataCache {

    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));

    private static final int CACHE_TIMEOUT = 3600; // 1小时

    private final Map<String, String> mapCache;

    private final String reqId;

    public LLMDataCache(String reqId) {
        this.reqId = reqId;
        // Map fields live under "<acct>.qacallback.req.<reqId>", while the task index lives under
        // "<acct>.qacallback.<taskId>".
        this.mapCache = cache.getAll(getReqRegionKey(reqId));
    }

    public static LLMDataCache getByTaskId(String taskId) {
        // A blank or missing index entry yields null rather than an empty cache object.
        String reqId = cache.get(getRegionKey(taskId));
        if (StringUtils.isNotBlank(reqId)){
            return new LLMDataCache(reqId);
        }else {
            return null;
        }

    }

    public void release() {
        if(isExternal()) {
            persist();
        }else{
            // 清除所有相关缓存
            cache.remove(getRegionKey(getTaskId()));
            cache.remove(getReqRegionKey(reqId));
            cache.remove(getRegionKey(getTaskId()) + ".llmdata");
            cache.remove(getRegionKey(getTaskId()) + ".reserve");
            cache.remove(getRegionKey(getTaskId()) + ".llmreflist");
        }

    }

    public LLMDataCache persist() {
        // Only this put passes CACHE_TIMEOUT; the task index written in setTaskId uses the cache's
        // default expiry.
        cache.put(getReqRegionKey(reqId), this.mapCache, CACHE_TIMEOUT);
        return this;
    }

    /**
     * 检查是否需要停止
     * @return 是否应该停止处理
     */
    public boolean isStop() {
        return mapCache.get("stop") != null &&"true".equals(mapCache.get("stop"));
    }

    private static String getRegionKey(String taskId) {
        return CacheKeyUtil.getAcctId() + ".qacallback." + taskId;
    }
    private static String getReqRegionKey(String reqId) {
        return CacheKeyUtil.getAcctId() + ".qacallback.req." + reqId;
    }

    public String getTaskId() {
        return mapCache.get("taskid");
    }

    public LLMDataCache setTaskId(String taskId){
        mapCache.put("taskid", taskId);
        // The index reaches the cache at once, while the taskid field stays local until persist is
        // called.
        cache.put(getRegionKey(taskId), reqId);
        return this;
    }

    public String popLLMData(){
        String key = getRegionKey(getTaskId()) + ".llmdata";
        // Element 0 is read and then removed, so the list is consumed from the front; null means
        // nothing is queued.
        String s = cache.getListObject(key, 0);
        if (s == null){
            return null;
        }else{
            cache.removeListObject(key, 0);
            return s;
        }
    }

    public void pushLLMData(String value){
        String key = getRegionKey(getTaskId()) + ".llmdata";
        cache.addList(key, new String[]{value});
    }

    public boolean isExternal(){
        return mapCache.containsKey("external");
    }
}
