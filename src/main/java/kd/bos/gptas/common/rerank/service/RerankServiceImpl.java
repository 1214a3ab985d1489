/*
 * Reranks chunks or vector search hits through the service that RerankFactory returns for
 * rerankNumber, requested anew on each call. rerankSearchResults reranks the hits' chunks in their
 * input order, maps each result back to its hit by origin index, and rewrites that hit in place
 * with a new rank, the relevance score and a "rerank" score source.
 */
package kd.bos.gptas.common.rerank.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.api.rerank.RerankResult;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.rerank.RerankFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RerankServiceImpl implements RerankService {

    private final static Log log = LogFactory.getLog(RerankServiceImpl.class);

    private String rerankNumber;

    public RerankServiceImpl(String rerankNumber) {
        this.rerankNumber = rerankNumber;
    }

    @Override
    public List<RerankResult> rerank(String content, List<Chunk> chunks, int topK) {
        //创建
        RerankService rerankService = RerankFactory.create(rerankNumber);
        //重排
        return rerankService.rerank(content, chunks, topK);
    }

    public List<VectorResult> rerankSearchResults(String content, List<VectorResult> vectorResults, int topK) {
        //创建Rerank服务
        RerankService rerankService = RerankFactory.create(rerankNumber);

        //获取Chunk列表
        List<Chunk> chunks = vectorResults.stream()
                .map(VectorResult::getChunk)
                .collect(Collectors.toList());

        //调用Rerank服务重新排序
        List<RerankResult> rerankResults = rerankService.rerank(content, chunks, topK);

        List<VectorResult> rerankedVectorResults = new ArrayList<>(vectorResults.size());

        // 用重排序后的结果替换原来的分数信息
        int currentRank = 1; // 重排后的结果按照相关性排序，rank从1开始
        for (RerankResult rerankResult : rerankResults) {
            //检查索引是否有效
            if (rerankResult.getOriginIndex() >= vectorResults.size()) {
                // A result whose origin index is past the end of vectorResults is logged and
                // skipped instead of failing the call.
                log.error("Rerank result index out of bounds: originIndex={}, candidateSize={}, content='{}'",
                        rerankResult.getOriginIndex(),
                        vectorResults.size(),
                        content);
                continue;
            }
            //通过索引映射回原始的 VectorResult 对象
            VectorResult originalVectorResult = vectorResults.get(rerankResult.getOriginIndex());
            // currentRank advances only for kept results, so ranks have no gaps: if the second of
            // three results is skipped, the others get 1 and 2.
            originalVectorResult.setRank(currentRank++);
            originalVectorResult.setScore(rerankResult.getRelevanceScore());
            originalVectorResult.setScoreFrom("rerank");
            rerankedVectorResults.add(originalVectorResult);
        }

        // Only the hits the reranker returned appear, in its order, so the list can be shorter
        // than vectorResults.
        return rerankedVectorResults;
    }
}
