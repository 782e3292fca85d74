package kd.macc.faf.olap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.faf.dto.DataExtractingDTO;

/**
 * 多维数据（EPM、合并报表）取数校验
 */
public final class KdOlapServerHelper {

    private KdOlapServerHelper() {
    }

    /**
     * 模型的 EPM、合并报表取数方案校验，通过为空串
     */
    public static String validateSyncSchemaInTypeOfEpmOrBcm(long modelId) {
        return "";
    }

    /**
     * 多维数据取数的提示信息，没有时为 null
     */
    public static String checkValidateOlapQuery(DataExtractingDTO dto, DynamicObjectCollection schemas) {
        return null;
    }
}
