// Stand-in of the host platform's Row: one row of a DataSet, read by field name.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        return value == null ? null : values.getLong(field);
    }

    public Integer getInteger(String field) {
        Object value = values.get(field);
        return value == null ? null : values.getInt(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }
}
