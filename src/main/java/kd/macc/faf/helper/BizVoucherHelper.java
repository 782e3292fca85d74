/*
 * Turns a flex field key into its prefixed field key, and a name into its localized dimension
 * label.
 */
package kd.macc.faf.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务凭证核算维度（子分录弹性域）的字段标识及名称
 */
public final class BizVoucherHelper {

    /**
     * 子分录弹性域字段前缀，如 dim_f0001
     */
    public static final String PREFIX = "dim_";

    private BizVoucherHelper() {
    }

    public static String addPrefix(String flexfield) {
        // A null key stays null; "f0001" becomes "dim_f0001".
        return flexfield == null ? null : PREFIX + flexfield;
    }

    public static String addNamePrefix(String name) {
        return ResManager.loadKDString("核算维度", "BizVoucherHelper_0", "macc-faf-business") + "." + name;
    }
}
