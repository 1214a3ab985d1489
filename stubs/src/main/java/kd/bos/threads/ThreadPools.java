// Stand-in of the host platform's ThreadPools: pools of daemon threads that carry the submitter's RequestContext.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(new ContextPool(name, size));
    }

    /** Grows up to {@code max} threads; further tasks wait in the queue. {@code core} is not used. */
    public static ExecutorService newCachedExecutorService(String name, int core, int max) {
        return new ContextPool(name, max);
    }

    /**
     * Every task, whether given to execute, submit, invokeAll or CompletableFuture, passes through
     * execute, which takes the caller's RequestContext and sets it on the worker while the task runs.
     * Idle threads end after a minute.
     */
    private static final class ContextPool extends ThreadPoolExecutor {

        ContextPool(String name, int size) {
            super(size, size, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), daemonThreads(name));
            allowCoreThreadTimeOut(true);
        }

        @Override
        public void execute(Runnable task) {
            RequestContext context = RequestContext.get();
            super.execute(() -> {
                RequestContext previous = RequestContext.get();
                RequestContext.set(context);
                try {
                    task.run();
                } finally {
                    RequestContext.set(previous);
                }
            });
        }

        private static ThreadFactory daemonThreads(String name) {
            AtomicInteger count = new AtomicInteger();
            return runnable -> {
                Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            };
        }
    }
}
