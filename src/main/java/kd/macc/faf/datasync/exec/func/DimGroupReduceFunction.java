/*
 * Pivots rows of entry id, flex-field name and value into one row per group: entryid, then one
 * string column per flex field in the given set's order. The id is taken from each row in turn, so
 * the last row's id stays; it is consistent only when grouping is by entry id.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 一个分录的子分录弹性域值（entryid, flexfield, value）转为一行：entryid 及每个弹性域一列
 */
public class DimGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final List<String> flexFields;

    private final RowMeta resultRowMeta;

    public DimGroupReduceFunction(Set<String> dimFlexFields) {
        this.flexFields = new ArrayList<>(dimFlexFields);
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("entryid", DataType.LongType));
        for (String flexField : flexFields) {
            fields.add(new Field(flexField, DataType.StringType));
        }
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX result = new RowX(resultRowMeta.getFieldCount());
        for (RowX row : rows) {
            result.set(0, row.get(0));
            // Names not in the set are ignored, a repeated name keeps the later row's value, and
            // flex fields with no row stay null.
            int index = flexFields.indexOf(row.getString(1));
            if (index >= 0) {
                result.set(index + 1, row.getString(2));
            }
        }
        collector.collect(result);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
