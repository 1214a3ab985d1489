/*
 * Defines hooks a plugin uses to rework search results and chunks before storage, and to supply
 * the per-entity split configuration that decides whether text is really embedded.
 */
package kd.bos.gptas.common;

import java.util.List;

import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.vectordb.model.VectorChunk;

public interface VectorStorePlugin {
    List<VectorResult> postSearch(List<VectorResult> results);

    List<VectorChunk> preStore(List<VectorChunk> vectorChunkList);

    default SplitConfig getSplitConfig(String entityId) {
        return new SplitConfig(entityId);
    }

}
