// Stand-in of the host platform's PushServiceHelper: keeps pushed messages instead of sending them.
package kd.bos.servicehelper.pushMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.message.PushMessage;

public class PushServiceHelper {

    private static final List<PushMessage> PUSHED = new CopyOnWriteArrayList<>();

    public static void push(PushMessage message) {
        PUSHED.add(message);
    }

    /** The messages pushed so far, oldest first. */
    public static List<PushMessage> getPushedMessages() {
        return List.copyOf(PUSHED);
    }
}
