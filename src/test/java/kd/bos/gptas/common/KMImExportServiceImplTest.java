/*
 * Tests exporting an entity's vectors to bytes and importing them back, with each test under its
 * own tenant and a new entity name. Records are saved through the fixture, their segments are
 * embedded with batchSave, and the result is exported into the shared buffer; importInto replays
 * those bytes into a target entity. The assertions check the returned counts, the search hits
 * before and after a round trip, the protobuf layout of the export, and that an import into a
 * different entity is refused.
 */
package kd.bos.gptas.common;

import static kd.bos.gptas.common.KnowledgeFixture.chunks;
import static kd.bos.gptas.common.KnowledgeFixture.hitIds;
import static kd.bos.gptas.common.KnowledgeFixture.saveRecord;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.common.vectordb.proto.VectorBuffer;

class KMImExportServiceImplTest {

    {
        // This block comes before the fields in the source, so the context is bound before they
        // are initialized. JUnit creates a new instance for each test, so each test gets a new
        // tenant.
        KnowledgeFixture.bindContext();
    }

    private final String entity = KnowledgeFixture.newEntity();
    private final VectorService service = VectorService.create(EmbeddingModel.BAIDU_EMBEDDING_V1);
    private final ByteArrayOutputStream exported = new ByteArrayOutputStream();

    private long export(DynamicObject... records) throws IOException {
        assertTrue(service.batchSave(entity, chunks(entity, records)));
        // A null id list exports every stored chunk of the entity, which is what the counts below
        // rely on.
        return new KMImExportServiceImpl().batchExport(exported, entity, null);
    }

    private long importInto(String target) throws IOException {
        // Replays whatever the most recent export wrote into the buffer.
        return new KMImExportServiceImpl().batchImport(new ByteArrayInputStream(exported.toByteArray()), target);
    }

    private List<Long> search(String target) {
        // With topK 1, only the single best hit comes back.
        return hitIds(service.search(List.of(target), "are train tickets refunded", 1));
    }

    @Test
    void importIntoTheEmptiedStoreRestoresTheVectors() throws IOException {
        DynamicObject travel = saveRecord(entity, "C", "Hotel costs are refunded.", "Train tickets are refunded.");
        DynamicObject office = saveRecord(entity, "C", "Laptops are replaced.");
        // Two segments plus one segment gives 3 exported chunks.
        assertEquals(3, export(travel, office));
        List<Long> hit = search(entity);
        // The best hit is the train segment, which is the second chunk of the travel record.
        assertEquals(List.of(chunks(entity, travel).get(1).getId()), hit);

        // Emptying the store first proves that the later hit comes only from the imported data.
        service.deleteAll(entity);
        assertTrue(search(entity).isEmpty());
        assertEquals(3, importInto(entity));
        assertEquals(hit, search(entity));
        // After the import, both records read back with uploadstatus S, whereas the fixture saved
        // them with I.
        Object[] saved = BusinessDataReader.load(new Object[] {travel.getPkValue(), office.getPkValue()},
                EntityMetadataCache.getDataEntityType(entity));
        for (Object record : saved) {
            assertEquals("S", ((DynamicObject) record).getString("uploadstatus"));
        }
    }

    @Test
    void dataExportedForAnotherEntityIsNotImported() throws IOException {
        export(saveRecord(entity, "C", "Train tickets are refunded."));
        String other = KnowledgeFixture.newEntity();
        saveRecord(other, "C", "Train tickets are refunded.");

        // -1 means the bytes were exported for another entity, and search confirms nothing was
        // stored.
        assertEquals(-1, importInto(other));
        assertTrue(search(other).isEmpty());
    }

    @Test
    void entityOfAnotherModelIsExportedFromThatModelsStore() throws IOException {
        KMImExportServiceImpl exporter = new KMImExportServiceImpl();
        assertTrue(service.batchSave(entity, chunks(entity, saveRecord(entity, "C", "Hotel costs are refunded."))));
        // The entity on the default model exports its one chunk.
        assertEquals(1, exporter.batchExport(new ByteArrayOutputStream(), entity, null));

        EmbeddingModel model = EmbeddingModel.BAIDU_EMBEDDING_BGE_LARGE_ZH;
        // Switches the tenant's configured model, so the exporter has to read the next entity from
        // the BGE large store.
        System.setProperty(RequestContext.get().getTenantId() + "_" + KMConfigServiceImpl.KEY_EMBEDDING_MODEL, model.name());
        String other = KnowledgeFixture.newEntity();
        assertTrue(VectorService.create(model).batchSave(other, chunks(other, saveRecord(other, "C", "Laptops are replaced."))));
        assertEquals(1, exporter.batchExport(exported, other, null));
        // The first exported chunk carries 1024 floats, the BGE large dimension, not 384.
        assertEquals(model.getDimension(), VectorBuffer.VectorCollections.parseFrom(exported.toByteArray()).getFields(0).getVectorCount());
    }

    @Test
    void moreThanOnePageIsExportedInFull() throws IOException {
        // A single record with 150 segments.
        DynamicObject record = saveRecord(entity, "C", IntStream.range(0, 150).mapToObj(i -> "segment " + i).toArray(String[]::new));

        assertEquals(150, export(record));
        VectorBuffer.VectorCollections data = VectorBuffer.VectorCollections.parseFrom(exported.toByteArray());
        assertEquals(150, data.getFieldsCount());
        // Sequence numbers start at 1 and follow segment order, so the first field has 1 and the
        // last has 150.
        assertEquals(List.of(1, 150), List.of(data.getFields(0).getSeq(), data.getFields(149).getSeq()));
        // The default model yields 384 floats per chunk.
        assertEquals(EmbeddingModel.BAIDU_EMBEDDING_V1.getDimension(), data.getFields(149).getVectorCount());
    }
}
