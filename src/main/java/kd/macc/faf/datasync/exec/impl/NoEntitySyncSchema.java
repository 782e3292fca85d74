/*
 * Base for schemas over non-entity, multidimensional sources that turns model dimension member ids
 * into source member lookups. mappingParams resolves the model dimension through
 * getXSyncDimensionMap and delegates to sourceMembers. sourceMembers queries the source entity by
 * id and builds one map per member, keyed by the source dimension number.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;

/**
 * 非实体数据源（多维数据）的取数方案
 */
public abstract class NoEntitySyncSchema<D extends DataSource> extends DataSyncSchema<D> {

    private static final long serialVersionUID = 1L;

    protected NoEntitySyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
    }

    /**
     * 模型维度成员对应的来源维度成员，每个成员一个“来源维度编码 -> 成员”的映射；维度没有映射时为 null
     */
    protected List<Map<String, Object>> mappingParams(String modelDimNumber, Set<Long> memberIds) {
        DataSyncDimension dimension = getXSyncDimensionMap().get(modelDimNumber);
        // null means the dimension is unmapped, which differs from an empty list, where the
        // dimension is mapped but no ids match.
        return dimension == null ? null : sourceMembers(dimension, memberIds);
    }

    /**
     * 模型维度成员对应的来源维度成员：来源成员即编码相同的成员，bd_period 的期间另对应年度 Year = "FY" + 会计年度
     * （与 BcmNumberToIdMapFunction 相反）
     */
    public static List<Map<String, Object>> sourceMembers(DataSyncDimension dimension, Set<Long> memberIds) {
        // Only bd_period sources also read periodyear, and they add a Year entry made of FY
        // followed by that year.
        boolean period = "bd_period".equals(dimension.getSourceEntityname());
        List<Map<String, Object>> list = new ArrayList<>(memberIds.size());
        for (DynamicObject member : QueryServiceHelper.query(dimension.getSourceEntityname(),
                period ? "number,periodyear" : "number", new QFilter("id", "in", memberIds).toArray())) {
            // The list follows query order, not memberIds order; ids with no matching record add
            // nothing.
            Map<String, Object> map = new HashMap<>(4);
            map.put(dimension.getSourceNumber(), member.getString("number"));
            if (period) {
                map.put("Year", "FY" + member.getInt("periodyear"));
            }
            list.add(map);
        }
        return list;
    }
}
