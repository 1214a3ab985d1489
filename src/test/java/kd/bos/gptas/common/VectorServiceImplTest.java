/*
 * Tests VectorServiceImpl against records saved as the knowledge form saves them. Chunks are
 * stored singly or in batches and then searched with entity, type, group and knowledge filters.
 * The tests also cover what search fills in from the record (the name, and content whose image
 * tags become preview links), dropping hits whose segment row was removed, deletion, refusal of
 * chunk id 0 and of records not in status C, and the tenant switch that turns embedding off.
 */
package kd.bos.gptas.common;

import static kd.bos.gptas.common.KnowledgeFixture.chunks;
import static kd.bos.gptas.common.KnowledgeFixture.hitIds;
import static kd.bos.gptas.common.KnowledgeFixture.ids;
import static kd.bos.gptas.common.KnowledgeFixture.saveRecord;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.url.UrlService;

class VectorServiceImplTest {

    private final RequestContext context = KnowledgeFixture.bindContext();
    private final String entity = KnowledgeFixture.newEntity();
    /**
     * Uses the concrete type to reach addEmbeddingCompleteListener and the seven-argument search.
     */
    private final VectorServiceImpl service = new VectorServiceImpl(EmbeddingModel.BAIDU_EMBEDDING_V1);

    private List<VectorResult> search(String question) {
        // topK 10 is more than any test stores, so every matching chunk can come back.
        return service.search(List.of(entity), question, 10);
    }

    @Test
    void saveThenSearchFillsTheHitFromTheKnowledgeForm() {
        DynamicObject record = saveRecord(entity, "C", "Hotel costs are refunded up to 500 a night.",
                "Scan the receipts <cvp.img>/att/receipt.png</cvp.img> and upload them.");
        List<Chunk> chunks = chunks(entity, record);
        // The two save overloads are used for the two chunks.
        service.save(chunks.get(0));
        Chunk receipt = chunks.get(1);
        service.save(entity, record.getLong("id"), receipt.getId(), receipt.getContent());

        List<VectorResult> hits = search("how to scan and upload receipts");
        // The receipt chunk ranks above the hotel chunk for this question.
        assertEquals(List.of(receipt.getId(), chunks.get(0).getId()), hits.stream().map(hit -> hit.getChunk().getId()).toList());
        VectorResult best = hits.get(0);
        assertEquals(1, best.getRank());
        assertEquals("knowledge C", best.getChunk().getKnowledgeName());
        // The image tag in the stored text comes back as the attachment preview URL.
        assertEquals("Scan the receipts " + UrlService.getAttachmentPreviewUrl("/att/receipt.png") + " and upload them.",
                best.getChunk().getContent());
    }

    @Test
    void searchFiltersOnTypeAndGroupAndDropsASegmentRemovedFromItsRecord() {
        DynamicObject record = saveRecord(entity, "C", "Hotel costs are refunded.", "Train tickets are refunded.", "Taxi fares are refunded.");
        List<Chunk> chunks = chunks(entity, record);
        Chunk table = chunks.get(0);
        // Only the first chunk gets a type and a group, so each filter below should find only that
        // chunk.
        table.setChunkType("table");
        table.setGroupId(7L);
        service.save(table);
        service.save(entity, record.getLong("id"), chunks.get(1).getId(), chunks.get(1).getContent());
        service.save(chunks.get(2));

        assertEquals(List.of(table.getId()), hitIds(service.search(List.of(entity), List.of("table"), null, null, "refunded", 10)));
        // The implementation's seven-argument overload filters on group 7.
        assertEquals(List.of(table.getId()), hitIds(service.search(List.of(entity), null, List.of(7L), null, null, "refunded", 10)));

        // Removes the third segment row and saves the record again without deleting the segment's
        // vector; search still leaves that chunk out.
        record.getDynamicObjectCollection("segmententity").remove(2);
        OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] {record}, OperateOption.create());
        List<VectorResult> hits = search("refunded");
        assertEquals(ids(chunks.subList(0, 2)), hitIds(hits));
        assertEquals(Set.of("Hotel costs are refunded.", "Train tickets are refunded."),
                hits.stream().map(hit -> hit.getChunk().getContent()).collect(Collectors.toSet()));
    }

    @Test
    void segmentWithoutExtendedContentIsStillFilled() {
        DynamicObject record = saveRecord(entity, "C", "Hotel costs are refunded.", "Train tickets are refunded.");
        // Clears the first row's extended content before the batch is saved.
        record.getDynamicObjectCollection("segmententity").get(0).set("extendcontent_tag", null);
        OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] {record}, OperateOption.create());
        assertTrue(service.batchSave(entity, chunks(entity, record)));

        assertEquals(Set.of("Hotel costs are refunded.", "Train tickets are refunded."),
                search("refunded").stream().map(hit -> hit.getChunk().getContent()).collect(Collectors.toSet()));
    }

    @Test
    void batchSaveTellsTheListenerAndSearchKeepsToTheKnowledgeIds() {
        // With a split size of 2, the 5 chunks go in batches of 2, 2 and 1.
        System.setProperty(context.getTenantId() + "_VECTOR_BATCH_SPLIT_SIZE", "2");
        DynamicObject travel = saveRecord(entity, "C", "Hotel costs are refunded.", "Train tickets are refunded.", "Taxi fares are refunded.");
        DynamicObject office = saveRecord(entity, "C", "Laptops are replaced.", "Printers need a badge.");
        List<Integer> counts = Collections.synchronizedList(new ArrayList<>());
        // The listener receives one chunk count per finished batch.
        service.addEmbeddingCompleteListener(counts::add);

        assertTrue(service.batchSave(entity, chunks(entity, travel, office)));
        // Counts are sorted because batches may finish in any order: 2, 2 and 1 become [1, 2, 2].
        assertEquals(List.of(1, 2, 2), counts.stream().sorted().toList());
        // Even though the question is about hotels, the knowledge id filter returns only the
        // office record's chunks.
        List<VectorResult> hits = service.search(List.of(entity), List.of(office.getLong("id")), null, "are hotel costs refunded", 10);
        assertEquals(ids(chunks(entity, office)), hitIds(hits));
    }

    @Test
    void deleteAndDeleteAllRemoveHits() {
        List<Chunk> chunks = chunks(entity, saveRecord(entity, "C", "Hotel costs.", "Train tickets.", "Taxi fares."));
        assertTrue(service.batchSave(entity, chunks));

        service.delete(entity, List.of(chunks.get(0).getId()));
        // Deleting the hotel chunk leaves the other two as hits.
        assertEquals(ids(chunks.subList(1, 3)), hitIds(search("hotel costs")));
        service.deleteAll(entity);
        assertTrue(search("hotel costs").isEmpty());
    }

    @Test
    void chunkOfARecordNotInStatusCIsNotStored() {
        // The status-A record's chunk is skipped without an exception, and search finds nothing.
        service.save(chunks(entity, saveRecord(entity, "A", "Hotel costs are refunded.")).get(0));
        assertTrue(search("hotel costs").isEmpty());
    }

    @Test
    void chunkIdZeroIsRefused() {
        long recordId = saveRecord(entity, "C", "Hotel costs are refunded.").getLong("id");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> service.save(entity, recordId, 0L, "Hotel costs are refunded."));
        assertEquals("chunkId cannot be empty", e.getMessage());
    }

    /** Without embedding every text gets the same vector, so any question scores 1 against every chunk. */
    @Test
    void disabledVectorSettingSavesAndSearchesWithoutEmbedding() {
        // With vectorization off for this tenant, save and search both skip embedding.
        System.setProperty(context.getTenantId() + "_" + KMConfigServiceImpl.KEY_VECTOR_ENABLE, "false");
        assertTrue(service.batchSave(entity, chunks(entity, saveRecord(entity, "C", "Hotel costs.", "Laptops are replaced."))));

        List<VectorResult> hits = search("something else entirely");
        assertEquals(2, hits.size());
        // Allows for float rounding around the score of 1.
        hits.forEach(hit -> assertEquals(1f, hit.getScore(), 1e-5f));
    }
}
