/*
 * Shared groundwork for the vector task cache stores: one static distributed cache named
 * "vectortask", plus helpers that build per-account keys, validate input and turn chunks into
 * pending status records. Subclasses read and write task JSON and chunk hashes through these
 * helpers, so every key depends on the account id of the current request context.
 */
package kd.bos.gptas.common.vectortask.storage;

import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorTask;
import kd.bos.gptas.api.vector.VectorTaskItem;

public abstract class AbstractVectorTaskStorage {

    /**
     * Static, so all storage instances share the same cache handle.
     */
    protected static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("vectortask", new DistributeCacheHAPolicy(true, true));

    private static final String TASK_KEY_PREFIX = "vector:tasks:";
    private static final String CHUNK_KEY_PREFIX = "vector:chunks:";

    /**
     * The chunk id is stored as text, so a chunk with id 42 gets chunkId "42"; every new item
     * starts as PENDING, stamped with the current time.
     */
    protected VectorTaskItem createInitialChunkStatus(Chunk chunk) {
        return new VectorTaskItem.Builder()
                .chunkId(String.valueOf(chunk.getId()))
                .status(VectorTaskItem.VectorTaskItemStatus.PENDING)
                .updateTime(System.currentTimeMillis())
                .build();
    }

    /**
     * Prefixing the account id keeps accounts apart: account "100" and task "t1" give
     * "100vector:tasks:t1".
     */
    protected String getTaskKey(String taskId) {
        return RequestContext.get().getAccountId() + TASK_KEY_PREFIX + taskId;
    }

    protected String getChunkKey(String taskId) {
        return RequestContext.get().getAccountId() + CHUNK_KEY_PREFIX + taskId;
    }

    protected void validateTask(VectorTask task) {
        if (task == null || task.getTaskId() == null || task.getTaskId().isEmpty()) {
            throw new IllegalArgumentException("Invalid task or taskId");
        }
    }

    protected void validateChunksAndStatus(List<Chunk> chunks, VectorTaskItem.VectorTaskItemStatus status) {
        if (chunks == null || chunks.isEmpty()) {
            throw new IllegalArgumentException("Chunks cannot be null or empty");
        }
        if (status == null) {
            throw new IllegalArgumentException("Status cannot be null");
        }
    }

    /**
     * Ids come out in list order, and duplicates are kept.
     */
    protected String[] getChunkIds(List<Chunk> chunks) {
        return chunks.stream()
                .map(chunk -> String.valueOf(chunk.getId()))
                .toArray(String[]::new);
    }

    private static String getAccountId() {
        return RequestContext.get().getAccountId();
    }
}
