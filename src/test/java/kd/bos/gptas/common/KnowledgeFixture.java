package kd.bos.gptas.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.id.ID;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Knowledge records saved as the host's knowledge form saves them, under a fresh tenant and entity per test. */
final class KnowledgeFixture {

    private KnowledgeFixture() {
    }

    /** Binds a new context with its own tenant, account and trace id to this thread. */
    static RequestContext bindContext() {
        RequestContext context = new RequestContext();
        // One generated id makes tenant, account and trace unique per call and ties them together.
        String id = ID.genStringId();
        context.setTenantId("tenant" + id);
        context.setAccountId("account" + id);
        context.setTraceId("trace" + id);
        // Binds to the current thread only.
        RequestContext.set(context);
        return context;
    }

    static String newEntity() {
        return "test_knowledge_" + ID.genLongId();
    }

    /** Saves one record numbered KM-1, KM-2, ... within its entity, with uploadstatus I and the given segments. */
    static DynamicObject saveRecord(String entity, String status, String... segments) {
        DynamicObject record = EntityMetadataCache.getDataEntityType(entity).createInstance();
        // The number counts the records already stored. For example, with two saved, the next is
        // KM-3.
        record.set("number", "KM-" + (DataStore.list(entity).size() + 1));
        // Tests expect "knowledge C" as the knowledgeName of hits.
        record.set("name", "knowledge " + status);
        record.set("status", status);
        // The import test checks that this changes to S.
        record.set("uploadstatus", "I");
        for (String segment : segments) {
            DynamicObject row = record.getDynamicObjectCollection("segmententity").addNew();
            row.set("segment_tag", segment);
            // An empty string, not null. One test sets null itself.
            row.set("extendcontent_tag", "");
            row.set("segmenttype", "text");
        }
        // chunks() reads the record and row ids, so a record must go through this save before it
        // is used there.
        OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] {record}, OperateOption.create());
        return record;
    }

    /** The segments of the records as chunks, in order. */
    static List<Chunk> chunks(String entity, DynamicObject... records) {
        List<Chunk> chunks = new ArrayList<>();
        for (DynamicObject record : records) {
            for (DynamicObject row : record.getDynamicObjectCollection("segmententity")) {
                // The chunk's knowledgeId is the record id.
                chunks.add(new Chunk(row.getLong("id"), entity, record.getLong("id"), row.getString("segment_tag")));
            }
        }
        return chunks;
    }

    static List<Long> ids(List<Chunk> chunks) {
        // Sorted so that comparisons ignore the order of hits.
        return chunks.stream().map(Chunk::getId).sorted().toList();
    }

    static List<Long> hitIds(List<VectorResult> hits) {
        return ids(hits.stream().map(VectorResult::getChunk).toList());
    }
}
