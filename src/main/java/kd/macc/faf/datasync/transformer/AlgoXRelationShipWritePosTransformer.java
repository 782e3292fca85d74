/*
 * Prepares rows for relative fetching. It acts on each mapped field named "<dimension>$id" whose
 * dimension column also exists. The id column is rewritten as a Long and the dimension column gets
 * a blank value. Positions and blanks are worked out once in the constructor, so convert only sets
 * array entries for each row.
 */
package kd.macc.faf.datasync.transformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 相对取数的写入位置转换：来源ID留在 "<维度>$id" 列（按其类型），维度列置空，待按关系取到维度资料后再写入
 */
public class AlgoXRelationShipWritePosTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * [维度列, "$id"列]
     */
    private final List<int[]> positions = new ArrayList<>();

    /**
     * Each dimension column gets a blank matching its type: a single space for strings, 0 for
     * longs, and null for any other type. Entries for all other columns stay null.
     */
    private final Object[] blanks;

    /**
     * @param fields 映射的模型字段，其中 "<维度>$id" 为相对取数
     */
    public AlgoXRelationShipWritePosTransformer(RowMeta resultMeta, Collection<String> fields) {
        blanks = new Object[resultMeta.getFieldCount()];
        for (String field : fields) {
            // A negative index, checked below, skips fields that are absent from the layout.
            int idIndex = resultMeta.getFieldIndex(field, false);
            // Example: "customer$id" is paired with the column "customer", while a field without
            // the suffix gets -1 and is ignored.
            int index = field.endsWith("$id") ? resultMeta.getFieldIndex(field.substring(0, field.length() - 3), false) : -1;
            if (idIndex >= 0 && index >= 0) {
                positions.add(new int[] {index, idIndex});
                DataType type = resultMeta.getField(index).getDataType();
                blanks[index] = DataType.StringType.equals(type) ? " " : DataType.LongType.equals(type) ? 0L : null;
            }
        }
    }

    public void convert(RowX result, RowMeta resultMeta) {
        for (int[] position : positions) {
            // The id is rewritten as a Long via getLong before the dimension is cleared.
            result.set(position[1], result.getLong(position[1]));
            result.set(position[0], blanks[position[0]]);
        }
    }
}
