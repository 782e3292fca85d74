package kd.macc.faf.helper;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.enums.FAFDimensionTypeEnum;

/**
 * 维度工具
 */
public final class FAFDimensionHelper {

    private FAFDimensionHelper() {
    }

    /**
     * 维度在模型数据表中的数据类型：基础资料、辅助资料、分析期间为 Long，日期为 Timestamp，其余为 String
     */
    public static DataType getDimensionAlgoDataType(DynamicObject dimension) {
        switch (FAFDimensionTypeEnum.getEnum(dimension.getString("dimensiontype"))) {
            case DATABASE:
            case ASSISTANTDATA:
            case PERIOD:
                return DataType.LongType;
            case DATE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    /**
     * 维度来源实体：基础资料为维度来源，辅助资料为辅助资料明细，分析期间为 pa_analysisperiod，其余为 null
     */
    public static String getDimensionSourceEntity(DynamicObject dimension) {
        switch (FAFDimensionTypeEnum.getEnum(dimension.getString("dimensiontype"))) {
            case DATABASE:
                return dimension.getString("dimensionsource_id");
            case ASSISTANTDATA:
                return "bos_assistantdata_detail";
            case PERIOD:
                return "pa_analysisperiod";
            default:
                return null;
        }
    }
}
