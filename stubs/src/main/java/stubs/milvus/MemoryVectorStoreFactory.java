// Replacement of the Milvus vector database: hands out in-memory collections, one per model name and dimension.
package stubs.milvus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;

public class MemoryVectorStoreFactory implements VectorStoreFactory {

    /** Shared by every caller in the JVM, as one database server would be. */
    private static final Map<String, MemoryVectorStore> COLLECTIONS = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return VECTORSTORE_FACTORYNAME_MILVUS;
    }

    @Override
    public VectorStoreService getVectorStore(int dimension, String modelName) {
        return COLLECTIONS.computeIfAbsent(modelName + "_" + dimension, name -> new MemoryVectorStore(dimension));
    }
}
