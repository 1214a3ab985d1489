// Stand-in of the host platform's FormConfigFactory: the configuration a client needs to open a form.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;

public class FormConfigFactory {

    public static Map<String, Object> createConfig(FormShowParameter parameter) {
        Map<String, Object> config = new HashMap<>();
        config.put("formId", parameter.getFormId());
        config.put("appId", parameter.getAppId());
        config.put("pageId", parameter.getPageId());
        config.put("showType", parameter.getOpenStyle().getShowType().name());
        return config;
    }
}
