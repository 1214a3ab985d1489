// Stand-in of the host platform's IDataEntityType: an entity by name.
package kd.bos.dataentity.metadata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataEntityType {

    String getName();

    /** A new, empty object of this entity. */
    DynamicObject createInstance();

    /**
     * Every property set on this entity's saved objects, with the class of its value
     * (DynamicObjectCollection for an entry, DynamicObject for a reference; null if only null was seen).
     */
    Map<String, Class<?>> getProperties();
}
