// Stand-in of the host platform's BusinessDataWriter: saves objects into the in-memory DataStore.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataWriter {

    /** Saves each DynamicObject; new objects and new entry rows get their ids here. */
    public static void save(IDataEntityType type, Object[] dataEntities) {
        for (Object obj : dataEntities) {
            DataStore.save(type.getName(), (DynamicObject) obj);
        }
    }
}
