// Stand-in of the host platform's kd.bos.session.SystemPropertyUtils: settings read from System properties.
package kd.bos.session;

public class SystemPropertyUtils {

    /** The System property {@code tenantId + "_" + key} when set and non-empty, else the property {@code key}. */
    public static String getProptyByTenant(String key, String tenantId) {
        if (tenantId != null && !tenantId.isEmpty()) {
            String value = System.getProperty(tenantId + "_" + key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return System.getProperty(key);
    }
}
