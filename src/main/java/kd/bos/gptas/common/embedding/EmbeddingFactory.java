/*
 * Resolves an EmbeddingService for a given EmbeddingModel: the static create asks
 * ServiceLoaderUtil.getFirstService for an EmbeddingFactory implementation and passes it the
 * model's dimension and model name, so implementations only supply getEmbeddingService.
 */
package kd.bos.gptas.common.embedding;

import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.common.ServiceLoaderUtil;
import kd.bos.gptas.common.embedding.service.EmbeddingService;

/**
 * Embedding工厂接口，用于创建EmbeddingService实例
 */
public interface EmbeddingFactory {

    /**
     * 创建EmbeddingService实例
     * 
     * @param embeddingModel 嵌入模型
     * @return EmbeddingService实例
     */
    static EmbeddingService create(EmbeddingModel embeddingModel) {
        EmbeddingFactory embeddingProvider = ServiceLoaderUtil.getFirstService(EmbeddingFactory.class);
        return embeddingProvider.getEmbeddingService(embeddingModel.getDimension(), embeddingModel.getModelName());
    }

    EmbeddingService getEmbeddingService(int dimension, String modelName);

}
