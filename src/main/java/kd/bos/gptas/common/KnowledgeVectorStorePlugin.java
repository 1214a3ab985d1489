/*
 * Applies knowledge-base rules around the vector store. Before storing, it rejects malformed
 * chunks and drops those whose knowledge row is not in status C; after a search, it fills each
 * hit's chunk from the knowledge form and discards hits without text. Both sides group chunks by
 * entity id first, so the database work is one query per entity. Segment text and extended content
 * have each <cvp.img> tag replaced by an attachment preview URL passed through the session
 * encryptor. Split config is read from KMConfigService per entity.
 */
package kd.bos.gptas.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class KnowledgeVectorStorePlugin implements VectorStorePlugin {
    private final static Log log = LogFactory.getLog(KnowledgeVectorStorePlugin.class);

    private String entityId = "";

    @Override
    public List<VectorResult> postSearch(List<VectorResult> results) {
        // A null or empty input yields an immutable empty list, not the caller's list.
        if (CollectionUtils.isEmpty(results)) {
            return Collections.emptyList();
        }
        try {
            // 从知识库表单补充分段内容
            fillChunkText(results);
            // 滤除未能关联到原知识分段的命中
            int startSize = results.size();
            // results is reassigned, so the caller's list is not filtered in place. Its chunks,
            // however, have already been mutated by fillChunkText.
            results = results.stream()
                    .filter(vectorResult -> vectorResult.getChunk() != null && StringUtils.isNotBlank(vectorResult.getChunk().getContent()))
                    .collect(Collectors.toList());
            if (startSize != results.size()) {
                log.info("KnowledgeVectorStoreService.postSearch changed results size, from {} to {}", startSize, results.size());
            }
            return results;
        } catch (Exception e) {
            log.error("Error in postSearch", e);
            return results;
        }
    }

    private void fillChunkText(List<VectorResult> vectorResults) {
        if (CollectionUtils.isEmpty(vectorResults)) {
            return;
        }
        // Maps entity id to chunk id to chunks, so a single IN query per entity covers all of that
        // entity's hits.
        Map<String, Map<Long, List<Chunk>>> chunkOfIdOfEntityId = new HashMap<>();
        // 按照formId和分段Id分组，以便批量查询
        for (VectorResult vectorResult : vectorResults) {
            // Null results and results without a chunk are skipped here; postSearch's filter later
            // drops them.
            if (vectorResult == null || vectorResult.getChunk() == null) {
                continue;
            }
            Chunk chunk = vectorResult.getChunk();
            String entityId = chunk.getEntityId();
            // A duplicate chunk id within one entity keeps every Chunk, so each result is filled.
            chunkOfIdOfEntityId.computeIfAbsent(entityId, k -> new HashMap<>()).computeIfAbsent(chunk.getId(), k -> new ArrayList<>()).add(chunk);
        }
        // 逐个表单批量查询
        for (Map.Entry<String, Map<Long, List<Chunk>>> entry : chunkOfIdOfEntityId.entrySet()) {
            String entityId = entry.getKey();
            Map<Long, List<Chunk>> chunkOfId = entry.getValue();
            if (StringUtils.isBlank(entityId) || MapUtils.isEmpty(chunkOfId)) {
                continue;
            }
            // 批量查询知识库表单，补充分段内容
            String selectFields = "name,segmententity.id,segmententity.segment_tag,id,segmententity.extendcontent_tag, segmententity.seq,segmententity.segmenttype";
            // group.id is added to the select list only when the form's metadata has a group
            // property, so the same query code serves forms with and without grouping.
            boolean isGroupKM = EntityMetadataCache.getDataEntityType(entityId).getProperties().containsKey("group");
            if (isGroupKM) {
                selectFields += ",group.id";
            }
            QFilter qFilter = new QFilter("segmententity.id", "in", chunkOfId.keySet().toArray(new Long[0]));
            try (DataSet ds = QueryServiceHelper.queryDataSet("km", entityId, selectFields, new QFilter[] {qFilter}, "id")) {
                for (Row row : ds) {
                    Long id = row.getLong("segmententity.id");
                    // Every chunk sharing this segment id gets identical values from the row. A
                    // chunk id with no matching row leaves its chunks unfilled, and postSearch
                    // then drops them for blank content.
                    for (Chunk chunk : chunkOfId.getOrDefault(id, Collections.emptyList())) {
                        String content = convertCVPIMGToPreviewUrl(row.getString("segmententity.segment_tag"));
                        chunk.setContent(content);
                        chunk.setKnowledgeId(row.getLong("id"));
                        chunk.setKnowledgeName(row.getString("name"));
                        chunk.setChunkSeq(row.getInteger("segmententity.seq"));
                        chunk.setEntityId(entityId);
                        chunk.setChunkType(row.getString("segmententity.segmenttype"));
                        String extContent = convertCVPIMGToPreviewUrl(row.getString("segmententity.extendcontent_tag"));
                        chunk.setExtendContent(extContent);
                        if (isGroupKM) {
                            Object o = row.get("group.id");
                            // A null group.id leaves groupId unset; only numeric values are
                            // copied.
                            if (o instanceof Number) {
                                chunk.setGroupId(row.getLong("group.id"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 将<cvp.img>标签中的原文件id转换为预览地址
     *
     * @param content 原始内容
     * @return 转换后内容
     */
    private String convertCVPIMGToPreviewUrl(String content) {
        // A null column stays null, because Matcher creation throws on a null input.
        if (content == null) {
            return null;
        }
        // (?s) lets a tag span line breaks, and the lazy .*? stops at the first closing tag, so
        // each tag pair is replaced separately. The whole tag is replaced, not just its body. For
        // example, a<cvp.img>X</cvp.img>b becomes "a", then the preview URL of X, then "b".
        String patternString = "(?s)<cvp.img>(.*?)</cvp.img>";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String replacement = convertToPreviewUrl(matcher.group(1));
            matcher.appendReplacement(sb, replacement);
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * 从原始id生成预览地址
     * <p>文件类型是图片</p>
     *
     * @param url 原文件id
     * @return url地址
     */
    private String convertToPreviewUrl(String url) {
        // The tag body is used as the attachment id for the preview URL. The URL is then passed
        // through EncreptSessionUtils.encryptSession before it is inserted into the content.
        String attUrl = UrlService.getAttachmentPreviewUrl(url);
        attUrl = EncreptSessionUtils.encryptSession(attUrl);
        return attUrl;
    }

    /**
     * 预处理向量数据，去除无效的向量数据
     * @param vectorChunks 待存储的向量数据
     * @return 过滤后的向量数据
     */
    @Override
    public List<VectorChunk> preStore(List<VectorChunk> vectorChunks) {
        if (CollectionUtils.isEmpty(vectorChunks)) {
            return Collections.emptyList();
        }
        // Validation runs first and throws on the first bad chunk, so one malformed chunk aborts
        // the whole batch instead of being filtered out.
        vectorChunks.forEach(this::validateChunk);
        Map<String, List<VectorChunk>> vectorChunksByFormId = vectorChunks.stream()
                // 使用LinkedHashMap避免原数据排序被破坏
                .collect(Collectors.groupingBy(chunk -> chunk.getChunk().getEntityId(), LinkedHashMap::new, Collectors.toList()));
        Map<String, Set<Long>> validKnowledgeIdsByFormId = buildValidKnowledgeIds(vectorChunksByFormId);
        // Filtering runs over the original list, so surviving chunks keep their input order. For
        // example, with chunks of knowledge 1, 2, 1 where only 1 has status C, the first and third
        // are kept.
        return vectorChunks.stream().filter(chunk -> isValidChunk(chunk, validKnowledgeIdsByFormId)).collect(Collectors.toList());
    }

    private boolean isValidChunk(VectorChunk vectorChunk, Map<String, Set<Long>> validKnowledgeIds) {
        if (vectorChunk == null || vectorChunk.getChunk() == null) {
            return false;
        }
        String formId = vectorChunk.getChunk().getEntityId();
        Long knowledgeId = vectorChunk.getChunk().getKnowledgeId();
        if (formId == null || knowledgeId == null) {
            return false;
        }
        Set<Long> validIds = validKnowledgeIds.get(formId);
        // An entity with no valid knowledge id has no map entry, so all of its chunks are dropped.
        return validIds != null && validIds.contains(knowledgeId);
    }

    private void validateChunk(VectorChunk vectorChunk) {
        if (vectorChunk == null) {
            throw new IllegalArgumentException("VectorChunk cannot be null");
        }
        if (vectorChunk.getChunk() == null) {
            throw new IllegalArgumentException("chunk data cannot be empty");
        }
        // The split config is fetched once per chunk. A vector is required only when vectors are
        // enabled for the chunk's entity.
        SplitConfig splitConfig = getSplitConfig(vectorChunk.getChunk().getEntityId());
        if (splitConfig.isEnableVector()
                && (vectorChunk.getVector() == null || vectorChunk.getVector().isEmpty())) {
            throw new IllegalArgumentException("Vector data cannot be empty");
        }
        if (vectorChunk.getChunk().getKnowledgeId() == null) {
            throw new IllegalArgumentException("knowledgeId cannot be empty");
        }
        // Zero is the only chunk id rejected here; negative ids pass this check.
        if (vectorChunk.getChunk().getId() == 0L) {
            throw new IllegalArgumentException("chunkId cannot be empty");
        }
    }

    private Map<String, Set<Long>> buildValidKnowledgeIds(Map<String, List<VectorChunk>> vectorChunksByFormId) {
        Map<String, Set<Long>> validKnowledgeIds = new HashMap<>();
        vectorChunksByFormId.forEach((formId, vectorChunks) -> {
            Long[] knowledgeIds = vectorChunks.stream()
                    .map(chunk -> chunk.getChunk().getKnowledgeId())
                    .distinct()
                    .toArray(Long[]::new);

            // Distinct knowledge ids go into one IN query, and only rows with status C count as
            // valid.
            QFilter qFilter = new QFilter("id", "in", knowledgeIds).and(new QFilter("status", "=", "C"));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(formId, "id", qFilter.toArray());
            Set<Long> existingIds = dynamicObjects.stream()
                    .map(obj -> obj.getLong("id"))
                    .collect(Collectors.toSet());
            // An entity with no matching rows gets no entry, which isValidChunk reads as having no
            // valid ids.
            if (!existingIds.isEmpty()) {
                validKnowledgeIds.put(formId, existingIds);
            }
        });
        return validKnowledgeIds;
    }

    @Override
    public SplitConfig getSplitConfig(String entityId) {
        // Fetched again on every call; this method does no caching.
        return KMConfigService.create().getSplitConfig(entityId);
    }
}
