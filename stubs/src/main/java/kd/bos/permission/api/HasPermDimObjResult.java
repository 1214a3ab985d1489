// Stand-in of the host platform's HasPermDimObjResult: a permission result that the stand-in converter does not read.
package kd.bos.permission.api;

public class HasPermDimObjResult {
}
