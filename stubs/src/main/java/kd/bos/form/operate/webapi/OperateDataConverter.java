// Stand-in of the host platform's OperateDataConverter: copies web API source data onto a bill.
package kd.bos.form.operate.webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.permission.api.HasPermDimObjResult;

public class OperateDataConverter {

    private final List<String> contextErrorInfo = new ArrayList<>();
    private boolean modify;
    private EntyRowMatchStyle entyRowMatchStyle = EntyRowMatchStyle.Append;

    public OperateDataConverter(IDataModel model, Map<String, Object> basedataCache, Map<String, Object> option) {
    }

    public void setModify(boolean modify) {
        this.modify = modify;
    }

    public void setEntyRowMatchStyle(EntyRowMatchStyle entyRowMatchStyle) {
        this.entyRowMatchStyle = entyRowMatchStyle;
    }

    public void setCheckImportable(boolean checkImportable) {
    }

    public void setDataConvertOrder(List<String> dataConvertOrder) {
    }

    public void setHasPermResult(HasPermDimObjResult hasPermResult) {
    }

    /** Base data references are given by id in this stand-in, so there is nothing to filter. */
    public void filterBasedatas(Map<String, Object> source, DynamicObject target, int row) {
    }

    /** Base data references are given by id in this stand-in, so there is nothing to cache. */
    public void cacheBasedataPKIds() {
    }

    /**
     * Copies each source value onto the target: a map becomes a reference, a list of maps entry rows
     * (matched by "id" when modifying with PrimaryKey), anything else is set as it is.
     */
    @SuppressWarnings("unchecked")
    public void convertComplexProperty(Map<String, Object> source, DynamicObject target, int row) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> ref) {
                DynamicObject obj = new DynamicObject();
                convertComplexProperty((Map<String, Object>) ref, obj, row);
                target.set(name, obj);
            } else if (value instanceof List<?> rows) {
                DynamicObjectCollection entryRows = target.getDynamicObjectCollection(name);
                for (int i = 0; i < rows.size(); i++) {
                    if (!(rows.get(i) instanceof Map<?, ?> rowData)) {
                        contextErrorInfo.add(name + "[" + i + "]: an entry row must be an object");
                        continue;
                    }
                    DynamicObject entryRow = findRow(entryRows, rowData.get("id"));
                    if (entryRow == null) {
                        contextErrorInfo.add(name + "[" + i + "]: no entry row with id " + rowData.get("id"));
                        continue;
                    }
                    convertComplexProperty((Map<String, Object>) rowData, entryRow, i);
                }
            } else {
                target.set(name, value);
            }
        }
    }

    public List<String> getContextErrorInfo() {
        return contextErrorInfo;
    }

    private DynamicObject findRow(DynamicObjectCollection rows, Object id) {
        if (!modify || entyRowMatchStyle != EntyRowMatchStyle.PrimaryKey || id == null) {
            return rows.addNew();
        }
        return rows.stream().filter(r -> DataStore.same(r.getPkValue(), id)).findFirst().orElse(null);
    }
}
