/*
 * Per-chunk record within a save task; VectorTaskManager.getFailedVectorTaskChunks returns these
 * for the failed chunks. Each item holds the chunk id as a string, a status, the trace id of the
 * request context that submitted the task, and an update time.
 */
package kd.bos.gptas.api.vector;

/**
 * 向量化任务中一个数据块的处理状态
 */
public class VectorTaskItem {
    private String chunkId;
    private VectorTaskItemStatus status;
    /**
     * The tests expect this to equal the submitting context's trace id.
     */
    private String traceId;
    private long updateTime;

    public enum VectorTaskItemStatus {
        PENDING, PROCESSING, SUCCESS, FAILED
    }

    public String getChunkId() {
        return chunkId;
    }

    public void setChunkId(String chunkId) {
        this.chunkId = chunkId;
    }

    public VectorTaskItemStatus getStatus() {
        return status;
    }

    public void setStatus(VectorTaskItemStatus status) {
        this.status = status;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Writes into one instance, and build returns that same instance, so any further builder calls
     * after build also change the returned item. The builder has no step for traceId.
     */
    public static class Builder {
        private final VectorTaskItem item = new VectorTaskItem();

        public Builder chunkId(String chunkId) {
            item.setChunkId(chunkId);
            return this;
        }

        public Builder status(VectorTaskItemStatus status) {
            item.setStatus(status);
            return this;
        }

        public Builder updateTime(long updateTime) {
            item.setUpdateTime(updateTime);
            return this;
        }

        public VectorTaskItem build() {
            return item;
        }
    }
}
