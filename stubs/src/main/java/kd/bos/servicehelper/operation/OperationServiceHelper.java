// Stand-in of the host platform's OperationServiceHelper: runs the "save" operation on the in-memory DataStore.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    /** "save" saves the objects; any other operation fails with one error info. */
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        if (!"save".equals(operationKey)) {
            IOperateInfo error = () -> "unknown operation: " + operationKey;
            return new OperationResult(List.of(error));
        }
        BusinessDataWriter.save(EntityMetadataCache.getDataEntityType(entity), dataEntities);
        return new OperationResult(List.of());
    }
}
