// Stand-in of the host platform's DispatchServiceHelper: calls a stand-in business service by name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.stub.GaiLicenseService;
import kd.bos.servicehelper.stub.GaiService;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = Map.of(
            "GaiLicenseService", new GaiLicenseService(),
            "GaiService", new GaiService());

    /**
     * Calls the service's public method with the given name and argument count. An unknown service
     * throws KDBizException; a missing method throws a RuntimeException caused by NoSuchMethodException.
     * The cloud and app ids are not used.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Object service = SERVICES.get(serviceName);
        if (service == null) {
            throw new KDBizException("No such service: " + serviceName);
        }
        int count = params == null ? 0 : params.length;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count
                    && !Modifier.isStatic(method.getModifiers())) {
                try {
                    return method.invoke(service, count == 0 ? new Object[0] : params);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new RuntimeException(new NoSuchMethodException(
                serviceName + "." + methodName + " with " + count + " arguments"));
    }
}
