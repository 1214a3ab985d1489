/*
 * Search request taken by VectorService.searchByVector. It holds the embedded question, the
 * repository ids to search, optional filters on chunk type, group, knowledge and chunk ids, the
 * number of results wanted, and the original question text.
 */
package kd.bos.gptas.common.vectordb.model;

import java.util.List;

/**
 * 向量检索条件：未设置的过滤条件为 null
 */
public class VectorQuery {
    private List<String> repositoryIds;
    private List<Float> queryVector;
    private List<String> chunkTypes;
    private List<Long> groupIds;
    private List<Long> knowledgeIds;
    private List<Long> chunkIds;
    /**
     * Because it is primitive, it is 0 when never set.
     */
    private int topK;
    private String queryText;

    public List<String> getRepositoryIds() {
        return repositoryIds;
    }

    public void setRepositoryIds(List<String> repositoryIds) {
        this.repositoryIds = repositoryIds;
    }

    public List<Float> getQueryVector() {
        return queryVector;
    }

    public void setQueryVector(List<Float> queryVector) {
        this.queryVector = queryVector;
    }

    public List<String> getChunkTypes() {
        return chunkTypes;
    }

    public void setChunkTypes(List<String> chunkTypes) {
        this.chunkTypes = chunkTypes;
    }

    public List<Long> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<Long> groupIds) {
        this.groupIds = groupIds;
    }

    public List<Long> getKnowledgeIds() {
        return knowledgeIds;
    }

    public void setKnowledgeIds(List<Long> knowledgeIds) {
        this.knowledgeIds = knowledgeIds;
    }

    public List<Long> getChunkIds() {
        return chunkIds;
    }

    public void setChunkIds(List<Long> chunkIds) {
        this.chunkIds = chunkIds;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }
}
