// Replacement of the rerank model server behind RerankFactory: hands out the n-gram reranker.
package stubs.rerank;

import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.common.rerank.RerankFactory;

public class NgramRerankFactory implements RerankFactory {

    /** Every rerank model number gets the same n-gram scoring. */
    @Override
    public RerankService getRerankService(String rerankNumber) {
        return new NgramRerankService();
    }
}
