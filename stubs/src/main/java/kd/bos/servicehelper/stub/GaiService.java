// Stand-in of the host platform's GAI service (reached through DispatchServiceHelper): records process starts.
package kd.bos.servicehelper.stub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GaiService {

    /** One recorded start; params is a copy of the map passed in. */
    public record StartedProcess(Long processId, String rootPageId, Map<String, String> params, String input) {
    }

    private static final List<StartedProcess> STARTED = new CopyOnWriteArrayList<>();

    public void startProcessInSideBar(Long processId, String rootPageId, Map<String, String> params, String input) {
        STARTED.add(new StartedProcess(processId, rootPageId, params == null ? null : new HashMap<>(params), input));
    }

    /** The starts recorded so far, oldest first. */
    public static List<StartedProcess> getStartedProcesses() {
        return List.copyOf(STARTED);
    }
}
