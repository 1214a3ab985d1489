/*
 * Keeps vector task state in the shared cache: a task is one JSON string under its task key, and
 * its chunks form a hash of chunk id to item JSON under the chunk key. saveVectorTaskChunks seeds
 * every chunk as pending. The item update methods then read the named chunks, change them and
 * write them back. The task update methods reload the task, change its status or counters and save
 * it again under a caller-supplied lock, and readers parse the JSON back with fastjson.
 */
package kd.bos.gptas.common.vectortask.storage;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorTask;
import kd.bos.gptas.api.vector.VectorTaskItem;

public class VectorTaskStorage extends AbstractVectorTaskStorage{
    // 存VectorTask
    public void saveVectorTask(VectorTask task) {
        validateTask(task);
        // Overwrites any stored task with the same id in full.
        cache.put(getTaskKey(task.getTaskId()), JSON.toJSONString(task));
    }

    // 更新VectorTask状态
    public void updateVectorTaskStatus(String taskId, VectorTask.VectorTaskStatus status, Object taskLock) {
        // Read, change and save run as one step only among callers that pass the same lock object;
        // the lock does not reach other JVMs.
        synchronized (taskLock) {
            VectorTask task = Optional.ofNullable(getVectorTaskInfo(taskId))
                    .orElseThrow(() -> new IllegalArgumentException("Task not found: " + taskId));
            task.setStatus(status);
            task.setUpdateTime(System.currentTimeMillis());
            saveVectorTask(task);
        }
    }

    // 存VectorTaskChunks
    public void saveVectorTaskChunks(String taskId, List<Chunk> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            throw new IllegalArgumentException("Chunks cannot be null or empty");
        }

        // When two chunks share an id the later one wins, so the hash holds one pending item per
        // distinct id.
        Map<String, String> chunkStatusMap = chunks.stream()
                .collect(Collectors.toMap(
                        chunk -> String.valueOf(chunk.getId()),
                        chunk -> JSON.toJSONString(createInitialChunkStatus(chunk)),
                        (existing, replacement) -> replacement
                ));

        cache.put(getChunkKey(taskId), chunkStatusMap);
    }

    // 更新VectorTaskChunk状态
    public void updateVectorTaskItemStatus(String taskId, List<Chunk> chunks, VectorTaskItem.VectorTaskItemStatus status) {
        validateChunksAndStatus(chunks, status);

        String chunksKey = getChunkKey(taskId);
        String[] chunkIds = getChunkIds(chunks);

        // Reads only the fields named by chunkIds, not the whole hash.
        List<String> chunkStates = cache.get(chunksKey, chunkIds);

        Map<String, String> updates = processChunkUpdates(chunkStates, status);
        cache.put(chunksKey, updates);
    }

    /**
     * peek sets the new status and time on each parsed item before it is serialised again;
     * duplicate chunk ids make toMap throw IllegalStateException because no merge rule is given.
     */
    private Map<String, String> processChunkUpdates(List<String> chunkStates, VectorTaskItem.VectorTaskItemStatus status) {
        return chunkStates.stream()
                .map(state -> JSON.parseObject(state, VectorTaskItem.class))
                .peek(item -> {
                    item.setStatus(status);
                    item.setUpdateTime(System.currentTimeMillis());
                })
                .collect(Collectors.toMap(
                        VectorTaskItem::getChunkId,
                        JSON::toJSONString
                ));
    }

    // 更新VectorTaskChunk错误
    public void updateVectorTaskItemError(String taskId, List<Chunk> chunks, String traceId) {
        String chunksKey = getChunkKey(taskId);

        String[] chunkIds = chunks.stream()
                .map(chunk -> String.valueOf(chunk.getId()))
                .toArray(String[]::new);

        List<String> chunkStatesArr = cache.get(chunksKey, chunkIds);

        List<VectorTaskItem> vectorTaskItems = chunkStatesArr.stream()
                .map(chunkStateStr -> JSON.parseObject(chunkStateStr, VectorTaskItem.class))
                .collect(Collectors.toList());

        // Only the trace id changes; status and update time keep their stored values.
        vectorTaskItems.forEach(vectorTaskChunk -> vectorTaskChunk.setTraceId(traceId));

        Map<String, String> chunkStatusMap = vectorTaskItems.stream()
                .collect(Collectors.toMap(
                        VectorTaskItem::getChunkId,
                        JSON::toJSONString
                ));

        cache.put(chunksKey, chunkStatusMap);
    }

    // 更新VectorTaskChunk计数
    public void updateTaskProcessed(String taskId, int successCount, int failedCount, int completedCount, Object taskLock) {
        synchronized (taskLock) {
            VectorTask task = Optional.ofNullable(getVectorTaskInfo(taskId))
                    .orElseThrow(() -> new IllegalArgumentException("Task not found: " + taskId));

            // Counts are added, not replaced: a stored success count of 3 plus a successCount of 2
            // saves 5.
            task.setSuccessChunkCount(task.getSuccessChunkCount() + successCount);  // 记录成功块数量
            task.setFailedChunkCount(task.getFailedChunkCount() + failedCount);   // 记录失败块数量
            task.setCompletedChunkCount(task.getCompletedChunkCount() + completedCount); // 记录已完成块数量
            task.setUpdateTime(System.currentTimeMillis());

            saveVectorTask(task);
        }
    }

    // 获取VectorTask
    public VectorTask getVectorTaskInfo(String taskId) {
        String taskJson = cache.get(getTaskKey(taskId));
        // Returns null rather than throwing when the key is absent, and the update methods turn
        // that null into "Task not found".
        return Optional.ofNullable(taskJson)
                .map(json -> JSON.parseObject(json, VectorTask.class))
                .orElse(null);
    }

    // 获取VectorTaskChunk
    public List<VectorTaskItem> getVectorTaskChunks(String taskId) {
        // Parses every stored value, so the list holds one item per chunk id in the hash.
        Map<String, String> chunkMap = cache.getAll(getChunkKey(taskId));
        return chunkMap.values().stream()
                .map(json -> JSON.parseObject(json, VectorTaskItem.class))
                .collect(Collectors.toList());
    }
}
