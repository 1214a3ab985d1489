package kd.bos.gptas.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.KMImExportService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.proto.VectorBuffer;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;

public class KMImExportServiceImpl implements KMImExportService {

    /**
     * Cached store, valid for the model held in embeddingModel. getVectorStoreService always
     * replaces both fields together.
     */
    private VectorStoreService vectorStoreService;

    private EmbeddingModel embeddingModel;

    /**
     * The service is cached and reused while the entity's split config names the same embedding
     * model; another model gets its own store.
     */
    private VectorStoreService getVectorStoreService(String entityId) {
        SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityId);
        // The model is compared with ==, so only the identical instance reuses the cache.
        // Alternating between entities with different models builds a new store on every switch.
        if (vectorStoreService != null && splitConfig.getEmbeddingModel() == embeddingModel) {
            return vectorStoreService;
        }
        embeddingModel = splitConfig.getEmbeddingModel();
        vectorStoreService = VectorStoreFactory.create(embeddingModel);
        return vectorStoreService;
    }

    @Override
    public long batchExport(OutputStream outputStream, String entityId, List<Long> ids) throws IOException {
        // Delegates to the protobuf export. The returned count is the number of vector ids read
        // from the store, not the number of segment rows written.
        return exportByProto(outputStream, entityId, ids);
    }

    private long exportByString(OutputStream outputStream, String entityId, List<Long> ids)
            throws IOException {
        long start = 0;
        long limit = 100;
        long count = limit;
        VectorBuffer.VectorCollections.Builder vectorBuilder = VectorBuffer.VectorCollections.newBuilder();
        List<String> list = new ArrayList<>(16);
        long total = 0;
        while (count == limit) {
            Map<String, List<?>> map = getVectorStoreService(entityId).query(entityId, ids, start, limit);
            QFilter[] qFilters = new QFilter[] {new QFilter("segmententity.id", "in", map.get("id"))};
            DynamicObjectCollection rows = QueryServiceHelper.query(entityId, "number,segmententity.id,segmententity.seq", qFilters, "number,segmententity.seq");
            Map<Long, List<Float>> mapVector = new HashMap<>(16);
            List<?> chunkIds = map.get("id");
            List<?> vector = map.get("vector");
            for (int i = 0; i < chunkIds.size(); i++) {
                mapVector.put((Long) chunkIds.get(i), (List<Float>) vector.get(i));
            }
            StringBuilder s = new StringBuilder(16);
            for (DynamicObject row : rows) {
                s.append(row.getString("number"));
                s.append(row.getInt("segmententity.seq"));
                List<Float> floats = mapVector.get(row.getLong("segmententity.id"));
                for (Float aFloat : floats) {
                    s.append(aFloat);
                }
                list.add(s.toString());
            }
            count = map.get("id").size();
            start += count;
            total += count;
        }
        for (String s : list) {
            outputStream.write(s.getBytes(StandardCharsets.UTF_8));
        }
        return total;
    }

    private long exportByProto(OutputStream outputStream, String entityId, List<Long> ids) throws IOException {
        long start = 0;
        long limit = 100;
        long count = limit;
        VectorBuffer.VectorCollections.Builder vectorBuilder = VectorBuffer.VectorCollections.newBuilder();
        long total = 0;
        // count starts equal to limit, so the first page is always fetched, and the loop goes on
        // while a page is full. For example, 250 vectors give pages of 100, 100 and 50 and then
        // stop, while exactly 200 need a third, empty query before the loop ends.
        while (count == limit) {
            Map<String, List<?>> map = getVectorStoreService(entityId).query(entityId, ids, start, limit);
            QFilter[] qFilters = new QFilter[] {new QFilter("segmententity.id", "in", map.get("id"))};
            // Rows come back sorted by number and then seq, so within a page each knowledge's
            // segments are adjacent. This lets batchImport handle them as one group.
            DynamicObjectCollection rows = QueryServiceHelper.query(entityId, "number,segmententity.id,segmententity.seq", qFilters, "number,segmententity.seq");
            Map<Long, List<Float>> mapVector = new HashMap<>(16);
            List<?> chunkIds = map.get("id");
            List<?> vector = map.get("vector");
            // Pairs the store's parallel id and vector lists by index, so each segment row can
            // find its vector by segmententity.id.
            for (int i = 0; i < chunkIds.size(); i++) {
                mapVector.put((Long) chunkIds.get(i), (List<Float>) vector.get(i));
            }
            for (DynamicObject row : rows) {
                VectorBuffer.VectorFields.Builder fieldsBuilder = VectorBuffer.VectorFields.newBuilder();
                fieldsBuilder.setNumber(row.getString("number"));
                fieldsBuilder.setSeq(row.getInt("segmententity.seq"));
                fieldsBuilder.addAllVector(mapVector.get(row.getLong("segmententity.id")));
                VectorBuffer.VectorFields vectorFields = fieldsBuilder.build();
                vectorBuilder.addFields(vectorFields);
            }
            count = map.get("id").size();
            start += count;
            total += count;
        }
        // All pages accumulate in one builder and are written as a single message, so the whole
        // export is held in memory until this point.
        vectorBuilder.setEntityId(entityId);
        VectorBuffer.VectorCollections data = vectorBuilder.build();
        data.writeTo(outputStream);
        return total;
    }

    @Override
    public long batchImport(InputStream inputStream, String entityId) throws IOException {
        // parseFrom reads the entire stream as one VectorCollections message, matching the single
        // writeTo in exportByProto.
        VectorBuffer.VectorCollections data = VectorBuffer.VectorCollections.parseFrom(inputStream);
        // A file exported for another entity is rejected with -1 rather than an exception.
        // entityId must be non-null here.
        if (!entityId.equals(data.getEntityId())) {
            return -1;
        }
        int vectorCount = data.getFieldsCount();
        String lastNumber = "";
        List<Integer> seqList = new ArrayList<>(16);
        Map<Integer, List<Float>> mapVector = new HashMap<>(16);
        List<VectorChunk> vectorChunkList = new ArrayList<>(16);
        // Consecutive records with the same number form one group, and a change of number flushes
        // the previous group. For example, A/1, A/2, B/1 flushes A with seqs [1, 2] when B
        // arrives, and B is flushed after the loop.
        for (int i = 0; i < vectorCount; i++) {
            VectorBuffer.VectorFields vector = data.getFields(i);
            String number = vector.getNumber();
            int seq = vector.getSeq();
            // The empty check skips the flush before the first record, when no group exists yet.
            if (!lastNumber.isEmpty() && !lastNumber.equals(number)) {
                vectorChunkList.addAll(convertToVectorChunkList(entityId, lastNumber, seqList, mapVector));
                mapVector.clear();
                seqList.clear();
            }
            // A repeated seq under one number keeps the last vector read.
            mapVector.put(seq, vector.getVectorList());
            seqList.add(seq);
            lastNumber = number;
        }
        // Flushes the final group. With no records, seqList is empty and no query runs.
        vectorChunkList.addAll(convertToVectorChunkList(entityId, lastNumber, seqList, mapVector));
        // When no segment matched, nothing is stored or marked and 0 is returned.
        if (!vectorChunkList.isEmpty()) {
            // Chunks in the key list of batchStore's result have their knowledge rows marked, and
            // the size of that list is the return value.
            Pair<List<VectorChunk>, List<VectorChunk>> result = getVectorStoreService(entityId).batchStore(vectorChunkList);
            updateFinishedStatus(entityId, result.getKey());
            return result.getKey().size();
        }
        return 0;
    }

    private void updateFinishedStatus(String entityId, List<VectorChunk> vectorChunkList) {
        // 汇总去重的知识ID
        Set<Long> set = new HashSet<>(16);
        for (VectorChunk vectorChunk : vectorChunkList) {
            Long knowledgeId = vectorChunk.getChunk().getKnowledgeId();
            set.add(knowledgeId);
        }
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        // Loads all affected knowledge rows in one call, sets uploadstatus to S on each, and saves
        // them in a single batch write.
        Object[] datas = BusinessDataReader.load(set.toArray(), dataEntityType);
        for (Object o : datas) {
            DynamicObject bill = (DynamicObject) o;
            bill.set("uploadstatus", "S");
        }
        BusinessDataWriter.save(dataEntityType, datas);
    }

    private List<VectorChunk> convertToVectorChunkList(String entityId,
                                                       String lastNumber,
                                                       List<Integer> seqList,
                                                       Map<Integer, List<Float>> mapVector) {
        if (seqList.isEmpty()) {
            return Collections.emptyList();
        }
        QFilter[] qFilters = new QFilter[] {new QFilter("number", "=", lastNumber).and("segmententity.seq", "in", seqList),
                new QFilter("uploadstatus", "=", "I").or("uploadstatus", "=", "F")};
        DynamicObjectCollection rows = QueryServiceHelper.query(entityId, "id,number,segmententity.id,segmententity.seq,segmententity.segment_tag", qFilters, "number,segmententity.seq");
        List<VectorChunk> vectorChunkList = new ArrayList<>(16);
        for (DynamicObject row : rows) {
            Integer key = row.getInt("segmententity.seq");
            // Segment rows whose seq is absent from the file are skipped. Each Chunk takes the
            // segment id, knowledge id and segment text from the row, and its vector from the
            // file.
            if (mapVector.containsKey(key)) {
                Chunk chunk = new Chunk(row.getLong("segmententity.id"), entityId, row.getLong("id"), row.getString("segmententity.segment_tag"));
                VectorChunk vectorChunk = VectorChunk.asVector(chunk, mapVector.get(key));
                vectorChunkList.add(vectorChunk);
            }
        }
        return vectorChunkList;
    }
}
