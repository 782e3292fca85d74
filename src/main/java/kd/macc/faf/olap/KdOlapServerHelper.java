package kd.macc.faf.olap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.dto.OlapDataExtractingDTO;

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

    /**
     * 取数前校验多维数据取数参数，不取数时为 false
     */
    public static boolean checkExtractingOlapData(OlapDataExtractingDTO olapDTO, DataExtractingDTO dto) {
        throw new UnsupportedOperationException("TODO(issue10-olap)");
    }

    /**
     * 所选组织、期间中未对应多维成员的提示，没有时为空
     */
    public static String checkUnRelationParamTips(OlapDataExtractingDTO olapDTO, DataExtractingDTO dto) {
        throw new UnsupportedOperationException("TODO(issue10-olap)");
    }
}
