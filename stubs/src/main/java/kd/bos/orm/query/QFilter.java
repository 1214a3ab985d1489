// Stand-in of the host platform's QFilter: a condition on a field path, with "=" and "in", joined by and/or.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.data.DataStore;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        // Only "=" and "in" are accepted here; the platform's QFilter also takes other compare
        // operators, such as ">" or "like".
        if (!this.cp.equals("=") && !this.cp.equals("in")) {
            throw new IllegalArgumentException("unsupported operator: " + cp);
        }
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Nest(true, filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Nest(false, filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every field path this filter and its joined filters name. */
    public Set<String> getProperties() {
        Set<String> properties = new LinkedHashSet<>();
        properties.add(property);
        nests.forEach(nest -> properties.addAll(nest.filter.getProperties()));
        return properties;
    }

    /** Tests the filter on one row, reading field paths through valueOf; and/or are applied left to right. */
    public boolean test(Function<String, Object> valueOf) {
        Object actual = valueOf.apply(property);
        boolean result = cp.equals("=") ? DataStore.same(actual, value)
            : values(value).stream().anyMatch(v -> DataStore.same(actual, v));
        for (Nest nest : nests) {
            result = nest.and ? result && nest.filter.test(valueOf) : result || nest.filter.test(valueOf);
        }
        return result;
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection<?> collection) {
            return collection;
        }
        List<Object> values = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    private record Nest(boolean and, QFilter filter) {
    }
}
