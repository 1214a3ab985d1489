/*
 * Implements the vector service by turning text into embedding vectors and reading or writing them
 * through a vector store, with a list of plugins wrapped around each step. Searches embed the
 * query text, build a VectorQuery and pass the store's results through each plugin's postSearch.
 * Saves embed chunks, run them through each plugin's preStore in list order, then store them.
 * Plugins also decide, through their split configuration, whether the real embedding service or a
 * service returning constant vectors is used. The plugin list is shared by reference with the
 * vector store, and batch saves spread work over a static pool of 20 threads shared by all
 * instances.
 */
package kd.bos.gptas.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.api.vector.VectorTask;
import kd.bos.gptas.common.embedding.EmbeddingFactory;
import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.gptas.common.vectortask.VectorTaskManager;
import kd.bos.gptas.utils.SystemPropertyUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.Pair;

import org.apache.commons.collections4.CollectionUtils;

public class VectorServiceImpl implements VectorService {

    /**
     * Static, so every instance submits batch embedding work to the same pool of 20 threads.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(VectorServiceImpl.class.getName(), 20);

    private static final Log logger = LogFactory.getLog(VectorServiceImpl.class);

    /**
     * Real embedding service, used when some plugin enables vectorization for an entity; the next
     * field holds the constant-vector service used otherwise.
     */
    private final EmbeddingService embeddingServiceCache;
    private final EmbeddingService noEmbeddingServiceCache;
    protected VectorStoreService vectorStore;

    private List<VectorStorePlugin> vectorStorePluginList = new ArrayList<>(16);

    public List<VectorStorePlugin> getVectorStorePluginList() {
        return vectorStorePluginList;
    }

    /**
     * Replaces the whole plugin list, including the knowledge plugin added by the constructor, and
     * hands the same list object to the store so both see the same plugins; a null argument
     * changes nothing.
     */
    public void setVectorStorePlugin(List<VectorStorePlugin> vectorStorePluginList) {
        if (vectorStorePluginList != null) {
            this.vectorStorePluginList = vectorStorePluginList;
            //对齐
            vectorStore.setVectorStorePlugin(vectorStorePluginList);
        }
    }

    /**
     * Listeners are called from pool threads during batchEmbed, once per batch, with that batch's
     * vector count.
     */
    private List<EmbeddingCompleteListener> embeddingCompleteListenerList = new ArrayList<>(16);
    private static final int BATCH_SPLIT_SIZE = 16;

    public void addEmbeddingCompleteListener(EmbeddingCompleteListener embeddingCompleteListener) {
        this.embeddingCompleteListenerList.add(embeddingCompleteListener);
    }

    /**
     * All three collaborators are built from the same model; the knowledge plugin is added before
     * the list is passed to the store, so the store starts with it too.
     */
    public VectorServiceImpl(EmbeddingModel embeddingModel) {
        this.noEmbeddingServiceCache = new NoEmbeddingServiceImpl(embeddingModel);
        this.embeddingServiceCache = EmbeddingFactory.create(embeddingModel);
        this.vectorStore = VectorStoreFactory.create(embeddingModel);
        // 缺省支持知识库，初始化支持知识库的插件
        this.vectorStorePluginList.add(new KnowledgeVectorStorePlugin());
        //插件注入
        this.vectorStore.setVectorStorePlugin(this.vectorStorePluginList);
    }

    /**
     * The overloads pass null for the filters they lack; the full search skips any null or empty
     * filter, so it does not restrict the query.
     */
    @Override
    public List<VectorResult> search(List<String> entityIds, String content, int topK) {
        return search(entityIds, null, null, null, content, topK);
    }

    @Override
    public List<VectorResult> search(List<String> entityIds, List<Long> knowledgeIds, List<Long> chunkIds, String content, int topK) {
        return search(entityIds, null, null, knowledgeIds, chunkIds, content, topK);
    }

    @Override
    public List<VectorResult> search(List<String> entityIds, List<String> chunkTypes, List<Long> knowledgeIds, List<Long> chunkIds, String content, int topK) {
        return search(entityIds, chunkTypes, null, knowledgeIds, chunkIds, content, topK);
    }


    /**
     * Each plugin's postSearch gets the same raw store results and its output is appended in
     * plugin order, so with two plugins the returned list holds both outputs one after another;
     * with no plugins the raw results are returned as they are.
     */
    @Override
    public List<VectorResult> searchByVector(VectorQuery query) {
        List<VectorResult> results = this.vectorStore.search(query);
        List<VectorResult> vectorResults = new ArrayList<>(16);
        if (!this.vectorStorePluginList.isEmpty()) {
            for (VectorStorePlugin vectorStorePlugin : vectorStorePluginList) {
                vectorResults.addAll(vectorStorePlugin.postSearch(results));
            }
        } else {
            vectorResults = results;
        }
        return vectorResults;
    }

    public List<VectorResult> search(List<String> entityIds, List<String> chunkTypes, List<Long> groupIds, List<Long> knowledgeIds, List<Long> chunkIds, String content, int topK) {
        EmbeddingService embeddingService = getEmbeddingService(entityIds);
        // The query is embedded with the service chosen for these entity ids, so when no plugin
        // enables vectorization the query vector is all 0.1 values.
        EmbeddingVector queryVector = embeddingService.embed(content);


        VectorQuery query = new VectorQuery();
        query.setRepositoryIds(entityIds);
        query.setQueryVector(queryVector.getVector());

        if(CollectionUtils.isNotEmpty(chunkTypes)){
            query.setChunkTypes(chunkTypes);
        }
        if(CollectionUtils.isNotEmpty(groupIds)) {
            query.setGroupIds(groupIds);
        }
        if(CollectionUtils.isNotEmpty(knowledgeIds)) {
            query.setKnowledgeIds(knowledgeIds);
        }
        if(CollectionUtils.isNotEmpty(chunkIds)){
            query.setChunkIds(chunkIds);
        }
        query.setTopK(topK);
        // query field
        query.setQueryText(content);

        return searchByVector(query);
    }

    @Override
    public void save(String entityId, Long knowledgeId, Long chunkId, String content) {
        Chunk vectorChunk = new Chunk();
        vectorChunk.setEntityId(entityId);
        vectorChunk.setId(chunkId);
        vectorChunk.setKnowledgeId(knowledgeId);
        vectorChunk.setContent(content);
        // Chunks saved through this overload always belong to group 0.
        vectorChunk.setGroupId(0L);
        save(vectorChunk);
    }

    @Override
    public void save(Chunk chunk) {
        EmbeddingService embeddingService = getEmbeddingService(Collections.singletonList(chunk.getEntityId()));
        EmbeddingVector embed = embeddingService.embed(chunk.getContent());
        VectorChunk vectorChunk = VectorChunk.asVector(chunk, embed.getVector());
        List<VectorChunk> vectorChunkList = new ArrayList<>(16);
        vectorChunkList.add(vectorChunk);
        // Each plugin receives the previous plugin's output, so preStore calls chain in list order
        // and any plugin can drop or replace the chunk.
        for(VectorStorePlugin vectorStorePlugin:vectorStorePluginList) {
            vectorChunkList = vectorStorePlugin.preStore(vectorChunkList);
        }
        // Only the first element of the final list is stored; if the plugins leave the list empty,
        // nothing is written.
        if(!vectorChunkList.isEmpty()) {
            //取第一个向量块
            this.vectorStore.store(vectorChunkList.get(0));
        }
    }

    /**
     * 任一插件对任一实体的拆分配置启用了向量化时返回真实的向量化服务，
     * 否则返回不做向量化的服务
     *
     * @param entityIDs 实体标识列表
     * @return 向量化服务
     */
    protected EmbeddingService getEmbeddingService(List<String> entityIDs) {
        // Plugins form the outer loop and entities the inner; the first pair whose split config
        // enables vectors returns the real service. An empty plugin list or empty id list falls
        // through to the constant-vector service.
        for(VectorStorePlugin vectorStorePlugin:vectorStorePluginList) {
            for (String entityID : entityIDs) {
                SplitConfig splitConfig = vectorStorePlugin.getSplitConfig(entityID);
                boolean enabled = splitConfig.isEnableVector();
                if (enabled) {
                    return this.embeddingServiceCache;
                }
            }
        }
        return noEmbeddingServiceCache;
    }


    @Override
    public String submitSaveTask(List<Chunk> chunks, Consumer<List<Chunk> > resultCallBack) {
        // One embedding service is picked for the whole task from all chunk entity ids; a new
        // manager is built per call, while getSaveTask looks tasks up through a static method of
        // the manager class.
        List<String> entityIDs = chunks.stream().map(Chunk::getEntityId).collect(Collectors.toList());
        VectorTaskManager vectorTaskManager = new VectorTaskManager(getEmbeddingService(entityIDs), this.vectorStore,vectorStorePluginList);
        return vectorTaskManager.submit(chunks, resultCallBack);
    }

    @Override
    public VectorTask getSaveTask(String taskId) {
        return VectorTaskManager.getVectorTask(taskId);
    }


    @Override
    public void delete(String entityId, List<Long> chunkIds) {
        this.vectorStore.delete(entityId, chunkIds);
    }

    @Override
    public void deleteAll(String entityId) {
        this.vectorStore.deleteAll(entityId);
    }

    @Override
    public boolean batchSave(String entityId, List<Chunk> chunks) {

        // Embedding runs first across the pool, then the chained preStore plugins, then a single
        // batch store call.
        List<VectorChunk> vectorChunkList =  batchEmbed(chunks);
        for(VectorStorePlugin vectorStorePlugin:vectorStorePluginList) {
            vectorChunkList = vectorStorePlugin.preStore(vectorChunkList);
        }

        Pair<List<VectorChunk>, List<VectorChunk>> result = this.vectorStore.doBatchStore(vectorChunkList);
        // True only when the value side of the pair returned by doBatchStore is empty.
        return result.getValue().isEmpty();
    }


    private int getBatchSplitSize(){
        // Reads the per-tenant property VECTOR_BATCH_SPLIT_SIZE, falling back to 16; it needs a
        // current request context to get the tenant id.
        return SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(), "VECTOR_BATCH_SPLIT_SIZE", BATCH_SPLIT_SIZE);
    }

    /**
     * 拆分批量索引
     *
     * @param chunks 待拆分的块
     * @param size 每批大小
     * @return 拆分后的批次
     */
    private List<List<Chunk>> splitChunks(List<Chunk> chunks, int size) {
        List<List<Chunk>> result = new ArrayList<>(16);
        // Example: 35 chunks with size 16 give batches [0,16), [16,32) and [32,35); an empty input
        // gives no batches.
        for (int i = 0; i < chunks.size(); i += size) {

            // subList returns views backed by the caller's list, so that list must not be
            // structurally changed while the batches are in use.
            List<Chunk> subList = chunks.subList(i, Math.min(i + size, chunks.size()));
            result.add(subList);
        }
        return result;
    }

    /**
     * 批量索引向量化
     *
     * @param chunks 待向量化的块
     * @return 向量块
     */
    private List<VectorChunk> batchEmbed(List<Chunk> chunks) {
        logger.info("Starting batch embedding for {} chunks", chunks.size());
        int batchSplitSize = getBatchSplitSize();
        List<List<Chunk>> lists = splitChunks(chunks, batchSplitSize);
        List<Future<List<VectorChunk>>> resultFutures = new ArrayList<>(16);
        // Each batch becomes one pool task; results are only collected after every batch is
        // submitted, so batches run in parallel up to the pool size. An empty input submits
        // nothing and returns an empty list.
        for (List<Chunk> list : lists) {

            resultFutures.add(threadPool.submit(() -> {
                logger.info("Starting batch embedding in thread for {} chunks", list.size());
                // The service is chosen from the batch's first chunk only, so a batch mixing
                // entities uses that entity's setting for all of it; batches are never empty, so
                // get(0) always has an element.
                EmbeddingService embeddingService = getEmbeddingService(Collections.singletonList(list.get(0).getEntityId()));
                List<VectorChunk> vectorChunks = new ArrayList<>(chunks.size());
                List<EmbeddingVector> embeddingVectors = embeddingService.batchEmbed(list.stream().map(Chunk::getContent).collect(Collectors.toList()));
                logger.info("Batch embedding completed, processing {} vectors", embeddingVectors.size());
                // 向量化完成后，通知监听器
                if (embeddingCompleteListenerList != null) {
                    for (EmbeddingCompleteListener embeddingCompleteListener : embeddingCompleteListenerList) {
                        embeddingCompleteListener.onEmbeddingComplete(embeddingVectors.size());
                    }
                }

                // Vectors are paired with chunks by index, which relies on batchEmbed returning
                // one vector per input text in input order.
                for (int i = 0; i < embeddingVectors.size(); i++) {
                    VectorChunk vectorChunk = VectorChunk.asVector(list.get(i), embeddingVectors.get(i).getVector());
                    vectorChunks.add(vectorChunk);
                }
                return vectorChunks;
            }));
        }

        List<VectorChunk> vectorChunks = new ArrayList<>(chunks.size());
        try {
            // Futures are awaited in submission order, so the combined list keeps the input chunk
            // order; the first failing batch stops collection.
            for (Future<List<VectorChunk>> listFuture : resultFutures) {
                vectorChunks.addAll(listFuture.get());
            }
        } catch (InterruptedException | ExecutionException e) {
            logger.error("Error while waiting for batch embedding to complete", e);
            // The innermost cause found by getCause is wrapped, so the ExecutionException and any
            // wrappers around the embedding error are dropped from the thrown exception.
            throw new RuntimeException(getCause(e));
        }
        return vectorChunks;
    }

    private Throwable getCause(Throwable e) {
        // Follows cause links down to the deepest throwable; an exception with no cause is
        // returned itself.
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }

    /**
     * Embedding service that ignores the text and returns a vector of the model's dimension filled
     * with 0.1f, so chunks can still be stored when vectorization is disabled.
     */
    static class NoEmbeddingServiceImpl implements EmbeddingService {

        private EmbeddingModel embeddingModel;

        public NoEmbeddingServiceImpl(EmbeddingModel embeddingModel) {
            this.embeddingModel = embeddingModel;
        }

        @Override
        public EmbeddingVector embed(String text) throws EmbeddingException {
            EmbeddingVector embeddingVector = new EmbeddingVector();
            embeddingVector.setDimension(this.embeddingModel.getDimension());
            List<Float> list = new ArrayList<>(this.embeddingModel.getDimension());
            for (int i = 0; i < this.embeddingModel.getDimension(); i++) {
                list.add(0.1f);
            }
            embeddingVector.setVector(list);
            return embeddingVector;
        }

        @Override
        public List<EmbeddingVector> batchEmbed(List<String> texts) throws EmbeddingException {

            // One constant vector per input text, in input order, which keeps the index pairing in
            // batchEmbed aligned.
            List<EmbeddingVector> list = new ArrayList<>(texts.size());
            for (String text : texts) {
                EmbeddingVector embeddingVector = embed(text);
                list.add(embeddingVector);
            }
            return list;
        }

        @Override
        public String getModelType() {
            return "";
        }

        @Override
        public int dimension() {
            return 0;
        }

        @Override
        public boolean supportBatch() {
            return false;
        }
    }
}
