// Stand-in of the host platform's BillController: loads the view's bill, or creates a new one, into its model.
package kd.bos.mvc.bill;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class BillController {

    private final IFormView view;

    public BillController(IFormView view) {
        this.view = view;
    }

    public void loadData() {
        FormShowParameter parameter = view.getFormShowParameter();
        IDataEntityType type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        DynamicObject bill = type.createInstance();
        if (parameter.getPkId() != null) {
            Object[] loaded = BusinessDataReader.load(new Object[]{parameter.getPkId()}, type);
            if (loaded.length == 0) {
                throw new KDBizException("bill not found: " + parameter.getPkId());
            }
            bill = (DynamicObject) loaded[0];
        }
        view.getModel().setDataEntity(bill);
    }
}
