// Stand-in of the host platform's OperationResult: an operation's errors; no error means success.
package kd.bos.entity.operate.result;

import java.util.List;

public class OperationResult {

    private final List<IOperateInfo> errors;

    public OperationResult(List<IOperateInfo> errors) {
        this.errors = errors;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }
}
