// Stand-in of the host platform's DistributeSessionlessCache: an in-memory store of string, map and list values.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Thread-safe; timeouts are ignored, so values stay until removed. */
public class DistributeSessionlessCache {

    private final Map<String, Object> store = new HashMap<>();

    DistributeSessionlessCache() {
    }

    public synchronized void put(String key, String value) {
        store.put(key, value);
    }

    /** The string value under the key, or null. */
    public synchronized String get(String key) {
        Object value = store.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** Merges the fields into the map stored under the key. */
    public synchronized void put(String key, Map<String, String> fields) {
        mapAt(key).putAll(fields);
    }

    public void put(String key, Map<String, String> fields, int timeoutSeconds) {
        put(key, fields);
    }

    /** The values of the given fields of the stored map, in field order; null for an absent field. */
    public synchronized List<String> get(String key, String[] fields) {
        Map<String, String> map = mapOrEmpty(key);
        List<String> values = new ArrayList<>(fields.length);
        for (String field : fields) {
            values.add(map.get(field));
        }
        return values;
    }

    /** A new mutable copy of the stored map, empty when there is none. */
    public synchronized Map<String, String> getAll(String key) {
        return new LinkedHashMap<>(mapOrEmpty(key));
    }

    /** Appends the values to the list stored under the key. */
    public synchronized void addList(String key, String[] values) {
        Object current = store.get(key);
        List<String> list = current instanceof List ? castList(current) : new ArrayList<>();
        list.addAll(Arrays.asList(values));
        store.put(key, list);
    }

    /** The list element at the index, or null when there is none. */
    public synchronized String getListObject(String key, int index) {
        Object current = store.get(key);
        if (!(current instanceof List)) {
            return null;
        }
        List<String> list = castList(current);
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public synchronized void removeListObject(String key, int index) {
        Object current = store.get(key);
        if (current instanceof List) {
            List<String> list = castList(current);
            if (index >= 0 && index < list.size()) {
                list.remove(index);
            }
        }
    }

    /** Removes whatever kind of value is stored under the key. */
    public synchronized void remove(String key) {
        store.remove(key);
    }

    private Map<String, String> mapAt(String key) {
        Object current = store.get(key);
        Map<String, String> map = current instanceof Map ? castMap(current) : new LinkedHashMap<>();
        store.put(key, map);
        return map;
    }

    private Map<String, String> mapOrEmpty(String key) {
        Object current = store.get(key);
        return current instanceof Map ? castMap(current) : Map.of();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> castMap(Object value) {
        return (Map<String, String>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<String> castList(Object value) {
        return (List<String>) value;
    }
}
