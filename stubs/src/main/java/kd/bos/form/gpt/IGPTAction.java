// Stand-in of the host platform's IGPTAction: an action the assistant can call on a plug-in.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {

    Map<String, String> invokeAction(String action, Map<String, String> params);
}
