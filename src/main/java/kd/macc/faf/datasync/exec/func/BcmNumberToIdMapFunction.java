/*
 * Replaces member codes with member ids in columns named after a dimension that has a source
 * entity; other columns pass through unchanged. The constructor records which column indexes to
 * convert and gives those result columns the dimension's data type. map then converts each such
 * column in every row. Lookups are cached per dimension and code, so each pair is queried at most
 * once per instance.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.datasync.exec.impl.BcmSyncDimension;

/**
 * 合并报表维度成员编码转为模型维度成员 ID：维度来源实体（维度分组内）编码相同的成员，与 mappingParams 相反；
 * 没有来源实体的维度保留编码，找不到的成员为 null
 */
public class BcmNumberToIdMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final Map<Integer, BcmSyncDimension> indexDimensions = new HashMap<>();

    private final Map<String, Object> ids = new HashMap<>();

    private final RowMeta resultRowMeta;

    public BcmNumberToIdMapFunction(RowMeta rowMeta, Map<String, BcmSyncDimension> dimensionMap) {
        setSourceRowMeta(rowMeta);
        Field[] fields = new Field[rowMeta.getFieldCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = rowMeta.getField(i).copy();
            BcmSyncDimension dimension = dimensionMap.get(fields[i].getName());
            if (dimension != null && StringUtils.isNotEmpty(dimension.getSourceEntityname())) {
                indexDimensions.put(i, dimension);
                fields[i].setDataType(dimension.getDataType());
            }
        }
        resultRowMeta = new RowMeta(fields);
    }

    @Override
    public RowX map(RowX row) {
        indexDimensions.forEach((index, dimension) -> {
            String number = row.getString(index);
            // The same code in two dimensions is looked up separately: dimension D1 with code 1001
            // uses key D1|1001.
            String key = dimension.getNumber() + '|' + number;
            if (!ids.containsKey(key)) {
                QFilter filter = new QFilter("number", "=", number).and(dimension.getQFilter());
                DynamicObject member = QueryServiceHelper.queryOne(dimension.getSourceEntityname(), "id", filter.toArray());
                // A miss is cached as null, which is why containsKey, not get, decides whether to
                // query again.
                ids.put(key, member == null ? null : member.get("id"));
            }
            row.set(index, ids.get(key));
        });
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
