/*
 * Tests background save tasks: submitting chunks, polling the task until it ends, and checking the
 * status, the counters, the chunks handed to the callback and the failed items that
 * VectorTaskManager keeps. One test builds a VectorTaskManager directly, with a store plugin that
 * holds back storing, to show that two tasks of one manager each keep their own callback. Each
 * test instance binds a new tenant context and a new entity.
 */
package kd.bos.gptas.common;

import static kd.bos.gptas.common.KnowledgeFixture.chunks;
import static kd.bos.gptas.common.KnowledgeFixture.ids;
import static kd.bos.gptas.common.KnowledgeFixture.saveRecord;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorTask;
import kd.bos.gptas.api.vector.VectorTask.VectorTaskStatus;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.api.vector.VectorTaskItem;
import kd.bos.gptas.common.embedding.EmbeddingFactory;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectortask.VectorTaskManager;

class VectorSaveTaskTest {

    /**
     * Kept as a field so tests can set tenant properties and compare trace ids.
     */
    private final RequestContext context = KnowledgeFixture.bindContext();
    private final String entity = KnowledgeFixture.newEntity();
    private final VectorService service = VectorService.create(EmbeddingModel.BAIDU_EMBEDDING_V1);
    /**
     * Synchronized because the task fills it in the background while the test thread reads it.
     */
    private final List<Chunk> received = Collections.synchronizedList(new ArrayList<>());

    /** Submits the chunks and polls the task until it has ended (10 s at most). */
    private VectorTask run(List<Chunk> chunks) throws InterruptedException {
        // received::addAll is the callback, and each call appends the chunks it reports as stored.
        return await(service.submitSaveTask(chunks, received::addAll));
    }

    private VectorTask await(String taskId) throws InterruptedException {
        VectorTask task = service.getSaveTask(taskId);
        // 200 polls of 50 ms limit the wait to about 10 s; a task still running after that is
        // returned unchanged and fails the status check.
        for (int i = 0; i < 200 && (task.getStatus() == VectorTaskStatus.INIT || task.getStatus() == VectorTaskStatus.PROCESSING); i++) {
            Thread.sleep(50);
            task = service.getSaveTask(taskId);
        }
        return task;
    }

    @Test
    void taskOverSeveralBatchesCompletes() throws InterruptedException {
        // With a split size of 2, the 5 chunks go in batches of 2, 2 and 1.
        System.setProperty(context.getTenantId() + "_VECTOR_BATCH_SPLIT_SIZE", "2");
        List<Chunk> chunks = chunks(entity, saveRecord(entity, "C", "Hotel.", "Train.", "Taxi.", "Flight.", "Meals."));

        VectorTask task = run(chunks);
        assertEquals(VectorTaskStatus.COMPLETED, task.getStatus());
        assertEquals(List.of(5, 5, 5, 0), List.of(task.getTotalChunkCount(), task.getCompletedChunkCount(),
                task.getSuccessChunkCount(), task.getFailedChunkCount()));
        // The sorted ids match exactly, so each chunk reached the callback once.
        assertEquals(ids(chunks), ids(received));
        assertTrue(VectorTaskManager.getFailedVectorTaskChunks(task.getTaskId()).isEmpty());
    }

    @Test
    void eachTaskOfOneManagerHandsItsChunksToItsOwnCallback() throws InterruptedException {
        CountDownLatch secondSubmitted = new CountDownLatch(1);
        // Storing blocks until the second task has been submitted, so both tasks are in progress
        // at the same time.
        VectorStorePlugin holdUntilSecondSubmit = new VectorStorePlugin() {
            @Override
            public List<VectorResult> postSearch(List<VectorResult> results) {
                return results;
            }

            @Override
            public List<VectorChunk> preStore(List<VectorChunk> vectorChunks) {
                try {
                    // Waits at most 10 s; after a timeout, storing simply goes ahead.
                    secondSubmitted.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, because it cannot be rethrown from here.
                    Thread.currentThread().interrupt();
                }
                return vectorChunks;
            }
        };
        EmbeddingModel model = EmbeddingModel.BAIDU_EMBEDDING_V1;
        // The plugin list is given to the manager directly, rather than through the service.
        VectorTaskManager manager = new VectorTaskManager(EmbeddingFactory.create(model), VectorStoreFactory.create(model), List.of(holdUntilSecondSubmit));
        List<Chunk> first = chunks(entity, saveRecord(entity, "C", "Hotel."));
        List<Chunk> firstReceived = Collections.synchronizedList(new ArrayList<>());

        String firstTask = manager.submit(first, firstReceived::addAll);
        String secondTask = manager.submit(chunks(entity, saveRecord(entity, "C", "Train.")), received::addAll);
        // Releases the blocked store now that both tasks exist.
        secondSubmitted.countDown();
        await(firstTask);
        await(secondTask);
        // The first callback received only the first task's chunk, and the shared list received
        // only the second task's single chunk.
        assertEquals(ids(first), ids(firstReceived));
        assertEquals(1, received.size());
    }

    @Test
    void chunksOfARecordNotInStatusCPartlyFailTheTask() throws InterruptedException {
        // The status-C record's two chunks store; the status-A record's two chunks fail.
        List<Chunk> chunks = chunks(entity, saveRecord(entity, "C", "Hotel.", "Train."), saveRecord(entity, "A", "Taxi.", "Meals."));

        VectorTask task = run(chunks);
        assertEquals(VectorTaskStatus.PARTIALLY_FAILED, task.getStatus());
        assertEquals(2, task.getSuccessChunkCount());
        // Only the chunks of the status-C record reach the callback.
        assertEquals(ids(chunks.subList(0, 2)), ids(received));
    }

    @Test
    void batchRefusedForChunkIdZeroFailsTheTask() throws InterruptedException {
        List<Chunk> chunks = new ArrayList<>(chunks(entity, saveRecord(entity, "C", "Hotel.")));
        // A chunk with id 0 makes the whole batch be refused, so the valid chunk fails with it.
        chunks.add(new Chunk(0L, entity, chunks.get(0).getKnowledgeId(), "Train."));

        VectorTask task = run(chunks);
        assertEquals(VectorTaskStatus.FAILED, task.getStatus());
        assertTrue(received.isEmpty());
        List<VectorTaskItem> failed = VectorTaskManager.getFailedVectorTaskChunks(task.getTaskId());
        // Both chunks are listed as failed, and each carries the trace id of the context bound
        // when the test instance was created.
        assertEquals(2, failed.size());
        for (VectorTaskItem item : failed) {
            assertEquals(VectorTaskItem.VectorTaskItemStatus.FAILED, item.getStatus());
            assertEquals(context.getTraceId(), item.getTraceId());
        }
    }
}
