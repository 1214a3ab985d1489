// Stand-in of the host platform's QueryServiceHelper: queries the in-memory DataStore.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Field paths: "a" is a header property, "entry.b" a property of an entry row, "ref.b" a property of a
 * referenced object (null when the reference is). When a selected, filtered or ordering field names an
 * entry, there is one row per entry row and filters are tested per entry row; else one row per object.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    /** Flat rows keyed by the selected field paths, ordered by the order-by fields (ascending unless "desc"). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                               String orderBys) {
        List<String> fields = split(selectFields);
        List<String> orders = split(orderBys);
        List<String> used = new ArrayList<>(fields);
        orders.forEach(order -> used.add(order.split("\\s+")[0]));
        List<Hit> hits = select(entity, used, filters);
        Comparator<Hit> comparator = (x, y) -> 0;
        for (String order : orders) {
            String[] words = order.split("\\s+");
            Comparator<Hit> byField = (x, y) -> DataStore.compare(x.get(words[0]), y.get(words[0]));
            boolean desc = words.length > 1 && words[1].equalsIgnoreCase("desc");
            comparator = comparator.thenComparing(desc ? byField.reversed() : byField);
        }
        hits.sort(comparator);
        IDataEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Hit hit : hits) {
            DynamicObject row = new DynamicObject(type);
            fields.forEach(field -> row.set(field, hit.get(field)));
            rows.add(row);
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return new DataSet(query(entity, selectFields, filters, orderBys).stream().map(Row::new).toList());
    }

    /** The (object, entry row) pairs that pass every filter, in save order. */
    static List<Hit> select(String entity, Collection<String> fields, QFilter[] filters) {
        Map<String, Class<?>> properties = EntityMetadataCache.getDataEntityType(entity).getProperties();
        Set<String> names = new LinkedHashSet<>(fields);
        if (filters != null) {
            for (QFilter filter : filters) {
                names.addAll(filter.getProperties());
            }
        }
        String entry = names.stream()
            .filter(name -> name.contains("."))
            .map(name -> name.substring(0, name.indexOf('.')))
            .filter(name -> properties.get(name) == DynamicObjectCollection.class)
            .findFirst().orElse(null);
        List<Hit> hits = new ArrayList<>();
        for (DynamicObject header : DataStore.list(entity)) {
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null)
                : header.get(entry) instanceof DynamicObjectCollection c ? c : List.of();
            for (DynamicObject row : rows) {
                Hit hit = new Hit(header, row, entry);
                if (filters == null || Arrays.stream(filters).allMatch(f -> f.test(hit::get))) {
                    hits.add(hit);
                }
            }
        }
        return hits;
    }

    private static List<String> split(String fields) {
        List<String> names = new ArrayList<>();
        if (fields != null) {
            for (String name : fields.split(",")) {
                if (!name.isBlank()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    /** A saved object, with one of its entry's rows when the query names an entry. */
    record Hit(DynamicObject header, DynamicObject row, String entry) {

        Object get(String path) {
            String[] parts = path.split("\\.");
            Object value = parts.length > 1 && parts[0].equals(entry) ? row : header.get(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                value = value instanceof DynamicObject obj ? obj.get(parts[i]) : null;
            }
            return value;
        }
    }
}
