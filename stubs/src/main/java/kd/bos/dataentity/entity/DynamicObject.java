// Stand-in of the host platform's DynamicObject: an in-memory property map.
package kd.bos.dataentity.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Any property name can be set on this stub and read back; the platform's DynamicObject accepts
 * only the properties its entity type defines.
 */
public class DynamicObject {

    private final IDataEntityType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** An object of no entity: an entry row, a reference or a query row. */
    public DynamicObject() {
        this(null);
    }

    public DynamicObject(IDataEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Set<String> getPropertyNames() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public long getLong(String name) {
        Object value = values.get(name);
        return value == null ? 0L : value instanceof Number n ? n.longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        Object value = values.get(name);
        return value == null ? 0 : value instanceof Number n ? n.intValue() : Integer.parseInt(value.toString());
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    /** The entry's rows; an absent entry starts empty and is kept on this object. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            value = new DynamicObjectCollection();
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
