// Stand-in of the host platform's IDataModel: the bill a view holds, and its context variables.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    DynamicObject getDataEntity();

    void setDataEntity(DynamicObject dataEntity);

    void putContextVariable(String name, Object value);
}
