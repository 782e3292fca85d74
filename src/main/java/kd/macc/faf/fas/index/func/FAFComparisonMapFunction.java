/*
 * Reshapes a row holding the current index value and its comparison value columns into a wide row
 * with a rate next to each comparison value. The constructor derives the comparison column names
 * from the index's comparison codes and their prefixes. It keeps every other input column in its
 * order, then appends one value column and one _rate column per code. map fills the columns in
 * that same order.
 */
package kd.macc.faf.fas.index.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.faf.fas.index.IComparison;

/**
 * 宽表：其他字段（分组字段、本期值）后，每个比较方式一个比较值（没有比较行的为 null）和一个比率列
 * “比较值列_rate” = (本期值 - 比较值) / |比较值|，保留 4 位小数，比较值为空或 0 时为 null。
 */
public class FAFComparisonMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final int[] otherIndexes;

    private final int valueIndex;

    private final int[] comparisonIndexes;

    private final RowMeta resultRowMeta;

    public FAFComparisonMapFunction(RowMeta rowMeta, IComparison comparison) {
        setSourceRowMeta(rowMeta);
        // Each code must be known to FAFComparisonMetaEnum, because getPrefix is called directly
        // on the lookup result.
        List<String> metaList = comparison.getComparisonMetaList();
        List<String> comparisonFields = new ArrayList<>();
        for (String code : metaList) {
            comparisonFields.add(comparison.getFieldName(FAFComparisonMetaEnum.getEnum(code).getPrefix()));
        }
        List<Field> fields = new ArrayList<>();
        List<Integer> others = new ArrayList<>();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            // Comparison columns are taken out of their input positions and placed at the end, so
            // the output order does not depend on where they sat in the input.
            if (!comparisonFields.contains(rowMeta.getField(i).getName())) {
                others.add(i);
                fields.add(rowMeta.getField(i).copy());
            }
        }
        this.otherIndexes = others.stream().mapToInt(Integer::intValue).toArray();
        // The current value column uses NONE's empty prefix, which is the bare index number, and
        // it stays among the other columns.
        this.valueIndex = rowMeta.getFieldIndex(comparison.getFieldName(FAFComparisonMetaEnum.NONE.getPrefix()));
        this.comparisonIndexes = new int[comparisonFields.size()];
        for (int i = 0; i < comparisonIndexes.length; i++) {
            String name = comparisonFields.get(i);
            // A comparison column may be absent from the input; its negative index is kept, the
            // output column is typed decimal, and each row gets null for both the value and the
            // rate.
            comparisonIndexes[i] = rowMeta.getFieldIndex(name, false);
            fields.add(new Field(name, comparisonIndexes[i] < 0 ? DataType.BigDecimalType : rowMeta.getDataType(comparisonIndexes[i])));
            fields.add(new Field(name + "_rate", DataType.BigDecimalType));
        }
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public RowX map(RowX row) {
        RowX result = new RowX(resultRowMeta.getFieldCount());
        int at = 0;
        for (int i : otherIndexes) {
            result.set(at++, row.get(i));
        }
        BigDecimal value = row.getBigDecimal(valueIndex);
        for (int i : comparisonIndexes) {
            BigDecimal prior = i < 0 ? null : row.getBigDecimal(i);
            // The comparison value is copied as it is, keeping its input type, while prior is read
            // as a BigDecimal only to compute the rate.
            result.set(at++, i < 0 ? null : row.get(i));
            // For example, value 120 and prior 100 give (120 - 100) / 100 = 0.2000; value -40 and
            // prior -50 give 10 / 50 = 0.2000, because the divisor is the absolute value. A zero
            // or null prior, or a null value, yields null instead of dividing.
            result.set(at++, value == null || prior == null || prior.signum() == 0 ? null
                    : value.subtract(prior).divide(prior.abs(), 4, RoundingMode.HALF_UP));
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
