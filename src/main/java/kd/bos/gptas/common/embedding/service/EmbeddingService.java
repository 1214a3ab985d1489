package kd.bos.gptas.common.embedding.service;

import java.util.List;

import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;

/**
 * Embedding服务接口
 * 提供文本嵌入

 */
public interface EmbeddingService {

    /**
     * 单文本嵌入
     * 
     * @param text 输入文本
     * @return 嵌入向量
     * @throws EmbeddingException 当嵌入失败时抛出
     */
    EmbeddingVector embed(String text) throws EmbeddingException;
    
    /**
     * 批量文本嵌入
     * 
     * @param texts 输入文本列表
     * @return 嵌入向量列表
     * @throws EmbeddingException 当嵌入失败时抛出
     */
    List<EmbeddingVector> batchEmbed(List<String> texts) throws EmbeddingException;
    
    /**
     * 获取模型类型
     * 
     * @return 模型类型
     */
    String getModelType();
    
    /**
     * 获取向量维度
     * 
     * @return 向量维度
     */
    int dimension();
    
    /**
     * 是否支持批量操作
     * 
     * @return 是否支持批量操作
     */
    boolean supportBatch();
}
