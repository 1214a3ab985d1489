// Stand-in of the host platform's database: the saved objects of each entity, in memory, shared in the JVM.
package kd.bos.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class DataStore {

    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000L);
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private DataStore() {
    }

    /** Gives ids to the object and its new entry rows (and seq 1.. to rows without one), then stores a copy. */
    public static void save(String entity, DynamicObject obj) {
        giveIds(obj);
        table(entity).put(toLong(obj.getPkValue()), copy(obj));
    }

    /** A copy of the saved object with that primary key, or null. */
    public static DynamicObject load(String entity, Object pk) {
        DynamicObject saved = table(entity).get(toLong(pk));
        return saved == null ? null : copy(saved);
    }

    /** The saved objects in save order; they are never changed in place, so they are read-only here. */
    public static List<DynamicObject> list(String entity) {
        Map<Long, DynamicObject> table = table(entity);
        synchronized (table) {
            return new ArrayList<>(table.values());
        }
    }

    /** A deep copy: entry rows and references are copied too. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (String name : obj.getPropertyNames()) {
            Object value = obj.get(name);
            if (value instanceof DynamicObject ref) {
                value = copy(ref);
            } else if (value instanceof DynamicObjectCollection rows) {
                DynamicObjectCollection copies = new DynamicObjectCollection();
                rows.forEach(row -> copies.add(copy(row)));
                value = copies;
            }
            copy.set(name, value);
        }
        return copy;
    }

    /** Numbers match by value, other values by equals. */
    public static boolean same(Object a, Object b) {
        return a instanceof Number && b instanceof Number ? compare(a, b) == 0 : Objects.equals(a, b);
    }

    /** Nulls first, numbers by value, other values by their natural order (or their text if of other classes). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number x && b instanceof Number y) {
            return isIntegral(x) && isIntegral(y) ? Long.compare(x.longValue(), y.longValue())
                : Double.compare(x.doubleValue(), y.doubleValue());
        }
        if (a instanceof Comparable c && a.getClass() == b.getClass()) {
            return c.compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    private static void giveIds(DynamicObject obj) {
        if (isUnset(obj.getPkValue())) {
            obj.set("id", NEXT_ID.getAndIncrement());
        }
        for (String name : obj.getPropertyNames()) {
            if (obj.get(name) instanceof DynamicObjectCollection rows) {
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (isUnset(row.get("seq"))) {
                        row.set("seq", i + 1);
                    }
                    giveIds(row);
                }
            }
        }
    }

    private static boolean isUnset(Object value) {
        return value == null || value instanceof Number n && n.longValue() == 0;
    }

    private static long toLong(Object pk) {
        if (pk instanceof Number n) {
            return n.longValue();
        }
        if (pk instanceof String s) {
            return Long.parseLong(s.trim());
        }
        throw new IllegalArgumentException("not a primary key: " + pk);
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }
}
