/*
 * Pivots one group of rows into one output row, with the group dimension columns first and then
 * one decimal column per measure in map order. Each map key is a set of field-to-value pairs. A
 * row adds its amount to a measure column when each pair equals that row's string value of the
 * field. Dimension columns are copied from every row in turn, so the last row's values remain.
 */
package kd.macc.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 合并报表数据行转列：同一组维度成员的各度量成员组合转为一列一个度量。
 * 度量列为组内带有其成员组合的行的金额（_faf_FMoney）之和，没有这样的行时为 null
 */
public class BcmRowToColGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    private final String[] groupDims;

    private final Map<Map<String, String>, String> measureMap;

    private final RowMeta resultRowMeta;

    public BcmRowToColGroupReduceFunction(RowMeta rowMeta, String[] groupDims, Map<Map<String, String>, String> measureMap) {
        this.rowMeta = rowMeta;
        this.groupDims = groupDims;
        // Copied into a LinkedHashMap so the column order fixed here matches the index walk in
        // reduce.
        this.measureMap = new LinkedHashMap<>(measureMap);
        List<Field> fields = new ArrayList<>(groupDims.length + measureMap.size());
        for (String groupDim : groupDims) {
            fields.add(rowMeta.getField(groupDim).copy());
        }
        for (String measure : this.measureMap.values()) {
            fields.add(new Field(measure, DataType.BigDecimalType));
        }
        resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX result = new RowX(resultRowMeta.getFieldCount());
        int amountIndex = rowMeta.getFieldIndex("_faf_FMoney");
        for (RowX row : rows) {
            for (int i = 0; i < groupDims.length; i++) {
                result.set(i, row.get(rowMeta.getFieldIndex(groupDims[i])));
            }
            BigDecimal amount = row.getBigDecimal(amountIndex);
            int index = groupDims.length;
            for (Map<String, String> members : measureMap.keySet()) {
                // Null amounts are skipped. If key {scene=A, type=B} maps to col1 and rows of 10
                // and 5 both match, col1 is 15; a column that no row matches stays null, not zero.
                if (amount != null && members.entrySet().stream()
                        .allMatch(member -> Objects.equals(member.getValue(), row.getString(rowMeta.getFieldIndex(member.getKey()))))) {
                    BigDecimal sum = (BigDecimal) result.get(index);
                    result.set(index, sum == null ? amount : sum.add(amount));
                }
                // Advances for every measure, matched or not, to stay aligned with the result
                // columns.
                index++;
            }
        }
        collector.collect(result);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
