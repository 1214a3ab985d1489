/*
 * Mutable search hit that holds the matched chunk, its score, its position in the result list and
 * a scoreFrom label.
 */
package kd.bos.gptas.api.vector;

/**
 * 检索结果
 */
public class VectorResult {
    private Chunk chunk;
    /**
     * When vectorization is disabled, every hit in the tests scores 1.
     */
    private float score;
    /**
     * The tests expect 1 for the best hit.
     */
    private int rank;
    private String scoreFrom;

    public Chunk getChunk() {
        return chunk;
    }

    public void setChunk(Chunk chunk) {
        this.chunk = chunk;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getScoreFrom() {
        return scoreFrom;
    }

    public void setScoreFrom(String scoreFrom) {
        this.scoreFrom = scoreFrom;
    }
}
