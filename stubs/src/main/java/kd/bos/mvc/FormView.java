// Stand-in of the host platform's form view: a page without a client, holding its data model in memory.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class FormView implements IFormView {

    private FormShowParameter parameter;
    private final List<Map<String, Object>> actions = new ArrayList<>();
    /**
     * This model only holds the bill set on it and stores context variables that nothing here
     * reads back.
     */
    private final IDataModel model = new IDataModel() {
        private DynamicObject dataEntity;
        private final Map<String, Object> variables = new HashMap<>();

        @Override
        public DynamicObject getDataEntity() {
            return dataEntity;
        }

        @Override
        public void setDataEntity(DynamicObject dataEntity) {
            this.dataEntity = dataEntity;
        }

        @Override
        public void putContextVariable(String name, Object value) {
            variables.put(name, value);
        }
    };

    @Override
    public void initialize(FormShowParameter parameter) {
        this.parameter = parameter;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void sendFormAction(IFormView formView) {
        Map<String, Object> action = new HashMap<>();
        action.put("a", "showForm");
        action.put("formId", formView.getFormShowParameter().getFormId());
        action.put("pageId", formView.getPageId());
        actions.add(action);
    }

    @Override
    public List<Map<String, Object>> getActionResult() {
        return actions;
    }
}
