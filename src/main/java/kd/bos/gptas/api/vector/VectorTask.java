/*
 * Snapshot of a background save task, returned by VectorService.getSaveTask. Callers poll it until
 * the status leaves INIT and PROCESSING. The counters record how many chunks were submitted,
 * processed, stored and failed.
 */
package kd.bos.gptas.api.vector;

/**
 * 向量化任务：批量处理任务的状态和进度
 */
public class VectorTask {
    private String taskId;
    private VectorTaskStatus status;
    /**
     * In the tests a finished task of 5 chunks reports 5 total, 5 completed, 5 succeeded and 0
     * failed.
     */
    private int totalChunkCount;
    private int completedChunkCount;
    private int successChunkCount;
    private int failedChunkCount;
    private long updateTime;

    public enum VectorTaskStatus {
        /**
         * In the tests, storing all 5 chunks ends COMPLETED; storing 2 of 4 ends PARTIALLY_FAILED;
         * and a batch refused because one chunk id is 0 ends FAILED with nothing stored.
         */
        INIT, PROCESSING, COMPLETED, FAILED, PARTIALLY_FAILED
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public VectorTaskStatus getStatus() {
        return status;
    }

    public void setStatus(VectorTaskStatus status) {
        this.status = status;
    }

    public int getTotalChunkCount() {
        return totalChunkCount;
    }

    public void setTotalChunkCount(int totalChunkCount) {
        this.totalChunkCount = totalChunkCount;
    }

    public int getCompletedChunkCount() {
        return completedChunkCount;
    }

    public void setCompletedChunkCount(int completedChunkCount) {
        this.completedChunkCount = completedChunkCount;
    }

    public int getSuccessChunkCount() {
        return successChunkCount;
    }

    public void setSuccessChunkCount(int successChunkCount) {
        this.successChunkCount = successChunkCount;
    }

    public int getFailedChunkCount() {
        return failedChunkCount;
    }

    public void setFailedChunkCount(int failedChunkCount) {
        this.failedChunkCount = failedChunkCount;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
