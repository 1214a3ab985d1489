/*
 * Chooses which vector store backend to build for an embedding model: providers are found through
 * ServiceLoaderUtil, and the factory named "vdb" is preferred only when the tenant property
 * enables it. Implementations supply a name and build a VectorStoreService for a given vector
 * dimension and model name.
 */
package kd.bos.gptas.common.vectordb;

import java.util.List;

import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.common.ServiceLoaderUtil;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.gptas.utils.SystemPropertyUtils;

public interface VectorStoreFactory {
    String VECTORSTORE_FACTORYNAME_VDB = "vdb";
    String VECTORSTORE_FACTORYNAME_MILVUS = "milvus";
    /**
     * Defaults to the first service found, then, only if the tenant property "ai.vdb.enable" is
     * exactly "true", switches to the first loaded factory whose name is "vdb"; with no such
     * factory the default stays.
     */
    static VectorStoreService create(EmbeddingModel embeddingModel) {
        VectorStoreFactory vectorStoreProvider = ServiceLoaderUtil.getFirstService(VectorStoreFactory.class);
        List<VectorStoreFactory> vectorStoreFactories = ServiceLoaderUtil.loadAllServices(VectorStoreFactory.class);
        if(Boolean.TRUE.toString().equals(SystemPropertyUtils.getPropertyByTenant("ai.vdb.enable"))) {
            for (VectorStoreFactory vectorStoreFactory : vectorStoreFactories) {
                if (vectorStoreFactory.getName().equals(VECTORSTORE_FACTORYNAME_VDB)) {
                    vectorStoreProvider = vectorStoreFactory;
                    break;
                }
            }
        }
        // The store is sized from the model's own dimension, so stored vectors match what this
        // model produces.
        return vectorStoreProvider.getVectorStore(embeddingModel.getDimension(), embeddingModel.getModelName());
    }

    String getName();
    VectorStoreService getVectorStore(int dimension, String modelName);
}
