/*
 * Averages one measure within each group. The constructor resolves the group and measure columns
 * from the input row meta and builds an output meta made of the group fields plus one decimal
 * column; reduce then writes one output row per group.
 */
package kd.macc.faf.fas.index.func;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.fas.index.IAggregateProcess;

/**
 * 平均值：每组输出分组字段及度量的平均值（空值不计），全为空时为 null
 */
public class FAFAvgReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final int[] groupIndexes;

    private final int measureIndex;

    private final RowMeta resultRowMeta;

    public FAFAvgReduceFunction(RowMeta rowMeta, IAggregateProcess process, String fieldName) {
        String[] grouper = process.grouper();
        // The output keeps the group fields in grouper order and puts the average in the last
        // column.
        this.groupIndexes = new int[grouper.length];
        Field[] fields = new Field[grouper.length + 1];
        for (int i = 0; i < grouper.length; i++) {
            groupIndexes[i] = rowMeta.getFieldIndex(grouper[i]);
            fields[i] = rowMeta.getField(groupIndexes[i]).copy();
        }
        fields[grouper.length] = new Field(fieldName, DataType.BigDecimalType);
        this.measureIndex = rowMeta.getFieldIndex(process.getAggmeasure());
        this.resultRowMeta = new RowMeta(fields);
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX result = new RowX(resultRowMeta.getFieldCount());
        BigDecimal sum = BigDecimal.ZERO;
        long count = 0;
        for (RowX row : rows) {
            // Group fields are copied from every row; rows of one group share these values, so the
            // last copy stands.
            for (int i = 0; i < groupIndexes.length; i++) {
                result.set(i, row.get(groupIndexes[i]));
            }
            BigDecimal value = row.getBigDecimal(measureIndex);
            // Nulls count toward neither the sum nor the count, so the values 2, null and 4 give 6
            // / 2 = 3.
            if (value != null) {
                sum = sum.add(value);
                count++;
            }
        }
        // DECIMAL64 caps the quotient at 16 significant digits, so a non-terminating result such
        // as 10 / 3 does not throw; a group with no non-null values gets null, not zero.
        result.set(groupIndexes.length, count == 0 ? null : sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64));
        collector.collect(result);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
