package kd.bos.gptas.common;

import java.util.EventListener;

/**
 * Embedding完成监听器
 * 用于监听Embedding处理完成事件
 */
public interface EmbeddingCompleteListener extends EventListener {
    /**
     * Embedding处理完成时调用
     * @param batchSize 本次处理的数量
     */
    void onEmbeddingComplete(int batchSize);
}
