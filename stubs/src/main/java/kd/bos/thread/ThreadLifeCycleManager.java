// Stand-in of the host platform's ThreadLifeCycleManager: wraps timer tasks and keeps them so they can be run on demand.
package kd.bos.thread;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadLifeCycleManager {

    private static final List<TimerTask> WRAPPED = new CopyOnWriteArrayList<>();

    public static TimerTask wrapTimerTask(Runnable task) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        };
        WRAPPED.add(timerTask);
        return timerTask;
    }

    /** Every task wrapped so far, in wrapping order; calling run() on one runs it now. */
    public static List<TimerTask> getWrappedTasks() {
        return List.copyOf(WRAPPED);
    }
}
