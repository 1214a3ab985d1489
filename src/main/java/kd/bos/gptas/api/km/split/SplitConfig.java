/*
 * Holds one entity's vectorization switch and embedding model. Vectorization starts on and the
 * model starts as BAIDU_EMBEDDING_V1, and KMConfigServiceImpl overrides both from tenant
 * properties.
 */
package kd.bos.gptas.api.km.split;

import kd.bos.gptas.api.vector.EmbeddingModel;

/**
 * 知识库实体的拆分配置
 */
public class SplitConfig {
    /**
     * Fixed at construction; only the two settings below can change.
     */
    private final String entityId;
    private boolean enableVector = true;
    private EmbeddingModel embeddingModel = EmbeddingModel.BAIDU_EMBEDDING_V1;

    public SplitConfig(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public boolean isEnableVector() {
        return enableVector;
    }

    public void setEnableVector(boolean enableVector) {
        this.enableVector = enableVector;
    }

    public EmbeddingModel getEmbeddingModel() {
        return embeddingModel;
    }

    public void setEmbeddingModel(EmbeddingModel embeddingModel) {
        this.embeddingModel = embeddingModel;
    }
}
