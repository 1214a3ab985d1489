/*
 * Lists the supported embedding models, each with the length of the vectors it produces, its model
 * name and a display text. The dimension sets the vector size: the export test expects 1024 floats
 * per chunk for BAIDU_EMBEDDING_BGE_LARGE_ZH. KMConfigServiceImpl resolves the tenant property
 * with valueOf, so renaming a constant makes a stored name fail to resolve.
 */
package kd.bos.gptas.api.vector;

/**
 * 向量模型
 */
public enum EmbeddingModel {
    AZURE_EMBEDDING_ADA_002(1536, "text-embedding-ada-002", "Azure Embedding ADA 002"),
    BAIDU_EMBEDDING_V1(384, "embedding-v1", "Baidu Embedding V1"),
    BAIDU_EMBEDDING_BGE_LARGE_ZH(1024, "bge-large-zh", "Baidu BGE Large ZH"),
    BAIDU_EMBEDDING_TAO_8K(1024, "tao-8k", "Baidu TAO 8K");

    private final int dimension;
    private final String modelName;
    private final String desc;

    EmbeddingModel(int dimension, String modelName, String desc) {
        this.dimension = dimension;
        this.modelName = modelName;
        this.desc = desc;
    }

    public int getDimension() {
        return dimension;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDesc() {
        return desc;
    }
}
