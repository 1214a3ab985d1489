// Example that plays the host: saves a knowledge entity, then saves, searches, deletes, runs a save task, exports and imports its vectors, reranks the hits and asks the LLM about the best one.
package stubs.example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MarkerContent;
import kd.bos.gptas.api.llm.MarkerPair;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.api.vector.VectorTask;
import kd.bos.gptas.common.KMImExportServiceImpl;
import kd.bos.gptas.common.VectorServiceImpl;
import kd.bos.gptas.common.rerank.service.RerankServiceImpl;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Run with {@code mvn -q compile exec:java -Dexec.mainClass=stubs.example.VectorKnowledgeExample}.
 * The knowledge entity has the fields the knowledge plug-in and the export service read: number,
 * name, status, uploadstatus, and the entry segmententity with segment_tag, extendcontent_tag and
 * segmenttype (id and seq are given on save).
 */
public class VectorKnowledgeExample {

    static final String ENTITY = "example_knowledge";
    static final String QUESTION = "How do I scan and upload the receipts?";

    private final VectorService vectorService = VectorService.create(EmbeddingModel.BAIDU_EMBEDDING_V1);
    private final List<DynamicObject> records = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        setContext();
        VectorKnowledgeExample example = new VectorKnowledgeExample();
        example.saveKnowledge();
        example.saveSearchDelete();
        example.runSaveTask();
        example.rerankAndAsk(example.exportAndImport());
    }

    /** The host binds a request context to the thread before calling the module. */
    static void setContext() {
        RequestContext context = new RequestContext();
        context.setTenantId("example_tenant");
        context.setAccountId("example_account");
        context.setUserId("1");
        context.setCurrUserId(1L);
        context.setTraceId("example-trace");
        context.setGlobalSessionId("example-session");
        RequestContext.set(context);
    }

    /** Two knowledge records, status C and uploadstatus I, saved through the host's save operation. */
    void saveKnowledge() {
        records.add(record("KM-001", "Travel expenses",
                "Hotel costs are refunded up to 500 a night in large cities.",
                "Second class train tickets are refunded; flights need the manager's approval.",
                "Scan receipts like this one <cvp.img>/example/receipt-sample.png</cvp.img> and upload them within 30 days."));
        records.add(record("KM-002", "Office equipment",
                "Laptops are replaced every four years by the IT service desk.",
                "Printers on each floor need a badge to release print jobs.",
                "Broken chairs are reported through the facilities portal."));
        OperationServiceHelper.executeOperate("save", ENTITY, records.toArray(new DynamicObject[0]), OperateOption.create());
        for (DynamicObject record : records) {
            System.out.println("saved knowledge " + record.getString("name") + " id=" + record.getPkValue()
                    + " segments=" + record.getDynamicObjectCollection("segmententity").size());
        }
    }

    private static DynamicObject record(String number, String name, String... segments) {
        DynamicObject record = EntityMetadataCache.getDataEntityType(ENTITY).createInstance();
        record.set("number", number);
        record.set("name", name);
        record.set("status", "C");
        record.set("uploadstatus", "I");
        for (String segment : segments) {
            DynamicObject row = record.getDynamicObjectCollection("segmententity").addNew();
            row.set("segment_tag", segment);
            row.set("extendcontent_tag", "");
            row.set("segmenttype", "text");
        }
        return record;
    }

    /** The record's segments as chunks, their ids being the segment row ids. */
    List<Chunk> chunks(DynamicObject record) {
        List<Chunk> chunks = new ArrayList<>();
        for (DynamicObject row : record.getDynamicObjectCollection("segmententity")) {
            chunks.add(new Chunk(row.getLong("id"), ENTITY, record.getLong("id"), row.getString("segment_tag")));
        }
        return chunks;
    }

    void saveSearchDelete() {
        List<Chunk> all = new ArrayList<>(chunks(records.get(0)));
        all.addAll(chunks(records.get(1)));
        vectorService.save(all.get(0));
        System.out.println("save: chunk " + all.get(0).getId());
        ((VectorServiceImpl) vectorService).addEmbeddingCompleteListener(count -> System.out.println("listener: " + count + " chunks embedded"));
        boolean saved = vectorService.batchSave(ENTITY, all.subList(1, all.size()));
        System.out.println("batchSave of " + (all.size() - 1) + " chunks: " + saved);

        List<VectorResult> hits = search("search \"" + QUESTION + "\"");
        long recordId = records.get(1).getLong("id");
        print("search in " + records.get(1).getString("name") + " only",
                vectorService.search(List.of(ENTITY), List.of(recordId), null, QUESTION, 3));
        long deleted = hits.get(0).getChunk().getId();
        vectorService.delete(ENTITY, List.of(deleted));
        System.out.println("deleted chunk " + deleted);
        search("search again");
    }

    /** Saves the first record's segments again through an asynchronous task, and waits for it. */
    void runSaveTask() throws InterruptedException {
        List<Long> received = Collections.synchronizedList(new ArrayList<>());
        List<Chunk> chunks = chunks(records.get(0));
        String taskId = vectorService.submitSaveTask(chunks,
                done -> done.forEach(chunk -> received.add(chunk.getId())));
        VectorTask task = vectorService.getSaveTask(taskId);
        while (task.getStatus() == VectorTask.VectorTaskStatus.INIT || task.getStatus() == VectorTask.VectorTaskStatus.PROCESSING) {
            Thread.sleep(50);
            task = vectorService.getSaveTask(taskId);
        }
        System.out.println("task " + taskId + ": " + task.getStatus() + " total=" + task.getTotalChunkCount()
                + " completed=" + task.getCompletedChunkCount() + " success=" + task.getSuccessChunkCount()
                + " failed=" + task.getFailedChunkCount());
        System.out.println("callback received chunks " + received);
    }

    /** Returns the hits of the search after the import. */
    List<VectorResult> exportAndImport() throws IOException {
        KMImExportServiceImpl exportService = new KMImExportServiceImpl();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long exported = exportService.batchExport(out, ENTITY, null);
        System.out.println("exported " + exported + " vectors (" + out.size() + " bytes)");
        vectorService.deleteAll(ENTITY);
        IDataEntityType type = EntityMetadataCache.getDataEntityType(ENTITY);
        Object[] loaded = BusinessDataReader.load(records.stream().map(DynamicObject::getPkValue).toArray(), type);
        for (Object record : loaded) {
            ((DynamicObject) record).set("uploadstatus", "I");
        }
        BusinessDataWriter.save(type, loaded);
        long imported = exportService.batchImport(new ByteArrayInputStream(out.toByteArray()), ENTITY);
        System.out.println("imported " + imported + " vectors");
        for (Object record : BusinessDataReader.load(records.stream().map(DynamicObject::getPkValue).toArray(), type)) {
            DynamicObject knowledge = (DynamicObject) record;
            System.out.println(knowledge.getString("name") + " uploadstatus=" + knowledge.getString("uploadstatus"));
        }
        return search("search after import");
    }

    /** Reranks the hits, then asks the LLM a question carrying the best hit inside <kn>…</kn>. */
    void rerankAndAsk(List<VectorResult> hits) {
        print("reranked", new RerankServiceImpl("example_rerank").rerankSearchResults(QUESTION, hits, 3));
        LLMService llmService = LLMService.create();
        String input = "Answer from <kn>" + hits.get(0).getChunk().getContent() + "</kn> the question: " + QUESTION;
        MarkedMessageStream stream = llmService.markerAware(llmService.llm(input, null),
                List.of(new Marker("<kn>", "</kn>", false)));
        StringBuilder plain = new StringBuilder();
        stream.stream().filter(pair -> !pair.isMarked()).map(MarkerPair::getContent).forEach(plain::append);
        System.out.println("llm plain text: " + plain);
        for (MarkerContent content : stream.getAllMarkerContents()) {
            System.out.println("llm marker " + content.getMarker().getStartTag() + ": " + content.getContent());
        }
        System.out.println("syncLLM: " + llmService.syncLLM("Hello there", null));
    }

    /** Searches the entity for the question, prints the best three hits under the title and returns them. */
    List<VectorResult> search(String title) {
        List<VectorResult> results = vectorService.search(List.of(ENTITY), QUESTION, 3);
        print(title, results);
        return results;
    }

    private static void print(String title, List<VectorResult> results) {
        System.out.println(title + ":");
        for (VectorResult result : results) {
            Chunk chunk = result.getChunk();
            System.out.printf("  #%d %.3f [%s] chunk %d: %s%n", result.getRank(), result.getScore(),
                    chunk.getKnowledgeName(), chunk.getId(), chunk.getContent());
        }
    }
}
