// Replacement of the embedding model server: embeds text as hashed character n-grams, computed locally.
package stubs.embedding;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.gptas.common.embedding.EmbeddingFactory;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;
import kd.bos.gptas.common.embedding.service.EmbeddingService;

/**
 * Each character bi-, tri- and 4-gram of the lower-cased text (white space folded) adds to the
 * component its hash picks; the vector is then scaled to length 1, so texts sharing many n-grams
 * have a high cosine similarity. Empty text gives the zero vector.
 */
public class NgramEmbeddingFactory implements EmbeddingFactory {

    @Override
    public EmbeddingService getEmbeddingService(int dimension, String modelName) {
        return new NgramEmbeddingService(dimension, modelName);
    }

    static final class NgramEmbeddingService implements EmbeddingService {

        private final int dimension;
        private final String modelName;

        NgramEmbeddingService(int dimension, String modelName) {
            this.dimension = dimension;
            this.modelName = modelName;
        }

        @Override
        public EmbeddingVector embed(String text) {
            String folded = text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
            float[] sums = new float[dimension];
            for (int n = 2; n <= 4; n++) {
                for (int i = 0; i + n <= folded.length(); i++) {
                    String gram = folded.substring(i, i + n);
                    if (!gram.isBlank()) {
                        sums[Math.floorMod(gram.hashCode() * 31 + n, dimension)] += n;
                    }
                }
            }
            double norm = 0;
            for (float sum : sums) {
                norm += sum * sum;
            }
            double scale = norm == 0 ? 0 : 1 / Math.sqrt(norm);
            List<Float> vector = new ArrayList<>(dimension);
            for (float sum : sums) {
                vector.add((float) (sum * scale));
            }
            EmbeddingVector embeddingVector = new EmbeddingVector();
            embeddingVector.setDimension(dimension);
            embeddingVector.setVector(vector);
            return embeddingVector;
        }

        @Override
        public List<EmbeddingVector> batchEmbed(List<String> texts) {
            return texts.stream().map(this::embed).toList();
        }

        @Override
        public String getModelType() {
            return modelName;
        }

        @Override
        public int dimension() {
            return dimension;
        }

        @Override
        public boolean supportBatch() {
            return true;
        }
    }
}
