/*
 * Obtains a RerankFactory through ServiceLoaderUtil.getFirstService and delegates to it for the
 * rerank service matching the given number.
 */
package kd.bos.gptas.common.rerank;

import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.common.ServiceLoaderUtil;

public interface RerankFactory {
    static RerankService create(String rerankNumber) {
        RerankFactory rerankFactory = ServiceLoaderUtil.getFirstService(RerankFactory.class);
        return rerankFactory.getRerankService(rerankNumber);
    }

    RerankService getRerankService(String rerankNumber);
}
