/*
 * Mutable holder for one embedding's float values and their count, for example 384 values for
 * BAIDU_EMBEDDING_V1. The dimension is set separately from the list and is not checked against its
 * size.
 */
package kd.bos.gptas.common.embedding.model;

import java.util.List;

/**
 * 嵌入向量
 */
public class EmbeddingVector {
    private int dimension;
    private List<Float> vector;

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public List<Float> getVector() {
        return vector;
    }

    public void setVector(List<Float> vector) {
        this.vector = vector;
    }
}
