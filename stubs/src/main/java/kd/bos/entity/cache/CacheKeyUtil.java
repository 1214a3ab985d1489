// Stand-in of the host platform's CacheKeyUtil: cache key parts from the current request.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    /** The account id of the current thread's RequestContext (which must be set). */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
