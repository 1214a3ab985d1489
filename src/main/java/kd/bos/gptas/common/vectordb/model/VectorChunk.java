/*
 * Pairs a text Chunk with its embedding vector for storage; instances are built with asVector, and
 * the chunk cannot be changed afterwards.
 */
package kd.bos.gptas.common.vectordb.model;

import java.util.Collections;
import java.util.List;

import kd.bos.gptas.api.vector.Chunk;

public class VectorChunk {
    private Chunk chunk;
    /**
     * Starts as an empty list so a new instance returns a non-null vector until setVector is
     * called.
     */
    private List<Float> vector = Collections.emptyList();

    /**
     * Sets the chunk directly and the vector through setVector.
     */
    public static VectorChunk asVector(Chunk chunk, List<Float> vector) {
        VectorChunk vectorChunk = new VectorChunk();
        vectorChunk.chunk = chunk;
        vectorChunk.setVector(vector);
        return vectorChunk;
    }

    public List<Float> getVector() {
        return vector;
    }

    public void setVector(List<Float> vector) {
        this.vector = vector;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
