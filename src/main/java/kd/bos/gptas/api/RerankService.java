/*
 * Declares reordering of candidate chunks by relevance to a text, keeping topK of them.
 */
package kd.bos.gptas.api;

import java.util.List;

import kd.bos.gptas.api.rerank.RerankResult;
import kd.bos.gptas.api.vector.Chunk;

/**
 * 重排服务
 */
public interface RerankService {

    List<RerankResult> rerank(String content, List<Chunk> chunks, int topK);
}
