/*
 * Entry point for vector tasks: submit records a new task and its chunks in VectorTaskStorage,
 * registers a per-task callback, and hands the chunks to a VectorBatchProcessor that embeds and
 * stores them asynchronously. The processor reads the callback and the shared lock object back
 * from this manager while batches finish, and the lock serializes its task status updates. The
 * static methods read task state from a fresh storage instance, so progress can be checked without
 * the manager that started the task.
 */
package kd.bos.gptas.common.vectortask;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorTask;
import kd.bos.gptas.api.vector.VectorTaskItem;
import kd.bos.gptas.common.VectorStorePlugin;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.gptas.common.vectortask.processor.VectorBatchProcessor;
import kd.bos.gptas.common.vectortask.storage.VectorTaskStorage;
import kd.bos.id.ID;

public class VectorTaskManager {

    /**
     * Shared with the processor, so both read and write the same task records.
     */
    private final VectorTaskStorage vectorTaskStorage = new VectorTaskStorage();

    /**
     * 锁对象，用于保证向量任务处理的线程安全
     */
    protected final Object taskLock;

    private final VectorBatchProcessor processor;

    /**
     * Keyed by task id and synchronized, since batch threads read it while other submits add
     * entries.
     */
    private final Map<String, Consumer<List<Chunk>>> chunkResultCallbacks = Collections.synchronizedMap(new HashMap<>());

    public VectorTaskManager(EmbeddingService embeddingService, VectorStoreService vectorStoreService, List<VectorStorePlugin> vectorStorePluginList){
        // The processor receives this manager so that, while running, it can fetch the lock and
        // per-task callbacks.
        this.processor = new VectorBatchProcessor(this, embeddingService, vectorStoreService, vectorTaskStorage, vectorStorePluginList);
        this.taskLock = new Object();
    }

    /**
     * 提交一个新的向量任务并启动处理
     */
    public String submit(List<Chunk> chunks, Consumer<List<Chunk>> resultCallback) {
        // The generated id keys the task record, its chunk items and the callback entry.
        String taskId = ID.genStringId();
        VectorTask vectorTask = new VectorTask();
        vectorTask.setTaskId(taskId);
        vectorTask.setStatus(VectorTask.VectorTaskStatus.INIT);
        // The total recorded here is what the final status check compares the success count
        // against.
        vectorTask.setTotalChunkCount(chunks.size());
        vectorTaskStorage.saveVectorTask(vectorTask);
        vectorTaskStorage.saveVectorTaskChunks(taskId, chunks);
        // Each task keeps its own callback, so a later submit does not take the batches of earlier
        // tasks that are still running.
        this.chunkResultCallbacks.put(taskId, resultCallback);
        // 启动向量任务处理器
        processor.process(taskId, chunks);
        // Returns as soon as processing is scheduled; the task status must be polled through
        // getVectorTask to see completion.
        return taskId;
    }
    
    /**
     * 获取向量任务
     */
    public static VectorTask getVectorTask(String taskId) {
        // Uses a new storage instance, so it reads whatever was persisted by any manager.
        return new VectorTaskStorage().getVectorTaskInfo(taskId);
    }

    /**
     * 获取失败的向量任务块列表
     */
    public static List<VectorTaskItem> getFailedVectorTaskChunks(String taskId) {
        List<VectorTaskItem> vectorTaskItems = new VectorTaskStorage().getVectorTaskChunks(taskId);
        // Anything not SUCCESS counts as failed here, including items still INIT or PROCESSING.
        return vectorTaskItems.stream().filter(vectorTaskChunk -> vectorTaskChunk.getStatus() != VectorTaskItem.VectorTaskItemStatus.SUCCESS).collect(Collectors.toList());
    }


    public Consumer<List<Chunk>> getChunkResultCallback(String taskId) {
        return chunkResultCallbacks.get(taskId);
    }

    public Object getTaskLock() {
        return taskLock;
    }
}
