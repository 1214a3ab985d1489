// Stand-in of the host platform's BusinessDataServiceHelper: loads saved objects from the in-memory DataStore.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** A copy of the first saved object that passes the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<QueryServiceHelper.Hit> hits = QueryServiceHelper.select(entity, List.of(), filters);
        return hits.isEmpty() ? null : DataStore.copy(hits.get(0).header());
    }
}
