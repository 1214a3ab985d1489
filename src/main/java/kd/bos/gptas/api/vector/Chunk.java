/*
 * Mutable text chunk that is passed to VectorService for storing and returned inside each
 * VectorResult. The four-argument constructor sets the ids and the content; the group, name,
 * sequence, type and extended content stay null until set. In the tests, search hits come back
 * with knowledgeName taken from the saved record, and image tags in the content are replaced by
 * attachment preview links.
 */
package kd.bos.gptas.api.vector;

/**
 * 数据块：向量化处理的文本块
 */
public class Chunk {
    /**
     * In the tests this is the id of the record's segment row. Saving with id 0 is refused with
     * "chunkId cannot be empty".
     */
    private Long id;
    private String entityId;
    /**
     * Id of the knowledge record that owns the chunk; search can be limited to certain ones.
     */
    private Long knowledgeId;
    private String content;
    /**
     * Search can filter on this; one test stores group 7 and gets back only that chunk.
     */
    private Long groupId;
    private String knowledgeName;
    private Integer chunkSeq;
    /**
     * Search can filter on this; one test tags a chunk "table" and finds only it.
     */
    private String chunkType;
    private String extendContent;

    public Chunk() {
    }

    public Chunk(Long id, String entityId, Long knowledgeId, String content) {
        this.id = id;
        this.entityId = entityId;
        this.knowledgeId = knowledgeId;
        this.content = content;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getKnowledgeId() {
        return knowledgeId;
    }

    public void setKnowledgeId(Long knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getKnowledgeName() {
        return knowledgeName;
    }

    public void setKnowledgeName(String knowledgeName) {
        this.knowledgeName = knowledgeName;
    }

    public Integer getChunkSeq() {
        return chunkSeq;
    }

    public void setChunkSeq(Integer chunkSeq) {
        this.chunkSeq = chunkSeq;
    }

    public String getChunkType() {
        return chunkType;
    }

    public void setChunkType(String chunkType) {
        this.chunkType = chunkType;
    }

    public String getExtendContent() {
        return extendContent;
    }

    public void setExtendContent(String extendContent) {
        this.extendContent = extendContent;
    }
}
