/*
 * Checks how rerankSearchResults maps reranker output back onto vector hits. Kept hits are
 * reordered and renumbered from 1, and each takes the rerank score with "rerank" as its score
 * source. The second test installs a reranker through a provider file on the context class loader.
 * It shows that a result index past the candidate list is skipped rather than failing. The helpers
 * build four chunks from fixed texts and four hits with score 0.1, rank 9 and source "vector", so
 * every value a rerank replaces is visible.
 */
package kd.bos.gptas.common.rerank.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.api.rerank.RerankResult;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.rerank.RerankFactory;

class RerankServiceImplTest {

    private static final String QUERY = "向量检索怎样排序";

    private static final List<String> TEXTS = List.of("今天天气晴朗", "向量检索按余弦相似度排序", "检索结果的排序", "向量数据库的存储与备份");

    @Test
    void rerankSearchResultsRenumbersAndRescoresTheKeptHits() {
        List<VectorResult> hits = hits();
        RerankServiceImpl service = new RerankServiceImpl("rerank-model");
        // The scores from plain rerank serve as expected values, so the test does not hard-code
        // what the default backend returns.
        List<RerankResult> scores = service.rerank(QUERY, chunks(), 2);
        List<VectorResult> reranked = service.rerankSearchResults(QUERY, hits, 2);

        assertEquals(2, reranked.size());
        // For this query the second and third texts come out on top; assertSame shows the original
        // hit objects are reused in the result.
        assertSame(hits.get(1), reranked.get(0));
        assertSame(hits.get(2), reranked.get(1));
        for (int i = 0; i < reranked.size(); i++) {
            VectorResult hit = reranked.get(i);
            assertEquals(i + 1, hit.getRank());
            assertEquals("rerank", hit.getScoreFrom());
            // Score i of the rerank list must land on hit i, so mapping back keeps the reranker's
            // order.
            assertEquals(scores.get(i).getRelevanceScore(), hit.getScore());
        }
    }

    @Test
    void rerankSearchResultsSkipsAnOutOfRangeIndex() throws Exception {
        // A temporary directory acts as a classpath root holding a provider file that names
        // OutOfRangeFactory.
        Path dir = Files.createTempDirectory("rerank");
        Path services = dir.resolve("META-INF/services/" + RerankFactory.class.getName());
        Files.createDirectories(services.getParent());
        Files.writeString(services, OutOfRangeFactory.class.getName());
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // the reranker is looked up through the context class loader; this one offers only OutOfRangeFactory
        thread.setContextClassLoader(new URLClassLoader(new URL[]{dir.toUri().toURL()}, previous) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                return findResources(name);
            }
        });
        try {
            List<VectorResult> hits = hits();
            List<VectorResult> reranked = new RerankServiceImpl("rerank-model").rerankSearchResults(QUERY, hits, 2);

            // The first result's index equals the candidate count, one past the end, so it is
            // dropped; only index 3 with score 0.5 remains, ranked 1.
            assertEquals(1, reranked.size());
            assertSame(hits.get(3), reranked.get(0));
            assertEquals(1, reranked.get(0).getRank());
            assertEquals(0.5f, reranked.get(0).getScore());
        } finally {
            // Restoring the previous loader keeps the custom lookup from reaching later tests on
            // this thread.
            thread.setContextClassLoader(previous);
        }
    }

    /** A backend that answers an index past the candidates first. */
    public static class OutOfRangeFactory implements RerankFactory {
        @Override
        public RerankService getRerankService(String rerankNumber) {
            // With four candidates chunks.size() is 4, while valid indexes run 0 to 3; that result
            // comes first with the higher score 0.9.
            return (content, chunks, topK) -> List.of(new RerankResult(chunks.size(), 0.9f), new RerankResult(3, 0.5f));
        }
    }

    private static List<Chunk> chunks() {
        // Only the text differs between chunks; the other constructor arguments are the same for
        // all four.
        return TEXTS.stream().map(text -> new Chunk(null, "entity", 1L, text)).collect(Collectors.toList());
    }

    private static List<VectorResult> hits() {
        // Each hit wraps a fresh chunk built by chunks().
        return chunks().stream().map(chunk -> {
            VectorResult hit = new VectorResult();
            hit.setChunk(chunk);
            hit.setScore(0.1f);
            hit.setRank(9);
            hit.setScoreFrom("vector");
            return hit;
        }).collect(Collectors.toList());
    }
}
