// Stand-in of the host platform's FormShowParameter: which form to show, for which bill, on which page.
package kd.bos.form;

import java.util.Map;

import kd.bos.id.ID;
import kd.bos.mvc.FormView;

public class FormShowParameter {

    private String formId;
    private String appId;
    private Object pkId;
    private final String pageId = ID.genStringId();
    private final OpenStyle openStyle = new OpenStyle();

    /** Takes "formId" and, when present, "pkId" from the map. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> param) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) param.get("formId"));
        parameter.setPkId(param.get("pkId"));
        return parameter;
    }

    /** A view of this form that runs without a client. */
    public IFormView createViewForWebApi() {
        return new FormView();
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getPageId() {
        return pageId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }
}
