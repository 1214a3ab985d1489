// Stand-in of the host platform's DistributeCacheHAPolicy: high-availability flags, ignored in memory.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean flag1, boolean flag2) {
    }
}
