// Replacement of a rerank model: scores each chunk by the character bigrams it shares with the query.
package stubs.rerank;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.api.rerank.RerankResult;
import kd.bos.gptas.api.vector.Chunk;

/**
 * The score is the cosine of the query's and the chunk's sets of character bigrams (lower case,
 * white space folded), from 0 to 1. Best first, ties in input order; at most topK results.
 */
public class NgramRerankService implements RerankService {

    @Override
    public List<RerankResult> rerank(String content, List<Chunk> chunks, int topK) {
        Set<String> query = bigrams(content);
        List<RerankResult> results = new ArrayList<>(chunks.size());
        for (int i = 0; i < chunks.size(); i++) {
            Chunk chunk = chunks.get(i);
            results.add(new RerankResult(i, score(query, bigrams(chunk == null ? null : chunk.getContent()))));
        }
        results.sort(Comparator.comparingDouble(RerankResult::getRelevanceScore).reversed());
        return new ArrayList<>(results.subList(0, Math.max(0, Math.min(topK, results.size()))));
    }

    private static float score(Set<String> query, Set<String> text) {
        if (query.isEmpty() || text.isEmpty()) {
            return 0f;
        }
        long shared = query.stream().filter(text::contains).count();
        return (float) (shared / Math.sqrt((double) query.size() * text.size()));
    }

    private static Set<String> bigrams(String text) {
        Set<String> grams = new HashSet<>();
        if (text == null) {
            return grams;
        }
        int[] cps = text.toLowerCase().replaceAll("\\s+", " ").trim().codePoints().toArray();
        if (cps.length == 1) {
            grams.add(new String(cps, 0, 1));
        }
        for (int i = 0; i + 1 < cps.length; i++) {
            grams.add(new String(cps, i, 2));
        }
        return grams;
    }
}
