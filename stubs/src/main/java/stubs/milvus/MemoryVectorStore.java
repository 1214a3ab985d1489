// Replacement of a Milvus collection: chunk ids, filter fields and vectors in memory, searched by cosine similarity.
package stubs.milvus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.vectordb.exception.VectorException;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.gptas.common.vectordb.service.KnowledgeVectorStoreService;
import kd.bos.util.Pair;

/** Rows are kept per entity id (the partition) and chunk id; storing a chunk id again replaces its row. */
public class MemoryVectorStore extends KnowledgeVectorStoreService {

    private final int dimension;
    private final Map<String, TreeMap<Long, Row>> partitions = new ConcurrentHashMap<>();

    MemoryVectorStore(int dimension) {
        this.dimension = dimension;
    }

    private record Row(Chunk chunk, List<Float> vector) {
    }

    @Override
    public boolean doStore(VectorChunk vectorChunk) {
        List<Float> vector = vectorChunk.getVector();
        if (vector == null || vector.size() != dimension) {
            throw VectorException.dimensionMismatch(dimension, vector == null ? 0 : vector.size());
        }
        Chunk chunk = vectorChunk.getChunk();
        TreeMap<Long, Row> rows = partitions.computeIfAbsent(chunk.getEntityId(), id -> new TreeMap<>());
        synchronized (rows) {
            rows.put(chunk.getId(), new Row(kept(chunk), List.copyOf(vector)));
        }
        return true;
    }

    /** Chunks whose vector does not fit the collection's dimension go to the value, the others are stored. */
    @Override
    public Pair<List<VectorChunk>, List<VectorChunk>> doBatchStore(List<VectorChunk> vectorChunks) {
        List<VectorChunk> stored = new ArrayList<>();
        List<VectorChunk> failed = new ArrayList<>();
        for (VectorChunk vectorChunk : vectorChunks) {
            try {
                doStore(vectorChunk);
                stored.add(vectorChunk);
            } catch (VectorException e) {
                failed.add(vectorChunk);
            }
        }
        return new Pair<>(stored, failed);
    }

    /** The best topK rows of the queried entities (all when none are named) that pass every filter set. */
    @Override
    public List<VectorResult> doSearch(VectorQuery query) {
        List<Float> queryVector = query.getQueryVector();
        if (queryVector == null || queryVector.size() != dimension) {
            throw VectorException.dimensionMismatch(dimension, queryVector == null ? 0 : queryVector.size());
        }
        List<VectorResult> results = new ArrayList<>();
        Collection<String> entityIds = query.getRepositoryIds() == null ? partitions.keySet() : query.getRepositoryIds();
        for (String entityId : entityIds) {
            for (Row row : rows(entityId, query.getKnowledgeIds())) {
                Chunk chunk = row.chunk();
                if (passes(query.getChunkIds(), chunk.getId()) && passes(query.getGroupIds(), chunk.getGroupId())
                        && passes(query.getChunkTypes(), chunk.getChunkType())) {
                    VectorResult result = new VectorResult();
                    result.setChunk(kept(chunk));
                    result.setScore(cosine(queryVector, row.vector()));
                    result.setScoreFrom("vector");
                    results.add(result);
                }
            }
        }
        results.sort(Comparator.comparingDouble(VectorResult::getScore).reversed());
        List<VectorResult> best = new ArrayList<>(results.subList(0, Math.min(Math.max(query.getTopK(), 0), results.size())));
        for (int i = 0; i < best.size(); i++) {
            best.get(i).setRank(i + 1);
        }
        return best;
    }

    @Override
    public void delete(String entityId, List<Long> chunkIds) {
        TreeMap<Long, Row> rows = partitions.get(entityId);
        if (rows != null && chunkIds != null) {
            synchronized (rows) {
                chunkIds.forEach(rows::remove);
            }
        }
    }

    @Override
    public void deleteAll(String entityId) {
        partitions.remove(entityId);
    }

    /** {"id": chunk ids, "vector": their vectors}, in chunk id order, from offset on, at most limit rows. */
    @Override
    public Map<String, List<?>> query(String entityId, List<Long> knowledgeIds, long offset, long limit) {
        List<Row> page = rows(entityId, knowledgeIds).stream().skip(offset).limit(limit).toList();
        Map<String, List<?>> result = new LinkedHashMap<>();
        result.put("id", page.stream().map(row -> row.chunk().getId()).toList());
        result.put("vector", page.stream().map(Row::vector).toList());
        return result;
    }

    @Override
    public void close() {
    }

    /** A snapshot of the entity's rows in chunk id order, of the given knowledge records (all when null or empty). */
    private List<Row> rows(String entityId, List<Long> knowledgeIds) {
        TreeMap<Long, Row> rows = partitions.get(entityId);
        if (rows == null) {
            return List.of();
        }
        synchronized (rows) {
            return rows.values().stream()
                    .filter(row -> knowledgeIds == null || knowledgeIds.isEmpty() || knowledgeIds.contains(row.chunk().getKnowledgeId()))
                    .toList();
        }
    }

    /** A row whose value is unset passes only when the filter is not set. */
    private static boolean passes(List<?> allowed, Object value) {
        return allowed == null || value != null && allowed.contains(value);
    }

    private static float cosine(List<Float> a, List<Float> b) {
        double dot = 0;
        double normA = 0;
        double normB = 0;
        for (int i = 0; i < a.size(); i++) {
            dot += a.get(i) * b.get(i);
            normA += a.get(i) * a.get(i);
            normB += b.get(i) * b.get(i);
        }
        return normA == 0 || normB == 0 ? 0f : (float) (dot / Math.sqrt(normA * normB));
    }

    /** What the store keeps of a chunk for filters and hits: no text, which the plug-in reads from the records. */
    private static Chunk kept(Chunk chunk) {
        Chunk copy = new Chunk(chunk.getId(), chunk.getEntityId(), chunk.getKnowledgeId(), null);
        copy.setGroupId(chunk.getGroupId());
        copy.setChunkType(chunk.getChunkType());
        return copy;
    }
}
