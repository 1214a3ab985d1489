// Stand-in of the host platform's EntityMetadataCache: entity types made on first request, one per name.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntityMetadataCache {

    private static final Map<String, IDataEntityType> TYPES = new ConcurrentHashMap<>();

    public static IDataEntityType getDataEntityType(String name) {
        // Any name gets a type here, made on first request; the platform's cache builds each type
        // from that entity's metadata.
        return TYPES.computeIfAbsent(name, EntityType::new);
    }

    private record EntityType(String name) implements IDataEntityType {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public DynamicObject createInstance() {
            return new DynamicObject(this);
        }

        @Override
        public Map<String, Class<?>> getProperties() {
            Map<String, Class<?>> properties = new HashMap<>();
            for (DynamicObject saved : DataStore.list(name)) {
                for (String property : saved.getPropertyNames()) {
                    Object value = saved.get(property);
                    if (value != null) {
                        properties.put(property, value.getClass());
                    } else {
                        properties.putIfAbsent(property, null);
                    }
                }
            }
            return properties;
        }
    }
}
