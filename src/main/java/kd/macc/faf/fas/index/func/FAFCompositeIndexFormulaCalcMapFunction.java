/*
 * Evaluates a formula index on each row for one comparison mode. The constructor maps each
 * aggregate index to a formula variable named by its bare number. It also maps each one to the
 * input column holding its value under the given mode's prefix. map builds the variable context,
 * copies the group fields and stores the formula result as a decimal.
 */
package kd.macc.faf.fas.index.func;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.formula.FormulaEngine;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.faf.fas.index.IAggregateProcess;
import kd.macc.faf.fas.index.IFormulaProcess;

/**
 * 公式计算：变量为各聚合指标的编码，值为其（该比较方式的）值列，没有值的（该组无此聚合行）按 0 计；
 * 输出关联字段及公式值。
 */
public class FAFCompositeIndexFormulaCalcMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final String formula;

    private final String[] variables;

    private final int[] valueIndexes;

    private final int[] groupIndexes;

    private final RowMeta resultRowMeta;

    public FAFCompositeIndexFormulaCalcMapFunction(RowMeta rowMeta, IFormulaProcess process, String[] grouper,
            FAFComparisonMetaEnum cmeta) {
        setSourceRowMeta(rowMeta);
        this.formula = process.getFormula();
        List<IAggregateProcess> aggregates = process.getAllAggregateProcess();
        this.variables = new String[aggregates.size()];
        this.valueIndexes = new int[aggregates.size()];
        for (int i = 0; i < variables.length; i++) {
            // Variables always use the NONE prefix, so the same formula text works for every mode
            // and only the column that is read changes; under year-on-year, variable rev reads
            // column yoy_rev.
            variables[i] = aggregates.get(i).getFieldName(FAFComparisonMetaEnum.NONE.getPrefix());
            // A missing column gives a negative index, and that variable is then 0 on every row.
            valueIndexes[i] = rowMeta.getFieldIndex(aggregates.get(i).getFieldName(cmeta.getPrefix()), false);
        }
        this.groupIndexes = new int[grouper.length];
        Field[] fields = new Field[grouper.length + 1];
        for (int i = 0; i < grouper.length; i++) {
            // The group fields come from the caller rather than from the process.
            groupIndexes[i] = rowMeta.getFieldIndex(grouper[i]);
            fields[i] = rowMeta.getField(groupIndexes[i]).copy();
        }
        // The output column is the formula index number with the mode prefix, so a formula margin
        // under period-on-period writes pop_margin.
        fields[grouper.length] = new Field(process.getFieldName(cmeta.getPrefix()), DataType.BigDecimalType);
        this.resultRowMeta = new RowMeta(fields);
    }

    @Override
    public RowX map(RowX row) {
        Map<String, Object> context = new HashMap<>();
        for (int i = 0; i < variables.length; i++) {
            Object value = valueIndexes[i] < 0 ? null : row.get(valueIndexes[i]);
            // A null value is replaced by zero, so a group that has no row for one of the
            // aggregates still evaluates.
            context.put(variables[i], value == null ? BigDecimal.ZERO : value);
        }
        RowX result = new RowX(resultRowMeta.getFieldCount());
        for (int i = 0; i < groupIndexes.length; i++) {
            result.set(i, row.get(groupIndexes[i]));
        }
        // The engine's result is converted to BigDecimal to match the declared output type.
        result.set(groupIndexes.length, DataType.BigDecimalType.convert(FormulaEngine.execExcelFormula(formula, context)));
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
