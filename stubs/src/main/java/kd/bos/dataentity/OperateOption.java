// Stand-in of the host platform's OperateOption: operation options, none of which the stand-in reads.
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
