// Stand-in of the host platform's kd.bos.dataentity.utils.StringUtils: blankness checks.
package kd.bos.dataentity.utils;

public class StringUtils {

    /** True for null, empty or whitespace-only strings. */
    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
