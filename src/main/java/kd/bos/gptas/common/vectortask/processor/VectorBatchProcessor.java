/*
 * Runs a vector task off the caller's thread: it marks the task PROCESSING, cuts the chunks into
 * batches of a tenant-configurable size, and embeds and stores each batch in parallel on a shared
 * pool. Each batch records its success and failure counts and item statuses in VectorTaskStorage,
 * and its successful chunks are passed to the manager's callback for that task. After every batch
 * ends, the final task status is derived from the stored counts. Task-level status updates go
 * through the manager's lock object, so concurrent batches of one task do not interleave them.
 */
package kd.bos.gptas.common.vectortask.processor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorTask;
import kd.bos.gptas.api.vector.VectorTaskItem;
import kd.bos.gptas.common.VectorStorePlugin;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.gptas.common.vectortask.VectorTaskManager;
import kd.bos.gptas.common.vectortask.storage.VectorTaskStorage;
import kd.bos.gptas.utils.SystemPropertyUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.Pair;

/**
 * 向量批处理器
 */
public class VectorBatchProcessor {

    protected static Log logger = LogFactory.getLog(VectorBatchProcessor.class);

    /**
     * Static, so every processor instance shares it; both the outer task runnable and its batch
     * runnables run here, with the outer one blocked in join while the batches execute.
     */
    private static final ExecutorService customThreadPool = ThreadPools.newCachedExecutorService("VectorBatchProcessor", 20, 50);

    /**
     * Fallback batch size, and also the initial capacity of the list built before storing.
     */
    private static final int BATCH_SPLIT_SIZE = 16;

    //单次嵌入的最大文本数，默认16，即BATCH_SPLIT_SIZE
    // 可修改系统参数值VECTOR_BATCH_SPLIT_SIZE,修改该嵌入模型支持的最大拼接文本段数
    private int getBatchSplitSize(){
        // Read per tenant from the current request context each time a task is split, so a change
        // applies to later tasks.
        return SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(), "VECTOR_BATCH_SPLIT_SIZE", BATCH_SPLIT_SIZE);
    }

    // 向量任务管理器引用
    private final VectorTaskManager vectorTaskManager;

    // 向量嵌入服务
    protected final EmbeddingService embeddingService;

    // 向量存储服务
    protected final VectorStoreService vectorStoreService;

    // 向量任务存储服务
    private final VectorTaskStorage vectorTaskStorage;

    private final List<VectorStorePlugin> vectorStorePlugins;

    public VectorBatchProcessor(VectorTaskManager vectorTaskManager, EmbeddingService embeddingService, VectorStoreService vectorStoreService, VectorTaskStorage vectorTaskStorage, List<VectorStorePlugin> vectorStorePlugins) {
        this.vectorTaskManager = vectorTaskManager;
        this.embeddingService = embeddingService;
        this.vectorStoreService = vectorStoreService;
        this.vectorTaskStorage = vectorTaskStorage;
        this.vectorStorePlugins = vectorStorePlugins;
    }

    /**
     * 处理向量任务
     */
    public CompletableFuture<Void> process(final String taskId, List<Chunk> chunks) {
        // The returned future completes when all batches and the final status update are done, or
        // exceptionally if processing fails.
        return CompletableFuture.runAsync(() -> {
            try {
                // The batch join and the final status update run after this log line.
                logger.info("Vector task {} processing started", taskId);

                // 更新向量任务状态为正在处理
                vectorTaskStorage.updateVectorTaskStatus(taskId, VectorTask.VectorTaskStatus.PROCESSING, vectorTaskManager.getTaskLock());

                // 分批处理文本片段并等待完成
                splitAndProcessChunks(taskId, chunks).join();

                // 所有批次处理完成，更新最终任务状态
                updateFinalTaskStatus(taskId, vectorTaskManager.getTaskLock());

                logger.info("Vector task {} processing completed", taskId);
            } catch (Exception e) {
                // On failure the final status is still derived from whatever counts batches
                // recorded, so the task does not remain PROCESSING.
                updateFinalTaskStatus(taskId, vectorTaskManager.getTaskLock());
                logger.error("Failed to process vector task: " + taskId, e);
                // Rethrowing completes the returned future exceptionally after the status is
                // written.
                throw e;
            }
        }, customThreadPool);
    }

    /**
     * 分批处理文本片段，嵌入并存储向量
     */
    private CompletableFuture<Void> splitAndProcessChunks(String taskId, List<Chunk> chunks) {
        // Capacity is an upper bound, as there are never more batches than chunks.
        List<List<Chunk>> batches = new ArrayList<>(chunks.size());
        int batchSplitSize = getBatchSplitSize();

        // With 40 chunks and size 16 this gives batches covering 0 to 16, 16 to 32 and 32 to 40,
        // so the last batch holds 8; an empty list gives no batches.
        for (int i = 0; i < chunks.size(); i+=batchSplitSize) {
            int end = Math.min(chunks.size(), i+batchSplitSize);
            // Each batch is copied out of the caller's list, so later batches do not depend on
            // changes to that list.
            batches.add(new ArrayList<>(chunks.subList(i, end)));
        }

        logger.info("Task {} split into {} batches, batch size: {}", taskId, batches.size(), batchSplitSize);

        // 处理每个批次并等待所有批次完成
        List<CompletableFuture<Void>> batchFutures = batches.stream()
                .map(batchChunks -> CompletableFuture.<Void>runAsync(() -> {
                    processBatchWithNotify(taskId, batchChunks);
                }, customThreadPool))
                .collect(Collectors.toList());

        // Completes once every batch future has finished; with no batches it completes at once,
        // and the final status check then sees a total of zero.
        return CompletableFuture.allOf(batchFutures.toArray(new CompletableFuture[0]))
                .exceptionally(throwable -> {
                    logger.error("Error processing batches for task: " + taskId, throwable);
                    throw new RuntimeException(throwable);
                });
    }

    /**
     * 处理批次文本片段，涉及嵌入计算、向量存储、任务状态更新和失败处理
     */
    protected void processBatchWithNotify(String taskId, List<Chunk> chunks) {
        // Any exception from processing, recording counts or running the callback is caught here,
        // so a single batch cannot fail the whole task future.
        try {
            logger.info("Processing batch with notification for task {}, chunks: {}",
                    taskId, chunks.size());

            // Key holds stored chunks and value holds rejected ones; processBatch reports its own
            // failures this way instead of throwing.
            Pair<List<Chunk>,List<Chunk>> processBatchResult = processBatch(taskId, chunks);
            List<Chunk> successChunks = processBatchResult.getKey();
            List<Chunk> failedChunks = processBatchResult.getValue();
            logger.info("Task {} batch processed - Success: {}, Failed: {}, Total: {}",
                    taskId, successChunks.size(), failedChunks.size(), chunks.size());

            // 更新任务处理进度
            vectorTaskStorage.updateTaskProcessed(taskId, successChunks.size(), failedChunks.size(), chunks.size(), vectorTaskManager.getTaskLock());

            // 如果有处理成功的片段，执行回调
            if (!(successChunks.isEmpty())) {
                // 更新数据库VectorTaskItem状态
                vectorTaskStorage.updateVectorTaskItemStatus(taskId, successChunks, VectorTaskItem.VectorTaskItemStatus.SUCCESS);
                logger.info("Task {} executing callback for {} successful chunks", taskId, successChunks.size());

                // A task submitted with a null callback simply skips notification; only
                // successfully stored chunks are passed on.
                if (vectorTaskManager.getChunkResultCallback(taskId) != null) {
                    vectorTaskManager.getChunkResultCallback(taskId).accept(successChunks);
                }
            }
        } catch (Throwable e) {
            // This path also runs if the callback throws, and then marks every chunk of the batch
            // FAILED.
            logger.error("Failed to process batch for task: " + taskId, e);
            // 标记整个批次为失败
            markBatchFailed(taskId, chunks, e.getMessage());
            // 更新数据库VectorTaskItem状态
            vectorTaskStorage.updateVectorTaskItemStatus(taskId, chunks, VectorTaskItem.VectorTaskItemStatus.FAILED);
        }
    }

    /**
     * 处理批次文本片段，包括向量嵌入（embedding）和向量存储
     *
     * @param taskId 向量任务 ID
     * @param chunks 批次文本片段列表
     */
    protected Pair<List<Chunk>,List<Chunk>> processBatch(String taskId, List<Chunk> chunks) {
        // 更新向量任务item状态
        vectorTaskStorage.updateVectorTaskItemStatus(taskId, chunks, VectorTaskItem.VectorTaskItemStatus.PROCESSING);

        // Embedding and storing are guarded together, so a failure in either reports the whole
        // batch as failed.
        try {
            // 批量向量嵌入
            List<VectorChunk> vectorChunks = batchEmbed(chunks);
            logger.info("Task {} vector embedding completed for {} chunks", taskId, chunks.size());

            // The capacity is only a sizing hint and is not tied to the configured batch size.
            List<VectorChunk> vectorChunkList = new ArrayList<>(BATCH_SPLIT_SIZE);
            // With no plugins the embedded chunks go to the store as they are.
            if (vectorStorePlugins.isEmpty()) {
                vectorChunkList = vectorChunks;
            } else {
                // Each plugin gets the full embedded list and the outputs are concatenated, so two
                // plugins that each return all 16 input chunks hand 32 entries to the store.
                for (VectorStorePlugin vectorStorePlugin : vectorStorePlugins) {
                    vectorChunkList.addAll(vectorStorePlugin.preStore(vectorChunks));
                }
                logger.info("Task {} vector prestore for {} chunks", taskId ,vectorChunkList.size());
            }

            // 批量向量存储
            Pair<List<VectorChunk>, List<VectorChunk>> batchStoreResult = vectorStoreService.batchStore(vectorChunkList);
            // These counts come from the store's own key/value split and can differ from the batch
            // size when plugins add or drop chunks.
            logger.info("Task {} vector storage completed - Success: {}, Failed: {}",
                    taskId, batchStoreResult.getKey().size(), batchStoreResult.getValue().size());

            // Maps stored entries back to their source chunks so counts and callbacks work on
            // Chunk objects.
            List<Chunk> successChunks = batchStoreResult.getKey().stream().map(VectorChunk::getChunk).collect(Collectors.toList());
            List<Chunk> failedChunks = batchStoreResult.getValue().stream().map(VectorChunk::getChunk).collect(Collectors.toList());
            return new Pair<>(successChunks, failedChunks);
        } catch (Throwable e) {
            logger.error("Error processing batch for task: " + taskId, e);
            markBatchFailed(taskId, chunks, e.getMessage());
            // 更新数据库VectorTaskItem状态
            vectorTaskStorage.updateVectorTaskItemStatus(taskId, chunks, VectorTaskItem.VectorTaskItemStatus.FAILED);
            // The success list is empty and every input chunk is reported failed, so the caller
            // records zero successes for the batch.
            return new Pair<>(new ArrayList<>(1), chunks);
        }
    }

    /**
     * 批量向量嵌入
     */
    private List<VectorChunk> batchEmbed(List<Chunk> chunks) {
        // Sends only the chunk texts, in list order, to the embedding service.
        logger.info("Starting batch embedding for {} chunks", chunks.size());
        List<VectorChunk> vectorChunks = new ArrayList<>(chunks.size());

        // 批量计算向量
        List<EmbeddingVector> embeddingVectors = embeddingService.batchEmbed(chunks.stream()
                .map(Chunk::getContent)
                .collect(Collectors.toList()));
        logger.info("Batch embedding completed, processing {} vectors", embeddingVectors.size());

        // Vectors are paired with chunks by position, so results must come back in input order;
        // chunks past the number of returned vectors get no VectorChunk.
        for (int i = 0; i < embeddingVectors.size(); i++) {
            VectorChunk vectorChunk = VectorChunk.asVector(chunks.get(i), embeddingVectors.get(i).getVector());
            vectorChunks.add(vectorChunk);
        }

        return vectorChunks;
    }

    /**
     * 更新向量任务最终状态
     */
    private void updateFinalTaskStatus(String taskId, Object taskLock) {
        // Holding the lock keeps the count read and the status write together, so no batch update
        // lands in between.
        synchronized (taskLock) {
            VectorTask vectorTask = vectorTaskStorage.getVectorTaskInfo(taskId);
            VectorTask.VectorTaskStatus finalStatus;
            // For a total of 40, 40 successes gives COMPLETED, 0 gives FAILED and 24 gives
            // PARTIALLY_FAILED; a total of 0 is COMPLETED. The failed count is not consulted.
            if (vectorTask.getTotalChunkCount() == 0 || vectorTask.getSuccessChunkCount() == vectorTask.getTotalChunkCount()) {
                finalStatus = VectorTask.VectorTaskStatus.COMPLETED;
            } else if (vectorTask.getSuccessChunkCount() == 0) {
                finalStatus = VectorTask.VectorTaskStatus.FAILED;
            } else {
                finalStatus = VectorTask.VectorTaskStatus.PARTIALLY_FAILED;
            }
            logger.info("Task {} final status: {}, Total: {}, Success: {}, Failed: {}",
                    taskId, finalStatus, vectorTask.getTotalChunkCount(),
                    vectorTask.getSuccessChunkCount(), vectorTask.getFailedChunkCount());

            // Passes the manager's lock, which process also passed in as taskLock; Java monitors
            // are reentrant, so taking it again here does not block.
            vectorTaskStorage.updateVectorTaskStatus(taskId, finalStatus, vectorTaskManager.getTaskLock());
        }
    }

    /**
     * 标记批次为失败状态
     */
    protected void markBatchFailed(String taskId, List<Chunk> chunks, String errorMsg) {
        // The trace id from the current request context is what gets stored on each failed item;
        // the error message only goes to the log.
        String traceId = RequestContext.get().getTraceId();
        logger.error("Task {} batch failed - Chunks: {}, TraceId: {}, Error: {}",
                taskId, chunks.size(), traceId, errorMsg);
        vectorTaskStorage.updateVectorTaskItemError(taskId, chunks, traceId);
    }
}
