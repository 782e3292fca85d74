// Stand-in for the host platform's string helpers (kd.bos.util).
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return kd.bos.dataentity.utils.StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return kd.bos.dataentity.utils.StringUtils.isBlank(text);
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
