// Stand-in of the host platform's IFormView: a form's page, its data model and the actions it sends to the client.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    void initialize(FormShowParameter parameter);

    FormShowParameter getFormShowParameter();

    String getPageId();

    IDataModel getModel();

    /** Queues an action that shows the other view's form in this page. */
    void sendFormAction(IFormView formView);

    /** The actions queued for the client. */
    List<Map<String, Object>> getActionResult();
}
