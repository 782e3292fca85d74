/*
 * Maps a dimension's type code to the AlgoX column type used for it in model data.
 */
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
        // Three types share the Long branch, date alone gets Timestamp, and any other type falls
        // to String.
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
}
