// Stand-in of the host platform's PermissionService.
package kd.bos.permission.api;

public interface PermissionService {

    HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId);
}
