/*
 * Fills a bill's data entity from a web-API source map by opening a form view for the given form
 * and app, loading its data, and running an OperateDataConverter over it. When a non-empty primary
 * key is given, that record is loaded and entry rows are matched by primary key; otherwise a new
 * bill is loaded. The converter is set up with importability checks and the current user's
 * permission dimension result. The filled entity is returned together with the converter's context
 * error info, while invokeAction supports no actions.
 */
package kd.bos.gptas.webapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.form.operate.webapi.EntyRowMatchStyle;
import kd.bos.form.operate.webapi.OperateDataConverter;
import kd.bos.mvc.bill.BillController;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

public class WebApiDataConvertService implements IGPTAction {

    /**
     * Set from ServiceFactory by the no-argument constructor or injected through the other one; it
     * is used only to fetch the permission result for the converter.
     */
    private final PermissionService permissionService;

    public WebApiDataConvertService() {
        this.permissionService = (PermissionService) ServiceFactory.getService(PermissionService.class);
    }

    public WebApiDataConvertService(PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    /**
     * 适用于创建单据。
     *
     * @param formId     目标表单ID
     * @param appId      应用ID
     * @param sourceData 源数据
     * @return 转换结果
     */
    public ConversionResult convertData(String formId, String appId, Map<String, Object> sourceData) {
        return convertData(formId, appId, null, sourceData);
    }

    /**
     * 通用数据转换逻辑。
     *
     * @param formId     目标表单ID
     * @param appId      应用ID
     * @param pkId       主键ID（可为空）
     * @param sourceData 源数据
     * @return 转换结果
     */
    public ConversionResult convertData(String formId, String appId, String pkId, Map<String, Object> sourceData) {

        // A null or empty key means create, so pkId "" gives isModify false, and only a key such
        // as "123" switches to modify mode.
        boolean isModify = pkId != null && !pkId.isEmpty();

        // 创建表单参数
        Map<String, Object> mapParam = new HashMap<>();
        mapParam.put("formId", formId);
        // The key is put in the parameters only when modifying, so a create request opens the form
        // without any record key.
        if (isModify) {
            mapParam.put("pkId", pkId);
        }
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(mapParam);
        parameter.setAppId(appId);

        IFormView view = parameter.createViewForWebApi();
        view.initialize(parameter);

        BillController billController = new BillController(view);
        billController.loadData();

        IDataModel model = view.getModel();
        model.putContextVariable("MODEL_INIT_BY_WEBAPI", Boolean.TRUE);

        // The converter is built after loadData so that it works on the model that already holds
        // the loaded entity.
        OperateDataConverter converter = createConverter(model, formId, appId);
        if (isModify) {
            converter.setModify(true);
            converter.setEntyRowMatchStyle(EntyRowMatchStyle.PrimaryKey);
        }

        // This is the model's own entity, so every value the converter writes lands directly in
        // the view's model.
        DynamicObject targetObject = view.getModel().getDataEntity();

        // These three calls work on the same source map and target entity and must run in this
        // order: filter base data, cache their primary key IDs, then convert complex properties.
        converter.filterBasedatas(sourceData, targetObject, 0);
        converter.cacheBasedataPKIds();
        converter.convertComplexProperty(sourceData, targetObject, 0);

        return new ConversionResult(targetObject, converter.getContextErrorInfo());
    }

    private OperateDataConverter createConverter(IDataModel model, String formId, String appId) {
        OperateDataConverter converter =
            new OperateDataConverter(model, new HashMap<>(), new HashMap<>());
        converter.setCheckImportable(true); // 启用字段可导入性校验
        converter.setDataConvertOrder(new ArrayList<>(1));
        converter.setHasPermResult(getHasPermOrgResult(formId, appId));
        return converter;
    }

    private HasPermDimObjResult getHasPermOrgResult(String formId, String appId) {
        // The request context's user ID is parsed as a long, so a non-numeric ID throws
        // NumberFormatException here.
        return permissionService.getHasPermDimObjs(Long.parseLong(RequestContext.get().getUserId()), appId, formId,
            "47150e89000000ac");
    }

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        // No action is handled, so every call returns an empty immutable map whatever the action
        // or params.
        return Collections.emptyMap();
    }

}
