// Stand-in of the host platform's ServiceFactory: hands out the stand-in services.
package kd.bos.service;

import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;

public class ServiceFactory {

    /** In this one-user stand-in every user may act for every organisation. */
    private static final PermissionService PERMISSION_SERVICE =
        (userId, appId, entityNum, permItemId) -> new HasPermDimObjResult();

    public static Object getService(Class<?> type) {
        if (type == PermissionService.class) {
            return PERMISSION_SERVICE;
        }
        throw new IllegalArgumentException("no stand-in service: " + type.getName());
    }
}
