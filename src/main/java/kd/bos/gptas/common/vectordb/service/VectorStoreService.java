/*
 * Contract for a vector store backend: searching, single and batch storing, deleting and querying
 * by partition key and ids, plus capability flags. The public search, store and batchStore methods
 * are defaults that forward to the abstract doSearch, doStore and doBatchStore, so callers use the
 * former and backends implement the latter. The deprecated pre and post hooks are left as
 * pass-throughs.
 */
package kd.bos.gptas.common.vectordb.service;

import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.VectorStorePlugin;
import kd.bos.gptas.common.vectordb.exception.VectorException;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.util.Pair;

public interface VectorStoreService {

    /**
     * 搜索向量
     */
    default List<VectorResult> search(VectorQuery vectorQuery) throws VectorException {
        // Forwards unchanged; an implementation may override it to wrap the backend search.
        return doSearch(vectorQuery);
    }

    /**
     * 根据向量搜索相似向量
     */
    List<VectorResult> doSearch(VectorQuery vectorQuery) throws VectorException;

    /**
     * 后处理搜索结果
     */
    @Deprecated
    default List<VectorResult> postSearch(VectorQuery query, List<VectorResult> results) {
        // Default leaves the results untouched, returning the same list.
        return results;
    }

    /**
     * 存储单个向量
     */
    default boolean store(VectorChunk vectorChunk) throws VectorException {
        // Forwards the single chunk to doStore and returns its result unchanged.
        return doStore(vectorChunk);
    }

    /**
     * 存储向量
     */
    boolean doStore(VectorChunk vectorChunk) throws VectorException;

    /**
     * 预处理存储向量
     */
    @Deprecated
    default boolean preStore(VectorChunk vectorChunk) {
        // Default accepts every chunk.
        return true;
    }

    /**
     * 批量存储向量
     */
    default Pair<List<VectorChunk>, List<VectorChunk>> batchStore(List<VectorChunk> vectorChunks)
            throws VectorException {
        // Callers such as the batch processor read the key as stored chunks and the value as
        // rejected ones, so implementations must put each input chunk into one of the two lists.
        return doBatchStore(vectorChunks);
    }

    /**
     * 批量存储向量
     *
     * @param vectorChunks 向量数据列表
     * @return key:处理成功的向量数据列表;value:处理失败的向量数据列表
     */
    Pair<List<VectorChunk>, List<VectorChunk>> doBatchStore(List<VectorChunk> vectorChunks) throws VectorException;

    /**
     * 预处理批量存储向量
     */
    @Deprecated
    default List<VectorChunk> preBatchStore(List<VectorChunk> vectorChunks) {
        // Default returns the same list, so nothing is filtered.
        return vectorChunks;
    }

    /**
     * 根据partitionKey以及id批量删除数据
     *
     * @param partitionKey
     * @param ids
     */
    void delete(String partitionKey, List<Long> ids) throws VectorException;

    /**
     * 根据partitionKey以及id query数据
     *
     * @param partitionKey
     * @param ids
     */
    Map<String, List<?>> query(String partitionKey, List<Long> ids, long offset, long limit);

    /**
     * Default does nothing, so stores that do not override it ignore the call.
     */
    default void deleteAll(String entityId) {
    };

    /**
     * 设置向量库插件
     *
     * @param vectorStorePluginList
     */
    default void setVectorStorePlugin(List<VectorStorePlugin> vectorStorePluginList) {
    }

    /**
     * Defaults to false, so vector support must be declared by an override.
     */
    default boolean supportVector(){
        return false;
    }

    //是否支持全文搜索
    default boolean supportFullText(){
        // Defaults to false, so full-text support must be declared by an override.
        return false;
    }
}
