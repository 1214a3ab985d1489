/*
 * Mutable value that pairs a position in the input list with a relevance score. The no-argument
 * constructor leaves both fields at 0 until the setters run.
 */
package kd.bos.gptas.api.rerank;

/**
 * 重排结果：originIndex 是数据块在输入列表中的下标
 */
public class RerankResult {
    private int originIndex;
    private float relevanceScore;

    public RerankResult() {
    }

    public RerankResult(int originIndex, float relevanceScore) {
        this.originIndex = originIndex;
        this.relevanceScore = relevanceScore;
    }

    public int getOriginIndex() {
        return originIndex;
    }

    public void setOriginIndex(int originIndex) {
        this.originIndex = originIndex;
    }

    public float getRelevanceScore() {
        return relevanceScore;
    }

    public void setRelevanceScore(float relevanceScore) {
        this.relevanceScore = relevanceScore;
    }
}
