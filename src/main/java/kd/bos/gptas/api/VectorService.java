/*
 * Declares the vector store operations for knowledge chunks. A chunk can be embedded and saved
 * singly, a batch can be saved synchronously, or a batch can be run as a background task that
 * callers poll by id. Stored chunks can be searched by text with optional filters or by a prepared
 * query, and deleted by id or all at once. create binds an instance to one embedding model.
 */
package kd.bos.gptas.api;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.api.vector.VectorTask;
import kd.bos.gptas.common.VectorServiceImpl;
import kd.bos.gptas.common.vectordb.model.VectorQuery;

/**
 * 向量服务：文本向量化存储、相似内容检索、批量处理与数据管理
 */
public interface VectorService {

    static VectorService create(EmbeddingModel embeddingModel) {
        return new VectorServiceImpl(embeddingModel);
    }

    List<VectorResult> search(List<String> entityIds, String content, int topK);

    /**
     * In the tests, a null filter list places no restriction on that field.
     */
    List<VectorResult> search(List<String> entityIds, List<Long> knowledgeIds, List<Long> chunkIds, String content, int topK);

    List<VectorResult> search(List<String> entityIds, List<String> chunkTypes, List<Long> knowledgeIds, List<Long> chunkIds, String content, int topK);

    List<VectorResult> searchByVector(VectorQuery query);

    void save(String entityId, Long knowledgeId, Long chunkId, String content);

    void save(Chunk chunk);

    /**
     * Returns a task id for getSaveTask. In the tests the callback receives only the chunks that
     * were actually stored.
     */
    String submitSaveTask(List<Chunk> chunks, Consumer<List<Chunk>> resultCallBack);

    VectorTask getSaveTask(String taskId);

    void delete(String entityId, List<Long> chunkIds);

    void deleteAll(String entityId);

    boolean batchSave(String entityId, List<Chunk> chunks);
}
